/*
 * Checks start-up and the main menu through Phone. The first test answers the sound prompt with no
 * and waits for state 104, where the static running flag is false, the canvas holds 22 texts and a
 * game exists. The second test moves the menu selection and opens help.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startReachesTitleScreenWithTextsLoaded() throws Exception {
		Phone phone = Phone.start();
		phone.answerSound(false);
		phone.waitForState(104);
		assertFalse((Boolean) phone.staticField("running"));
		String[] texts = (String[]) phone.get(phone.canvas, "texts");
		assertEquals(22, texts.length);
		// The first text holds 8 newline-separated lines.
		assertEquals(8, texts[0].split("\n").length);
		assertNotNull(phone.game());
	}

	@Test
	public void mainMenuMovesAndOpensHelp() throws Exception {
		Phone phone = Phone.mainMenu(false);
		assertEquals(8, ((String[]) phone.get(phone.canvas, "menuItems")).length);
		phone.press(Phone.DOWN);
		assertEquals(1, phone.get(phone.canvas, "menuSelection"));
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		// From 0, DOWN gives 1, then two UPs give 0 and then 7, so the selection wraps to the last
		// of the 8 items.
		assertEquals(7, phone.get(phone.canvas, "menuSelection"));
		phone.choose(4);
		phone.waitForState(4);
		assertTrue(((String[]) phone.get(phone.canvas, "helpLines")).length > 1);
		// FIRE leaves help (state 4) and returns to state 100.
		phone.press(Phone.FIRE);
		phone.waitForState(100);
	}
}
