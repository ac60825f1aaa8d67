/*
 * Checks single rules of the game logic on one game, started once for the class and left in its
 * level menu. Each test sets game fields and calls methods by reflection, because the game classes
 * live in MicroEmulator's class loader. The rules covered are when the jigsaw is solved,
 * unlocking, the one-record save, questions with an inline image and the parsing of a level's
 * settings. The map world's script, appear event and per-sprite frame pacing are checked on worlds
 * and sprites built new for each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a running game in its level menu. */
public class RulesTest {

	/**
	 * Set once by levelMenu and shared by every test in the class.
	 */
	private static Phone phone;
	private static Object game;

	@BeforeClass
	public static void levelMenu() throws Exception {
		phone = Phone.mainMenu(false);
		phone.newGame();
		game = phone.game();
	}

	@Test
	public void solvedOnlyWithEveryPieceInPlaceAndUpright() throws Exception {
		// Solved needs piece r * 2 + c at every cell and every rotation at 0; one turned piece or
		// one swapped pair each make it fail.
		phone.set(game, "board", new int[][] { { 0, 1 }, { 2, 3 } });
		phone.set(game, "rotations", new int[][] { { 0, 0 }, { 0, 0 } });
		assertTrue((Boolean) phone.call(game, "isSolved"));
		phone.set(game, "rotations", new int[][] { { 0, 0 }, { 0, 2 } });
		assertFalse((Boolean) phone.call(game, "isSolved"));
		phone.set(game, "board", new int[][] { { 1, 0 }, { 2, 3 } });
		phone.set(game, "rotations", new int[][] { { 0, 0 }, { 0, 0 } });
		assertFalse((Boolean) phone.call(game, "isSolved"));
	}

	@Test
	public void unlockingTheLastLevelAndAFinishedOne() throws Exception {
		// Unlocking level 5 when it is at 1 raises it to 2, and unlocking the finished level 3
		// leaves hintEnabled true.
		phone.set(game, "unlocked", new int[] { 2, 2, 2, 2, 2, 1 });
		phone.call(game, "unlockLevel", 5);
		assertArrayEquals(new int[] { 2, 2, 2, 2, 2, 2 }, (int[]) phone.get(game, "unlocked"));
		phone.set(game, "hintEnabled", true);
		phone.call(game, "unlockLevel", 3);
		assertTrue((Boolean) phone.get(game, "hintEnabled"));
	}

