/*
 * Plays a timed round chosen as menu item 2. It gives two right answers and one wrong one, waits
 * for the result screen, and then checks the statistics before returning to state 100.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedTest {

	@Test
	public void timedRoundToStatisticsAndBackToMainMenu() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.choose(2);
		phone.closePopup();
		phone.waitFor(() -> (Boolean) phone.get(phone.game(), "timed") && phone.gameInt("state") == 1);

		for (int right = 1; right <= 2; right++) {
			phone.waitForAnswers();
			int time = phone.gameInt("timeLeft");
			phone.answer(true);
			// A right answer lowers timeLeft and raises the streak by one.
			assertTrue(phone.gameInt("timeLeft") < time);
			assertEquals(right, phone.gameInt("streak"));
			phone.press(Phone.KEY_5);
		}
		// After two right answers, totalScore is 300 and streakBonus is 100.
		assertEquals(300, phone.gameInt("totalScore"));
		assertEquals(100, phone.gameInt("streakBonus"));

		phone.waitForAnswers();
		int time = phone.gameInt("timeLeft");
		phone.answer(false);
		// A wrong answer adds at least 40 to timeLeft and resets the streak to 0.
		assertTrue(phone.gameInt("timeLeft") >= time + 40);
		assertEquals(0, phone.gameInt("streak"));
		phone.press(Phone.KEY_5);

		// Uses the static waitFor with a limit of 40000 for the round to end.
		Phone.waitFor(() -> (Boolean) phone.get(phone.game(), "showResult"), 40000);
		phone.press(Phone.KEY_5);
		phone.waitFor(() -> (Boolean) phone.get(phone.game(), "finished"));
		// The counts match the answers given; scoreEarned is 200, while totalScore was 300
		// earlier.
		assertEquals(2, phone.gameInt("correctCount"));
		assertEquals(1, phone.gameInt("wrongCount"));
		assertEquals(2, phone.gameInt("maxStreak"));
		assertEquals(200, phone.gameInt("scoreEarned"));
		phone.press(Phone.KEY_5);
		phone.waitForState(100);
	}
}
