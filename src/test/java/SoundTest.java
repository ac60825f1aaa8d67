import static org.junit.Assert.assertEquals;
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
		assertEquals(0, phone.gameUtil("currentTrack"));
		phone.waitFor(() -> phone.gameUtil("currentPlayer") != null
				&& ((Player) phone.gameUtil("currentPlayer")).getState() == Player.STARTED);
	}

	@Test
	public void rightSoftKeyLeavesSoundOff() throws Exception {
		Phone phone = Phone.title(false);
		assertFalse((Boolean) phone.staticField("soundOn"));
		assertFalse((Boolean) phone.gameUtil("soundEnabled"));
		assertNull(phone.gameUtil("currentPlayer"));
	}

	@Test
	public void rightAnswerPlaysEffect10() throws Exception {
		Phone phone = Phone.title(true);
		phone.press(Phone.KEY_5);
		phone.waitForState(100);
		phone.waitFor(() -> phone.get(phone.canvas, "menuItems") != null);
		phone.newGame();
		phone.playLevel();
		phone.answer(true);
		Player[] effects = (Player[]) phone.gameUtil("effectPlayers");
		phone.waitFor(() -> effects[0] != null && effects[0].getState() == Player.STARTED);
		assertNull(effects[1]);
	}
}
