/*
 * Starts the game once and checks that the title screen, with its images loaded, gives way to the
 * main menu on a key press, and that the menu's exit item ends the MIDlet.
 */
package dominate;

import static dominate.Phone.*;
import static org.junit.Assert.*;

import dominate.screen.GameScreen;
import dominate.screen.TitleScreen;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Exit ends the MIDlet, so it runs after the start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	@BeforeClass
	public static void startGame() {
		start();
	}

	@Test
	public void anyKeyOnTitleOpensMenu() {
		assertTrue(current() instanceof TitleScreen);
		for (int i = 0; i < 3; i++) {
			assertNotNull(logicMIDlet.images[i]);
		}
		assertNotNull(logicMIDlet.background);
		// 48 is the '0' key.
		press(48);
		waitFor(() -> current() instanceof GameScreen);
	}

	@Test
	public void exitEndsTheMidlet() {
		menu();
		// UP wraps to the last menu item, which FIRE runs.
		press(UP, FIRE);
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof logicMIDlet));
	}
}
