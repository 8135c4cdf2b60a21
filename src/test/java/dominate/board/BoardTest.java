/*
 * Drives the board screen through real key events via Phone or direct keyPressed and paint calls,
 * then reads its Level's private state and pixels of an offscreen image. The tests cover the level
 * grid, turns, jumps and conversions, winning and losing, saving the unlocked level, and the
 * solver's deep search. Static Constants fields are shared by every test in the JVM, so each test
 * resets them first.
 */
package dominate.board;

import static dominate.Phone.*;
import static org.junit.Assert.*;

import dominate.Constants;
import dominate.logicMIDlet;
import dominate.screen.GameScreen;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs run on the game's own screens; the rules on a BoardScreen that isn't shown, so the
 * test alone paints it.
 */
public class BoardTest {
	/**
	 * Key codes of the '*', '1' and '7' keys, which are their character codes.
	 */
	private static final int STAR = 42, ONE = 49, SEVEN = 55;
	/**
	 * Hidden boards paint into this 176 by 220 image, and pixel reads it back.
	 */
	private final Image image = Image.createImage(176, 220);
	private final Graphics g = image.getGraphics();

	@BeforeClass
	public static void startGame() {
		start();
	}

	@Before
	public void firstLevelOpen() {
		Constants.unlockedLevel = 0;
		Constants.direction = 0;
	}

	private static BoardScreen newGame() {
		menu();
		press(FIRE);
		waitFor(() -> current() instanceof BoardScreen);
		return (BoardScreen) current();
	}

	/**
	 * Each key is followed by a paint because a level's sequences only step when it is drawn.
	 */
	private void key(BoardScreen b, int... keys) {
		for (int k : keys) {
			b.keyPressed(k);
			b.paint(g);
			b.keyReleased(k);
		}
	}

