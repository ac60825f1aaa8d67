import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked on a running game in its level menu. */
public class RulesTest {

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
		assertTrue((Boolean) phone.call(game, "saveProgress", 0));
		assertTrue((Boolean) phone.call(game, "saveProgress", 0));
		RecordStore store = RecordStore.openRecordStore("EXPO", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();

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
		phone.call(game, "loadQuestionSet", 1);
		String[] topics = (String[]) phone.get(game, "topics");
		int withImage = 0;
		while (topics[withImage].indexOf('[') < 0) {
			withImage++;
		}
		java.util.Vector<Object> order = (java.util.Vector<Object>) phone.get(game, "questionOrder");
		order.removeAllElements();
		order.addElement(Integer.valueOf(withImage));
		phone.call(game, "nextQuestion");
		boolean[] isImage = (boolean[]) phone.get(game, "isImageQuestion");
		assertArrayEquals(new boolean[] { false, true, false }, isImage);
		assertNotNull(phone.get(game, "questionImage"));
		String[] text = (String[]) phone.get(game, "questionText");
		assertEquals(topics[withImage], text[0] + "[" + text[1] + "]" + text[2]);
	}
}
