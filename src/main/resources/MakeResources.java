import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources beside this file: /res.png, /resimg.png,
 * /resUI.bin, the logo, exit and question images and the music. Art and sound
 * are blank placeholders: flat-colour PNGs of the size that their layout
 * needs and MIDI files with one empty track. Run by hand from the project:
 * java src/main/resources/MakeResources.java
 */
public class MakeResources {

	/**
	 * The path is relative to the working directory, so the files land in the right place only
	 * when this is run from the project root.
	 */
	static final File DIR = new File("src/main/resources");

	// images of /resimg.png: width, height, colour; sprite i is all of image i
	static final int[][] IMAGES = new int[70][];

	static {
		IMAGES[0] = new int[] { 8, 12, 0x303030 }; // digit
		IMAGES[1] = new int[] { 176, 208, 0xA4D9E5 }; // background
		IMAGES[2] = new int[] { 20, 20, 0xFF8000 }; // cursor
		IMAGES[3] = new int[] { 100, 18, 0x3060A0 }; // menu entry, answer
		IMAGES[4] = new int[] { 16, 16, 0x808080 }; // small box
		IMAGES[5] = new int[] { 60, 20, 0xFFD700 }; // title
		IMAGES[6] = new int[] { 120, 40, 0xFF8AE2 }; // panel
		int[] pictures = { 0xE04040, 0x40A040, 0x4060E0, 0xE0A020, 0x9040C0, 0x20B0B0 };
		for (int level = 0; level < 6; level++) {
			IMAGES[7 + level] = new int[] { 120, 120, pictures[level] }; // level picture
		}
		IMAGES[13] = new int[] { 64, 32, 0x60C060 }; // level tile
		IMAGES[14] = new int[] { 60, 20, 0x4080FF }; // button
		IMAGES[15] = new int[] { 100, 18, 0x6080D0 }; // chosen menu entry, answer
		IMAGES[16] = new int[] { 168, 60, 0x203060 }; // question panel
		IMAGES[17] = new int[] { 64, 32, 0x306030 }; // level tile, not chosen
		IMAGES[18] = new int[] { 60, 20, 0xFFFFFF }; // chosen button
		IMAGES[19] = new int[] { 30, 30, 0x00C000 }; // right answer
		IMAGES[20] = new int[] { 30, 30, 0xC00000 }; // wrong answer
		// Every slot must hold a size and colour, since the writers below read IMAGES[i][0] for
		// all 70. These 1x1 fillers keep image 69 at its index.
		for (int i = 21; i < 69; i++) {
			IMAGES[i] = new int[] { 1, 1, 0 };
		}
		IMAGES[69] = new int[] { 109, 24, 0x00D000 }; // quiz bar
	}

	static final List<int[]> OBJECTS = new ArrayList<>();

	// an object of parts: sprite, dx, dy for each part
	static int obj(int... parts) {
		// A part is three values. Values past the last full group of three are dropped.
		int[] def = new int[parts.length / 3];
		for (int i = 0; i < def.length; i++) {
			// Sprite in bits 20 and up, dx + 512 in bits 10 to 19, dy + 512 in bits 0 to 9.
			// Offsets must lie in -512..511 or they spill into the next field. Example: obj(2, 4,
			// 4) packs 2 << 20 | 516 << 10 | 516 = 2626052.
			def[i] = parts[3 * i] << 20 | (parts[3 * i + 1] + 512) << 10 | (parts[3 * i + 2] + 512);
		}
		OBJECTS.add(def);
		// Objects are numbered in the order they are made, so reordering the obj and same calls in
		// main changes the indexes stored in resUI.bin. Identical calls still add separate
		// objects.
		return OBJECTS.size() - 1;
	}

	// an object of n parts, all the same sprite at the same place
	static int same(int n, int sprite, int dx, int dy) {
		int[] parts = new int[3 * n];
		for (int i = 0; i < n; i++) {
			parts[3 * i] = sprite;
			parts[3 * i + 1] = dx;
			parts[3 * i + 2] = dy;
		}
		return obj(parts);
	}

