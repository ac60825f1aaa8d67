/*
 * Plays the level menu and then the whole first level with the emulated keys. The first test
 * checks that the cursor cannot leave the one unlocked level, that the level page's second option
 * shows that level's intro as a popup, and that the right soft key backs out step by step to the
 * main menu. The second test uses file-backed record stores. It gives one wrong answer, then four
 * right answers that each win and place a piece, then swaps and turns pieces until the picture is
 * solved. Last, it launches a second game to check that the score, hint setting and unlocks were
 * saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.app.Config;

public class LevelTest {

	@Test
	public void levelMenuSelectsOnlyUnlockedLevelsAndOpensLevelPage() throws Exception {
		Phone phone = Phone.mainMenu(false);
		phone.newGame();
		// After a new game only level 0 is open, so right and down must leave the selection at 0.
		phone.press(Phone.RIGHT);
		phone.press(Phone.DOWN);
		assertEquals(0, phone.gameInt("selectedLevel"));
		phone.press(Phone.KEY_5);
		phone.closePopup();
		// 5 opens the level page, subState 1, and right then 5 takes its second option, which
		// shows text 15.
		assertEquals(1, phone.gameInt("subState"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.KEY_5);
		phone.waitFor(() -> phone.get(phone.canvas, "popupLines") != null);
		String[] texts = (String[]) phone.get(phone.canvas, "texts");
		assertEquals(texts[15], String.join("", (String[]) phone.get(phone.canvas, "popupLines")));
		phone.closePopup();
		// The first right soft key goes back to the level menu, subState 0, and the second goes to
		// the main menu, state 100.
		phone.press(Phone.SOFT_RIGHT);
		phone.waitFor(() -> phone.gameInt("subState") == 0);
		phone.press(Phone.SOFT_RIGHT);
		phone.waitForState(100);
	}

	@Test
	public void wholeLevelUnlocksNextAndContinueFindsItAfterRestart() throws Exception {
		// Old record store files are removed first so that the save starts empty; the game then
		// runs with file stores so that a later launch can read them.
		deleteRecordStores(Config.getConfigPath());
		Phone phone = Phone.mainMenu(true, "--rms", "file");
		phone.newGame();
		phone.playLevel();

		// A wrong answer leaves the score at 0.
		phone.answer(false);
		assertEquals(0, phone.gameInt("score"));
		phone.press(Phone.KEY_5);
		phone.waitFor(() -> !(Boolean) phone.get(phone.game(), "showFeedback"));

		// four pieces, one right answer each; they go to cells 0 to 3 as they
		// come, the first one turned once
		for (int cell = 0; cell < 4; cell++) {
			phone.answer(true);
			// Each right answer adds 100, so after cell c the score is 100 × (c + 1), for example
			// 400 after cell 3.
			assertEquals(100 * (cell + 1), phone.gameInt("score"));
			phone.press(Phone.KEY_5);
			phone.waitFor(() -> phone.gameInt("state") == 2);
			// Only the first piece brings a hint popup; after it, 0 must set pieceRotation to one
			// more than the stored rotation of cell 0.
			if (cell == 0) {
				phone.closePopup();
				phone.press(Phone.KEY_0);
				assertEquals(((int[][]) phone.get(phone.game(), "rotations"))[0][0] + 1, phone.gameInt("pieceRotation"));
			}
			// Cell c is row c / 2, column c % 2, so cell 3 is row 1, column 1.
			phone.moveTo("curRow", "curCol", cell / 2, cell % 2);
			phone.press(Phone.KEY_5);
			// After the first three pieces the game returns to state 0, and 5 brings the next
			// question, state 1; the fourth piece fills the board and leads to state 3.
			if (cell < 3) {
				phone.waitFor(() -> phone.gameInt("state") == 0);
				phone.press(Phone.KEY_5);
				phone.waitFor(() -> phone.gameInt("state") == 1);
			}
		}
		phone.waitFor(() -> phone.gameInt("state") == 3);

		// swap each cell's piece into place, then turn it upright
		int[][] board = (int[][]) phone.get(phone.game(), "board");
		int[][] rotations = (int[][]) phone.get(phone.game(), "rotations");
		// Goal: board[r][c] holds piece r * 2 + c with rotation 0; the loop stops early once the
		// state leaves 3.
		for (int cell = 0; cell < 4 && phone.gameInt("state") == 3; cell++) {
			int row = cell / 2, col = cell % 2;
			// Finds the cell at holding this piece, selects the target cell with 5, moves the
			// second cursor to at and swaps them with 5.
			if (board[row][col] != cell) {
				int at = 0;
				while (board[at / 2][at % 2] != cell) {
					at++;
				}
				phone.moveTo("curRow", "curCol", row, col);
				phone.press(Phone.KEY_5);
				phone.moveTo("selRow", "selCol", at / 2, at % 2);
				phone.press(Phone.KEY_5);
				assertEquals(cell, board[row][col]);
			}
			if (rotations[row][col] != 0 || board[row][col] != cell) {
				phone.moveTo("curRow", "curCol", row, col);
				phone.press(Phone.KEY_5);
				phone.moveTo("selRow", "selCol", row, col);
				while (rotations[row][col] != 0) {
					phone.press(Phone.KEY_0);
				}
				phone.press(Phone.KEY_5);
			}
		}
		assertTrue((Boolean) phone.call(phone.game(), "isSolved"));
		// When solved the game reaches state 4, and effect player 2 has started or has already
		// closed.
		phone.waitFor(() -> phone.gameInt("state") == 4);
		Player solved = ((Player[]) phone.gameUtil("effectPlayers"))[2];
		assertTrue(solved.getState() == Player.STARTED || solved.getState() == Player.CLOSED);

		phone.press(Phone.KEY_5);
		// 5 returns to the level menu, mode 6, with level 0 marked 2, level 1 unlocked as 1 and
		// selected, and hints off.
		phone.waitFor(() -> phone.mode() == 6);
		assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0 }, (int[]) phone.get(phone.game(), "unlocked"));
		assertEquals(1, phone.gameInt("selectedLevel"));
		assertFalse((Boolean) phone.get(phone.game(), "hintEnabled"));

		// The second launch uses the same file stores and takes main menu entry 0, Continue, which
		// must restore the score of 400, the hint setting and the unlocks.
		Phone again = Phone.mainMenu(false, "--rms", "file");
		again.choose(0);
		again.waitFor(() -> again.mode() == 6);
		assertEquals(400, again.gameInt("score"));
		assertFalse((Boolean) again.get(again.game(), "hintEnabled"));
		assertArrayEquals(new int[] { 2, 1, 0, 0, 0, 0 }, (int[]) again.get(again.game(), "unlocked"));
		again.press(Phone.RIGHT);
		assertEquals(1, again.gameInt("selectedLevel"));
	}

	/**
	 * Walks the folder tree depth first and deletes .rs files and entries whose names start with
	 * suite-; listFiles returns null for a plain file, and the loop guard makes that the end of
	 * the recursion.
	 */
	private static void deleteRecordStores(File folder) {
		File[] files = folder.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			deleteRecordStores(files[i]);
			if (files[i].getName().startsWith("suite-") || files[i].getName().endsWith(".rs")) {
				files[i].delete();
			}
		}
	}
}
