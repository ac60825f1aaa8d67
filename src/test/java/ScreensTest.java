/*
 * Checks the screens outside play: more games, credits, the exit and last screens, the pause when
 * the game is hidden, and the height of the choice dialog. A static listener collects
 * MicroEmulator's messages, and the tests search them for the URL that the game hands to the
 * phone. Each test launches its own game. The two last-screen tests end it and wait until
 * MIDletBridge reports a different current MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** More games, credits, exit, pause and the choice dialog. */
public class ScreensTest {

	/**
	 * A Vector, so that the listener's adds and the tests' reads are each synchronized.
	 */
	private static final List<String> messages = new Vector<>();

	static {
		Message.addListener((level, title, text, throwable) -> messages.add(text));
	}

	@Test
	public void moreGamesHandsUrlToPhoneThen5Returns() throws Exception {
		Phone phone = Phone.mainMenu(false);
		// Entry 3 leads to state 105 with returnPrompt set, and a message must end with the canvas
		// url; 5 returns to state 100 and clears the prompt.
		phone.choose(3);
		phone.waitForState(105);
		assertTrue((Boolean) phone.staticField("returnPrompt"));
		String url = (String) phone.get(phone.canvas, "url");
		assertTrue(messages.stream().anyMatch(text -> text.endsWith(url)));
		phone.press(Phone.KEY_5);
		phone.waitForState(100);
		assertFalse((Boolean) phone.staticField("returnPrompt"));
	}

	@Test
	public void creditsScrollAndGoBackWithRightSoftKey() throws Exception {
		Phone phone = Phone.mainMenu(false);
		// Entry 5 opens the credits in state 5, and down must raise menuSelection to scroll.
		phone.choose(5);
		phone.waitForState(5);
		phone.press(Phone.DOWN);
		assertTrue(((Number) phone.get(phone.canvas, "menuSelection")).intValue() > 0);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(100);
	}

	@Test
	public void exitScreenRightSoftKeyGoesBackToMenu() throws Exception {
		Phone phone = Phone.mainMenu(false);
		// Entry 6 waits for exitImage with showExit set; the right soft key clears showExit before
		// the menu is back in state 100.
		phone.choose(6);
		phone.waitFor(() -> phone.staticField("exitImage") != null);
		assertTrue((Boolean) phone.staticField("showExit"));
		phone.press(Phone.SOFT_RIGHT);
		assertFalse((Boolean) phone.staticField("showExit"));
		phone.waitForMenu();
		assertEquals(100, ((Number) phone.get(phone.canvas, "state")).intValue());
	}

	@Test
	public void lastScreenRightSoftKeyQuits() throws Exception {
		Phone phone = lastScreen();
		phone.press(Phone.SOFT_RIGHT);
		// Quitting sets finished and clears the MIDlet's static instance, and MicroEmulator then
		// stops treating this MIDlet as current.
		assertTrue((Boolean) phone.get(phone.canvas, "finished"));
		assertNull(phone.midlet.getClass().getField("instance").get(null));
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void lastScreenLeftSoftKeyHandsUrlOverAndQuits() throws Exception {
		Phone phone = lastScreen();
		// Earlier messages are cleared so that only this key press can supply the URL.
		messages.clear();
		phone.press(Phone.SOFT_LEFT);
		String url = (String) phone.get(phone.canvas, "url");
		assertTrue(messages.stream().anyMatch(text -> text.endsWith(url)));
		phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}

	@Test
	public void hiddenGameStopsMusicAndWaitsFor5() throws Exception {
		// Sound is on, so a player is running during the level.
		Phone phone = Phone.mainMenu(true);
		phone.newGame();
		phone.playLevel();
		Object canvas = phone.display().getCurrent();
		// Showing another Displayable hides the game, which must open its pause menu and stop the
		// player; showing the canvas again must keep it paused until 5 resumes music in state 1.
		phone.display().setCurrent(new javax.microedition.lcdui.Canvas() {
			protected void paint(javax.microedition.lcdui.Graphics g) {
			}
		});
		phone.waitFor(() -> (Boolean) phone.staticField("pausedMenu") && phone.gameUtil("currentPlayer") == null);
		phone.display().setCurrent((javax.microedition.lcdui.Displayable) canvas);
		phone.waitFor(() -> !(Boolean) phone.get(phone.canvas, "paused")
				&& ((javax.microedition.lcdui.Displayable) canvas).isShown());
		assertTrue((Boolean) phone.staticField("pausedMenu"));
		assertNull(phone.gameUtil("currentPlayer"));
		phone.press(Phone.KEY_5);
		phone.waitFor(() -> !(Boolean) phone.staticField("pausedMenu") && phone.gameUtil("currentPlayer") != null);
		assertEquals(1, phone.gameInt("state"));
	}

	@Test
	public void choiceDialogMakesRoomForItsOptions() throws Exception {
		Phone phone = Phone.title(false);
		Object[] choice = new Object[1];
		// showChoice returns only once it is answered, so it runs on its own thread while this
		// thread reads the dialog and presses keys.
		Thread dialog = new Thread(() -> {
			try {
				choice[0] = phone.call(phone.canvas, "showChoice", "?", new String[] { "A", "B" });
			} catch (Exception e) {
				choice[0] = e;
			}
		});
		dialog.start();
		phone.waitFor(() -> phone.get(phone.canvas, "dialogOptions") != null);
		// Gives the dialog a moment to size itself after dialogOptions appears.
		Thread.sleep(100);
		// With line height h the expected height is 2h + h + 8 + 2h = 5h + 8, for example 108 when
		// h is 20.
		int lineHeight = ((Number) phone.get(phone.canvas, "lineHeight")).intValue();
		// two text lines at least, the button row, then a line for each option
		assertEquals(2 * lineHeight + lineHeight + 8 + 2 * lineHeight,
				((Number) phone.get(phone.canvas, "dialogHeight")).intValue());
		phone.hold(Phone.SOFT_RIGHT);
		dialog.join(5000);
		// Holding the right soft key cancels the dialog, and showChoice returns -1.
		assertEquals(-1, choice[0]);
	}

	/** From the main menu: exit, then the left soft key on exit.png. */
	private static Phone lastScreen() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.choose(6);
		phone.waitFor(() -> phone.staticField("exitImage") != null);
		phone.press(Phone.SOFT_LEFT);
		// Waiting for lastImage makes sure the caller's key reaches the last screen.
		phone.waitFor(() -> phone.staticField("lastImage") != null);
		return phone;
	}
}
