/*
 * Works the main menu through key events: moving and wrapping the selection, entering options,
 * help and about, toggling sound and music and checking they persist, and a SaveStore record round
 * trip with non-ASCII text.
 */
package dominate.screen;

import static dominate.Phone.*;
import static org.junit.Assert.*;

import dominate.Constants;
import dominate.logicMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
	/**
	 * Action ids of the sound and music toggles in the options menu.
	 */
	private static final int SOUND = 6, MUSIC = 7;

	@BeforeClass
	public static void startGame() {
		start();
	}

	private static int[] items(GameScreen menu) {
		int[] actions = (int[]) field(menu, "itemActions");
		// Only the first itemCount entries are taken as the menu's items.
		int[] items = new int[(Integer) field(menu, "itemCount")];
		System.arraycopy(actions, 0, items, 0, items.length);
		return items;
	}

	@Test
	public void mainMenuMovesWrapsAndRunsItems() {
		GameScreen menu = menu();
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, items(menu));
		press(UP);
		assertEquals(4, field(menu, "selectedIndex"));
		// 56, the '8' key, moves down and wraps from the last item to the first.
		press(56);
		assertEquals(0, field(menu, "selectedIndex"));
		press(DOWN, 53);
		assertArrayEquals(new int[] {SOUND, MUSIC}, items(menu));
		// Back in the main menu, three presses of '2' move up from item 0 to item 2, which
		// SOFT_LEFT runs to open a pager.
		press(SOFT_RIGHT, 50, 50, 50, SOFT_LEFT);
		assertNotNull(field(menu, "pager"));
	}

	@Test
	public void optionsToggleAndComeBackAfterRestart() {
		GameScreen menu = menu();
		press(DOWN, FIRE, FIRE, DOWN, FIRE);
		assertFalse(Constants.audioOptions[0]);
		assertFalse(Constants.audioOptions[1]);
		press(FIRE);
		assertTrue(Constants.audioOptions[1]);

		Constants.audioOptions[0] = true;
		// Reloading the saved state overwrites the changed flag, showing that both toggles were
		// stored.
		logicMIDlet.loadState();
		assertFalse(Constants.audioOptions[0]);
		assertTrue(Constants.audioOptions[1]);
		press(SOFT_RIGHT);
		assertEquals(5, items(menu).length);
	}

	@Test
	public void helpAndAboutShowTheirPagesAndTurnThem() {
		GameScreen menu = menu();
		press(DOWN, DOWN, FIRE);
		GameScreen.PagedMenu pager = (GameScreen.PagedMenu) field(menu, "pager");
		assertEquals(lineCount(Constants.texts[1]), field(pager, "lineCount"));
		press(UP);
		assertEquals(0, field(pager, "currentPage"));
		press(DOWN, FIRE);
		assertEquals(1, field(pager, "currentPage"));
		press(50);
		assertEquals(0, field(pager, "currentPage"));

		press(SOFT_RIGHT, DOWN, FIRE);
		assertEquals(lineCount(Constants.texts[0]), field(field(menu, "pager"), "lineCount"));
		press(SOFT_RIGHT);
		assertNull(field(menu, "pager"));
	}

	@Test
	public void recordKeepsCharactersOfSeveralBytes() throws Exception {
		SaveStore store = SaveStore.getInstance();
		SaveStore.openStore();
		store.writeRecord(1, "d\u00e9j\u00e0 vu");
		assertEquals("d\u00e9j\u00e0 vu", store.readRecord(1));
		SaveStore.closeStore();
	}

	private static int lineCount(String text) {
		// The -1 limit keeps trailing empty parts, so the count equals the number of '|'
		// separators.
		return text.split("\\|", -1).length - 1;
	}
}
