/*
 * Drives the game through the Phone helper and checks its sound state by reading game fields by
 * name: the static soundOn flag, and soundEnabled, currentPlayer, currentTrack and effectPlayers
 * through gameUtil. Playback is checked by polling with waitFor until a MIDP Player reaches
 * STARTED, not by asserting at once. waitForTrack is the shared check for music, and the effect
 * test watches slots of the effectPlayers array.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void leftSoftKeyTurnsSoundOnAndTitlePlaysTrack0() throws Exception {
		Phone phone = Phone.title(true);
		assertTrue((Boolean) phone.staticField("soundOn"));
		assertTrue((Boolean) phone.gameUtil("soundEnabled"));
		waitForTrack(phone, 0);
	}

	@Test
	public void rightSoftKeyLeavesSoundOff() throws Exception {
		Phone phone = Phone.title(false);
		assertFalse((Boolean) phone.staticField("soundOn"));
		assertFalse((Boolean) phone.gameUtil("soundEnabled"));
		assertNull(phone.gameUtil("currentPlayer"));
	}

	@Test
	public void wrongAnswerPlaysEffect11AndRightAnswerEffect10() throws Exception {
		Phone phone = Phone.mainMenu(true);
		phone.newGame();
		phone.playLevel();
		// The array is read once, before answering, so the waits below only pass if the game fills
		// slots of this same array.
		Player[] effects = (Player[]) phone.gameUtil("effectPlayers");
		phone.answer(false);
		// A wrong answer is checked on slot 1 and a right answer on slot 0.
		phone.waitFor(() -> effects[1] != null && effects[1].getState() == Player.STARTED);
		phone.press(Phone.KEY_5);
		phone.answer(true);
		phone.waitFor(() -> effects[0] != null && effects[0].getState() == Player.STARTED);
	}

	@Test
	public void musicFollowsTheScreens() throws Exception {
		Phone phone = Phone.mainMenu(true);
		phone.newGame();
		// Expected tracks: 1 after a new game, 2 after KEY_5 and the popup, 1 and then 0 after
		// each SOFT_RIGHT, and 3 after menu item 2.
		waitForTrack(phone, 1);
		phone.press(Phone.KEY_5);
		phone.closePopup();
		waitForTrack(phone, 2);
		phone.press(Phone.SOFT_RIGHT);
		waitForTrack(phone, 1);
		phone.press(Phone.SOFT_RIGHT);
		waitForTrack(phone, 0);
		// Waits for state 100 so that choose(2) acts on the main menu.
		phone.waitForState(100);
		phone.choose(2);
		phone.closePopup();
		waitForTrack(phone, 3);
	}

	@Test
	public void mainMenuSoundEntryTurnsSoundOnAndOff() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.choose(7);
		// Waits for the canvas dialogLines so that the soft key goes to the sound dialog.
		phone.waitFor(() -> phone.get(phone.canvas, "dialogLines") != null);
		phone.press(Phone.SOFT_LEFT);
		waitForTrack(phone, 0);
		assertTrue((Boolean) phone.gameUtil("soundEnabled"));
		phone.choose(7);
		phone.waitFor(() -> phone.get(phone.canvas, "dialogLines") != null);
		phone.press(Phone.SOFT_RIGHT);
		// Sound off is shown by currentPlayer becoming null, not by a track value.
		phone.waitFor(() -> phone.gameUtil("currentPlayer") == null);
		assertFalse((Boolean) phone.gameUtil("soundEnabled"));
	}

	/**
	 * All three conditions must hold in the same poll: the track index matches, and its player
	 * exists and is started.
	 */
	private static void waitForTrack(Phone phone, int track) throws Exception {
		phone.waitFor(() -> ((Number) phone.gameUtil("currentTrack")).intValue() == track
				&& phone.gameUtil("currentPlayer") != null
				&& ((Player) phone.gameUtil("currentPlayer")).getState() == Player.STARTED);
	}
}
