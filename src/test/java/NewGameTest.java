/*
 * Checks the New Game and Continue entries of the main menu. A new game opens the level menu with
 * score 0, only level 0 unlocked and a save already written. A second new game asks first, and
 * declining keeps the game in memory. Continue with no save shows a message and then starts a new
 * game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

	@Test
	public void newGameOpensLevelMenuAndLeavesSave() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.newGame();
		// Canvas state 101 is the level menu that a new game opens.
		assertEquals(101, ((Number) phone.get(phone.canvas, "state")).intValue());
		assertEquals(0, phone.gameInt("score"));
		assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 }, (int[]) phone.get(phone.game(), "unlocked"));
		assertTrue((Boolean) phone.call(phone.game(), "hasSavedProgress"));
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.newGame();
		// A score of 500 makes the kept game distinguishable from a fresh one after the dialog is
		// declined.
		phone.set(phone.game(), "score", 500);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(100);
		phone.choose(1);
		phone.waitFor(() -> phone.get(phone.canvas, "dialogLines") != null);
		String[] texts = (String[]) phone.get(phone.canvas, "texts");
		assertNotNull(texts[6]);
		// The right soft key declines the confirmation, so the score stays 500 until newGame runs.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForMenu();
		assertEquals(500, phone.gameInt("score"));
		phone.newGame();
		assertEquals(0, phone.gameInt("score"));
	}

	@Test
	public void continueWithoutSaveSaysSoThenStartsNewGame() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.choose(0);
		phone.waitFor(() -> phone.get(phone.canvas, "dialogLines") != null);
		String[] texts = (String[]) phone.get(phone.canvas, "texts");
		// The dialog shows the third line of text 4; one popup close dismisses it and the second
		// close comes before the level menu.
		assertEquals(texts[4].split("\n")[2], String.join("", (String[]) phone.get(phone.canvas, "dialogLines")));
		phone.closePopup();
		phone.closePopup();
		phone.waitFor(() -> phone.mode() == 6);
		assertTrue((Boolean) phone.call(phone.game(), "hasSavedProgress"));
	}
}
