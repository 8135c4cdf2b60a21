/*
 * Drives the menu canvas. It shows a main list (with a resume entry first when the board has
 * requested exit), an options list of two audio toggles, and help and about text through the inner
 * PagedMenu. setState clears the item arrays and the pager, then fills them for the chosen mode.
 * drawContent paints either the current page or the item rows, and keyPressed moves the selection,
 * turns pages or passes the selected index to activateItem, which dispatches on the stored action
 * id. A RepaintThread started by the constructor repaints every 100 ms, and each paint re-enables
 * key handling through the ready flag.
 */
package dominate.screen;

import dominate.Constants;
import dominate.logicMIDlet;
import dominate.canvas.BaseCanvas;
import dominate.board.BoardScreen;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends BaseCanvas {

	private logicMIDlet midlet = null;
	private BoardScreen boardScreen = null;
	private String[] labels = new String[6];
	private int selectedIndex = 0;
	/**
	 * Set true by every paint and false after each selection move; keyPressed ignores keys while
	 * it is false, so the selection moves at most once per painted frame.
	 */
	private boolean ready = true;
	private int[] itemActions;
	private String[] itemLabels;
	private int itemCount = 0;
	private boolean hasSave = false;
	/**
	 * Set for help and about; together with pager and bottomBar it lets the right soft key return
	 * to the main menu.
	 */
	private boolean pagerOpen = false;
	/**
	 * Set only in the options mode; it makes drawContent draw the second backdrop frame and lets
	 * the right soft key go back.
	 */
	private boolean bottomBar = false;
	public static final int STATE_MAIN = 0;
	public static final int STATE_OPTIONS = 1;
	public static final int STATE_HELP = 2;
	public static final int STATE_ABOUT = 3;
	/**
	 * Action ids are also row indices into encodedLabels, so renumbering one means reordering that
	 * table.
	 */
	private static final int ACTION_NEW_GAME = 0;
	private static final int ACTION_OPTIONS = 1;
	private static final int ACTION_HELP = 2;
	private static final int ACTION_ABOUT = 3;
	private static final int ACTION_EXIT = 4;
	private static final int ACTION_LOAD = 5;
	private static final int ACTION_TOGGLE_SOUND = 6;
	private static final int ACTION_TOGGLE_MUSIC = 7;
	private static final int ACTION_BACK = 8;
	/**
	 * Rows 0 to 8 follow the action ids; rows 9 and 10 are reached only as the two toggle ids plus
	 * 3.
	 */
	public static final byte[][] encodedLabels = {
		{34, 29, 40, 26},
		{38, 39, 46, 34, 34},
		{39, 38, 37, 38, 49, 52},
		{38, 78, 39, 40, 38, 29, 40, 26, 37, 37, 31},
		{28, 51, 45, 38, 30},
		{39, 40, 38, 30, 38, 36, 32, 34, 42, 52},
		{33, 28, 43, 35, 78, 30, 26},
		{28, 34, 27, 40, 26, 46, 34, 55, 78, 30, 26},
		{74, 26, 33, 26, 30},
		{33, 28, 43, 35, 78, 74, 31, 42},
		{28, 34, 27, 40, 26, 46, 34, 55, 78, 74, 31, 42}
	};
	private RepaintThread frameTimer;
	private PagedMenu pager = null;
	/**
	 * Selection restored when the main menu is rebuilt: the chosen index on entering options, help
	 * or about, and 0 after starting or resuming a game.
	 */
	private int returnIndex = 0;
	/**
	 * Static, so every caller of drawBackdrop, the pager included, flips the same phase.
	 */
	private static int flickerPhase = 0;

	public GameScreen(logicMIDlet midletRef, boolean firstOption, boolean secondOption, boolean thirdOption) {
		midlet = midletRef;
		setState(STATE_MAIN);
		frameTimer = new RepaintThread(this, 100);
		frameTimer.start();
	}

	/**
	 * Everything from the previous mode is cleared first; a mode other than the four constants
	 * leaves no items and no pager.
	 */
	public void setState(int mode) {
		resetMenu();
		pager = null;
		hasSave = false;
		pagerOpen = false;
		bottomBar = false;

		if (mode == STATE_MAIN) {
			if (boardScreen != null && boardScreen.isExitRequested()) {
				hasSave = true;
				// Added ahead of the other entries, so with it the main menu has six items and New
				// Game moves to index 1.
				addItem(ACTION_LOAD);
			}
			addItem(ACTION_NEW_GAME);
			addItem(ACTION_OPTIONS);
			addItem(ACTION_HELP);
			addItem(ACTION_ABOUT);
			addItem(ACTION_EXIT);
			selectedIndex = returnIndex;
		} else if (mode == STATE_OPTIONS) {
			bottomBar = true;
			addItem(ACTION_TOGGLE_SOUND);
			addItem(ACTION_TOGGLE_MUSIC);
		} else if (mode == STATE_HELP) {
			pagerOpen = true;
			setPager(new PagedMenu(Constants.texts[1], 17, 12));
		} else if (mode == STATE_ABOUT) {
			pagerOpen = true;
			setPager(new PagedMenu(Constants.texts[0], 16, 12));
		}
	}

	/**
	 * Exceptions while painting are swallowed; ready has already been set, so keys still work and
	 * the next tick paints again.
	 */
	public void drawContent(Graphics g) {
		try {
			ready = true;
			drawBackground(g, 0);

			if (pager != null) {
				pager.drawPage(g);
				return;
			}

			// Centres the rows plus one extra row height; e.g. with 5 items and a 208-pixel
			// screen, startY = (208 - 85 - 17) / 2 = 53.
			int startY = (Constants.screenHeight - 0 - itemCount * 17 - 17) / 2;

			for (int i = 0; i < itemCount; i++) {
				int labelIndex = itemActions[i];
				// the "off" variant of a toggle label sits three entries further on
				if (labelIndex == ACTION_TOGGLE_SOUND) {
					labelIndex = Constants.audioOptions[0] ? labelIndex : labelIndex + 3;
				}
				if (labelIndex == ACTION_TOGGLE_MUSIC) {
					labelIndex = Constants.audioOptions[1] ? labelIndex : labelIndex + 3;
				}
				drawMenuItem(g, labelIndex, 0, i, startY, selectedIndex == i);
			}

			if (bottomBar) {
				drawBackdrop(g, true, true);
			} else {
				drawBackdrop(g, true, false);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Row n is drawn at y = n * 17 + startY + 15, e.g. 53 + 15 = 68 for the first row above; a
	 * selected row gets a grey bar from x 38, 100 pixels wide, starting one pixel above y.
	 */
	private void drawMenuItem(Graphics g, int labelIndex, int itemX, int itemNumber, int startY, boolean selected) {
		byte[] label = encodedLabels[labelIndex];
		BoardScreen.drawText(g, label, 0, 0, 80, false);
		int y = itemNumber * 17 + startY + 17 - 2;
		if (selected) {
			g.setColor(0x9B9B9B);
			g.fillRect(38, y - 1, 100, 9);
		}
		// Constants.textWidth is read only after the drawText call on the same label, and is used
		// to centre the text across screenWidth.
		int textX = (Constants.screenWidth - Constants.textWidth) / 2;
		BoardScreen.drawTextLayout(g, label, textX, y, 80, true, 0);
	}

	/**
	 * Keys are dropped until the next paint after a selection move, and whenever no timer exists.
	 */
	public void keyPressed(int keyCode) {
		if (!ready || frameTimer == null) {
			return;
		}

		// Only submenus react here; in the main menu none of the three conditions holds.
		if (keyCode == KEY_SOFT_RIGHT && (pager != null || pagerOpen || bottomBar)) {
			setState(STATE_MAIN);
		}

		// While a pager is shown, the select keys and down both turn to the next page, and up
		// turns back.
		if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE || keyCode == KEY_SOFT_LEFT) {
			if (pager != null) {
				pager.nextPage();
			} else {
				activateItem(selectedIndex);
			}
		} else if (keyCode == KEY_NUM2 || keyCode == KEY_UP) {
			if (pager != null) {
				pager.previousPage();
			} else {
				selectedIndex--;
				// Wraps around: moving up from 0 with 5 items selects 4, and moving down from 4
				// selects 0.
				if (selectedIndex < 0) {
					selectedIndex = itemCount - 1;
				}
				ready = false;
			}
		} else if (keyCode == KEY_NUM8 || keyCode == KEY_DOWN) {
			if (pager != null) {
				pager.nextPage();
			} else {
				selectedIndex++;
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
				}
				ready = false;
			}
		}
	}

	/**
	 * itemIndex must be below itemCount; the action stored at that position, not the position
	 * itself, picks the branch.
	 */
	private void activateItem(int itemIndex) {
		switch (itemActions[itemIndex]) {
			case ACTION_NEW_GAME:
				returnIndex = 0;
				// Replaces any earlier board, so the board that the resume entry would reopen is
				// replaced.
				boardScreen = new BoardScreen(midlet, this);
				midlet.setScreen(boardScreen);
				break;
			case ACTION_OPTIONS:
				returnIndex = selectedIndex;
				setState(STATE_OPTIONS);
				break;
			case ACTION_HELP:
				returnIndex = selectedIndex;
				setState(STATE_HELP);
				break;
			case ACTION_ABOUT:
				returnIndex = selectedIndex;
				setState(STATE_ABOUT);
				break;
			case ACTION_EXIT:
				// notifyDestroyed ends the MIDlet without destroyApp being called.
				midlet.notifyDestroyed();
				break;
			case ACTION_LOAD:
				returnIndex = 0;
				if (boardScreen != null) {
					boardScreen.clearExit();
					midlet.setScreen(boardScreen);
				}
				break;
			case ACTION_TOGGLE_SOUND:
				// The flag is saved at once, and the next paint picks the on or off label from it.
				Constants.audioOptions[0] = !Constants.audioOptions[0];
				logicMIDlet.saveState();
				break;
			case ACTION_TOGGLE_MUSIC:
				Constants.audioOptions[1] = !Constants.audioOptions[1];
				logicMIDlet.saveState();
				break;
			case ACTION_BACK:
				setState(STATE_MAIN);
		}
	}

	public void onHide() {
	}

	/**
	 * The arrays hold 7 entries; the main menu uses up to 6.
	 */
	private void addItem(int actionId) {
		itemActions[itemCount] = actionId;
		itemCount++;
	}

	private void setPager(PagedMenu menu) {
		pager = menu;
	}

	private void resetMenu() {
		itemCount = 0;
		itemLabels = new String[7];
		itemActions = new int[7];
		selectedIndex = 0;
	}

	/**
	 * Each call flips flickerPhase, so the top frame's y alternates between screenHeight - 8 and
	 * screenHeight - 7 on successive paints; the bottom frame sits at screenWidth - 15,
	 * screenHeight - 9.
	 */
	public static void drawBackdrop(Graphics g, boolean topBar, boolean bottomBarVisible) {
		flickerPhase = 1 - flickerPhase;
		if (topBar) {
			drawAnimFrame(g, 1, 0, 9, Constants.screenHeight - 8 + flickerPhase);
		}
		if (bottomBarVisible) {
			drawAnimFrame(g, 0, 0, Constants.screenWidth - 15, Constants.screenHeight - 9);
		}
	}

	/**
	 * Text pager parsed from a '|'-separated string; each page shows linesPerPage lines.
	 */
	public class PagedMenu {
		private int maxLines = 50;
		private int pageCapacity = 40;
		private String[] lines = new String[maxLines];
		private byte[] alignments = new byte[maxLines];
		private byte[] flags = new byte[maxLines];
		private byte[] styles;
		private int lineCount;
		private int linesPerPage;
		private int pageCount;
		private int lineHeight;
		private int currentPage = 0;
		private byte ALIGN_LEFT = 0;
		private byte ALIGN_CENTER = 1;
		private byte ALIGN_RIGHT = 2;
		private byte FLAG_NONE = 0;
		private byte FLAG_SELECTABLE = 1;

		/**
		 * After a '<', the character at index 2 picks the layout: '-' wraps the text into several
		 * left-aligned, non-selectable lines, and 'c' centres. The character at index 1 gives 'r'
		 * for right alignment and 'n' for a non-selectable line, and the text starts at index 4.
		 * For example, "<nc>Title|" yields "Title", centred, FLAG_NONE.
		 */
		public PagedMenu(String content, int linesPerPage, int lineH) {
			String rest = content;
			int lineNumber = 0;
			int startIndex = 0;

			// entries end with '|'; an entry starting with '<' carries a format tag before its text
			while (true) {
				int endIndex = rest.indexOf('|');
				// Stops when no '|' remains, so text after the last separator is dropped.
				if (endIndex == -1 || lineNumber > maxLines) {
					break;
				}

				if (rest.charAt(0) == '<') {
					if (rest.charAt(2) == '-') {
						String remaining = rest.substring(4, endIndex);
						do {
							lines[lineNumber] = wrapLine(remaining);
							flags[lineNumber] = FLAG_NONE;
							alignments[lineNumber] = ALIGN_LEFT;
							// The cut uses the untrimmed length, so the remainder starts at the
							// split space. For example, "aaaa bbbb cccc dddd eeee ffff gg" gives
							// "aaaa bbbb cccc dddd eeee" and the remainder " ffff gg", which fits
							// whole and is trimmed to "ffff gg".
							remaining = remaining.substring(lines[lineNumber].length());
							lines[lineNumber] = lines[lineNumber].trim();
							lineNumber++;
						} while (remaining.length() != 0);
					} else {
						lines[lineNumber] = rest.substring(4, endIndex);
						if (rest.charAt(2) == 'c') {
							alignments[lineNumber] = ALIGN_CENTER;
						} else if (rest.charAt(1) == 'r') {
							alignments[lineNumber] = ALIGN_RIGHT;
						} else {
							alignments[lineNumber] = ALIGN_LEFT;
						}
						if (rest.charAt(1) == 'n') {
							flags[lineNumber] = FLAG_NONE;
						} else {
							flags[lineNumber] = FLAG_SELECTABLE;
						}
						lineNumber++;
					}
				} else {
					lines[lineNumber] = rest.substring(0, endIndex);
					flags[lineNumber] = FLAG_NONE;
					alignments[lineNumber] = ALIGN_LEFT;
					lineNumber++;
				}

				rest = rest.substring(endIndex + 1);
			}

			// An empty text still gives one page, since (0 - 1) / linesPerPage truncates to 0.
			lineCount = lineNumber;
			this.linesPerPage = linesPerPage;
			// With 17 lines per page, 17 lines give 16 / 17 + 1 = 1 page and 18 give 2.
			pageCount = (lineNumber - 1) / linesPerPage + 1;
			lineHeight = lineH;
			currentPage = 0;
		}

		/**
		 * Returns the whole string if it fits in 26 characters or no space is found within the
		 * first 27, else the prefix up to the last such space.
		 */
		private String wrapLine(String line) {
			char[] chars = line.toCharArray();
			int splitIndex = 0;

			for (int i = 0; i < chars.length; i++) {
				if (chars[i] == ' ') {
					splitIndex = i;
				}
				if (i > 25) {
					break;
				}
			}

			// A space found only at index 0 also leaves splitIndex 0 and counts as no space.
			if (splitIndex == 0 || chars.length <= 26) {
				splitIndex = chars.length;
			}

			return line.substring(0, splitIndex);
		}

		/**
		 * Draws rows starting from currentPage * linesPerPage, skipping indices past lineCount;
		 * row i sits at y = (i + 1) * lineHeight, so help rows run from 12 to 204.
		 */
		public void drawPage(Graphics g) {
			int startLine = currentPage * linesPerPage;
			int y = 0;

			for (int i = 0; i < linesPerPage; i++) {
				int lineIndex = i + startLine;
				if (lineIndex < lineCount) {
					int format = 0;
					byte[] lineBytes = BoardScreen.toCodes(lines[lineIndex]);
					// Left-aligned lines start 10 pixels in; right-aligned ones end 3 pixels from
					// the right edge.
					int x = 10;
					BoardScreen.drawText(g, lineBytes, 0, 0, 160, false);

					if (alignments[lineIndex] == ALIGN_CENTER) {
						x = (Constants.screenWidth - Constants.textWidth) / 2;
					} else if (alignments[lineIndex] == ALIGN_RIGHT) {
						x = Constants.screenWidth - Constants.textWidth - 3;
					}

					y = 0 + i * lineHeight + lineHeight;
					BoardScreen.drawTextLayout(g, lineBytes, x, y, 160, true, format);
				}
			}

			// The top frame is drawn only while later pages remain; the bottom frame is drawn on
			// every page.
			GameScreen.drawBackdrop(g, currentPage != pageCount - 1, true);
		}

		/**
		 * Both page moves stop at the ends rather than wrapping.
		 */
		public void previousPage() {
			if (currentPage != 0) {
				currentPage--;
			}
		}

		public void nextPage() {
			if (currentPage + 1 < pageCount) {
				currentPage++;
			}
		}
	}
}
