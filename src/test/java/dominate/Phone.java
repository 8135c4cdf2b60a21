package dominate;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import dominate.screen.GameScreen;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as MicroEmulator's Headless host does and presses keys on its current screen.
 * Surefire gives each test class a JVM of its own, so each starts the game once.
 */
public class Phone {
	/**
	 * Negative codes for the arrows, fire and soft keys. Digits, * and # are sent as their
	 * characters' codes.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static void start() {
		Headless.main(new String[] {"--usesystemclassloader", "dominate.logicMIDlet"});
		// Wait until a screen is current before any key is sent.
		waitFor(() -> current() != null);
	}

	public static logicMIDlet midlet() {
		return (logicMIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** A new main menu, as the title screen opens it. */
	public static GameScreen menu() {
		GameScreen menu = new GameScreen(midlet(), true, true, false);
		midlet().setScreen(menu);
		waitFor(() -> current() == menu);
		return menu;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	/** Each key is held over a few frames, so the screen has painted before the next. */
	public static void press(int... keys) {
		for (int k : keys) {
			display().keyPressed(k);
			sleep(250);
			display().keyReleased(k);
			sleep(50);
		}
	}

	public static void waitFor(BooleanSupplier condition) {
		// At most 300 checks 50 ms apart, about 15 s. The final check below decides the result.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			sleep(50);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	public static Object field(Object o, String name) {
		try {
			// getDeclaredField sees only fields declared on the object's own class, not inherited
			// ones.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupted wait fails the test instead of carrying on early.
			throw new AssertionError(e);
		}
	}
}
