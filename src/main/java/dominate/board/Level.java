package dominate.board;

import dominate.Constants;
import dominate.logicMIDlet;
import dominate.canvas.BaseCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One level in play: the board of Constants.previews[number], slot 0 at the keys and the other
 * slots answered by BoardSolver. Boards are [x][y] in BoardSolver's raw form.
 */
public class Level {
	private int number;
	private byte[][] cellTypes = new byte[10][10];
	private byte[][] contents = new byte[10][10];
	private int[] playerTypes = new int[3];
	private int playerCount = 0;
	private int currentPlayer = 0;
	private boolean active = true;
	private int pickedX = -1;
	private int pickedY;
	private Vector sequences = new Vector();

	public Level(int number, logicMIDlet midlet) {
		this.number = number;
		byte[] map = Constants.previews[number];
		boolean[] present = new boolean[3];

		// Counting down leaves the cursor on slot 0's piece with the lowest index. Each map byte
		// packs two cells, the high nibble for even k: k = 0 and k = 1 both read map[0], giving
		// cells (0, 0) and (1, 0).
		for (int k = 99; k >= 0; k--) {
			int x = k % 10, y = k / 10;
			// Shift binds tighter than &, so this is ((byte & 0xff) >> shift) & 15. A byte 0x45
			// gives 4 for even k and 5 for odd k.
			int v = (map[k / 2] & 0xff) >> ((k % 2 == 0) ? 4 : 0) & 15;

			// Values 4 to 6 are pieces of types 0 to 2 and index present[] as v - 4.
			if (v >= 4) {
				contents[x][y] = (byte) v;
				cellTypes[x][y] = (byte) (2 + (x + y) % 2);
				present[v - 4] = true;
				// the cursor ends on slot 0's first piece
				if (v == 4) {
					Constants.cursorX = x;
					Constants.cursorY = y;
				}
			} else {
				cellTypes[x][y] = (byte) v;
			}
		}
		for (int t = 0; t < 3; t++) {
			if (present[t]) {
				playerTypes[playerCount++] = t;
			}
		}
	}

	public boolean isActive() { return active; }
	public boolean isBusy() { return !sequences.isEmpty(); }
	public int getNumber() { return number; }
	public int getPlayerCount() { return playerCount; }
	public int getPlayerType(int slot) { return playerTypes[slot]; }
	public int getCurrentPlayer() { return currentPlayer; }

