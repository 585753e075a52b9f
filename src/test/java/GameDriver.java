import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet Game in MicroEmulator's headless mode inside the test JVM (one run a JVM: the
 * build forks one a test class), presses keys through Device's key handlers and reads the game's
 * state.
 */
final class GameDriver {
	/**
	 * These are negative device key codes, passed as they are to Device's key handlers.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Headless.main may run only once in a JVM, so later calls only wait for the menu.
	 */
	private static boolean started;

	/** Starts the game once and waits until the main menu is up. */
	static void start() {
		if (!started) {
			started = true;
			// The system class loader puts the game's classes on the test's class path, so the
			// reflective reads see the same static fields.
			Headless.main(new String[] { "--usesystemclassloader", "Game" });
		}
		waitFor("the main menu", () -> scene() instanceof MenuScene && !loading() && !transitioning());
	}

	static Object scene() {
		return get(Device.class, null, "currentScene");
	}

	static GameEngine engine() {
		return (GameEngine) scene();
	}

	static boolean loading() {
		return (Boolean) get(Device.class, null, "loading");
	}

	static boolean transitioning() {
		return (Boolean) get(Device.class, null, "transitioning");
	}

	static int frames() {
		return (Integer) get(Device.class, null, "frameCounter");
	}

	static void frames(int n) {
		// This counts the game's frames, not wall time. PauseTest relies on the counter running on
		// while the game is paused.
		int end = frames() + n;
		waitFor(n + " frames", () -> frames() >= end);
	}

	// Keys are thrown away during transitions, as on the phone, so this waits them out first.
	static void press(int keyCode) {
		waitFor("the transition to end", () -> !loading() && !transitioning());
		Device.instance.keyPressed(keyCode);
		// Two frames held and two released, so the game sees the press and the release in separate
		// frames.
		frames(2);
		Device.instance.keyReleased(keyCode);
		frames(2);
	}

	/** Waits until the scene has swapped and its cover transition has ended. */
	static void settle() {
		frames(2);
		waitFor("the scene to settle", () -> !loading() && !transitioning());
		frames(2);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition) {
		// Polls every 5 ms and fails after 60 seconds.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	/** From the main menu: opens the ring and picks its first item, a new game. */
	static GameEngine newGame() {
		start();
		press(FIRE);
		waitFor("the ring", () -> Device.mode == 0 && sectionOpen());
		press(FIRE);
		waitFor("the game", () -> scene() instanceof GameEngine);
		settle();
		return engine();
	}

	static boolean sectionOpen() {
		return (Byte) get(Device.class, null, "currentSection") == 1;
	}

	/**
	 * getDeclaredField finds only fields declared on that exact class, not inherited ones. Static
	 * fields are read with a null target.
	 */
	static Object get(Class<?> type, Object target, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	static Object get(Object target, String name) {
		return get(target.getClass(), target, name);
	}

	/**
	 * The value must box the field's own type, such as Byte for a byte. A wrong type throws
	 * IllegalArgumentException, which is not caught here.
	 */
	static void set(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}
}