	// ui animations: image list and frames (object indexes)
	static final short[][][] UI = new short[55][][];

	static void ui(int index, int[] extraImages, int... frames) {
		// The TreeSet sorts the images and keeps each one once, however many frames use it.
		TreeSet<Integer> images = new TreeSet<>();
		for (int frame : frames) {
			for (int part : OBJECTS.get(frame)) {
				// The shift leaves only the sprite field of a packed part.
				images.add(part >> 20);
			}
		}
		for (int image : extraImages) {
			images.add(image);
		}
		short[] list = new short[images.size()];
		int i = 0;
		for (int image : images) {
			// Indexes are stored as shorts, so they must stay below 32768.
			list[i++] = (short) image;
		}
		short[] frameList = new short[frames.length];
		for (i = 0; i < frames.length; i++) {
			frameList[i] = (short) frames[i];
		}
		// Each index may be set only once, or the later call wins. Indexes never set stay null and
		// are handled when resUI.bin is written.
		UI[index] = new short[][] { list, frameList };
	}

	static void ui(int index, int... frames) {
		ui(index, new int[0], frames);
	}

	/**
	 * The order is the text index the game reads: the tests read 4, 6, 7 and 15 by position. Lines
	 * within an entry are split on \n. writeUTF limits each entry to 65535 bytes, and each Chinese
	 * character takes three.
	 */
	static final String[] TEXTS = {
			// 0 main menu
			"继续游戏\n新游戏\n限时挑战\n更多游戏\n帮助\n关于\n退出\n声音",
			// 1 in-game menu
			"返回游戏\n帮助\n关于\n返回主菜单\n声音",
			// 2 credits
			"关于\n猫咪拼图问答\n版本 1.0\n游戏设计\n　猫咪工作室\n程序\n　猫咪工作室\n美术\n　猫咪工作室\n音乐\n　猫咪工作室\n答题赢取拼图块，\n拼出完整的图画。\n按5键返回",
			// 3 help
			"帮助\n主菜单：上下键选择，5键确认。\n关卡：方向键选择已开启的关卡，5键进入，右软键返回。\n答题：上下键选择答案，5键确认。答对得分，答错显示正确答案。\n答对足够的题目并达到分数后，得到一块拼图：方向键移动，0键旋转，5键放到空格上。\n拼图放完后，5键选中一块，再按5键与另一块交换，0键旋转，直到拼出完整图画。\n限时挑战：在时间用完前尽量多答对题目。\n游戏中按住左软键打开菜单。",
			// 4 save
			"存档\n读取存档\n没有找到存档，开始新游戏。",
			// 5
			"确定\n返回",
			// 6 new game
			"开始新游戏将覆盖原有存档，确定吗？",
			// 7 back to main menu
			"确定要返回主菜单吗？",
			// 8 level menu
			"选择关卡：方向键移动，5键进入，右软键返回主菜单。",
			// 9 level page
			"左右键选择，5键确认：开始游戏或查看关卡介绍。",
			// 10, 11 level start
			"答对问题可以赢得拼图块。",
			"答对的题数和分数都够了，就能放下一块拼图。",
			// 12 first question
			"上下键选择答案，5键确认。",
			// 13 first piece
			"方向键移动图块，0键旋转，5键放到空格上。",
			// 14 timed round
			"限时挑战：时间用完前尽量多答对题目！答对减少时间，答错增加时间。",
			// 15 to 20 level intros
			"第一关：小猫咪。四块拼图。",
			"第二关：猫妈妈。四块拼图。",
			"第三关：猫的家。九块拼图。",
			"第四关：猫的朋友。九块拼图，图块会旋转。",
			"第五关：猫的花园。十六块拼图，图块会旋转。",
			"第六关：猫的世界。十六块拼图，图块会旋转。",
			// 21 sound
			"是否开启声音？" };

