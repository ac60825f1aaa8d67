import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * CatMID in MicroEmulator's window-less launcher, played with the phone's
 * keys. The game's classes live in MicroEmulator's class loader, so its
 * fields are read by name.
 */
public class Phone {

	/**
	 * MicroEmulator key codes: arrows and soft keys are negative. 48 and 53 are the codes of the
	 * characters '0' and '5'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int KEY_0 = 48, KEY_5 = 53;

	public final Object midlet;
	public final Object canvas;

	private Phone(Object midlet) throws Exception {
		this.midlet = midlet;
		this.canvas = get(midlet, "canvas");
	}

	/** Starts the game with MicroEmulator's arguments before the MIDlet class. */
	public static Phone start(String... arguments) throws Exception {
		String[] args = new String[arguments.length + 1];
		System.arraycopy(arguments, 0, args, 0, arguments.length);
		// The MIDlet class must come after the emulator's arguments.
		args[arguments.length] = "CatMID";
		Headless.main(args);
		// This waits up to ten seconds for CatMID to become the current MIDlet.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CatMID"), 10000);
		return new Phone(MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the game and answers the sound question, up to the title screen. */
	public static Phone title(boolean sound, String... arguments) throws Exception {
		Phone phone = start(arguments);
		phone.answerSound(sound);
		phone.waitForState(104);
		return phone;
	}

	/** Up to the main menu. */
	public static Phone mainMenu(boolean sound, String... arguments) throws Exception {
		Phone phone = title(sound, arguments);
		phone.press(KEY_5);
		phone.waitForState(100);
		phone.waitForMenu();
		return phone;
	}

	public void answerSound(boolean sound) throws Exception {
		// A key pressed before the logo screen waits for it would be lost.
		waitFor(() -> Boolean.TRUE.equals(staticField("logoKeyWait")), 10000);
		press(sound ? SOFT_LEFT : SOFT_RIGHT);
	}

	public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked at least once, then every 20 ms. Its exceptions propagate.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	public void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor(condition, 10000);
	}

	public void waitForState(int state) throws Exception {
		// State changes get 20 seconds, twice the default wait.
		waitFor(() -> ((Number) get(canvas, "state")).intValue() == state, 20000);
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A key pressed and let go. */
	public void press(int key) throws Exception {
		display().keyPressed(key);
		Thread.sleep(60);
		display().keyReleased(key);
		// The pause after release lets the game handle the key before the next one.
		Thread.sleep(200);
	}

	/** A key pressed and held while the game reads it. */
	public void hold(int key) throws Exception {
		display().keyPressed(key);
		Thread.sleep(300);
		display().keyReleased(key);
		Thread.sleep(200);
	}

	/** Waits until a menu is on show. */
	public void waitForMenu() throws Exception {
		waitFor(() -> get(canvas, "menuItems") != null);
	}

	/** Selects a line of the menu on show, once it shows, and takes it with 5. */
	public void choose(int entry) throws Exception {
		waitForMenu();
		// The entry must be reachable by pressing DOWN, or this loop never ends.
		while (((Number) get(canvas, "menuSelection")).intValue() != entry) {
			press(DOWN);
		}
		press(KEY_5);
	}

	/** Closes the hint or message that shows next, with 5. */
	public void closePopup() throws Exception {
		waitFor(() -> shown() != null);
		Object lines = shown();
		// This compares identity. Any new lines array counts as the popup having closed, even with
		// the same text.
		while (shown() == lines) {
			press(KEY_5);
		}
	}

	private Object shown() throws Exception {
		Object popup = get(canvas, "popupLines");
		// A popup is checked before a dialog.
		return popup != null ? popup : get(canvas, "dialogLines");
	}

	/** From the main menu: a new game, up to the level menu. */
	public void newGame() throws Exception {
		choose(1);
		closePopup();
		waitFor(() -> mode() == 6);
	}

	/** From the level menu: the chosen level's first question. */
	public void playLevel() throws Exception {
		press(KEY_5);
		closePopup();
		press(KEY_5);
		closePopup();
		closePopup();
		// This waits for the level itself to come up. Then 5 starts it, and a hint shows only when
		// hints are on.
		waitFor(() -> mode() == 4 && gameInt("state") == 0);
		press(KEY_5);
		if ((Boolean) get(game(), "hintEnabled")) {
			closePopup();
		}
		waitFor(() -> gameInt("state") == 1);
	}

	/** Answers the question on show, rightly or wrongly, and waits for the verdict. */
	public void answer(boolean right) throws Exception {
		waitForAnswers();
		int[] order = (int[]) get(game(), "answerOrder");
		int target = 0;
		// An answerOrder entry of 0 marks the right answer. The target is the first slot that
		// matches the wanted verdict, and the index runs past the end if there is none.
		while ((order[target] == 0) != right) {
			target++;
		}
		while (gameInt("selectedAnswer") != target) {
			press(DOWN);
		}
		press(KEY_5);
		waitFor(() -> (Boolean) get(game(), "showFeedback"));
	}

	/** Waits until the question on show has revealed all its answers. */
	public void waitForAnswers() throws Exception {
		waitFor(() -> gameInt("visibleAnswers") == ((String[]) get(game(), "answers")).length);
	}

	/** Moves the jigsaw cursor (curRow, curCol or selRow, selCol) to a cell. */
	public void moveTo(String rowField, String colField, int row, int col) throws Exception {
		while (gameInt(rowField) != row) {
			// The cursor moves one step per press, row first, then column.
			press(gameInt(rowField) < row ? DOWN : UP);
		}
		while (gameInt(colField) != col) {
			press(gameInt(colField) < col ? RIGHT : LEFT);
		}
	}

	/** The game's mode: 4 a level or the timed round, 6 the level menu. */
	public int mode() throws Exception {
		// Only the low byte of statCounters[1] is the mode.
		return ((int[]) get(game(), "statCounters"))[1] & 255;
	}

	public Object game() throws Exception {
		return get(canvas, "game");
	}

	public int gameInt(String field) throws Exception {
		return ((Number) get(game(), field)).intValue();
	}

	public Object staticField(String name) throws Exception {
		return field(canvas.getClass(), name).get(null);
	}

	public Object gameUtil(String name) throws Exception {
		// GameUtil is loaded through the game's class loader, the one MicroEmulator loads the game
		// with.
		return field(canvas.getClass().getClassLoader().loadClass("GameUtil"), name).get(null);
	}

	public Object get(Object target, String name) throws Exception {
		return field(target.getClass(), name).get(target);
	}

	public void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	public Object call(Object target, String name, Object... args) throws Exception {
		// Only public methods are matched, by name and argument count. With overloads of equal
		// count, the first one found is called.
		for (java.lang.reflect.Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// getDeclaredField sees only one class, so inherited fields are looked for up the chain.
		// setAccessible opens private ones.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
