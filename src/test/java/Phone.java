/*
 * Runs the game once in MicroEmulator's Headless host and lets tests act on it from outside. Keys
 * go straight into the canvas; progress is observed by reading the game thread's stack (in, idle),
 * private static fields of GameCanvas, and back-buffer pixels. Every wait polls every 20 ms and
 * turns a timeout or exception into an AssertionError, so a stuck game fails the test instead of
 * hanging it.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Runs the game once in MicroEmulator's Headless host and presses its keys as the phone does. */
public class Phone {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

	/**
	 * Guarded by start's lock so only one emulator is ever started, however many tests call start.
	 */
	private static boolean started = false;

	/** Starts the MIDlet the first time and waits for the title menu. */
	public static synchronized void start() {
		if (!started) {
			started = true;
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
			waitFor("chooseOption");
		}
	}

	/** Presses and releases a key, then gives the game a few frames. */
	public static void press(int keyCode) {
		// Press and release back to back; the 100 ms pause that follows gives the game thread time
		// to react.
		BJGame.gameCanvas.keyPressed(keyCode);
		BJGame.gameCanvas.keyReleased(keyCode);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}

	/** Presses the key until the condition holds, waiting up to a second after each press. */
	public static void pressUntil(int keyCode, String message, Condition condition) {
		try {
			// At most 20 presses of up to a second each, after which waitUntil allows 20 s more
			// and fails with the message.
			for (int i = 0; i < 20 && !condition.holds(); i++) {
				press(keyCode);
				long end = System.currentTimeMillis() + 1000;
				while (!condition.holds() && System.currentTimeMillis() < end) {
					Thread.sleep(20);
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		waitUntil(message, condition);
	}

	public static void pressUntil(int keyCode, final String method) {
		pressUntil(keyCode, "the game in " + method, new Condition() {
			public boolean holds() {
				return in(method);
			}
		});
	}

	/** Presses the key until the game walks the map again, with no script, menu or dialog open. */
	public static void pressUntilIdle(int keyCode) {
		pressUntil(keyCode, "the map", new Condition() {
			public boolean holds() {
				return idle();
			}
		});
	}

	public static void waitForIdle() {
		waitUntil("the map", new Condition() {
			public boolean holds() {
				return idle();
			}
		});
	}

	public static boolean idle() {
		Thread thread = gameThread();
		if (thread == null) {
			return false;
		}
		// The stack is read innermost frame first, so a map loop called from a script counts as
		// idle, while a script, dialog or item menu above the loop does not.
		for (StackTraceElement frame : thread.getStackTrace()) {
			String name = frame.getMethodName();
			if (name.equals("runMainLoop")) {
				return true;
			}
			if (frame.getClassName().equals("ScriptBuffer") || frame.getClassName().equals("SmsPurchase")
					|| name.startsWith("show") || name.equals("useItems")) {
				return false;
			}
		}
		return false;
	}

	/** A private static field of GameCanvas. */
	public static Object get(String name) {
		try {
			Field field = GameCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The game thread, or null once it has ended. */
	public static Thread gameThread() {
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement frame : e.getValue()) {
				// The game thread is recognised by GameCanvas.run on its stack, so this is null
				// before run starts and after it returns.
				if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
					return e.getKey();
				}
			}
		}
		return null;
	}

	/** True while the game's method is on the game thread's stack. */
	public static boolean in(String method) {
		Thread thread = gameThread();
		if (thread != null) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				// The pattern also matches GameCanvas's nested classes, such as GameCanvas$1.
				if (frame.getClassName().matches("GameCanvas.*|SmsPurchase") && frame.getMethodName().equals(method)) {
					return true;
				}
			}
		}
		return false;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to 20 s for the condition; fails with the message if it never holds. */
	public static void waitUntil(String message, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out: " + message);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			// Rethrown unchanged so the timeout message is not wrapped in another AssertionError.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	public static void waitFor(final String method) {
		waitUntil("the game in " + method, new Condition() {
			public boolean holds() {
				return in(method);
			}
		});
	}

	/** The colour of a pixel of the game's back buffer, without alpha. */
	public static int pixel(int x, int y) throws Exception {
		Field field = GameCanvas.class.getDeclaredField("backBuffer");
		field.setAccessible(true);
		int[] rgb = new int[1];
		((Image) field.get(BJGame.gameCanvas)).getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off alpha so colours compare with 0xRRGGBB constants.
		return rgb[0] & 0xffffff;
	}

	public static void waitForPixel(final int x, final int y, final int colour) {
		waitUntil(Integer.toHexString(colour) + " at " + x + "," + y, new Condition() {
			public boolean holds() throws Exception {
				return pixel(x, y) == colour;
			}
		});
	}
}
