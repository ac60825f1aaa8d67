import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

////////////////////////////////////////////////////////////////////////
// SlotCanvas

public final class SlotCanvas extends FullCanvas implements Runnable,
		Constants {

	///////////////////////////////////////////////////////////////////////////
	//
	// resource vars
	//
	///////////////////////////////////////////////////////////////////////////

	// resource file names
	private String mainResourcePath = "/res.png";
	private String imageResourcePath = "/resimg.png";
	private String uiResourcePath = "/resUI.bin";
	private String dataSetResourcePath = "/resDataSets.bin";

	public String url;
	// image resources
	public Image images[];

	// resources loading progress screen
	private boolean showProgress = true;

	// image resources reference count
	private byte imageRefCounts[];

	// offset tables of the resource sections
	private int sectionOffsets[][];

	// sprite definitions, two ints per sprite
	private int spriteData[];

	public int frameIndexes[];

	// ui animation cache
	private Vector frameCache[];

	// ui animation references: (ui index << 8) | frame index
	public short tileData[];
	// text resources
	public String texts[];
	public int flags[];
	// object defines, one int per part
	// bit31 clear: sprite part (index << 20) | ((dx+512) << 10) | (dy+512)
	// bit31 and bit30 set: ui animation part, index into tileData
	public int objectDefs[][];

	// layout defs
	public short layouts[][][];

	public int layerIds[];

	///////////////////////////////////////////////////////////////////////////
	//
	// screen and image vars
	//
	///////////////////////////////////////////////////////////////////////////

	// screen size
	public static short screenWidth = 240;
	public static short screenHeight = 320;

	private Thread gameThread;

	// pending key for checking repeat
	private int pendingKey = 0;
	// hold time for current key
	// -1 : no delay wait for first repeat
	// 0 : normal wait
	private byte keyRepeatTicks = 0;
	private byte keyCooldown = 0;

	// set when the pending key is released
	private int keyState = 0;

	// frame counter
	private int frameCounter = 0;

	// menu vars
	private int menuSelection;
	/**
	 * Scroll step count for dialogs and text screens; menuSelection holds the position.
	 */
	private int textPages;
	// position of menu
	private int menuX, menuY;
	/**
	 * -1 means hidden and 10-100 is the percent while loading. It starts at 0, and keys outside
	 * the logo are ignored while it is above -1.
	 */
	private byte progress;
	private byte menuItemCount;
	public Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	public byte lineHeight = (byte) (textFont.getHeight() + 2);

	private byte state;
	// menu cursor
	private Vector cursorSprites = new Vector();

	// background
	private Vector backgroundSprites = new Vector();
	// game instance
	private JigsawQuizGame game;
	// help screen lines
	private String helpLines[];

	private boolean finished = false;
	private boolean paused = false;

	// is escape key enabled
	private boolean allowCancel = true;
	private String menuItems[] = null;

	public static Image lastImage;
	public static Image exitImage;
	public static boolean showLast = false;
	public static boolean showExit = false;
	public static boolean exitPending = false;
	public static boolean showOverlay = false;

	// dialog text
	private String[] dialogLines = null;
	private String[] dialogOptions = null;

	// dialog offset and size
	private short dialogWidth;
	private short dialogHeight;
	private short dialogY;

	// dialog flags - 0x01: positive button, 0x02: close button, 0x04: cancel
	// button, 0x08: repaint after close
	private byte dialogFlags;

	// option index
	private byte dialogSelection;

	// dialog icon
	private short dialogRect[] = null;

	// popup text
	public String popupLines[] = null;
	/**
	 * popupEnd is set by drawPopup and read by showPopup to tell whether lines remain.
	 */
	public int popupScroll = 0;
	public int popupEnd = 0;

	public Vector overlaySprites = new Vector();

	// animation ticks
	public int animTick = 0;

	// cursor frame index
	public static int cursorAnim = 0;

	// wait for key press flag
	private boolean waitingForKey = false;

	// loading screen animation vectors
	private Vector progressBackSprites = new Vector();
	private Vector progressBarSprites = new Vector();
	private Vector pauseSprites = new Vector();
	private Vector borderSprites = new Vector();
	public boolean busy = false;
	private Vector optionSprites = new Vector();
	private byte transitionType = -1;
	private byte transitionPos;

	public int tickCount;

	public static boolean pausedMenu = false;
	public static boolean returnPrompt = false;
	// corner vectors
	private Vector edgeSprites = new Vector();

	/**
	 * True during the logo or splash phase; when it turns false, run() starts the game setup.
	 */
	public static boolean running = true;

	public static String resourcePrefix = "";
	// ----------------------------
	public static int logoType;

	// {image index, background color or -1, display time in ms or -1 to wait for a key}
	public static int[][] splashSchedule = { { 0, 0, 1500 }, { 1, -1, -1 },
			{ 2, 0, 1500 }, { 3, 0xFFFFFF, 1500 }, { 4, 0xFFFFFF, 1500 } };
	/**
	 * Built once at class load with the prefix in effect then; changing resourcePrefix later does
	 * not alter these paths.
	 */
	public static String[] splashPaths = { resourcePrefix + "/title.png",
			resourcePrefix + "/sound.png", resourcePrefix + "/xjoys.png",
			resourcePrefix + "/sp.png", resourcePrefix + "/cp.png", };

	public Image splashImages[]; // splash screen images

	public long splashStartTime; // time the current image was shown
	public long splashNow; // current time of the splash loop
	public int splashIndex; // index of the image shown
	public boolean splashWaiting; // whether key input is ignored
	public boolean mirrorKeys; // whether the two soft keys are swapped

	public static boolean soundOn = false; // whether sound is played
	public static boolean logoActive = true; // whether the logo animation runs
	public static boolean logoFirstFrame = true; // first logo frame
	public static boolean logoKeyWait = false; // whether waiting for a key
	public int slotWidth;
	public int slotHeight; // logo animation area size

	// //////////////////////////////
	// slot machine logo
	// //////////////////////////////
	public int designWidth;
	public int designHeight; // screen size
	public Player music;

	public Image logo51;
	public Image logo52;

	public Image background; // background image
	public Image logoFrames[]; // logo frame images
	public Image gameLogo; // game logo
	public Image soundAsk; // sound prompt image
	public long lastFrameTime = 0;
	public static int frameDelay = 40; // delay between two frames
	public static int logoFrame = 0; // current frame of the logo animation
	public int logoColumns[] = { 35, 88, 140 }; // x-position of each column
	public int logoOffsets[] = { 16, 14, 5, 1, -3, -2, 2 }; // y-offsets in each column
	/**
	 * Image 5 draws by reel state: logoTypes[0] gives logo51, [1] logoFrames[5], [2] logo52, [3]
	 * nothing. Image 3 always sits in the first column and 4 in the third; other images are
	 * centred at y 100 plus their offset.
	 */
	public int logoTypes[] = { 18, 15, -2, 0 };

	// per frame: for each of the three columns an image index (-1: nothing)
	// and an offset or type, then the frame time in ms
	public int logoScript[][] = {

			{ 2, logoOffsets[6],
					0, logoOffsets[6],
					1, logoOffsets[6],
					500 },

			{ 2, logoOffsets[2],
					0, logoOffsets[2],
					1, logoOffsets[2],
					frameDelay },
			{ 2, logoOffsets[1],
					0, logoOffsets[1],
					1, logoOffsets[1],
					frameDelay },
			{ 2, logoOffsets[0],
					0, logoOffsets[0],
					1, logoOffsets[0],
					frameDelay, 2 },

			{ -1, logoTypes[0],
					-1, logoTypes[0],
					-1, logoTypes[0],
					frameDelay },
			{ -1, logoTypes[0],
					5, logoTypes[0],
					-1, logoTypes[0],
					frameDelay },
			{ -1, logoTypes[0],
					5, logoTypes[1],
					-1, logoTypes[0],
					frameDelay },
			{ -1, logoTypes[0],
					5, logoTypes[2],
					-1, logoTypes[0],
					frameDelay },
			{ -1, logoTypes[0],
					5, logoTypes[3],
					-1, logoTypes[0],
					frameDelay },
			{ -1, logoTypes[0],
					5, logoTypes[0],
					-1, logoTypes[0],
					frameDelay },

			{ -1, logoTypes[0],
					5, logoTypes[1],
					5, logoTypes[0],
					frameDelay, 1 },
			{ -1, logoTypes[0],
					5, logoTypes[2],
					5, logoTypes[1],
					frameDelay },
			{ 5, logoTypes[0],
					5, logoTypes[3],
					5, logoTypes[2],
					frameDelay },
			{ 5, logoTypes[1],
					5, logoTypes[0],
					5, logoTypes[3],
					frameDelay },
			{ 5, logoTypes[2],
					5, logoTypes[1],
					5, logoTypes[0],
					frameDelay },
			{ 5, logoTypes[3],
					5, logoTypes[2],
					5, logoTypes[1],
					frameDelay },
			{ 5, logoTypes[0],
					5, logoTypes[3],
					5, logoTypes[2],
					frameDelay },
			{ 5, logoTypes[1],
					5, logoTypes[0],
					5, logoTypes[3],
					frameDelay },

			{ 5, logoTypes[2],
					2, logoOffsets[0],
					5, logoTypes[0],
					frameDelay },
			{ 5, logoTypes[3],
					2, logoOffsets[1],
					5, logoTypes[1],
					frameDelay },
			{ 5, logoTypes[0],
					2, logoOffsets[2],
					5, logoTypes[2],
					frameDelay },
			{ 5, logoTypes[1],
					2, logoOffsets[3],
					5, logoTypes[3],
					frameDelay },
			{ 5, logoTypes[2],
					2, logoOffsets[4],
					5, logoTypes[0],
					frameDelay },
			{ 5, logoTypes[3],
					2, logoOffsets[5],
					5, logoTypes[1],
					frameDelay },

			{ 3, logoOffsets[0],
					2, logoOffsets[6],
					5, logoTypes[2],
					frameDelay },
			{ 3, logoOffsets[1],
					2, logoOffsets[6],
					5, logoTypes[3],
					frameDelay },
			{ 3, logoOffsets[2],
					2, logoOffsets[6],
					5, logoTypes[0],
					frameDelay },
			{ 3, logoOffsets[3],
					2, logoOffsets[6],
					5, logoTypes[1],
					frameDelay },
			{ 3, logoOffsets[4],
					2, logoOffsets[6],
					5, logoTypes[2],
					frameDelay },
			{ 3, logoOffsets[5],
					2, logoOffsets[6],
					5, logoTypes[3],
					frameDelay },

			{ 4, logoOffsets[0],
					2, logoOffsets[6],
					3, logoOffsets[6],
					frameDelay },
			{ 4, logoOffsets[1],
					2, logoOffsets[6],
					3, logoOffsets[6],
					frameDelay },
			{ 4, logoOffsets[2],
					2, logoOffsets[6],
					3, logoOffsets[6],
					frameDelay },
			{ 4, logoOffsets[6],
					2, logoOffsets[6],
					3, logoOffsets[6],
					1000 }, };

	// constructor
	public SlotCanvas() {
		// Any failure in this block is swallowed, and the game thread is then never started.
		try {
			InputStream inputStream = getClass().getResourceAsStream(
					mainResourcePath);
			DataInputStream dataStream = new DataInputStream(inputStream);
			// read globals
			int flag = dataStream.readInt();
			// In the header word, bits 24-31 give the section count and bit 23 flags an optional
			// screen block. Example: 0x06800000 is 6 sections with the block present.
			boolean systemFont = ((flag >> 23) & 1) != 0;
			// Section 1 holds text set offsets, 3 image offsets, 4 ui animation offsets and 5 one
			// entry per map. Later code needs at least six sections.
			sectionOffsets = new int[flag >> 24][];
			for (int i = 0; i < sectionOffsets.length; i++) {
				sectionOffsets[i] = (int[]) readArray(dataStream, 0, 1);
			}

			images = new Image[sectionOffsets[3].length];
			imageRefCounts = new byte[images.length];
			frameCache = new Vector[sectionOffsets[4].length];
			for (int i = 0; i < frameCache.length; i++) {
				frameCache[i] = new Vector();
			}

			// reset ref counts
			for (int i = 0; i < imageRefCounts.length; i++) {
				imageRefCounts[i] = 0;
			}

			// read objects
			dataStream.readUTF();
			// Reads must follow the file order exactly; the leading UTF string is skipped.
			texts = (String[]) readArray(dataStream, 0, 0);
			flags = (int[]) readArray(dataStream, 0, 1);
			frameIndexes = (int[]) readArray(dataStream, 0, 1);
			tileData = (short[]) readArray(dataStream, 0, 2);

			// Two ints per sprite, read without a count prefix. Example: 300 sprites give 600
			// ints. A sprite count of 0 would make readArray read a prefix instead.
			spriteData = new int[dataStream.readShort() << 1];
			spriteData = (int[]) readArray(dataStream, spriteData.length, 1);

			short objectCount = dataStream.readShort();
			objectDefs = new int[objectCount][];
			for (int i = 0; i < objectCount; i++) {
				objectDefs[i] = (int[]) readArray(dataStream, 0, 1);
			}

			// Counts are bytes, so values above 127 turn negative and the allocation throws.
			byte layerCount = dataStream.readByte();
			layerIds = new int[layerCount];
			layouts = new short[layerCount][][];
			for (int i = 0; i < layerCount; i++) {
				layerIds[i] = dataStream.readInt();

				byte cols = dataStream.readByte();
				layouts[i] = new short[cols][];
				for (int j = 0; j < cols; j++) {
					layouts[i][j] = (short[]) readArray(dataStream, 0, 2);
				}
			}

			if (systemFont) {
				// This block is present only with header bit 23; its values are read to keep the
				// stream in step.
				dataStream.readByte();
				screenWidth = dataStream.readShort();
				screenHeight = dataStream.readShort();
				byte subAreas = dataStream.readByte();
				if (subAreas > 0) {
					// subAreas * 2 bytes are consumed and discarded.
					readArray(dataStream, subAreas * 2, 3);
				}
			}

			dataStream.close();
			// The screen size is fixed from here on, replacing the defaults and any size read
			// above.
			screenWidth = 176;
			screenHeight = 208;

			// Images for the background sprites are loaded before the logo starts. The text set
			// read next is not kept.
			loadBackgrounds();
			if (running) {
				startLogo(screenWidth, screenHeight, false, 2);
			}
			loadTextSet(0, new Vector());
			// run game
			gameThread = new Thread(this);
			gameThread.start();

		} catch (Exception ex) {
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// game resource management funcs
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Frees all resources allocated by a map.
	 */
	public final void clearMap(JigsawQuizGame game) {
		// empty depth manager
		game.drawQueue.removeAllElements();
		// empty pieces
		game.pieces.removeAllElements();

		// decrease ref count of images
		adjustImageRefs(game.tileBuffer, 0);

		// Flag 0 only lowers the counts; the images are freed at the next adjustImageRefs call
		// with flag 2.
		game.tileBuffer = null;
		game.layoutParams = null;
		game.maskBits = null;
		game.tileFlags = null;
		game.labels = null;
		game.eventData = null;
		game.gridData = null;
	}

	/**
	 * Loads a jigsaw quiz map.
	 * 
	 * @param index
	 *            - The map index.
	 * @param game
	 *            - The jigsaw quiz to load map.
	 * @param preloadUI
	 *            - Indicates if the images should be loaded now.
	 * @return true if the map index is valid, false otherwise.
	 */
	public final boolean loadMap(int index, JigsawQuizGame game,
			boolean preloadUI) {
		// The old map is cleared even when the index turns out to be invalid.
		clearMap(game);

		// open resource stream
		if (sectionOffsets[5] == null || index < 0
				|| index >= sectionOffsets[5].length) {
			return false;
		}
		// Example: index 3 opens /resmap3.bin.
		String fileName = "/resmap" + index + ".bin";
		InputStream inputStream = getClass().getResourceAsStream(fileName);
		DataInputStream dataStream = new DataInputStream(inputStream);

		try {
			// Read errors are swallowed. Fields read so far stay set, the rest stay null, and the
			// method still returns true.
			try {
				dataStream.readUTF();

				game.tileBuffer = (short[]) readArray(dataStream, 0, 2);
				String[] tileLabels = (String[]) readArray(dataStream, 0, 0);
				int[] tileEvents = (int[]) readArray(dataStream, 0, 1);

				// The twelve layout bytes are signed, so values above 127 read as negative.
				game.layoutParams = new byte[12];
				dataStream.readFully(game.layoutParams);

				// Exactly five mask ints, with no count prefix.
				game.maskBits = (int[]) readArray(dataStream, 5, 1);

				short nCount = dataStream.readShort();
				// Without entries, tileFlags stays null from clearMap.
				if (nCount > 0) {
					game.tileFlags = (short[]) readArray(dataStream, nCount * 2, 2);
				}
				for (int i = 0; i < 2; i++) {
					nCount = dataStream.readShort();
					game.tileIds[i] = new byte[nCount];
					dataStream.readFully(game.tileIds[i]);
				}

				// labels
				nCount = dataStream.readShort();
				// Slot 0 holds the map-level labels and events read first, so both tables have one
				// more entry than the file count.
				game.labels = new String[nCount + 1][];
				game.eventData = new int[nCount + 1][];
				game.labels[0] = tileLabels;
				game.eventData[0] = tileEvents;
				for (int j = 0; j < nCount; j++) {
					game.labels[j + 1] = (String[]) readArray(dataStream, 0, 0);
					game.eventData[j + 1] = (int[]) readArray(dataStream, 0, 1);
				}

				// grid
				byte cols = dataStream.readByte();
				byte rows = dataStream.readByte();
				// Each grid row holds cols ints, with no per-row prefix.
				game.gridData = new int[rows][];
				for (int i = 0; i < rows; i++) {
					game.gridData[i] = (int[]) readArray(dataStream, cols, 1);
				}

				// setup content range
				game.viewport[8] = (short) (cols * game.layoutParams[6] + rows
						* game.layoutParams[9]);
				// Both extents mix the two axes. Example: cols 10, rows 8, layoutParams[6] 16 and
				// [9] 8 give viewport[8] = 160 + 64 = 224.
				game.viewport[9] = (short) (rows * game.layoutParams[8] + cols
						* game.layoutParams[7]);
				// setup map content size
				game.viewport[10] = cols;
				game.viewport[11] = rows;

			} catch (Exception ex) {
			}
			// With preloadUI the map's images load now (flag 3). Otherwise only the counts rise
			// (flag 1), and the images load at the next flag 2 call.
			dataStream.close();

			// increase ref count of images
			adjustImageRefs(game.tileBuffer, preloadUI ? 3 : 1);
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Reads an array from a data stream.
	 * 
	 * @param stream
	 *            - The data stream.
	 * @param nCount
	 *            - The element count, or 0 to read it from the stream.
	 * @param type
	 *            - The array element type. 0: string list, 1: 4-byte
	 *            integer array, 2: 2-byte integer array, 3: byte array.
	 * @return An array from a data stream.
	 */
	public final Object readArray(DataInputStream stream, int nCount, final int type)
			throws Exception {
		// A count of 0 or less means a short prefix is read. A prefix of 0 or less returns null,
		// not an empty array, so callers must allow for null.
		if (nCount <= 0) {
			nCount = stream.readShort();
		}
		if (nCount <= 0)
			return null;
		switch (type) {
		case 0: // string
		{
			String[] values = new String[nCount];
			for (int i = 0; i < nCount; i++) {
				values[i] = stream.readUTF();
			}
			return values;
		}
		case 1: // int
		{
			int[] values = new int[nCount];
			for (int i = 0; i < nCount; i++) {
				values[i] = stream.readInt();
			}
			return values;
		}
		case 2: // short
		{
			short[] values = new short[nCount];
			for (int i = 0; i < nCount; i++) {
				values[i] = stream.readShort();
			}
			return values;
		}
		case 3: // byte
		{
			byte[] values = new byte[nCount];
			stream.readFully(values);
			return values;
		}
		}
		// An unknown type has already consumed the prefix by the time it returns null.
		return null;
	}

	/**
	 * Changes the ref count of images used by a sprite list - images are
	 * loaded dynamically, images with zero ref count will be freed.
	 * 
	 * @param spriteIds
	 *            - The image indexes.
	 * @param flag
	 *            - 0x1: increase (else decrease), 0x2: load or free images now.
	 */
	public final void adjustImageRefs(final short[] spriteIds, final int flag) {
		if (spriteIds != null) {
			for (int i = 0; i < spriteIds.length; i++) {
				final short spriteId = spriteIds[i];
				// Out-of-range ids are ignored. Counts are bytes, so more than 127 users wrap
				// negative and the image is then freed.
				if (spriteId >= 0 && spriteId < images.length) {
					if ((flag & 0x1) != 0) {
						imageRefCounts[spriteId]++;
					} else {
						imageRefCounts[spriteId]--;
					}
				}
			}
		}

		// load or free images referenced
		if ((flag & 0x2) != 0) {
			int loadCount = 0;
			// Zero-count images are freed before any loading, even if the load below fails.
			for (int i = 0; i < imageRefCounts.length; i++) {
				if (imageRefCounts[i] <= 0) {
					images[i] = null;
				} else if (images[i] == null) {
					loadCount++;
				}
			}

			// load images from resource stream
			if (loadCount > 0) {
				// The loading screen shows only when state > 1, and it starts at 10 percent.
				if (state > 1) {
					// show progress while loading images
					progress = 10;
					flushRepaint();
				}

				int p = 0;
				try {
					InputStream inputStream = getClass().getResourceAsStream(
							imageResourcePath);
					DataInputStream dataStream = new DataInputStream(
							inputStream);
					// The images file is read strictly forward: skip to the first image, then
					// either read one (short length, then bytes) or skip by the offset difference.
					// Offsets must ascend, and each entry must be exactly 2 + length bytes long.
					dataStream.skipBytes(sectionOffsets[3][0]);

					for (int i = 0; i < imageRefCounts.length; i++) {
						if (imageRefCounts[i] > 0 && images[i] == null) {
							short size = dataStream.readShort();
							byte[] buffer = new byte[size];
							dataStream.readFully(buffer);
							images[i] = Image.createImage(buffer, 0, size);

							// show progress
							p++;
							if (state > 1) {
								// Example: loading 4 images shows 32, 55, 77, then 100.
								progress = (byte) (10 + 90 * p / loadCount);
								flushRepaint();
							}
						} else if (i + 1 < imageRefCounts.length) {
							// skip to next image
							dataStream.skipBytes(sectionOffsets[3][i + 1]
									- sectionOffsets[3][i]);
						}
					}

					// hide progress
					if (progress >= 0) {
						// progress is reset to -1 even when nothing was shown, which also
						// re-enables keyPressed.
						progress = -1;
						flushRepaint();
					}

					dataStream.close();

				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Frees a ui animation sprite list.
	 * 
	 * @param vImages
	 *            - The sprite list.
	 */
	public final void releaseVectorImages(final Vector vImages) {
		// Element 0 is the image id list. Lowering counts without flag 2 keeps the images in
		// memory until the next load.
		if (vImages.size() > 0) {
			adjustImageRefs((short[]) vImages.elementAt(0), 0);
		}
		vImages.removeAllElements();
	}

	/**
	 * Loads ui animation to a sprite list.
	 * 
	 * @param index
	 *            - The UI animation index.
	 * @param vImages
	 *            - The sprite list to load UI animation.
	 * @param preloadImage
	 *            - Indicates if images should be preloaded.
	 * @return always true.
	 */
	public final boolean loadUiSprites(int index, Vector vImages,
			boolean preloadImage) {
		// free current frames
		releaseVectorImages(vImages);
		// Releasing first with flag 0 and then loading with flag 3 keeps images shared by the old
		// and new animation above zero. They are neither freed nor reloaded.
		InputStream inputStream = getClass().getResourceAsStream(uiResourcePath);
		DataInputStream dataStream = new DataInputStream(inputStream);
		short[] sprites = null;
		try {
			try {
				dataStream.skip(sectionOffsets[4][index]);
				sprites = (short[]) readArray(dataStream, 0, 2);
				short[] indexes = (short[]) readArray(dataStream, 0, 2);
				// Vector layout: element 0 holds image ids and element 1 frame object indexes;
				// drawSpriteVector needs both.
				vImages.addElement(sprites);
				vImages.addElement(indexes);
			} catch (Exception ex) {
			}
			dataStream.close();
			// increase ref count of images
			adjustImageRefs(sprites, preloadImage ? 3 : 1);
		} catch (Exception ex) {
		}
		return true;
	}

	/**
	 * Loads a text set to a vector.
	 * 
	 * @param index
	 *            - The text set index.
	 * @param vResult
	 *            - The vector to load text.
	 * @return always true.
	 */
	public final boolean loadTextSet(int index, Vector vResult) {
		vResult.removeAllElements();
		InputStream inputStream = getClass().getResourceAsStream(dataSetResourcePath);
		DataInputStream dataStream = new DataInputStream(inputStream);
		try {
			try {
				// The layout is nRow strings and nRow ints, then nSets pairs of nStrings strings
				// and nInts ints. Set k lands at elements 2 + 2k and 3 + 2k.
				dataStream.skip(sectionOffsets[1][index]);
				short nRow = dataStream.readShort();
				short nSets = dataStream.readShort();
				// An nRow of 0 makes readArray take a count prefix from the stream instead.
				String[] sEvents = (String[]) readArray(dataStream, nRow, 0);
				int[] nEvents = (int[]) readArray(dataStream, nRow, 1);
				vResult.addElement(sEvents);
				vResult.addElement(nEvents);

				short nStrings = dataStream.readShort();
				short nInts = dataStream.readShort();
				for (int i = 0; i < nSets; i++) {
					String[] setStrings = new String[nStrings];
					for (int j = 0; j < nStrings; j++) {
						setStrings[j] = dataStream.readUTF();
					}
					vResult.addElement(setStrings);

					int[] setInts = new int[nInts];
					for (int j = 0; j < nInts; j++) {
						setInts[j] = dataStream.readInt();
					}
					vResult.addElement(setInts);
				}
			} catch (Exception ex) {
			}
			dataStream.close();
		} catch (Exception ex) {
		}
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// game sprite drawing and querying funcs
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Draws a tile object.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param nFrames
	 *            - The frame data.
	 * @param x
	 *            - The x-position to draw the object.
	 * @param y
	 *            - The y-position to draw the object.
	 * @param index
	 *            - The frame index.
	 * @param part
	 *            - The part index, or -1 for all parts.
	 * @param rect
	 *            - The clip rectangle for sprite parts, or null.
	 * @param clipW
	 *            - The width of clip region.
	 * @param clipH
	 *            - The height of clip region.
	 */
	public final void drawTileSprites(Graphics g, short[] nFrames, int x, int y,
			int index, int part, short[] rect, int clipW, int clipH) {
		// get frame
		index %= nFrames.length;
		// The frame index wraps by the frame count. A negative index gives a negative remainder
		// and throws, so callers pass index >= 0.
		int[] def = objectDefs[nFrames[index]];
		for (int i = 0; i < def.length; i++) {
			// dont draw other parts
			if (part >= 0 && i != part)
				continue;
			// Part word layout: bit31 clear is a sprite part, with the sprite index in bits 20-30
			// and dx and dy stored as value + 512 in bits 10-19 and 0-9, so offsets run -512..511.
			// Example: 0x00A80200 is sprite 10 at offset (0, 0).
			if ((def[i] >> 31) != 0) {
				// An arithmetic shift by 30 gives -1 only when bits 31 and 30 are both set. Parts
				// with bit31 set and bit30 clear give -2 and are not drawn here;
				// getFlagOfLastEntry returns those.
				if ((def[i] >> 30) == -1) {
					// draw ui animation
					int nIndex = ((def[i] >> 20) & 0x3ff);
					int dx = ((((def[i] >> 10) & 0x3ff) - 512));
					int dy = ((((def[i]) & 0x3ff) - 512));
					// A tileData entry packs the ui animation index in its high byte and the frame
					// in its low byte, e.g. 0x0203 is frame 3 of animation 2.
					int uiIndex = (tileData[nIndex] >> 8) & 0xff;
					int nFrame = tileData[nIndex] & 0xff;
					// An animation is loaded on first draw with its images loaded at once, and it
					// stays counted as an image user until released.
					if (frameCache[uiIndex].size() <= 0) {
						loadUiSprites(uiIndex, frameCache[uiIndex], true);
					}
					drawSpriteVector(g, frameCache[uiIndex], x + dx, y + dy,
							nFrame, -1, clipW, clipH);
				}
			} else {
				// draw sprite
				int nIndex = ((def[i] >> 20) & 0x7ff);
				int dx = ((((def[i] >> 10) & 0x3ff) - 512));
				int dy = ((((def[i]) & 0x3ff) - 512));
				drawSprite(g, nIndex, x + dx, y + dy, rect, 0, clipW, clipH);
			}
		}
	}

	/**
	 * Draws a sprite vector.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param spriteList
	 *            - The sprite vector to be drawn.
	 * @param x
	 *            - The x-position to draw the sprite vector.
	 * @param y
	 *            - The y-position to draw sprite vector.
	 * @param frame
	 *            - The animation frame index.
	 * @param part
	 *            - The part index.
	 * @param clipW
	 *            - The width of clip region.
	 * @param clipH
	 *            - The height of clip region.
	 */
	public final void drawSpriteVector(final Graphics g,
			final Vector spriteList, final int x, final int y, final int frame,
			final int part, final int clipW, final int clipH) {
		// check frame size
		if (spriteList.size() < 2)
			return;

		drawTileSprites(g, (short[]) spriteList.elementAt(1), x, y, frame,
				part, null, clipW, clipH);
	}

	/**
	 * Draw a sprite.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param index
	 *            - The sprite index.
	 * @param x
	 *            - The x-position of the sprite center.
	 * @param y
	 *            - The y-position of the sprite center.
	 * @param rect
	 *            - The clip rectangle, or null.
	 * @param offsetX
	 *            - The x-offset added to the source position in the image.
	 * @param clipW
	 *            - The width of clip region.
	 * @param clipH
	 *            - The height of clip region.
	 */
	public final void drawSprite(Graphics g, int index, int x, int y, short[] rect,
			int offsetX, int clipW, int clipH) {
		// get frame data
		index <<= 1;
		// Sprite word 0 holds the image index in bits 24-31, source x + 2048 in bits 12-23 and
		// source y + 2048 in bits 0-11. Example: 0x03800810 is image 3, source (0, 16).
		Image image = images[(spriteData[index] >> 24) & 0xff];

		// source position in image
		int srcX = (((spriteData[index] >> 12) & 0xfff) - 2048) + offsetX;
		int srcY = ((spriteData[index] & 0xfff) - 2048);

		// transform type
		int type = (spriteData[index + 1] >> 24) & 0xff;

		// source size
		int sw = (spriteData[index + 1] >> 12) & 0xfff;
		// Word 1 holds the transform in bits 24-31, width in bits 12-23 and height in bits 0-11.
		// Transform 0 is none, 1-3 rotate by 90, 180 and 270, 4 flips horizontally and 5
		// vertically; any other value draws nothing.
		int sh = spriteData[index + 1] & 0xfff;
		int drawW = sw;
		int drawH = sh;
		// A sprite whose image has a zero ref count is not loaded and is skipped.
		if (image == null)
			return;

		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		// exchange width and height of rotated sprites
		if (type == 1 || type == 3) {
			drawW = sh;
			drawH = sw;
		}

		// calculate image position
		int drawX = x - (drawW >> 1);
		// x and y are the sprite centre; for odd sizes the extra pixel falls right and below.
		// Example: width 9 at x 100 spans 96..105.
		int drawY = y - (drawH >> 1);
		// setup clip region
		int sx = drawX;
		int sy = drawY;
		int ex = drawW + sx;
		int ey = drawH + sy;
		short[] clipRect = rect;
		// rect is left, top, right, bottom, with right and bottom exclusive; a sprite wholly
		// outside it draws nothing.
		if (clipRect != null) {
			short left = (short) Math.max(sx, clipRect[0]);
			short right = (short) Math.min(ex, clipRect[2]);
			if (right <= left)
				return;
			short top = (short) Math.max(sy, clipRect[1]);
			short bottom = (short) Math.min(ey, clipRect[3]);
			if (bottom <= top)
				return;
			if (sx < clipRect[0])
				sx = clipRect[0];
			if (sy < clipRect[1])
				sy = clipRect[1];
			if (ex > clipRect[2])
				ex = clipRect[2];
			if (ey > clipRect[3])
				ey = clipRect[3];
		}
		// check for sprite visibility
		if (ex <= sx || ey <= sy)
			return;
		// clipW and clipH bound the visible area measured from the top left corner.
		if (sx >= clipW || sy >= clipH)
			return;
		if (ex <= 0 || ey <= 0)
			return;

		// clip source region to image
		if (srcX < 0) {
			sw += srcX;
			drawX -= srcX;
			srcX = 0;
		}
		if (srcY < 0) {
			sh += srcY;
			drawY -= srcY;
			srcY = 0;
		}
		if (srcX + sw > imgWidth) {
			sw = imgWidth - srcX;
		}
		if (srcY + sh > imgHeight) {
			sh = imgHeight - srcY;
		}
		// The whole image is drawn offset so the sprite's sub-rectangle lands at drawX, drawY;
		// this clip is what hides the rest of the image. The clip is then reset to the full
		// screen, so a clip set by the caller does not survive a sprite draw.
		g.setClip(sx, sy, ex - sx, ey - sy);
		DirectGraphics dg = type == 0 ? null : DirectUtils.getDirectGraphics(g);
		// rotate or mirror sprite
		switch (type) {
		case 0:
			g.drawImage(image, drawX - srcX, drawY - srcY,
					(Graphics.LEFT | Graphics.TOP));
			break;
		case 1:
			// Offsets are where the source sub-rectangle ends up once the whole image is rotated,
			// so source x and y trade roles in the 90 and 270 cases.
			dg.drawImage(image, drawX - srcY, drawY - (imgWidth - srcX - sw),
					(Graphics.LEFT | Graphics.TOP), DirectGraphics.ROTATE_90);
			break;
		case 2:
			dg.drawImage(image, drawX - (image.getWidth() - srcX - sw), drawY
					- (image.getHeight() - srcY - sh), (Graphics.LEFT | Graphics.TOP),
					DirectGraphics.ROTATE_180);
			break;
		case 3:
			dg.drawImage(image, drawX - (imgHeight - srcY - sh), drawY - srcX,
					(Graphics.LEFT | Graphics.TOP), DirectGraphics.ROTATE_270);
			break;
		case 4:
			dg.drawImage(image, drawX - (image.getWidth() - srcX - sw), drawY
					- srcY, (Graphics.LEFT | Graphics.TOP),
					DirectGraphics.FLIP_HORIZONTAL);
			break;
		case 5:
			dg.drawImage(image, drawX - srcX, drawY
					- (image.getHeight() - srcY - sh),
					(Graphics.LEFT | Graphics.TOP), DirectGraphics.FLIP_VERTICAL);
			break;
		default:
			break;
		}
		// restore clip region
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Gets bounds of a sprite.
	 * 
	 * @param x
	 *            - The x-position of the sprite center.
	 * @param y
	 *            - The y-position of the sprite center.
	 * @param index
	 *            - The sprite index.
	 * @param result
	 *            - Variable to store the sprite bounds, bounds: left, top,
	 *            right, bottom.
	 */
	public final void getSpriteBounds(final int x, final int y,
			final int index, final short[] result) {
		// Bounds use the drawn size, swapping width and height for transforms 1 and 3 as
		// drawSprite does. Example: a 20 x 11 sprite centred at (100, 50) gives 90, 45, 110, 56.
		int temp = index << 1;
		int w = (spriteData[temp + 1] >> 12) & 0xfff;
		int h = spriteData[temp + 1] & 0xfff;

		// exchange width and height of rotated sprites
		int type = (spriteData[temp + 1] >> 24) & 0xff;
		if (type == 1 || type == 3) {
			int swap = w;
			w = h;
			h = swap;
		}

		// return sprite bounds
		result[0] = (short) (x - (w >> 1));
		result[1] = (short) (y - (h >> 1));
		result[2] = (short) (result[0] + w);
		result[3] = (short) (result[1] + h);
	}

	/**
	 * Gets bounds of a composite object.
	 * 
	 * @param x
	 *            - The x-position of the object.
	 * @param y
	 *            - The y-position of the object.
	 * @param index
	 *            - The object index.
	 * @param bounds
	 *            - Variable to store the bounds: left, top, right, bottom.
	 * @param part
	 *            - The part index, or -1 for all parts.
	 */
	public final void getObjectBounds(int x, int y, int index, short[] bounds,
			int part) {
		short box[] = new short[4];
		// The top bit of the object index is masked off, so flagged indexes address the same
		// definition.
		int[] def = objectDefs[index & 0x7fffffff];
		if (def.length <= 0)
			return;
		// If no part qualifies, bounds is left untouched, so callers must preset it.
		boolean hasBounds = false;
		for (int i = 0; i < def.length; i++) {
			// skip other parts
			if (part >= 0 && i != part)
				continue;
			// only sprite parts
			if (def[i] < 0)
				continue;
			int nIndex = ((def[i] >> 20) & 0x7ff);
			int dx = ((((def[i] >> 10) & 0x3ff) - 512));
			int dy = ((((def[i]) & 0x3ff) - 512));
			// The first part seeds the result and later ones widen it to the union.
			if (!hasBounds) {
				getSpriteBounds(x + dx, y + dy, nIndex, bounds);
				hasBounds = true;
			} else {
				getSpriteBounds(x + dx, y + dy, nIndex, box);
				if (bounds[0] > box[0])
					bounds[0] = box[0];
				if (bounds[1] > box[1])
					bounds[1] = box[1];
				if (bounds[2] < box[2])
					bounds[2] = box[2];
				if (bounds[3] < box[3])
					bounds[3] = box[3];
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// utility funcs
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Calculates the intersection of two rectangles.
	 * 
	 * @param rect1
	 *            - The first rectangle.
	 * @param rect2
	 *            - Variable to store the intersection rectangle.
	 * @return true if the intersection rectangle is not empty, false otherwise.
	 */
	public final static boolean intersectsRect(short[] rect1, short[] rect2) {
		// rect2 is overwritten in place; on a false result only the coordinates checked so far
		// have been updated.
		rect2[0] = (short) Math.max(rect1[0], rect2[0]);
		rect2[2] = (short) Math.min(rect1[2], rect2[2]);
		if (rect2[2] <= rect2[0])
			return false;
		rect2[1] = (short) Math.max(rect1[1], rect2[1]);
		rect2[3] = (short) Math.min(rect1[3], rect2[3]);
		if (rect2[3] <= rect2[1])
			return false;
		return true;
	}

	/**
	 * Replaces tags in a string with actual text.
	 * 
	 * @param format
	 *            - The format string, e.g. %0 is a test.
	 * @param texts
	 *            - The text that should be inserted into the tags.
	 * @return The newly formatted string.
	 */
	public final String formatString(String format, String[] texts) {
		String result = "";
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			if (c != '%') {
				result += c;
			} else {
				// '%' prefixed parameters
				i++;
				// The format must not end in '%', since charAt past the end throws.
				c = format.charAt(i);
				// Only %0 to %9 are tags; a tag past the array or with null text is dropped.
				// Example: "50%x done" becomes "50 donex", because the 'x' is appended to format
				// and copied when the loop reaches it.
				if ((c >= '0') && (c <= '9')) {
					int index = c - '0';
					if (index < texts.length && texts[index] != null) {
						result += texts[index];
					}
				} else {
					// other characters after '%' are moved to the end
					format += c;
				}
			}
		}
		return result;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// os functions
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Repaints the screen immediately.
	 */
	public final void flushRepaint() {
		// serviceRepaints blocks until paint has run, so values paint writes back, such as
		// popupEnd, are current after this call.
		repaint();
		serviceRepaints();
	}

	/**
	 * Functional pause.
	 * 
	 * @param time
	 *            - The number of milliseconds to sleep.
	 */
	public final void pause(int time) {
		try {
			Thread.sleep(time);
		} catch (Exception ex) {
		}
	}

	/**
	 * Gets an indexed text or a line of it.
	 * 
	 * @param textIndex
	 *            - The index of text.
	 * @param line
	 *            - The line index, or a negative value for the whole text.
	 * @return The desired text, or null for an invalid index.
	 */
	public final String getTextLine(int textIndex, int line) {
		if (textIndex < 0 || textIndex >= texts.length) {
			return null;
		}
		if (line < 0) {
			return texts[textIndex];
		} else {
			return getLine(texts[textIndex], line);
		}
	}

	/**
	 * Gets a specified line from a text string.
	 * 
	 * @param text
	 *            - The text string.
	 * @param line
	 *            - The line index.
	 * @return The desired line contained in {@code text}.
	 */
	public final String getLine(String text, int line) {
		// Lines count from 0, and a line past the end gives "". Example: getLine("a\nb\nc", 1) is
		// "b".
		while (text.length() > 0) {
			int nIndex = text.indexOf('\n');
			String s;
			if (nIndex < 0) {
				s = text;
				text = "";
			} else {
				s = text.substring(0, nIndex);
				text = text.substring(nIndex + 1);
			}
			if (line <= 0)
				return s;
			line--;
		}
		return "";
	}

	/**
	 * Calculates the maximum value of the string widths.
	 * 
	 * @param lines
	 *            - The lines of the menu.
	 * @param widths
	 *            - The output variable to store the width of each string. Pass
	 *            {@code null} if it is not needed.
	 * @return The the maximum value of the string widths.
	 */
	public final int measureMaxWidth(String[] lines, int[] widths) {
		if (lines == null)
			return 0;
		// lines must hold at least one element, and widths, when given, at least lines.length
		// entries.
		int nWidth = textFont.stringWidth(lines[0]);
		if (widths != null) {
			widths[0] = nWidth;
		}
		for (int i = 1; i < lines.length; i++) {
			int temp = textFont.stringWidth(lines[i]);
			if (widths != null) {
				widths[i] = temp;
			}
			if (nWidth < temp)
				nWidth = temp;
		}
		return nWidth;
	}

	/**
	 * Separates a string to string lines.
	 * 
	 * @param text
	 *            - The original string.
	 * @return An array of string lines.
	 */
	public final String[] splitLines(String text) {
		Vector tLines = new Vector();
		// have more lines?
		int nIndex = text.indexOf('\n');
		while (nIndex >= 0) {
			tLines.addElement(text.substring(0, nIndex));
			text = text.substring(nIndex + 1);
			nIndex = text.indexOf('\n');
		}
		// append last line
		tLines.addElement(text);
		// A trailing newline yields a final empty line, so "a\n" gives {"a", ""}; the result is
		// never empty.
		String[] res = new String[tLines.size()];
		for (int i = 0; i < tLines.size(); i++) {
			res[i] = (String) tLines.elementAt(i);
		}
		tLines.removeAllElements();
		return res;
	}

	/**
	 * Wraps a text string to a specific width.
	 * 
	 * @param text
	 *            - The text string to wrap.
	 * @param width
	 *            - The string max display width.
	 * @return An array of string lines.
	 */
	public final String[] wrapText(String text, int width) {
		Vector tLines = new Vector();
		int len = text.length();
		String sLine = "";
		// Wrapping is per character, not per word. A character wider than width still gets its own
		// line, and if the first one is too wide an empty line comes first.
		for (int i = 0; i < len; i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				// append newline
				tLines.addElement(sLine);
				sLine = "";
			} else {
				String sTemp = sLine + c;
				if (textFont.stringWidth(sTemp) > width) {
					// append old line
					tLines.addElement(sLine);
					sLine = "" + c;
				} else {
					sLine = sTemp;
				}
			}
		}
		// Unlike splitLines, a trailing empty line is dropped, so empty text gives an empty array.
		if (sLine.length() > 0) {
			tLines.addElement(sLine);
		}
		String[] res = new String[tLines.size()];
		for (int i = 0; i < tLines.size(); i++) {
			res[i] = (String) tLines.elementAt(i);
		}
		tLines.removeAllElements();
		return res;
	}

	/**
	 * Draws a string with a shadow.
	 * 
	 * @param text
	 *            - The string to draw.
	 * @param x
	 *            - The x-position to draw text.
	 * @param y
	 *            - The y-position to draw text.
	 * @param g
	 *            - The graphics context.
	 * @param color
	 *            - The text color.
	 * @param shadowColor
	 *            - The shadow color.
	 */
	public static final void drawShadowText(String text, int x, int y,
			Graphics g, int color, int shadowColor) {
		// The shadow goes one pixel down and right, drawn first so the text covers it.
		g.setColor(shadowColor);
		g.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(color);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws a text panel.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param x
	 *            - The x-position to draw the panel.
	 * @param y
	 *            - The y-position to draw the panel.
	 * @param w
	 *            - The width of panel.
	 * @param h
	 *            - The height of panel.
	 * @param lines
	 *            - The lines of panel text.
	 * @param selIndex
	 *            - The first line shown.
	 * @param corners
	 *            - The icon object indexes, or null.
	 */
	public final void drawPanel(final Graphics g, final int x, final int y,
			final int w, final int h, final String[] lines,
			final int selIndex, final short[] corners) {

		// draw background
		drawFrame(g, x - 4, y - 5, w + 4 * 2, h + 5 * 2, 0xC3C3C3);

		// leave room for the icon
		int ex = 0;
		// The text shifts right by the bounds width of the first icon object.
		if (corners != null) {
			final short rect[] = new short[4];
			getObjectBounds(0, 0, corners[0], rect, -1);
			ex = 0 + (rect[2] - rect[0]);
		}
		// setup clip region
		g.setClip(x, y, w, h);
		int my = y + 1 + 4;
		// Example: h 208 with lineHeight 14 gives 14 rows, 12 when more than two lines exist, and
		// one fewer again for a dialog with buttons.
		int numLines = h / lineHeight;
		if (lines.length > 2) {
			// reserve last 2 lines
			numLines -= 2;
		}
		if (dialogLines != null && (dialogFlags & 0x7) != 0) {
			// reserve last line
			numLines -= 1;
		}
		// draw text lines
		int index;
		for (int i = 0; i < numLines && (index = i + selIndex) < lines.length; i++) {
			// '#' marks a highlighted line. The marker is not drawn, and the line gets one extra
			// pixel above and below.
			if (lines[index].length() > 0 && lines[index].charAt(0) == '#') {
				// highlighted line
				my += 1;
				drawShadowText(lines[index].substring(1), x + ex + 1, my, g,
						0x0000BA, 0x29CF8B);
				my += 1;
			} else if (lines.length < 2) {
				// A single line is centred on the whole screen, not the panel, and is measured
				// with Constants.font rather than textFont.
				int wordWidth = Constants.font.stringWidth(lines[index]);
				drawShadowText(lines[index], (screenWidth - wordWidth) / 2,
						my + 6, g, 0x05293D, 0xCFCFCF);
			} else {
				drawShadowText(lines[index], ex + x + 1, my, g, 0x05293D,
						0xCFCFCF);
			}

			my += lineHeight;
		}
		// restore clip region
		g.setClip(0, 0, screenWidth, screenHeight);

		// The right edge indicator appears for more than two lines or when the first line ends
		// with a space.
		if (lines.length > 2 || lines[0].endsWith(" ")) {
			drawSideRight(g);
		}
	}

	/**
	 * Draws a bordered box.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param x
	 *            - The x-position to draw the box.
	 * @param y
	 *            - The y-position to draw the box.
	 * @param w
	 *            - The width of the box.
	 * @param h
	 *            - The height of the box.
	 * @param backColor
	 *            - The background color.
	 */
	public final void drawFrame(Graphics g, int x, int y, int w, int h, int backColor) {
		// draw background of the frame
		g.setColor(backColor);
		// The fill is inset 2 px on each side so the border sprites cover its edge.
		g.fillRect(x + 1 + 1, y + 1 + 1, (w - 2 * 2), (h - 2 * 2));
		// draw 4 corners
		drawSpriteVector(g, borderSprites, x, y, 0, 0, screenWidth, screenHeight);
		// Parts 0-3 are the corners clockwise from top left; 4 and 6 are the top and bottom edges,
		// 5 and 7 the left and right.
		drawSpriteVector(g, borderSprites, x + w, y, 0, 1, screenWidth, screenHeight);
		drawSpriteVector(g, borderSprites, x + w, y + h, 0, 2, screenWidth,
				screenHeight);
		drawSpriteVector(g, borderSprites, x, y + h, 0, 3, screenWidth, screenHeight);

		// draw horizontal border edges
		for (int mx = 16; mx < w - 16; mx += 16) {
			// Edge pieces sit every 16 px, stopping 16 px short of the far corner. Example: w 100
			// places them at 16, 32, 48, 64 and 80.
			drawSpriteVector(g, borderSprites, x + mx, y, 0, 4, screenWidth,
					screenHeight);
			drawSpriteVector(g, borderSprites, x + mx, y + h, 0, 6,
					screenWidth, screenHeight);
		}
		// draw vertical border edges
		for (int my = 16; my < h - 16; my += 16) {
			drawSpriteVector(g, borderSprites, x, y + my, 0, 5, screenWidth,
					screenHeight);
			drawSpriteVector(g, borderSprites, x + w, y + my, 0, 7,
					screenWidth, screenHeight);
		}
	}

	/**
	 * Moves cursor with optional wrap around.
	 * 
	 * @param oldSel
	 *            - The old selected index.
	 * @param nLines
	 *            - The total menu item count.
	 * @param key
	 *            - The key event.
	 * @param flags
	 *            - 0x1: left/right keys, 0x2: up/down keys, 0x4: wrap around.
	 * @return The new selected index.
	 */
	public final static int moveCursor(int oldSel, int nLines, int key,
			int flags) {
		// down is pressed
		if ((key == -2 || key == KEY_NUM8) && (flags & 0x2) != 0
				|| key == -4 && (flags & 0x1) != 0) {
			// reset cursor animation
			cursorAnim = 0;
			// -2 and KEY_NUM8 count as down, and -4 also with flag 0x1; -1, KEY_NUM2 and -3 mirror
			// this for up. Without 0x4 the index stops at 0 and nLines - 1.
			if (oldSel + 1 < nLines) {
				oldSel++;
			} else if ((flags & 0x4) != 0) {
				oldSel = 0;
			}
		}
		// up is pressed
		if ((key == -1 || key == KEY_NUM2) && (flags & 0x2) != 0
				|| key == -3 && (flags & 0x1) != 0) {
			// reset cursor animation
			cursorAnim = 0;
			if (oldSel > 0) {
				oldSel--;
			} else if ((flags & 0x4) != 0) {
				// With nLines 0 and wrapping this yields -1.
				oldSel = nLines - 1;
			}
		}
		return oldSel;
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// user interface funcs
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Runs a menu.
	 * 
	 * @param lines
	 *            - The lines of the menu.
	 * @param numLines
	 *            - The menu item count which can be displayed on a single
	 *            page.
	 * @param x
	 *            - The x-position to draw the menu.
	 * @param y
	 *            - The y-position to draw the menu.
	 * @param cancelFlag
	 *            - Indicates whether escape key is enabled.
	 * @return The selected index or -1 if cancelled.
	 */
	public final int runMenu(final String[] lines, int numLines, final int x,
			final int y, final boolean cancelFlag) {
		// This blocks the calling thread until an item is chosen or the menu is cancelled, and
		// needs game to be set.
		if (numLines > lines.length) {
			numLines = lines.length;
		}

		this.allowCancel = cancelFlag;
		this.menuItems = lines;
		menuSelection = 0;
		frameCounter = 0;
		menuItemCount = (byte) numLines;
		menuX = x;
		menuY = y;

		game.dirtyFlag = 0x7f;

		// reset input state
		resetInput();

		boolean stayInMenu = true;

		// menu input loop
		while (stayInMenu) {
			frameCounter++;

			int key = pollKey();
			if (key != 0) {
				// While the pause screen shows, keys do not move the cursor and select only
				// unpauses. Movement wraps over all items, not just the page.
				if (!pausedMenu)
					menuSelection = moveCursor(menuSelection,
							this.menuItems.length, key, 0x7);

				switch (key) {
				case -8:
				case -7: {
					if (!this.allowCancel) {
						break;
					}
					stayInMenu = false;
					menuSelection = -1;
					break;
				}
				case -6:
				case KEY_NUM5: {
					if (pausedMenu) {
						pausedMenu = false;
						if (GameUtil.soundEnabled && !pausedMenu) {
							GameUtil.selectTrack(GameUtil.currentTrack, true, false);
						}
						break;
					}
					stayInMenu = false;
					break;
				}
				default:
					break;
				}
			}

			if (stayInMenu) {
				flushRepaint();
				pause(50);
			}

			// Marking the key released makes the next pollKey return the pending key once and then
			// clear it. A held key therefore moves or selects only once per press.
			keyState = -1;
		}

		resetInput();

		this.menuItems = null;
		game.dirtyFlag = 0x7f;

		// update screen content if necessary
		if (state != 100) {
			flushRepaint();
		}

		return menuSelection;
	}

	/**
	 * Displays a message dialog.
	 * 
	 * @param text
	 *            - The text string displayed on the dialog.
	 * @param corners
	 *            - The icon object indexes, or null.
	 */
	public final void showMessage(String text, short[] corners) {
		// Flags 8 mean no buttons, so any soft key or 5 closes it with result 4, and the screen is
		// fully redrawn after.
		runDialog(text, 8, 0, null, corners);
	}

	/**
	 * Shows a confirmation dialog.
	 * 
	 * @param text
	 *            - The dialog message.
	 * @return {@code true} if the positive button is pressed.
	 */
	public final boolean confirm(String text) {
		// Flags 11 are positive, close and redraw: result 1 on -6 or 5, 2 on -7 or -8.
		int result = runDialog(text, 11, 0, null, null);
		if (result == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows the sound confirmation dialog.
	 * 
	 * @return {@code true} if the positive button is pressed.
	 */
	public final boolean confirmPrompt() {
		// Flags 13 are positive, cancel and redraw: result 1 on -6 or 5, 4 on -7 or -8.
		int result = runDialog(texts[21], 13, 0, null, null);
		if (result == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Displays a multiple choice dialog.
	 * 
	 * @param text
	 *            - The text string displayed on the dialog.
	 * @param options
	 *            - The options displayed on the dialog.
	 * @return The selected option index, or -1 if not confirmed.
	 */
	public final int showChoice(String text, String[] options) {
		int result = runDialog(text, 11, 0, options, null);
		// The option index sits above bit 8, e.g. 0x201 is option 2 confirmed.
		if ((result & 0xff) != 1)
			return -1;
		return result >> 8;
	}

	/**
	 * Displays a dialog.
	 * 
	 * @param text
	 *            - The text string displayed on the dialog.
	 * @param flags
	 *            - The dialog flags.
	 * @param time
	 *            - Number of frames before the dialog closes itself, 0 for
	 *            never.
	 * @param options
	 *            - The options displayed on the dialog, or null.
	 * @param rect
	 *            - The icon object indexes, or null.
	 * @return 1 for the positive button or time over, 2 for the close button,
	 *         4 for cancel; the option index is in the bits above 8.
	 */
	public final int runDialog(String text, int flags, int time,
			String[] options, short[] rect) {
		dialogWidth = (short) (screenWidth - 8);
		dialogRect = rect;

		// The text area is the dialog width less 8. An icon also takes its own width and sets the
		// minimum height.
		int textWidth = dialogWidth - 8;
		// dialog min height
		int minHeight = lineHeight * 2;
		if (dialogRect != null) {
			short[] rect2 = new short[4];
			getObjectBounds(0, 0, dialogRect[0], rect2, -1);
			textWidth -= rect2[2] - rect2[0];
			minHeight = rect2[3] - rect2[1];
		}
		dialogFlags = (byte) flags;
		dialogLines = wrapText(text, textWidth);
		dialogHeight = (short) Math
				.max(dialogLines.length * lineHeight, minHeight);
		// Any button flag adds one row plus 8 px.
		if ((dialogFlags & 0x7) != 0) {
			dialogHeight += lineHeight + 2 * 4;
		}

		if (options != null) {
			dialogOptions = options;
			dialogHeight += options.length * lineHeight;
		}

		// limit dialog height, remaining lines are scrolled
		if (dialogHeight > screenHeight - 24) {
			// Overflow beyond screenHeight - 24 becomes scroll steps. Example: screenHeight 208,
			// lineHeight 14 and 20 lines with buttons give 302 px, so (302 - 184) / 14 = 8 steps
			// plus 2, and the height becomes 184.
			textPages = (dialogHeight - screenHeight + 24) / lineHeight;
			dialogHeight = (short) (screenHeight - 24);
			if ((dialogFlags & 0x7) != 0) {
				textPages += 2;
			}
		} else {
			textPages = 0;
		}

		// show animated dialog
		int result = 0;
		menuSelection = 0;
		dialogSelection = 0;
		int offset = 4;
		// The dialog slides up from screenHeight / 2 - 40 in growing steps of 4, 8, 12 px. When
		// its target top lies below that start, it does not move and stays at the start row.
		dialogY = (short) (screenHeight / 2 - 40);
		int targetY = screenHeight - dialogHeight - 4;
		while (dialogY > targetY) {
			dialogY -= offset;
			if (dialogY < targetY) {
				dialogY = (short) targetY;
			}
			offset += 4;

			flushRepaint();
			pause(10);
		}

		int elapsedTime = 0;

		// reset input state
		resetInput();

		// dialog input loop
		while (result == 0) {
			int key = pollKey();
			if (key != 0) {
				if (options != null) {
					// move selection
					dialogSelection = (byte) moveCursor(dialogSelection,
							options.length, key, 0x6);

					// With options and scrolling text, the scroll advances so the selected option
					// stays visible.
					if (textPages > 0
							&& options.length - dialogSelection > textPages
									- menuSelection) {
						menuSelection++;
					}
				} else if (textPages > 0) {
					menuSelection = moveCursor(menuSelection, textPages, key,
							0x2);
				}

				switch (key) {
				// Order matters here. Close (2) wins over cancel (4) through the break, and a
				// dialog without buttons returns 4 for any of these keys.
				case -8:
				case -7: {
					if ((dialogFlags & 0x7) == 0) {
						result = 4;
					}
					if ((dialogFlags & 0x2) == 2) {
						result = 2;
						break;
					}
					if ((dialogFlags & 0x4) == 4) {
						result = 4;
					}
					break;
				}
				case -6:
				case KEY_NUM5: {
					if ((dialogFlags & 0x7) == 0) {
						result = 4;
					}
					if ((dialogFlags & 0x4) == 4) {
						result = 4;
					}
					// Positive is checked last, so it overrides cancel when both flags are set.
					// With only the close flag, -6 and 5 do nothing.
					if ((dialogFlags & 0x1) == 1) {
						result = 1;
					}
					break;
				}
				default:
					break;
				}
			}

			flushRepaint();
			pause(50);

			elapsedTime++;
			frameCounter++;

			// close by time
			if (time > 0 && elapsedTime > time
					&& ((dialogFlags & 0x4) == 4 || dialogFlags == 0)) {
				// time counts loop passes of at least 50 ms. Auto close applies only with the
				// cancel flag or with no flags at all.
				result = 1;
			}
		}
		resetInput();
		dialogRect = null;

		if (dialogOptions != null) {
			result = result | (dialogSelection << 8);
		}
		dialogLines = null;
		dialogOptions = null;
		if ((flags & 0x8) != 0) {
			game.dirtyFlag = 0x7f;
			flushRepaint();
		}
		return result;
	}

	/**
	 * Shows a popup text.
	 * 
	 * @param text
	 *            - The text to show.
	 */
	public final void showPopup(String text) {
		popupScroll = 0;
		popupEnd = 0;
		popupLines = wrapText(text, screenWidth - 20);
		// reset input state
		resetInput();
		boolean show = true;

		while (show) {
			// Only -6, -2, KEY_NUM8 and KEY_NUM5 reach the paging logic; other keys leave the
			// label.
			keyHandling: {
				int key = pollKey();
				if (key != 0) {
					switch (key) {
					case -6:
					case -2:
					case KEY_NUM8:
						break;
					case KEY_NUM5:
						pausedMenu = false;
						if (GameUtil.soundEnabled && !pausedMenu) {
							GameUtil.selectTrack(GameUtil.currentTrack, true, false);
						}
						break;
					default:
						break keyHandling;
					}
					// Soft key -6 does not page while game.state is 0, and nothing pages while the
					// pause screen shows.
					if ((game.state != 0 || key != -6) && !pausedMenu) {
						// popupEnd is written by drawPopup. Each press moves four lines, matching
						// the four drawn, and the popup closes once the last page has been
						// painted.
						if (popupLines.length != popupEnd) {
							// scroll popup content
							popupScroll += 4;
						} else {
							// close popup
							popupLines = null;
							show = false;
						}
					}

					// reset input state
					resetInput();
				}
			}

			flushRepaint();
			pause(50);
		}
	}

	/**
	 * Draws a popup text.
	 * 
	 * @param g
	 *            - The graphics context.
	 */
	public final void drawPopup(Graphics g) {
		// The band is 100 px tall and centred; the first line sits at screenHeight / 2 - 44, 6 px
		// below its top.
		int y = screenHeight / 2 + 6;
		// draw popup background
		g.setColor(0xFF8AE2);
		g.fillRect(0, (screenHeight - 100) / 2, screenWidth, 100);

		g.setColor(0x000000);
		popupEnd = popupScroll + 4;
		popupEnd = popupEnd > popupLines.length ? popupLines.length : popupEnd;
		for (int i = popupScroll; i < popupEnd; i++) {
			g.setColor(0x2D2C2C);
			g.drawString(popupLines[i], 10, (i - popupScroll)
					* (Constants.fontHeight + 2) + y - 50, 0);
		}

		if (popupLines.length != popupEnd) {
			animTick++;
		}
	}

	/**
	 * Draws a number with ui animation sprites.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param number
	 *            - The number to draw.
	 * @param x
	 *            - The x-position of the right end.
	 * @param y
	 *            - The y-position to draw.
	 * @param digitSprites
	 *            - The digit sprite vector, one part per digit.
	 * @param frame
	 *            - The animation frame index.
	 * @return The drawn digit count.
	 */
	public final int drawNumber(Graphics g, int number, int x, int y, Vector digitSprites,
			int frame) {
		// number must be >= 0, since a '-' maps to part -3, which draws every part.
		char[] chars = String.valueOf(number).toCharArray();
		// Digit spacing is the width of part 0 in frame 0; digitSprites must be loaded, or this is
		// null.
		short[] rect = getSpriteSize(null, digitSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		for (int i = chars.length - 1; i >= 0; i--) {
			int digit = chars[i] - 48;
			// Digits go right to left. Example: 42 with width 8 and x 100 centres '2' at 92 and
			// '4' at 84.
			drawSpriteVector(g, digitSprites, x - rect[0] * (chars.length - i), y,
					frame, digit, screenWidth, screenHeight);
		}
		return chars.length;
	}

	/**
	 * Draws a menu list.
	 * 
	 * @param g
	 *            - The graphics context.
	 * @param lines
	 *            - The lines of the menu text.
	 * @param x
	 *            - The x-position of the menu (not used).
	 * @param y
	 *            - The y-position of the menu, negative to center it.
	 * @param numLines
	 *            - The menu item count shown on a page, 0 for all.
	 * @param ticks
	 *            - The frame counter (not used).
	 */
	public final void drawMenuList(Graphics g, String[] lines, int x, int y,
			int numLines, int ticks) {
		measureMaxWidth(lines, new int[lines.length]);

		if (numLines <= 0) {
			numLines = lines.length;
		}

		// determine menu height
		int rowHeight = lineHeight + 10;
		int menuHeight = rowHeight * numLines;

		// adjust y-position
		if (y < 0) {
			y = (screenHeight - menuHeight) >> 1;
		}
		// This keeps the selection on the last visible row once it passes the page. Example:
		// selection 5 with 4 rows shows items 2 to 5.
		int first = menuSelection - numLines + 1;
		if (first < 0) {
			first = 0;
		}

		int rowY = y + 1;

		// animate cursor
		if (cursorAnim < getSecondElementLength(cursorSprites)) {
			// The cursor animation plays up to its frame count and then holds; moveCursor resets
			// it.
			cursorAnim++;
		}

		// draw menu items
		for (int i = 0; i < numLines; i++) {
			final int index = (i + first) % lines.length;

			short[] cursorSize = getSpriteSize(null, cursorSprites, screenWidth / 2,
					screenHeight / 2, 4, 0);
			int scroll;
			// The selected row and its option image shift 20 px left. busy uses option frame 1,
			// drawn 4 px lower.
			if (index == menuSelection) {
				// highlight selection
				scroll = -20;
				drawSpriteVector(g, cursorSprites, (screenWidth - cursorSize[0]) / 2 + 6 - 20,
						rowY - 3 - 20, cursorAnim, -1, screenWidth, screenHeight);
			} else {
				scroll = 0;
				drawSpriteVector(g, cursorSprites, (screenWidth - cursorSize[0]) / 2 + 6,
						rowY - 3 - 20, 0, 0, screenWidth, screenHeight);
			}

			// option image
			short[] optionSize = getSpriteSize(null, optionSprites, screenWidth / 2,
					screenHeight / 2, 0, 0);
			drawSpriteVector(g, optionSprites,
					(screenWidth - optionSize[0]) / 2 + scroll + 10,
					rowY - 20 - (busy ? 0 : 4), (busy ? 1 : 0), index,
					screenWidth, screenHeight);
			rowY += rowHeight;
		}

		animTick++;
		// animTick % 4 makes the two cloud parts bob 0-3 px in opposite directions.
		drawSpriteVector(g, game.cloudSprites, screenWidth / 2 - 6,
				y + 20 - 100 + 35 - animTick % 4, 2, 0, screenWidth, screenHeight);
		drawSpriteVector(g, game.cloudSprites, screenWidth / 2 - 6,
				y - 20 + 35 + 90 + animTick % 4, 2, 1, screenWidth, screenHeight);
	}

	/**
	 * Leaves the "press any key" state.
	 * 
	 * @param key
	 *            - The button key code.
	 */
	public final void resumeFromKey(int key) {
		if (key != 0) {
			paused = false;
			waitingForKey = false;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// thread execution method
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Runs the logo and then the game loop.
	 */
	public final void run() {
		// The logo code sets running to false when done, which ends this loop and starts the game
		// setup.
		while (running) {
			if (!paused) {
				updateLogo();
				flushRepaint();
			}
		}
		loadSharedSprites();

		// setup helpLines
		helpLines = wrapText(texts[3], screenWidth - 8);
		// texts[3] is needed only as wrapped help lines, so the string is dropped.
		texts[3] = null;

		game = new JigsawQuizGame(this,
				sectionOffsets[5] == null ? 0 : sectionOffsets[5].length);

		loadUiSprites(6, game.cloudSprites, true);
		// 104 is the press-5 title screen; 100 is the main menu, 101 in game, 105 after
		// platformRequest, 4 help, 5 credits, 0 sound prompt.
		state = 104;
		flushRepaint();

		try {
			long now;
			long prevTime = System.currentTimeMillis();
			int key;

			while (!finished) {
				if (paused) {
					pause(50);
				} else {
					switch (state) {
					case 0:
						if (confirmPrompt()) {
							GameUtil.soundEnabled = true;
							GameUtil.selectTrack(0, true, false);
							state = 104;
						} else {
							GameUtil.soundEnabled = false;
							GameUtil.stopMusic();
							state = 104;
						}
						flushRepaint();
						break;
					case 100: {
						busy = false;
						int action = runMenu(splitLines(texts[0]), 4, -1, 75, false);
						handleStateAction(action);
						resetInput();
						break;
					}
					case 101: {
						key = pollKey();
						if (pausedMenu) {
							switch (key) {
							case KEY_NUM5: {
								pausedMenu = false;
								if (GameUtil.soundEnabled && !pausedMenu) {
									GameUtil.selectTrack(GameUtil.currentTrack, true, false);
								}
								resetInput();
								break;
							}
							default:
								break;
							}
							break;
						}

						// updateFrame consumes the key; true means leave to the main menu.
						boolean returnToParent = game.updateFrame(key);
						if (!returnToParent) {
							key = pollKey();
						}
						if (returnToParent) {
							showOverlay = false;
							state = 100;
							loadBackgrounds();
							break;
						}
						// The in-game menu opens only inside an unfinished level with no result,
						// popup or dialog showing.
						if (key != 0 && !game.isOutsideLevel() && !game.finished
								&& !game.showResult && popupLines == null
								&& dialogLines == null) {
							switch (key) {
							case -9:
							case -6: {
								busy = true;
								int action = runMenu(splitLines(texts[1]), 4, -1, 75, true);
								handleMenuAction(action);
								resetInput();
								break;
							}
							default:
								break;
							}
						}
						break;
					}
					case 104:
						if (soundOn) {
							GameUtil.soundEnabled = true;
							GameUtil.selectTrack(0, true, false);
							state = 104;
						} else {
							GameUtil.soundEnabled = false;
							GameUtil.stopMusic();
							state = 104;
						}

						tickCount++;

						key = pollKey();
						switch (key) {
						case KEY_NUM5:
							state = 100;
							resetInput();
							break;
						default:
							break;
						}
						flushRepaint();
						break;
					case 105:
						GameUtil.stopMusic();
						flushRepaint();
						pause(50);
						key = pollKey();
						if (returnPrompt) {
							switch (key) {
							case KEY_NUM5:
								returnPrompt = false;
								if (GameUtil.soundEnabled && !returnPrompt) {
									GameUtil.selectTrack(GameUtil.currentTrack, true, false);
								}
								state = 100;
								resetInput();
								break;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}
				}

				// music update
				GameUtil.update();

				// Each pass is padded to at least 50 ms; blocking menus and dialogs run their own
				// 50 ms loops instead.
				now = System.currentTimeMillis();
				if (now - prevTime < 50L) {
					Thread.sleep(50L - (now - prevTime));
				}
				prevTime = System.currentTimeMillis();
				frameCounter++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the shared ui sprite vectors.
	 */
	public final void loadSharedSprites() {
		loadUiSprites(5, edgeSprites, false);
		loadUiSprites(4, cursorSprites, false);
		loadUiSprites(45, optionSprites, false);
		loadUiSprites(32, overlaySprites, false);
		loadUiSprites(51, pauseSprites, false);
		loadUiSprites(53, borderSprites, false);
	}

	/**
	 * Displays a scrollable text screen.
	 * 
	 * @param height
	 *            - The number of scroll steps.
	 * @param returnState
	 *            - The state that will return to.
	 */
	private void runSubMenu(int height, byte returnState) {
		textPages = height;
		menuSelection = 0;
		boolean stayInMenu = true;
		frameCounter = 0;
		flushRepaint();
		while (stayInMenu) {
			int key = pollKey();
			if (key != 0) {
				menuSelection = moveCursor(menuSelection, height, key, 0x2);
				switch (key) {
				case -8:
				case -7:
				case KEY_NUM5:
					stayInMenu = false;
					state = returnState;
					resetInput();
					game.dirtyFlag = 0x7f;
					break;
				default:
					break;
				}
				flushRepaint();
			}

			frameCounter++;
			pause(50);
		}
	}

	/**
	 * Handles the actions of the in-game menu.
	 * 
	 * @param action
	 *            - The action index.
	 */
	private void handleMenuAction(int action) {
		if (pausedMenu) {
			pausedMenu = false;
			if (GameUtil.soundEnabled && !pausedMenu) {
				GameUtil.selectTrack(GameUtil.currentTrack, true, false);
			}
			return;
		}

		switch (action) {
		case 0:
			busy = false;
			return;
		case 1: { // help
			byte returnState = state;
			state = 4;
			// Scroll steps are the lines beyond a screenful plus 5. Example: 30 help lines,
			// screenHeight 208, lineHeight 14 give 30 + 5 - 14 = 21.
			int hItems = helpLines.length + 5 - screenHeight / lineHeight;
			if (hItems < 0) {
				hItems = 0;
			}
			runSubMenu(hItems, returnState);
			// After help the in-game menu reopens by recursion, one level deeper per visit.
			handleMenuAction(runMenu(splitLines(texts[1]), 4, -1, 75, true));
			return;
		}
		case 2: { // credits
			byte returnState = state;
			state = 5;
			String[] creditLines = splitLines(texts[2]);
			int hItems = creditLines.length + 5 - screenHeight / lineHeight;
			if (hItems < 0) {
				hItems = 0;
			}
			runSubMenu(hItems, returnState);
			handleMenuAction(runMenu(splitLines(texts[1]), 4, -1, 75, true));
			return;
		}
		case 3:
			if (game.confirmLeave(true)) {
				game.releaseLevelSprites();
				showOverlay = false;
				loadBackgrounds();
				game.scrollX = 0;
				game.scrollY = 0;
				state = 100;
			}
			busy = false;
			break;
		case 4:
			if (confirmPrompt()) {
				GameUtil.soundEnabled = true;
				GameUtil.selectTrack(GameUtil.currentTrack, true, false);
			} else {
				GameUtil.soundEnabled = false;
				GameUtil.stopMusic();
			}
			busy = false;
			return;
		default:
			break;
		}
	}

	/**
	 * Returns to the main menu.
	 */
	public final void resetToMainMenu() {
		game.releaseTimedSprites();
		showOverlay = false;
		loadBackgrounds();
		state = 100;
		startMusic(0);
	}

	/**
	 * Handles the actions of the main menu.
	 * 
	 * @param action
	 *            - The action index.
	 */
	private void handleStateAction(int action) {
		switch (action) {
		case 0:
			// Continue needs saved progress; without it a message shows and a new game starts
			// anyway.
			if (game.hasSavedProgress()) {
				flushRepaint();
				clearBackgrounds();
				game.showFeedback = false;
				busy = false;
				state = 101;
				game.reloadMenu();
				return;
			}
			game.showFeedback = false;
			busy = false;
			showMessage(getLine(texts[4], 2), (short[]) null);
			enterMenu();
			return;
		case 1: // new game
			busy = false;
			// A new game over saved progress needs confirmation; declining stays in the menu.
			if (game.hasSavedProgress() && !confirm(getTextLine(6, -1))) {
				return;
			}
			enterMenu();
			return;
		case 2:
			flushRepaint();
			clearBackgrounds();
			game.showFeedback = false;
			busy = false;
			state = 101;
			game.startTimedLevel();
			startMusic(3);
			return;
		case 3:
			try {
				try {
					// A failed platform request is ignored, and the return prompt shows either
					// way.
					CatMID.instance.platformRequest(url);
				} catch (Exception ex) {
				}
				returnPrompt = true;
				state = 105;
				return;
			} catch (Exception ex) {
				break;
			}
		case 4: { // help
			byte returnState = state;
			state = 4;
			int hItems = helpLines.length + 5 - screenHeight / lineHeight;
			if (hItems < 0) {
				hItems = 0;
			}
			runSubMenu(hItems, returnState);
			return;
		}
		case 5: { // credits
			byte returnState = state;
			state = 5;
			String[] creditLines = splitLines(texts[2]);
			int hItems = creditLines.length + 5 - screenHeight / lineHeight;
			if (hItems < 0) {
				hItems = 0;
			}
			runSubMenu(hItems, returnState);
			return;
		}
		case 6:
			showExit = true;
			return;
		case 7:
			if (confirmPrompt()) {
				GameUtil.soundEnabled = true;
				GameUtil.selectTrack(GameUtil.currentTrack, true, false);
				return;
			}
			GameUtil.soundEnabled = false;
			GameUtil.stopMusic();
			return;
		default:
			break;
		}
	}

	/**
	 * Enters the level selection.
	 */
	public final void enterMenu() {
		flushRepaint();
		clearBackgrounds();
		state = 101;
		game.startGame();
	}

	/**
	 * Starts playing a music track if sound is enabled.
	 * 
	 * @param index
	 *            - The music track index.
	 */
	public final void startMusic(final int index) {
		if (GameUtil.soundEnabled) {
			GameUtil.selectTrack(index, true, false);
			return;
		}
		GameUtil.stopMusic();
	}

	/**
	 * Loads the loading screen and background sprites.
	 */
	public final void loadBackgrounds() {
		loadUiSprites(47, progressBarSprites, false);
		loadUiSprites(46, progressBackSprites, false);
		loadUiSprites(1, backgroundSprites, true);
	}

	/**
	 * Frees the background sprites.
	 */
	public final void clearBackgrounds() {
		releaseVectorImages(backgroundSprites);
	}

	private void drawMenu(Graphics g) {
		if (menuItems != null) {
			drawMenuList(g, menuItems, menuX, menuY, menuItemCount, frameCounter);
		}
	}

	/**
	 * Animates a transition effect.
	 * 
	 * @param fx
	 *            - The step per frame.
	 */
	public final void playTransition(final int fx) {
		transitionType = (byte) game.randomInt(4);

		// fx > 0 closes: transitionPos counts down from 9 past 0, then the effect is switched off.
		// Otherwise it opens from 1 past 10 in steps of -fx and transitionType stays set; fx must
		// not be 0, or the loop never ends.
		if (fx > 0) {
			transitionPos = 9;
			while (transitionPos >= 0) {
				game.dirtyFlag = 0x7f;
				flushRepaint();
				pause(10);
				transitionPos -= fx;
			}

			// close transition
			transitionType = -1;
			game.dirtyFlag = 0x7f;
			return;
		}
		transitionPos = 1;
		while (transitionPos <= 10) {
			flushRepaint();
			pause(10);
			transitionPos -= fx;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Canvas handlers
	//
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Renders the screen content.
	 * 
	 * @param g
	 *            - The graphics context.
	 */
	public final void paint(Graphics g) {
		// During the logo phase only the key prompt or the logo is drawn.
		if (running && waitingForKey) {
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawString("按任意键继续", screenWidth / 2, screenHeight / 2,
					Graphics.HCENTER | Graphics.BOTTOM);
			return;
		}
		if (running) {
			drawLogo(g);
			return;
		}
		g.setFont(textFont);
		switch (state) {
		case 0:
		case 1:
			g.setColor(70, 189, 235);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawSpriteVector(g, backgroundSprites, screenWidth / 2,
					screenHeight / 2, 1, -1, screenWidth, screenHeight);
			drawShadowText("载入中",
					(screenWidth - textFont.stringWidth("载入中")) / 2,
					screenHeight - 90, g, 0x05293D, 0xCFCFCF);
			break;
		case 4:
			drawPanel(g, 0, 0, screenWidth, screenHeight,
					helpLines, menuSelection, null);
			drawSpriteVector(g, cursorSprites, screenWidth - 4,
					screenHeight - 1, 1, 2, screenWidth, screenHeight);
			break;
		case 5: {
			g.setColor(0xC3C3C3);
			g.fillRect(0, 0, screenWidth, screenHeight);
			String creditLines[] = splitLines(texts[2]);
			drawPanel(g, 0, 0, screenWidth, screenHeight,
					creditLines, menuSelection, null);
			drawSpriteVector(g, cursorSprites, screenWidth - 4,
					screenHeight - 1, 1, 2, screenWidth, screenHeight);
			break;
		}
		case 100:
			g.setColor(70, 189, 235);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (backgroundSprites.size() > 0) {
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(70, 189, 235);
				g.fillRect(0, 0, screenWidth, screenHeight);
				drawSpriteVector(g, backgroundSprites, screenWidth / 2,
						screenHeight / 2, 0, -1, screenWidth, screenHeight);
			}
			if (state == 100)
				drawMenu(g);
			break;
		case 101:
			if (showOverlay) {
				game.paint(g);
			}
			if (game.isOutsideLevel() && this.menuItems == null) {
				break;
			}
			drawMenu(g);
			break;
		case 104: {
			g.setColor(70, 189, 235);
			g.fillRect(0, 0, screenWidth, screenHeight);

			drawSpriteVector(g, backgroundSprites, screenWidth / 2,
					screenHeight / 2, 1, -1, screenWidth, screenHeight);

			String s = "按5键进入游戏";
			SlotCanvas.drawShadowText(s,
					(screenWidth - textFont.stringWidth(s)) / 2,
					screenHeight - 90, g, 0x05293D, 0xCFCFCF);
			break;
		}
		default:
			break;
		}

		// loading progress, popup or dialog
		if (progress > 0 && showProgress) {
			// Only one of the loading screen, popup and dialog is drawn, in that priority.
			drawLoadingScreen(g);
		} else if (popupLines != null) {
			drawPopup(g);
		} else if (dialogLines != null) {
			final int left = (screenWidth - dialogWidth) / 2;
			short top = dialogY;
			int bottom = top + dialogHeight;

			// draw dialog frame
			drawPanel(g, left, top, dialogWidth, dialogHeight + 10,
					dialogLines, menuSelection, dialogRect);
			g.setClip(left, top, dialogWidth, dialogHeight);
			if (dialogOptions != null) {
				// draw options below the text
				int y = top + (dialogLines.length * lineHeight + 2);
				int x = left + dialogWidth / 2;
				for (int i = 0; i < dialogOptions.length && y < bottom; y += lineHeight, i++) {
					int sx = textFont.stringWidth(dialogOptions[i]) / 2;
					drawShadowText(dialogOptions[i], x - sx, y, g,
							i == dialogSelection ? 0x9200B1 : 0x700088,
							0xCFCFCF);
				}
			}

			int buttonY = bottom - 2;
			g.setClip(0, 0, screenWidth, screenHeight);
			// blinking ready indicator
			if ((dialogFlags & 0x7) == 0 && (frameCounter / 3 % 3) != 0) {
				// frameCounter / 3 % 3 shows the indicator 6 frames out of every 9.
				drawSpriteVector(g, cursorSprites, screenWidth - 1, bottom + 2,
						1, 3, screenWidth, screenHeight);
			}
			if ((dialogFlags & 0x4) == 4) {
				// Cancel and close share the right-hand button sprite; positive sits at the left.
				drawSpriteRight(g, 6, buttonY - 4);
			}
			if ((dialogFlags & 0x2) == 2) {
				drawSpriteRight(g, 6, buttonY - 4);
			}
			if ((dialogFlags & 0x1) == 1) {
				drawSpriteAt(g, 6, buttonY - 4);
			}
		}

		// do transition animations
		if (transitionType >= 0) {
			// Stripes repeat every 10 px, transitionPos wide, so at 10 the screen is fully
			// covered. Types 1 and 3 run horizontally from the top or bottom, the others
			// vertically.
			int x, y, w, h;
			boolean moreChanges = true;
			int pos = 0;
			while (moreChanges) {
				switch (transitionType) {
				case 1:
				case 3:
					// animate the top and bottom edges
					if (pos + 10 >= screenHeight) {
						moreChanges = false;
					}
					y = transitionType == 1 ? pos : (screenHeight - pos
							- transitionPos);
					x = 0;
					w = screenWidth;
					h = transitionPos;
					break;
				default:
					// animate the left and right edges
					if (pos + 10 >= screenWidth) {
						moreChanges = false;
					}
					x = transitionType == 0 ? pos : (screenWidth - pos
							- transitionPos);
					y = 0;
					w = transitionPos;
					h = screenHeight;
					break;
				}

				g.setColor(0);
				g.fillRect(x, y, w, h);
				pos += 10;
			}
		}

		// pause screen
		if (pausedMenu || returnPrompt) {
			// The pause, exit and last screens are drawn last so they cover everything above.
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawSpriteVector(g, pauseSprites, screenWidth / 2,
					screenHeight / 2, 0, -1, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("按5键回到游戏", screenWidth / 2, screenHeight - 2
					* Constants.fontHeight, Graphics.HCENTER | Graphics.TOP);
		}

		if (showExit || exitPending) {
			if (exitImage == null) {
				try {
					// The image is loaded lazily at paint time with the current resourcePrefix.
					exitImage = Image.createImage(resourcePrefix + "/exit.png");
				} catch (Exception ex) {
				}
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setClip(0, 0, screenWidth, screenHeight);

			g.drawImage(exitImage, 0, screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
		}

		if (showLast) {
			if (lastImage == null) {
				try {
					lastImage = Image.createImage(resourcePrefix + "/last.png");
				} catch (Exception ex) {
				}
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setClip(0, 0, screenWidth, screenHeight);

			g.drawImage(lastImage, 0, screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
		}
	}

	public final void drawLoadingScreen(Graphics g) {
		// erase background
		g.setColor(0x055D8A);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// draw progress bar background
		drawSpriteVector(g, progressBackSprites, screenWidth / 2,
				screenHeight / 2, 0, 0, screenWidth, screenHeight);
		// draw progress bar
		drawSpriteVector(g, progressBarSprites, screenWidth / 2 + 10,
				screenHeight / 2 - 6, 0, 10, screenWidth, screenHeight);
		// draw percentage
		drawNumber(g, progress, screenWidth / 2 + 6, screenHeight / 2 - 6,
				progressBarSprites, 0);
	}

	/**
	 * Resets input state.
	 */
	public final void resetInput() {
		keyState = 0;
		pendingKey = 0;
		keyRepeatTicks = 0;
		keyCooldown = 0;
	}

	/**
	 * Polls key input.
	 * 
	 * @return The key code.
	 */
	public final int pollKey() {
		// The pending key is returned before a release is processed. A press and release between
		// two polls is still reported once.
		int key = 0;
		if (keyCooldown > 0) {
			keyCooldown--;
		}
		if (keyRepeatTicks > 0) {
			keyRepeatTicks--;
		} else if (pendingKey != 0) {
			key = pendingKey;
			if (keyRepeatTicks < 0) {
				// no delay for repeat key action first-time
				keyRepeatTicks = 0;
			}
		}
		if (keyState != 0) {
			keyState = 0;
			pendingKey = 0;
			keyRepeatTicks = 0;
			// After a release the cooldown is 16 polls; a key pressed before it ends gets
			// keyRepeatTicks 0 instead of -1.
			keyCooldown = 16;
		}
		return key;
	}

	// --------- Key state handlers ----------

	/**
	 * Marks the pending key as released.
	 * 
	 * @param c
	 *            - The key code.
	 */
	public final void keyReleased(int c) {
		// Only a recorded key can be released, and the release takes effect on the next poll.
		if (pendingKey != 0) {
			keyState = -1;
			if (keyCooldown <= 0) {
				keyCooldown = 8;
			}
		}
	}

	/**
	 * Handles a key press.
	 * 
	 * @param c
	 *            - The key code.
	 */
	public final void keyPressed(int c) {
		// A key during the wait prompt only dismisses it and is not passed on as a logo key.
		if (running && waitingForKey) {
			resumeFromKey(c);
			c = 0;
		}
		if (running) {
			handleLogoKey(c, -6, -7);
			return;
		}

		// progress starts at 0 and becomes -1 only when an image load in adjustImageRefs finishes.
		// Until then, and during loading, keys here are dropped.
		if (progress > -1)
			return;
		if (showExit || exitPending) {
			// -6, -21 and 21 confirm; -7, -22 and 22 go back. Confirm shows the last screen, or
			// quits at once when exitPending is set.
			if (c == -6 || c == -21 || c == 21) {
				if (exitPending) {
					GameUtil.stopMusic();
					finished = true;
					CatMID.exit();
					return;
				}
				showLast = true;
				showExit = false;
				return;
			}
			if (c == -7 || c == -22 || c == 22) {
				state = 100;
				exitImage = null;
				showExit = false;
				exitPending = false;
				return;
			}
		}
		if (showLast) {
			if (c == -6 || c == -21 || c == 21) {
				try {
					try {
						// Confirm here opens url and ends the MIDlet; a failed request is ignored.
						CatMID.instance.platformRequest(url);
					} catch (Exception ex) {
					}
					CatMID.instance.notifyDestroyed();
					return;
				} catch (Exception ex) {
					return;
				}
			}
			if (c == -7 || c == -22 || c == 22) {
				try {
					finished = true;
					CatMID.exit();
					return;
				} catch (Exception ex) {
					return;
				}
			}
		}
		// convert key event
		final int key = mapKey(c);
		// Repeats of the key already pending are ignored until it is released and polled.
		if (pendingKey != key) {
			// record new key
			if (pendingKey == 0 && keyCooldown <= 0) {
				keyRepeatTicks = -1;
			} else {
				keyRepeatTicks = 0;
			}
			keyState = 0;
			pendingKey = key;
		}
	}

	/**
	 * Maps a raw key code; the fire key becomes key 5.
	 * 
	 * @param keyCode
	 *            - The raw key code.
	 * @return The mapped key code.
	 */
	public final int mapKey(int keyCode) {
		if (keyCode == -5) {
			keyCode = KEY_NUM5;
		}
		return keyCode;
	}

	/**
	 * Pauses the game and stops the music.
	 */
	public final void hideNotify() {
		paused = true;
		// Only the in-game state gets the pause screen; run() idles while paused.
		if (101 == state) {
			pausedMenu = true;
		}
		GameUtil.stopMusic();
	}

	/**
	 * Resumes the game and the music.
	 */
	public final void showNotify() {
		paused = false;
		if (game != null) {
			game.dirtyFlag = 0x7f;
		}
		// Music stays off while the pause screen is up; KEY_NUM5 there restarts it.
		if (GameUtil.soundEnabled && !pausedMenu) {
			GameUtil.selectTrack(GameUtil.currentTrack, true, false);
		}
	}

	public final int getFlagOfLastEntry(int index) {
		int flag = objectDefs[index][objectDefs[index].length - 1];
		// A last part with bits 31-30 equal to 10 gives -2 and is returned whole; anything else
		// gives -1. The object needs at least one part.
		if ((flag >> 30) == -2) {
			return flag;
		}
		return -1;
	}

	/**
	 * Loads a ui animation into a cache slot.
	 * 
	 * @param slot
	 *            - The cache slot.
	 * @param uiIndex
	 *            - The ui animation index.
	 * @return true if successful, false otherwise.
	 */
	public final boolean loadFrameCache(int slot, int uiIndex) {
		if (slot >= 0 && uiIndex >= 0 && slot <= frameCache.length - 1
				&& uiIndex <= frameCache.length - 1) {
			loadUiSprites(uiIndex, frameCache[slot], true);
			return true;
		}
		return false;
	}

	public final int getSecondElementLength(Vector vImgFrames) {
		if (vImgFrames != null && vImgFrames.size() >= 2) {
			return ((short[]) vImgFrames.elementAt(1)).length;
		}
		return 0;
	}

	public final short[] getAnchorPosition(short[] vImgFrames, Vector spriteVector,
			int cellX, int cellY, int frameIndex, int index) {
		if (vImgFrames == null) {
			if (spriteVector.size() < 2)
				return null;
			vImgFrames = (short[]) spriteVector.elementAt(1);
		}
		frameIndex %= vImgFrames.length;
		int[] def = objectDefs[vImgFrames[frameIndex]];
		if (def.length <= 0)
			return null;
		// index must be >= 0, and the offset is decoded without checking the part type.
		if (index > def.length - 1)
			return null;
		int dx = ((((def[index] >> 10) & 0x3ff) - 512));
		int dy = ((((def[index]) & 0x3ff) - 512));
		return new short[] { (short) (dx + cellX), (short) (dy + cellY) };
	}

	// returns the width and height of the sprite parts
	public final short[] getSpriteSize(short[] vImgFrames, Vector spriteVector,
			int cellX, int cellY, int frameIndex, int index) {
		short[] rect = new short[4];
		if (vImgFrames == null) {
			if (spriteVector.size() < 2)
				return null;
			vImgFrames = (short[]) spriteVector.elementAt(1);
		}
		frameIndex %= vImgFrames.length;
		int[] def = objectDefs[vImgFrames[frameIndex]];
		if (def.length <= 0)
			return null;
		if (index > def.length - 1)
			return null;
		// Each matching sprite part overwrites rect. With index -1 this is the size of the last
		// sprite part, not the union; no sprite part gives 0 x 0.
		for (int i = 0; i < def.length; i++) {
			// skip other parts
			if (index >= 0 && i != index)
				continue;
			// only sprite parts
			if ((def[i] >> 31) == 0) {
				int nIndex = ((def[i] >> 20) & 0x7ff);
				int dx = ((((def[i] >> 10) & 0x3ff) - 512));
				int dy = ((((def[i]) & 0x3ff) - 512));
				getSpriteBounds(cellX + dx, cellY + dy, nIndex, rect);
			}
		}
		return new short[] { (short) (rect[2] - rect[0]),
				(short) (rect[3] - rect[1]) };
	}

	public final void drawSideRight(Graphics g) {
		if (popupLines != null)
			return;
		// All edge frames are placed using the size of frame 0 part 0, and nothing is drawn while
		// a popup shows.
		short[] size = getSpriteSize(null, edgeSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		drawSpriteVector(g, edgeSprites, screenWidth - size[0],
				screenHeight - size[1], 4, -1, screenWidth, screenHeight);
	}

	public final void drawSideLeftRight(Graphics g) {
		if (popupLines != null)
			return;
		short[] size = getSpriteSize(null, edgeSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		drawSpriteVector(g, edgeSprites, 0, screenHeight - size[1], 0, -1,
				screenWidth, screenHeight);
		if (popupLines == null) {
			drawSpriteVector(g, edgeSprites, screenWidth - size[0],
					screenHeight - size[1], 4, -1, screenWidth, screenHeight);
		}
	}

	public final void drawBottomLeft(Graphics g) {
		if (popupLines != null)
			return;
		short[] size = getSpriteSize(null, edgeSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		drawSpriteVector(g, edgeSprites, 0, screenHeight - size[1], 2, -1,
				screenWidth, screenHeight);
	}

	public final void drawSpriteAt(Graphics g, int sx, int sy) {
		if (popupLines != null)
			return;
		short[] size = getSpriteSize(null, edgeSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		drawSpriteVector(g, edgeSprites, sx, sy - size[1], 6, -1, screenWidth,
				screenHeight);
	}

	public final void drawSpriteRight(Graphics g, int sx, int sy) {
		if (popupLines != null)
			return;
		short[] size = getSpriteSize(null, edgeSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		drawSpriteVector(g, edgeSprites, screenWidth - size[0] - sx,
				sy - size[1], 9, -1, screenWidth, screenHeight);
	}

	public final void drawBottomLeftOnly(Graphics g) {
		if (popupLines != null)
			return;
		short[] size = getSpriteSize(null, edgeSprites, screenWidth / 2,
				screenHeight / 2, 0, 0);
		drawSpriteVector(g, edgeSprites, 0, screenHeight - size[1], 0, -1,
				screenWidth, screenHeight);
	}

	public final void startLogo(int designWidth, int designHeight,
			boolean mirrorKeys, int type) {
		logoType = type;
		switch (logoType) {
		case 1:
			initSplash(designWidth, designHeight, mirrorKeys);
			return;
		case 2:
			resourcePrefix = "/slotsLogo";
			initGameLogo(designWidth, designHeight, mirrorKeys);
			break;
		default:
			break;
		}
	}

	public final void updateLogo() {
		switch (logoType) {
		case 1:
			updateSplash();
			return;
		case 2:
			runLogoLoop();
			break;
		default:
			break;
		}
	}

	public final void handleLogoKey(int keyCode, int leftSoftkey,
			int rightSoftkey) {
		switch (logoType) {
		case 1:
			handleSplashKey(keyCode, leftSoftkey, rightSoftkey);
			return;
		case 2:
			handleSlotKey(keyCode, leftSoftkey, rightSoftkey);
			break;
		default:
			break;
		}
	}

	public final void drawLogo(Graphics g) {
		switch (logoType) {
		case 1:
			drawSplashFrame(g, splashIndex);
			return;
		case 2:
			drawLogoFrame(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads the slot machine logo resources.
	 */
	public final void initGameLogo(int designWidth, int designHeight,
			boolean mirrorKeys) {
		this.designWidth = designWidth;
		this.designHeight = designHeight;
		// The logo scene is laid out for a fixed 176 x 208 area centred in the design size.
		slotWidth = 176;
		slotHeight = 208;
		this.mirrorKeys = mirrorKeys;

		// A failure stops loading at that point, and everything after it stays null.
		try {
			gameLogo = Image.createImage(resourcePrefix + "/gameLogo.png");
			soundAsk = Image.createImage(resourcePrefix + "/soundAsk.png");
			background = Image.createImage(resourcePrefix + "/bg.png");

			logoFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				logoFrames[i] = Image.createImage(resourcePrefix + "/logo" + i + ".png");
			}
			logo51 = Image.createImage(resourcePrefix + "/logo51.png");
			logo52 = Image.createImage(resourcePrefix + "/logo52.png");

			// load sound
			music = Manager.createPlayer(
					getClass().getResourceAsStream(resourcePrefix + "/sound1.mid"),
					"audio/midi");
			music.realize();
			VolumeControl vc = (VolumeControl) music
					.getControl("VolumeControl");
			// VolumeControl levels run 0-100.
			if (vc != null)
				vc.setLevel(60);

		} catch (Exception ex) {
			System.out.println("there is a error when initSlots");
		}
	}

	public final void runLogoLoop() {
		try {
			// Shows the game logo for 2 s, then polls every 200 ms until a soft key picks sound on
			// or off.
			if (logoFirstFrame) {
				repaint();
				serviceRepaints();
				Thread.sleep(2000);
				logoFirstFrame = false;
				logoKeyWait = true;
			}

			// wait for the sound key
			while (logoKeyWait) {
				repaint();
				serviceRepaints();
				Thread.sleep(200);
			}
			while (logoActive) {
				// Music is started or discarded once, on the first animation frame.
				if (logoFrame == 0) {
					try {
						if (soundOn) {
							if (music != null) {
								music.start();
							}
						} else {
							music.close();
							music = null;
						}
					} catch (Exception ex) {
					}
				}

				repaint();
				serviceRepaints();
				// Index 6 of each row is its display time, so every row needs at least seven
				// entries.
				Thread.sleep(logoScript[logoFrame][6]);
				logoFrame++;
				// keep the frame rate
				if (lastFrameTime == 0) {
					lastFrameTime = System.currentTimeMillis();
				} else {
					long spendTime = System.currentTimeMillis() - lastFrameTime;
					if (spendTime < frameDelay) {
						Thread.sleep(frameDelay - spendTime);
					}
					lastFrameTime = System.currentTimeMillis();
				}

				if (logoFrame >= logoScript.length) {
					// drop references that are no longer needed
					if (gameLogo != null) {
						gameLogo = null;
						System.out.println("gamelogo == null");
					}
					if (soundAsk != null) {
						soundAsk = null;
						System.out.println("soundask == null");
					}

					logoActive = false;
					Thread.sleep(500);
				}
			}
		} catch (Exception ex) {
		} finally {
			// This runs whether the animation ended or threw; running false ends the logo phase in
			// run().
			releaseLogoResources();
			running = false;
		}
	}

	public final void handleSlotKey(int keyCode, int leftSoftkey,
			int rightSoftkey) {
		int leftKey = leftSoftkey;
		int rightKey = rightSoftkey;
		// mirrorKeys swaps which soft key means sound on.
		if (mirrorKeys) {
			leftKey = rightSoftkey;
			rightKey = leftSoftkey;
		}

		if (logoKeyWait) {
			if (keyCode == leftKey) {
				soundOn = true;
				logoActive = true;
				logoKeyWait = false;
				return;
			}
			if (keyCode == rightKey) {
				soundOn = false;
				logoActive = true;
				logoKeyWait = false;
			}
		}
	}

	public final void drawLogoFrame(Graphics g) {
		if (logoFirstFrame) {
			g.setColor(0);
			g.fillRect(0, 0, designWidth, designHeight);
			g.drawImage(gameLogo, designWidth / 2, designHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);
			return;
		}
		if (logoKeyWait) {
			// game logo and sound prompt
			g.setColor(0);
			g.fillRect(0, 0, designWidth, designHeight);

			g.drawImage(gameLogo, designWidth / 2, designHeight / 2,
					Graphics.HCENTER | Graphics.VCENTER);

			g.drawImage(soundAsk, 0, designHeight, Graphics.LEFT
					| Graphics.BOTTOM);
			return;
		}

		if (logoActive) {
			g.setClip(0, 0, designWidth, designHeight);
			g.setColor(0);
			g.fillRect(0, 0, designWidth, designHeight);
			// Centres the logo area; the opposite translate at the end restores the origin.
			g.translate((designWidth - slotWidth) / 2,
					(designHeight - slotHeight) / 2);
			g.setClip(0, 0, slotWidth, slotHeight);

			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			g.drawImage(background, 0, 0, 0);
			for (int b = 0; b < 3; b++) {
				if (logoScript[logoFrame][b * 2] != -1) {
					int columnX = logoColumns[b];
					if (logoScript[logoFrame][b * 2] == 3) {
						columnX = logoColumns[0];
					} else if (logoScript[logoFrame][b * 2] == 4) {
						columnX = logoColumns[2];
					}
					if (logoScript[logoFrame][b * 2] == 5) {
						int[] shifts = new int[] { 0, -1, -1 };
						if (logoScript[logoFrame][b * 2 + 1] == logoTypes[0]) {
							g.drawImage(logo51, columnX + shifts[b], 73,
									Graphics.HCENTER | Graphics.TOP);
						} else if (logoScript[logoFrame][b * 2 + 1] == logoTypes[1]) {
							g.drawImage(logoFrames[logoScript[logoFrame][b * 2]], columnX, 100,
									Graphics.HCENTER | Graphics.VCENTER);
						} else if (logoScript[logoFrame][b * 2 + 1] == logoTypes[2]) {
							g.drawImage(logo52, columnX + shifts[b], 72,
									Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						g.drawImage(logoFrames[logoScript[logoFrame][b * 2]],
								columnX, logoScript[logoFrame][b * 2 + 1] + 100,
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			g.translate((slotWidth - designWidth) / 2,
					(slotHeight - designHeight) / 2);
			return;
		}

		g.setColor(0);
		g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
	}

	public final void releaseLogoResources() {
		background = null;
		logoFrames = null;
		logo51 = null;
		logo52 = null;

		try {
			if (music == null)
				return;

			music.close();
			music = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares the splash screen sequence.
	 */
	public final void initSplash(int designWidth, int designHeight,
			boolean mirrorKeys) {
		this.designWidth = designWidth;
		this.designHeight = designHeight;
		splashImages = new Image[splashPaths.length];
		try {
			// Only the first image is loaded here; each following one loads when the sequence
			// advances.
			splashImages[0] = Image
					.createImage(splashPaths[splashSchedule[0][0]]);
		} catch (Exception ex) {
		}
		splashStartTime = System.currentTimeMillis();
		splashNow = System.currentTimeMillis();
		splashIndex = 0;
		splashWaiting = true;
		this.mirrorKeys = mirrorKeys;
	}

	public final void handleSplashKey(int keyCode, int leftSoftkey,
			int rightSoftkey) {
		int leftKey = leftSoftkey;
		int rightKey = rightSoftkey;
		if (mirrorKeys) {
			leftKey = rightSoftkey;
			rightKey = leftSoftkey;
		}
		// keys are only accepted while an image waits for a key
		if (splashWaiting) {
			return;
		}
		// The sound value flips with mirrorKeys just as the keys do, so leftSoftkey always turns
		// sound on and rightSoftkey off.
		if (keyCode == leftKey) {
			splashWaiting = true;
			splashStartTime = System.currentTimeMillis();
			splashIndex++;
			soundOn = !mirrorKeys;
			try {
				splashImages[splashIndex] = Image
						.createImage(splashPaths[splashSchedule[splashIndex][0]]);
			} catch (IOException ex) {
			}
		} else if (keyCode == rightKey) {
			splashWaiting = true;
			splashStartTime = System.currentTimeMillis();
			splashIndex++;
			soundOn = mirrorKeys;
			try {
				splashImages[splashIndex] = Image
						.createImage(splashPaths[splashSchedule[splashIndex][0]]);
			} catch (IOException ex) {
			}
		}
	}

	public final void updateSplash() {
		splashNow = System.currentTimeMillis();

		if (splashIndex < splashSchedule.length) {
			// stop here and wait for a key
			if (splashSchedule[splashIndex][2] == -1) {
				// A key-wait entry never times out; it unlocks handleSplashKey and holds until a
				// soft key advances.
				splashWaiting = false;
				return;
			}
			if (splashNow - splashStartTime > splashSchedule[splashIndex][2]) {
				// opaque background: free the images shown so far
				if (splashSchedule[splashIndex][1] != -1) {
					// An opaque entry frees all images shown so far, itself included; a
					// transparent one keeps them.
					for (int i = 0; i <= splashIndex; i++) {
						splashImages[i] = null;
					}
				}
				splashIndex++;
				// Advancing past the last entry throws inside this try, which ends the splash.
				try {
					splashImages[splashIndex] = Image
							.createImage(splashPaths[splashSchedule[splashIndex][0]]);
				} catch (Exception ex) {
					running = false;
				}
				splashStartTime = System.currentTimeMillis();
			}
		} else {
			running = false;
		}
		repaint();
	}

	public final void drawSplashFrame(Graphics g, int imgId) {
		try {
			System.out.println("imgId:" + imgId);
			// fill the background unless it is transparent
			if (splashSchedule[imgId][1] != -1) {
				g.setColor(splashSchedule[imgId][1]);
				g.fillRect(0, 0, designWidth, designHeight);
			}
			switch (imgId) {
			// Entry 0 sits with its bottom at the screen centre, entry 1 at the bottom edge, and
			// the others are centred vertically.
			case 0:
				g.drawImage(splashImages[imgId], designWidth >> 1,
						designHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
				return;
			case 1:
				g.drawImage(splashImages[imgId], designWidth >> 1, designHeight,
						Graphics.HCENTER | Graphics.BOTTOM);
				return;
			default:
				g.drawImage(splashImages[imgId], designWidth >> 1,
						(designHeight - splashImages[imgId].getHeight()) >> 1,
						Graphics.HCENTER | Graphics.TOP);
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