	public static void main(String[] args) throws IOException {
		// These four are made first, so they are objects 0 to 3: digits, background, box, panel.
		int digits = same(11, 0, 0, 0);
		int background = obj(1, 0, 0);
		int box = obj(4, 0, 0);
		int panel = obj(6, 0, 0);

		ui(1, background, background);
		ui(3, obj(1, 0, 0, 14, 0, 40, 14, 0, 70), same(2, 18, 30, 10));
		ui(4, same(4, 2, -50, 12), same(4, 2, -50, 12), same(4, 2, -50, 12), same(4, 2, -50, 12),
				same(4, 2, -50, 12));
		int edge = box;
		// Ten frames that all show the same object.
		ui(5, edge, edge, edge, edge, edge, edge, edge, edge, edge, edge);
		int clouds = same(2, 4, 0, 0);
		ui(6, clouds, clouds, clouds);
		ui(7, obj(2, 4, 4));
		ui(8, same(2, 5, 30, 12));
		ui(9, background);
		for (int level = 0; level < 6; level++) {
			// The level picture is not used by any frame, so it is passed as an extra image to get
			// it into the image list.
			ui(10 + level, new int[] { 7 + level }, box);
			// Each pass makes a new but identical object.
			ui(16 + level, obj(5, 88, 0));
		}
		// Tile and unchosen tile sit at the same offset in one object.
		int tile = obj(13, 24, 16, 17, 24, 16);
		ui(22, tile, tile, tile, tile, tile, tile);
		ui(23, background);
		ui(25, box);
		ui(26, same(2, 4, 24, 16));
		ui(27, same(6, 5, 30, 12));
		ui(28, panel);
		ui(29, obj(19, 60, -70));
		ui(30, obj(20, 60, -70));
		ui(31, box);
		ui(32, digits, digits);
		ui(33, panel);
		ui(34, panel);
		ui(36, panel);
		int[] cells = { 60, 40, 30 };
		for (int size = 0; size < 3; size++) {
			// Offsets of half the cell centre the sprite. For a 60 cell that is 30, 30.
			ui(37 + size, obj(4, cells[size] / 2, cells[size] / 2));
			ui(40 + size, obj(2, cells[size] / 2, cells[size] / 2));
		}
		ui(43, box);
		// The quiz bar, image 69, goes in only as an extra image.
		ui(44, new int[] { 69 }, obj(3, 84, 12, 15, 84, 12), obj(16, 84, 34));
		ui(45, same(8, 3, 40, 12), same(8, 15, 40, 12));
		ui(46, panel);
		ui(47, digits);
		ui(48, same(6, 3, 0, 0));
		ui(49, box);
		ui(50, panel);
		ui(51, panel);
		ui(52, panel);
		ui(53, same(8, 4, 0, 0));
		ui(54, obj(2, 6, 6));

		// /resimg.png: per image a short size, then the PNG
		ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
		DataOutputStream imageOut = new DataOutputStream(imageBytes);
		int[] imageOffsets = new int[IMAGES.length];
		for (int i = 0; i < IMAGES.length; i++) {
			// The offset points at the length prefix, not at the PNG itself.
			imageOffsets[i] = imageOut.size();
			byte[] png = png(IMAGES[i][0], IMAGES[i][1], IMAGES[i][2]);
			// The length is written in 16 bits, so each PNG must stay under 65536 bytes for the
			// next one to be found.
			imageOut.writeShort(png.length);
			imageOut.write(png);
		}
		write("resimg.png", imageBytes.toByteArray());

		// /resUI.bin: per animation its image list, then its frames
		ByteArrayOutputStream uiBytes = new ByteArrayOutputStream();
		DataOutputStream uiOut = new DataOutputStream(uiBytes);
		int[] uiOffsets = new int[UI.length];
		for (int i = 0; i < UI.length; i++) {
			// An animation that was never set shares animation 1's offset. At index 0 that entry
			// is still 0, which is where animation 1 begins, because nothing is written before it.
			if (UI[i] == null) {
				uiOffsets[i] = uiOffsets[1];
				continue;
			}
			uiOffsets[i] = uiOut.size();
			// Two lists, images then frames, each with a short count in front.
			for (short[] list : UI[i]) {
				uiOut.writeShort(list.length);
				for (short value : list) {
					uiOut.writeShort(value);
				}
			}
		}
		write("resUI.bin", uiBytes.toByteArray());

		// /res.png: sections, texts, sprites and objects
		ByteArrayOutputStream mainBytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(mainBytes);
		out.writeInt(6 << 24);
		// The order is fixed: the image offsets are table 3 and the animation offsets are table 4.
		// Empty tables are written as a count of 0.
		int[][] sections = { {}, {}, {}, imageOffsets, uiOffsets, {} };
		for (int[] section : sections) {
			writeInts(out, section);
		}
		out.writeUTF("CatMID");
		out.writeShort(TEXTS.length);
		for (String text : TEXTS) {
			out.writeUTF(text);
		}
		out.writeShort(0); // flags
		out.writeShort(0); // frame indexes
		out.writeShort(0); // tile data
		out.writeShort(IMAGES.length);
		for (int i = 0; i < IMAGES.length; i++) {
			// 1 << 24 | 2048 << 12 | 2048 = 25167872. The sprite index must stay below 256 to fit
			// the top byte.
			out.writeInt(i << 24 | 2048 << 12 | 2048);
			// Width goes above bit 12 and height below it, so height must be under 4096. Example:
			// 176 x 208 gives 176 << 12 | 208 = 721104.
			out.writeInt(IMAGES[i][0] << 12 | IMAGES[i][1]);
		}
		out.writeShort(OBJECTS.size());
		for (int[] def : OBJECTS) {
			writeInts(out, def);
		}
		out.writeByte(0); // layers
		write("res.png", mainBytes.toByteArray());

		// logo, exit screens (SlotCanvas.paint reads them under the logo's prefix)
		// and the question image
		String[][] files = { { "slotsLogo/gameLogo.png", "120", "60", "FFD700" },
				{ "slotsLogo/soundAsk.png", "176", "30", "4080FF" }, { "slotsLogo/bg.png", "176", "208", "FFFFFF" },
				{ "slotsLogo/logo51.png", "40", "40", "E04040" }, { "slotsLogo/logo52.png", "40", "40", "40A040" },
				{ "slotsLogo/exit.png", "176", "208", "203060" }, { "slotsLogo/last.png", "176", "208", "602030" },
				{ "q1.png", "40", "30", "FF8000" } };
		for (String[] file : files) {
			// The colour column is parsed as hexadecimal.
			write(file[0], png(Integer.parseInt(file[1]), Integer.parseInt(file[2]), Integer.parseInt(file[3], 16)));
		}
		for (int i = 0; i < 6; i++) {
			// Image i is 0x202020 + 0x202000 * i. For i = 5 that is 0xC0C020, which stays within
			// 24 bits.
			write("slotsLogo/logo" + i + ".png", png(40, 40, 0x202020 + 0x202000 * i));
		}

		// music 1 to 4, effects 10 to 12 and the logo's sound
		String[] tracks = { "1.mid", "2.mid", "3.mid", "4.mid", "10.mid", "11.mid", "12.mid", "slotsLogo/sound1.mid" };
		for (String track : tracks) {
			write(track, midi());
		}
	}

	static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int value : values) {
			out.writeInt(value);
		}
	}

	static byte[] png(int width, int height, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// one track that holds nothing but its end, one second in
	static byte[] midi() {
		// Header: length 6, format 0, one track, 96 ticks per quarter. The track length of 5
		// counts the bytes after it. The delta 0x81 0x40 is 192 ticks, two quarters, which is one
		// second at the default tempo. It is followed by end of track.
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 5,
				(byte) 0x81, 0x40, (byte) 0xFF, 0x2F, 0 };
	}

	static void write(String name, byte[] data) throws IOException {
		File file = new File(DIR, name);
		// This creates slotsLogo when needed. The parent is never null, since every file lies
		// under DIR.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