	public int getScore(int slot, boolean flag) {
		int c = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (contents[x][y] == 4 + playerTypes[slot]) {
					c++;
				}
			}
		}
		return c;
	}

	public boolean isWon() {
		for (int slot = 1; slot < playerCount; slot++) {
			// A tie fails the win. With a single slot, the level counts as won.
			if (getScore(0, false) <= getScore(slot, false)) {
				return false;
			}
		}
		return true;
	}

	public void updateCursor(int prevX, int prevY) {
		if (Constants.cursorX < 0 || Constants.cursorX > 9 || Constants.cursorY < 0 || Constants.cursorY > 9) {
			Constants.cursorX = prevX;
			Constants.cursorY = prevY;
		}
	}

	/**
	 * Picks one of slot 0's pieces, or moves the picked one to a cell it can reach.
	 */
	public void select() {
		int x = Constants.cursorX, y = Constants.cursorY;
		int dx = x - pickedX, dy = y - pickedY;

		if (currentPlayer != 0) {
			return;
		}
		// Selecting an own piece re-picks it, even while another is picked.
		if (contents[x][y] == 4 + playerTypes[0]) {
			pickedX = x;
			pickedY = y;
		} else if (pickedX >= 0 && cellTypes[x][y] != 0 && contents[x][y] == 0
				&& dx >= -2 && dx <= 2 && dy >= -2 && dy <= 2) {
			// dx + 2 and dy + 2 stay within 0 to 4 by the check above. A weight of 0 is out of
			// reach, and 2 marks a jump.
			int weight = BoardSolver.neighborWeights[dx + 2][dy + 2];
			if (weight != 0) {
				move(playerTypes[0], x, y, pickedX, pickedY, weight == 2);
			}
		}
	}

	public void playComputerTurn() {
		int type = playerTypes[currentPlayer];
		// the turn only passes to a slot that can move, so there is a move
		byte[] m = new BoardSolver((byte) 1, (byte) type, cellTypes, contents).getBestMove();
		// Six-byte moves carry the source at [4], [5]. The target is always at [2], [3].
		boolean jump = m.length == 6;

		move(type, m[2], m[3], jump ? m[4] : 0, jump ? m[5] : 0, jump);
	}

	private void move(int type, int x, int y, int sx, int sy, boolean jump) {
		pickedX = -1;
		if (jump) {
			// A jump empties its source at once. The target is filled only when its sequence ends,
			// in finish.
			contents[sx][sy] = 0;
			sequences.addElement(new MoveSequence(type, sx, sy, x, y));
		} else {
			sequences.addElement(new MoveSequence(type, x, y));
		}
	}

	/**
	 * An ended sequence leaves its piece on its cell; a move's end starts the conversions of the
	 * target's neighbours, and the last sequence to end passes the turn.
	 */
	private void finish(MoveSequence s) {
		int[] summary = s.getSummary();
		int type = summary[1], x = summary[2], y = summary[3];

		sequences.removeElement(s);
		contents[x][y] = (byte) (4 + type);
		// A summary of kind 2 converts no neighbours, so conversions don't set off more
		// conversions.
		if (summary[0] != 2) {
			for (int nx = x - 1; nx <= x + 1; nx++) {
				for (int ny = y - 1; ny <= y + 1; ny++) {
					if (nx >= 0 && nx < 10 && ny >= 0 && ny < 10 && contents[nx][ny] != 0
							&& contents[nx][ny] != 4 + type) {
						sequences.addElement(new MoveSequence(contents[nx][ny] - 4, type, nx, ny));
					}
				}
			}
		}
		// The turn passes only after the last sequence, conversions included, has ended.
		if (sequences.isEmpty()) {
			nextTurn();
		}
	}

	/**
	 * The turn passes to the next slot that can move; the level ends when none can, or when
	 * fewer than two slots hold pieces.
	 */
	private void nextTurn() {
		int holding = 0;
		for (int slot = 0; slot < playerCount; slot++) {
			if (getScore(slot, false) > 0) {
				holding++;
			}
		}
		// k runs up to playerCount, so the current slot is tried last. It moves again only when no
		// other slot can.
		for (int k = 1; holding > 1 && k <= playerCount; k++) {
			int slot = (currentPlayer + k) % playerCount;
			// Depth 0 only asks whether any move exists; null means none.
			if (new BoardSolver((byte) 0, (byte) playerTypes[slot], cellTypes, contents).getBestMove() != null) {
				currentPlayer = slot;
				return;
			}
		}
		active = false;
		// A level is unlocked only by winning the highest open one, and never past 36 levels.
		if (isWon() && number == Constants.unlockedLevel && number < 35) {
			Constants.unlockedLevel++;
			logicMIDlet.saveState();
		}
	}

	/**
	 * Draws the board turned by Constants.direction, back to front, with (x, y) as origin; each
	 * running sequence is drawn on its cell and steps one frame.
	 */
	public void draw(Graphics g, int x, int y) {
		for (int rx = 0; rx < 10; rx++) {
			for (int ry = 0; ry < 10; ry++) {
				int cx = rx, cy = ry;
				// Each step turns a quarter: (cx, cy) becomes (cy, 9 - cx). With direction 1, (0,
				// 0) reads cell (0, 9).
				for (int d = 0; d < Constants.direction; d++) {
					int t = cx;
					cx = cy;
					cy = 9 - t;
				}
				// Isometric layout, 8 px across and 4 px down per step. Example: (0, 0) lands at
				// (x + 72, y - 36) and (9, 0) at (x + 144, y). Ascending rx and ry draws back to
				// front.
				int px = x + (rx - ry + 9) * 8;
				int py = y + (rx + ry - 9) * 4;
				// Empty cells give frame 1, which is never drawn.
				int frame = contents[cx][cy] + 1;

				if (cellTypes[cx][cy] != 0) {
					BaseCanvas.drawAnimFrame(g, cellTypes[cx][cy], 0, px, py);
				}
				for (int i = 0; i < sequences.size(); i++) {
					MoveSequence s = (MoveSequence) sequences.elementAt(i);
					if (s.matches(cx, cy)) {
						frame = s.next();
						if (frame == -1) {
							// finish may add sequences and rewrite contents. The break stops this
							// loop from stepping over the changed vector.
							finish(s);
							frame = contents[cx][cy] + 1;
						}
						break;
					}
				}
				if (frame > 1) {
					BaseCanvas.drawAnimFrame(g, frame, 0, px, py - 4);
				}
				if (cx == Constants.cursorX && cy == Constants.cursorY) {
					BaseCanvas.drawAnimFrame(g, 4, pickedX >= 0 ? 1 : 0, px, py);
				}
			}
		}
	}
}
