/*
 * Drives the in-game menu, which opens when the left soft key is held after a question has shown
 * all its answers. The first test goes through a level's five entries and checks the canvas fields
 * that each one leaves: two screens, the sound dialog, going back to the game, and the confirmed
 * return to the main menu. The second test checks that leaving the menu during the timed round
 * goes back to the round without a dialog.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {

	@Test
	public void inGameMenuInALevel() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.newGame();
		phone.playLevel();
		openMenu(phone);
		// The menu has five entries, and busy stays set while the menu is open.
		assertEquals(5, ((String[]) phone.get(phone.canvas, "menuItems")).length);
		assertTrue((Boolean) phone.get(phone.canvas, "busy"));

		// Entry 1 leads to canvas state 4, which 5 leaves; entry 2 leads to state 5, which the
		// right soft key leaves.
		phone.choose(1);
		phone.waitForState(4);
		phone.press(Phone.KEY_5);
		phone.choose(2);
		phone.waitForState(5);
		phone.press(Phone.SOFT_RIGHT);

		// Entry 4 asks in a dialog, and the left soft key must turn sound on and start a player,
		// since the game began without sound.
		phone.choose(4);
		phone.waitFor(() -> phone.get(phone.canvas, "dialogLines") != null);
		phone.press(Phone.SOFT_LEFT);
		phone.waitFor(() -> (Boolean) phone.gameUtil("soundEnabled") && phone.gameUtil("currentPlayer") != null);

		openMenu(phone);
		// Entry 0 closes the menu, clears busy and returns to game state 1, where the question
		// waits.
		phone.choose(0);
		phone.waitFor(() -> phone.get(phone.canvas, "menuItems") == null);
		assertEquals(false, phone.get(phone.canvas, "busy"));
		assertEquals(1, phone.gameInt("state"));

		openMenu(phone);
		// Entry 3 asks for confirmation with text 7, and 5 confirms and returns to the main menu,
		// canvas state 100.
		phone.choose(3);
		phone.waitFor(() -> phone.get(phone.canvas, "dialogLines") != null);
		String[] texts = (String[]) phone.get(phone.canvas, "texts");
		assertEquals(texts[7], String.join("", (String[]) phone.get(phone.canvas, "dialogLines")));
		phone.press(Phone.KEY_5);
		phone.waitForState(100);
	}

	@Test
	public void inGameMenuInTheTimedRound() throws Exception {
		Phone phone = Phone.mainMenu(false);
		// Main menu entry 2 starts the timed round once its popup is closed.
		phone.choose(2);
		phone.closePopup();
		openMenu(phone);
		phone.choose(0);
		phone.waitFor(() -> phone.get(phone.canvas, "menuItems") == null);
		assertTrue((Boolean) phone.get(phone.game(), "timed"));
		assertNull(phone.get(phone.canvas, "dialogLines"));
	}

	/** The left soft key, held while the game reads it. */
	private static void openMenu(Phone phone) throws Exception {
		// Waits for every answer before holding the key, so the hold lands where the game reads
		// it.
		phone.waitForAnswers();
		phone.hold(Phone.SOFT_LEFT);
		phone.waitForMenu();
	}
}