	@Test
	public void saveRecordRoundTripsInOneRecord() throws Exception {
		phone.set(game, "score", 1234);
		phone.set(game, "hintEnabled", false);
		phone.set(game, "unlocked", new int[] { 2, 2, 1, 0, 0, 0 });
		// Two saves in a row must leave exactly one record in store EXPO.
		assertTrue((Boolean) phone.call(game, "saveProgress", 0));
		assertTrue((Boolean) phone.call(game, "saveProgress", 0));
		RecordStore store = RecordStore.openRecordStore("EXPO", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

		// Every field is reset before the load, so each asserted value must come from the record;
		// the load must also set introShown.
		phone.set(game, "score", 0);
		phone.set(game, "hintEnabled", true);
		phone.set(game, "introShown", false);
		phone.set(game, "unlocked", new int[6]);
		assertTrue((Boolean) phone.call(game, "loadProgress", false));
		assertEquals(1234, phone.gameInt("score"));
		assertFalse((Boolean) phone.get(game, "hintEnabled"));
		assertTrue((Boolean) phone.get(game, "introShown"));
		assertArrayEquals(new int[] { 2, 2, 1, 0, 0, 0 }, (int[]) phone.get(game, "unlocked"));
	}

	@Test
	public void questionWithAnImageBetweenTwoTexts() throws Exception {
		// Question set 1 is loaded, and the first topic that contains '[' is the one taken.
		phone.call(game, "loadQuestionSet", 1);
		String[] topics = (String[]) phone.get(game, "topics");
		int withImage = 0;
		while (topics[withImage].indexOf('[') < 0) {
			withImage++;
		}
		// With that topic alone in the order, nextQuestion has to take it.
		java.util.Vector<Object> order = (java.util.Vector<Object>) phone.get(game, "questionOrder");
		order.removeAllElements();
		order.addElement(Integer.valueOf(withImage));
		phone.call(game, "nextQuestion");
		boolean[] isImage = (boolean[]) phone.get(game, "isImageQuestion");
		// A topic of the form a[b]c splits into questionText {a, b, c}, where only the middle part
		// is an image, and a questionImage is loaded for it.
		assertArrayEquals(new boolean[] { false, true, false }, isImage);
		assertNotNull(phone.get(game, "questionImage"));
		String[] text = (String[]) phone.get(game, "questionText");
		assertEquals(topics[withImage], text[0] + "[" + text[1] + "]" + text[2]);
	}

	@Test
	public void levelWithoutRotateKeyAndNoNewlineAfterItsLastKey() throws Exception {
		String propFile = (String) phone.get(game, "propFile");
		// A minimal level with no rotate key, and with img last and no newline after it; the real
		// propFile is put back even if loadQuestion throws.
		phone.set(game, "propFile", "<J0>\nnum=2\nqusNum=1\nquestion=1\nimg=7</J0>");
		try {
			phone.call(game, "loadQuestion", 0);
		} finally {
			phone.set(game, "propFile", propFile);
		}
		// num=2 gives a 2 × 2 grid, rotation stays off, and img=7 picks canvas image 7 itself.
		assertEquals(2, phone.gameInt("gridSize"));
		assertFalse((Boolean) phone.get(game, "rotate"));
		assertSame(((Object[]) phone.get(phone.canvas, "images"))[7], phone.get(game, "picture"));
	}

	@Test
	public void scriptPlacesPlayerOnItsColumnAndRow() throws Exception {
		Object world = newWorld();
		// The word puts 3 at bit 10 and 5 at bit 4, and these must come out as the player's state
		// bytes 0 and 1.
		phone.call(world, "runScript", new int[] { 1 << 28 | 13 << 20 | 3 << 10 | 5 << 4 }, 1, 1, 1, null, null);
		byte[] player = (byte[]) phone.get(phone.get(world, "player"), "state");
		assertEquals(3, player[0]);
		assertEquals(5, player[1]);
	}

	@Test
	public void spriteFacingDownSendsItsAppearEvent() throws Exception {
		Object world = newWorld();
		((byte[][]) phone.get(world, "cellStates"))[0] = new byte[2];
		// on appearing (event 5), set flag 3
		phone.set(world, "eventData", new int[][] { null, { 5 << 28 | 10 << 20 | 3 << 1 | 1 } });
		phone.set(world, "labels", new String[2][]);
		// The sprite gets flags 1 << 4 and state byte 8 set to 1 before setAction starts action 0.
		Object sprite = newSprite(world, new short[1], 1 << 4);
		((byte[]) phone.get(sprite, "state"))[8] = 1;
		phone.call(sprite, "setAction", 0, 0);
		// A view box from -999 to 999 holds the sprite, so checkVisible returns true and its event
		// sets bit 3, value 8, of flagBits[0].
		assertTrue((Boolean) phone.call(sprite, "checkVisible", new short[] { -999, -999, 999, 999 }));
		assertEquals(1 << 3, ((int[]) phone.get(world, "flagBits"))[0]);
	}

	@Test
	public void spritesWithOtherFrameDelaysKeepTheirOwnPace() throws Exception {
		// The flags field carries frame delays of 3 and 2.
		Object world = newWorld();
		Object slow = newSprite(world, new short[10], 3);
		Object fast = newSprite(world, new short[10], 2);
		phone.call(slow, "setAction", 0, 0);
		phone.call(fast, "setAction", 0, 0);
		int[] counters = (int[]) phone.get(world, "statCounters");
		for (int tick = 0; tick < 6; tick++) {
			// The world's tick counter is raised by hand before both sprites advance.
			counters[0]++;
			phone.call(slow, "advance", -1, 0);
			phone.call(fast, "advance", -1, 0);
		}
		// State byte 6 steps once per delay: after 6 ticks the slow sprite shows 6 / 3 = 2 and the
		// fast one 6 / 2 = 3.
		assertEquals(2, ((byte[]) phone.get(slow, "state"))[6]);
		assertEquals(3, ((byte[]) phone.get(fast, "state"))[6]);
	}

	/** A map world of one map on the running game's screen, its cells laid out flat. */
	private static Object newWorld() throws Exception {
		// Built by reflection from the canvas's class loader, with the canvas and 1 passed to the
		// constructor.
		Object world = phone.canvas.getClass().getClassLoader().loadClass("JigsawQuizGame")
				.getConstructor(phone.canvas.getClass(), int.class).newInstance(phone.canvas, 1);
		phone.set(world, "layoutParams", new byte[12]);
		return world;
	}

	/** A sprite in the world, its one direction's frames all object 0. */
	private static Object newSprite(Object world, short[] frames, int flags) throws Exception {
		// Placed at 0, 0 in the given world; the single frames array is its only direction.
		Object sprite = phone.canvas.getClass().getClassLoader().loadClass("Sprite")
				.getConstructor(world.getClass(), int.class, int.class).newInstance(world, 0, 0);
		phone.set(sprite, "frames", new short[][] { frames });
		phone.set(sprite, "flags", flags);
		return sprite;
	}
}