	private void frames(BoardScreen b, int n) {
		for (int i = 0; i < n; i++) {
			b.paint(g);
		}
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	private static byte[][] contents(Level level) {
		return (byte[][]) field(level, "contents");
	}

	/** A hidden board playing level 0 on the given pieces: {x, y, raw content} each. */
	private BoardScreen play(int[][] pieces) {
		BoardScreen b = new BoardScreen(midlet(), null);
		key(b, FIRE);
		// The reflected array is the Level's own, so replacing its rows empties the real board and
		// the pieces below land on it; the level's players stay those found on level 0's map.
		byte[][] contents = contents((Level) field(b, "level"));
		if (pieces != null) {
			for (int x = 0; x < 10; x++) {
				contents[x] = new byte[10];
			}
			for (int[] p : pieces) {
				contents[p[0]][p[1]] = (byte) p[2];
			}
		}
		return b;
	}

	@Test
	public void levelGridShowsOpenAndLockedLevels() {
		Constants.unlockedLevel = 9;
		BoardScreen b = newGame();
		assertEquals(9, b.cursor);
		b.paint(g);
		// level 9's preview, its first piece at (0, 0); level 10 locked
		assertEquals(0xff0000, pixel(33, 53));
		assertEquals(Constants.lockedColors[1], pixel(80, 60));
		// Level 10 is locked, so FIRE on it starts no level.
		press(RIGHT, FIRE);
		assertEquals(10, b.cursor);
		assertNull(field(b, "level"));
		press(UP, UP, UP, UP, UP);
		assertEquals(1, b.cursor);
		press(SOFT_RIGHT);
		waitFor(() -> current() instanceof GameScreen);
	}

	@Test
	public void playerMovesAndComputerAnswers() {
		BoardScreen b = newGame();
		press(FIRE);
		Level level = (Level) field(b, "level");
		assertTrue((Boolean) field(b, "showHint"));
		press(FIRE, DOWN, FIRE);
		waitFor(() -> level.getScore(0, false) == 3);
		waitFor(() -> level.getScore(1, false) == 3 && level.getCurrentPlayer() == 0 && !level.isBusy());

		// '*' turns the view one step and 35, the '#' key, turns it back.
		press(STAR);
		assertEquals(1, Constants.direction);
		press(LEFT);
		assertEquals(2, Constants.cursorX);
		assertEquals(2, Constants.cursorY);
		press(35);
		assertEquals(0, Constants.direction);
	}

	@Test
	public void leftLevelIsKeptAndContinueReturns() {
		BoardScreen b = newGame();
		press(FIRE);
		Level level = (Level) field(b, "level");
		press(SOFT_RIGHT);
		assertTrue((Boolean) field(b, "inMenu"));
		press(FIRE);
		assertSame(level, field(b, "level"));
		assertFalse((Boolean) field(b, "inMenu"));

		press(SOFT_RIGHT, SOFT_RIGHT);
		waitFor(() -> current() instanceof GameScreen);
		// The main menu now leads with action 5, which FIRE runs to return to the kept board.
		assertEquals(5, ((int[]) field(current(), "itemActions"))[0]);
		press(FIRE);
		waitFor(() -> current() == b);
	}

	@Test
	public void jumpThatTakesTheLastPieceWinsAndOpensNextLevel() {
		BoardScreen b = play(new int[][] {{4, 1, 4}, {9, 9, 4}, {1, 1, 5}});
		Constants.cursorX = 9;
		Constants.cursorY = 9;
		key(b, FIRE);
		Constants.cursorX = 4;
		Constants.cursorY = 1;
		// picks the other piece instead, then jumps two cells next to the computer's
		key(b, FIRE, ONE, ONE, FIRE);
		// Twenty frames let the jump and the conversion of (1, 1) play out; the computer then
		// holds nothing, so the level ends won with 3 pieces and unlocks level 1, which saveState
		// stores and loadState reads back.
		frames(b, 20);
		Level level = (Level) field(b, "level");
		assertEquals(0, contents(level)[4][1]);
		assertFalse(level.isActive());
		assertTrue(level.isWon());
		assertEquals(3, level.getScore(0, false));
		assertEquals(1, Constants.unlockedLevel);
		Constants.unlockedLevel = 0;
		logicMIDlet.loadState();
		assertEquals(1, Constants.unlockedLevel);
	}

	@Test
	public void computerJumpTakesAllAndLeftSoftKeyRestartsTheLoss() {
		// a ring around (1, 1) but for (0, 1), where the player copies to
		int[][] pieces = {{0, 0, 4}, {1, 0, 4}, {2, 0, 4}, {2, 1, 4}, {0, 2, 4}, {1, 2, 4}, {2, 2, 4}, {3, 1, 5}};
		BoardScreen b = play(pieces);
		key(b, FIRE, SEVEN, FIRE);
		// The computer jumps from (3, 1) into (1, 1), clearing its source and converting all eight
		// player pieces around it, which leaves it 9 pieces and the player none.
		frames(b, 30);
		Level level = (Level) field(b, "level");
		assertEquals(0, contents(level)[3][1]);
		assertEquals(9, level.getScore(1, false));
		assertFalse(level.isActive());
		assertFalse(level.isWon());
		// The left soft key builds a fresh Level from level 0's map.
		key(b, SOFT_LEFT);
		Level again = (Level) field(b, "level");
		assertNotSame(level, again);
		assertTrue(again.isActive());
		assertEquals(2, again.getScore(0, false));
	}

	@Test
	public void singleDigitIsDrawnAlone() {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		new BoardScreen(midlet(), null).drawNumber(g, 50, 50, 7, 0, false, false);
		assertEquals(0x7090b0, pixel(52, 52));
		// no leading zero 8 px to the left
		assertEquals(0, pixel(45, 52));
	}

	/**
	 * Depth 3 on rows 8-9; rows 0-5 of computer pieces, out of every move's reach, add 120 to
	 * each score and so can't change the move.
	 */
	@Test
	public void deepSearchKeepsItsMoveBesideAFrozenBlock() {
		String[] rows = {"o.o#......", "....o.#..."};
		byte[][] moves = new byte[2][];
		for (int block = 0; block < 2; block++) {
			byte[][] cells = new byte[10][10], board = new byte[10][10];
			for (int x = 0; x < 10; x++) {
				for (int y = 0; y < 10; y++) {
					// Rows 8 and 9 come from the strings, where 'o' is a type 0 piece, '#' a type
					// 1 piece and '.' an empty cell; with block 1, rows 0 to 5 are filled with
					// type 1, and rows 6 and 7 have no cells.
					char c = y >= 8 ? rows[y - 8].charAt(x) : y < 6 * block ? '#' : ' ';
					cells[x][y] = (byte) (c == ' ' ? 0 : 2);
					board[x][y] = (byte) (c == 'o' ? 4 : c == '#' ? 5 : 0);
				}
			}
			byte[] m = new BoardSolver((byte) 3, (byte) 1, cells, board).getBestMove();
			// Only bytes from index 2 on, the cells that Level.playComputerTurn reads, are
			// compared.
			moves[block] = Arrays.copyOfRange(m, 2, m.length);
		}
		assertArrayEquals(moves[0], moves[1]);
	}
}
