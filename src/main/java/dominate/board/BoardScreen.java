/*
 * Runs a level-select menu and the in-game board on one canvas. Key handlers only turn key codes
 * into Constants.action through Constants.keyMap. paint then uses that action, either moving the
 * paged menu cursor over 36 levels or moving and rotating the board cursor in Level, and then sets
 * the action back to 0. The flags inMenu and gameOver decide what paint draws, and gameOver is set
 * once the running Level stops being active. A RepaintThread ticker repaints during play and is
 * started and stopped as levels are entered and left; the soft keys restart a lost level, leave a
 * level, or hand control back to the GameScreen menu.
 */
package dominate.board;

import dominate.Constants;
import dominate.logicMIDlet;
import dominate.screen.GameScreen;
import dominate.screen.RepaintThread;
import dominate.canvas.BaseCanvas;

import javax.microedition.lcdui.Graphics;

public class BoardScreen extends BaseCanvas {
	/**
	 * Set by the right soft key while the menu shows; read through isExitRequested and cleared by
	 * clearExit.
	 */
	private boolean exitRequested = false;
	private GameScreen menu = null;
	private logicMIDlet midlet = null;
	private RepaintThread ticker;
	private Level level;
	/**
	 * Holds eight (dx, dy) pairs for each of the four directions. Actions 7–10 use pairs 0–3 and
	 * actions 1–4 use pairs 4–7, so the same key moves differently after rotation: action 7 gives
	 * (-1, 0) in row 0 but (0, 1) in row 1.
	 */
	private final int moveDeltas[][] = new int[][] {
			new int[] {-1, 0, 1, 0, 0, -1, 0, 1, -1, 1, 1, -1, -1, -1, 1, 1},
			new int[] {0, 1, 0, -1, -1, 0, 1, 0, 1, 1, -1, -1, -1, 1, 1, -1},
			new int[] {1, 0, -1, 0, 0, 1, 0, -1, 1, -1, -1, 1, 1, 1, -1, -1},
			new int[] {0, -1, 0, 1, 1, 0, -1, 0, -1, -1, 1, 1, 1, -1, -1, 1}
	};
	private int blinkIndex = 0;
	/**
	 * drawNumber steps through this sequence when its flag is set, so the slot background cycles
	 * 0,1,2,1,0.
	 */
	private int[] blinkFrames = new int[] { 0, 1, 2, 1, 0 };
	/**
	 * Top-bar x positions of the score slots, indexed by playerCount - 2: two players sit at 11
	 * and 166, three at 11, 83 and 166.
	 */
	private int[][] slotOffsets = {
		{11, 166, 166},
		{11, 83, 166}
	};
	private byte[][] cellGroups = {
		new byte[] {0, 1, 2,  9, 10, 11,  18, 19, 20,  27, 28, 29},
		new byte[] {3, 4, 5, 12, 13, 14,  21, 22, 23,  30, 31, 32},
		new byte[] {6, 7, 8, 15, 16, 17,  24, 25, 26,  33, 34, 35}
	};
	private boolean inMenu = true;
	private boolean gameOver = false;
	/**
	 * Level index 0–35 under the menu cursor; a restart also rebuilds this level.
	 */
	public int cursor = 0;
	private boolean showHint = false;
	// 0 = empty, 1 = tint of the cell's group, anything else is an RGB color
	private int cellColors[] = new int[] {
		0x000000, 0x000000, 0x000001, 0x000001, 0xff0000, 0x0000ff,
		0x00ff00, 0xff0000, 0x0000ff, 0x00ff00, 0x000001, 0x000001,
		0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000
	};

	/**
	 * The cursor starts on the highest unlocked level; the ticker is created with an interval of
	 * 100 but is not started here.
	 */
	public BoardScreen(logicMIDlet logicMIDlet, GameScreen screen) {
		this.menu = screen;
		this.midlet = logicMIDlet;
		this.cursor = Constants.unlockedLevel;
		this.ticker = new RepaintThread(this, 100);
	}

	public void paint(Graphics g) {
		// Game over is set here rather than in the key handlers, so it takes effect on the first
		// paint after the level stops being active.
		if (!this.inMenu && !this.level.isActive()) {
			this.gameOver = true;
		}

		if (this.gameOver) {
			// The panel grows 22 pixels per player to fit one score row each.
			this.drawResultPanel(g, 90, 24 + (this.level.getPlayerCount() * 22));
			drawHud(g);
			return;
		} else {
			if (!this.inMenu) {
				// Keys move player 0; any other current player is moved by playComputerTurn, and
				// only once the level is no longer busy.
				if ((this.level.getCurrentPlayer() != 0)
						&& !this.level.isBusy()) {
					this.level.playComputerTurn();
				}

				drawBackground(g, 0);
				this.level.draw(g, 16, 105);
				handleMove(g);

				g.setColor(0x43638b);

				g.fillRect(0, 0, Constants.screenWidth, 13);

				g.setColor(0x8b8b8a);

				g.fillRect(0, 13, Constants.screenWidth, 1);

				for (int slot = 0; slot < this.level.getPlayerCount(); slot++) {
					// Each score is right-aligned at its slot's x, over a background chosen by the
					// player's type.
					this.drawNumber(g, slotOffsets[(this.level.getPlayerCount() - 2)] [slot], 3, this.level.getScore(slot, false), this.level.getPlayerType(slot), false, true);
				}

				if (this.showHint) {
					drawPanel(g, 75, 14);

					byte hint [] = toCodes(Constants.texts[4]
							+ (this.level.getNumber() + 1));

					// This first call only measures and leaves the width in Constants.textWidth,
					// so the second call can centre the text.
					drawTextLayout(g, hint, 34, 113, 80, false, 1);

					drawTextLayout(g, hint, (Constants.screenWidth - Constants.textWidth) / 2 + 1, 113, 80, true, 1);
				}
			} else {
				this.moveCursor(g);
				drawGrid(g, 30, 50);
			}

			drawHud(g);
		}

		// Clearing the action makes each key press act once per paint instead of repeating;
		// keyReleased may set it again.
		Constants.action = 0;
	}

	public void handleMove(Graphics g) {
		int prevX = Constants.cursorX;
		int prevY = Constants.cursorY;

		// while the level is busy only rotation is allowed
		if (this.level.isBusy()) {
			// While busy, movement and select are ignored, but rotation can still change the
			// direction.
			if ((Constants.action != 5) && (Constants.action != 6))
				return;
		}
		switch (Constants.action) {
			case 1:
				Constants.cursorX += moveDeltas[Constants.direction][8];
				Constants.cursorY += moveDeltas[Constants.direction][9];
			break;
			case 2:
				Constants.cursorX += moveDeltas[Constants.direction][10];
				Constants.cursorY += moveDeltas[Constants.direction][11];
			break;
			case 3:
				Constants.cursorX += moveDeltas[Constants.direction][12];
				Constants.cursorY += moveDeltas[Constants.direction][13];
			break;
			case 4:
				Constants.cursorX += moveDeltas[Constants.direction][14];
				Constants.cursorY += moveDeltas[Constants.direction][15];
			break;
			case 5:
				Constants.direction += 1;
				if (Constants.direction > 3) {
					Constants.direction = 0;
				}
			break;
			case 6:
				Constants.direction -= 1;
				if (Constants.direction < 0) {
					Constants.direction = 3;
				}
			break;
			case 7:
				Constants.cursorX += moveDeltas[Constants.direction][0];
				Constants.cursorY += moveDeltas[Constants.direction][1];
			break;
			case 8:
				Constants.cursorX += moveDeltas[Constants.direction][2];
				Constants.cursorY += moveDeltas[Constants.direction][3];
			break;
			case 9:
				Constants.cursorX += moveDeltas[Constants.direction][4];
				Constants.cursorY += moveDeltas[Constants.direction][5];
			break;
			case 10:
				Constants.cursorX += moveDeltas[Constants.direction][6];
				Constants.cursorY += moveDeltas[Constants.direction][7];
			break;
			// Select goes to the level and skips updateCursor because the position did not change.
			case 11:
				this.level.select();
			return;
		}
		// Runs for every other action too, including rotation and no action, and gets the position
		// from before the step.
		this.level.updateCursor(prevX, prevY);
	}

	public void moveCursor(Graphics g) {
		int previous = this.cursor;
		int col, row;

		// The 36 levels form 12 rows of 3 columns; drawGrid shows them in pages of 9.
		col = this.cursor % 3;
		row = this.cursor / 3;

		switch (Constants.action) {
			case 1:
				col--;
			break;
			case 2:
				col++;
			break;
			case 3:
				row--;
			break;
			case 4:
				row++;
			break;
			case 11:
				// Locked levels cannot be entered. A level matching the cursor that is still
				// active is resumed, not recreated.
				if ( this.cursor <= Constants.unlockedLevel ) {
					if ((this.level == null)
							|| (this.cursor != this.level.getNumber())
							|| !this.level.isActive()) {
						this.level = new Level(this.cursor, this.midlet);
						this.showHint = true;
					}

					inMenu = false;
					this.ticker.stop();
				}
			return;
		}

		// A column overflow wraps to the next row: moving left from cursor 3 (row 1, column 0)
		// gives 1*3 - 1 = 2. Results outside 0–35 are rejected and the old cursor is kept.
		this.cursor = row * 3 + col;

		if ((this.cursor < 0) || (this.cursor >= 36)) {
			this.cursor = previous;
		}
	}
	public boolean isExitRequested() { return this.exitRequested; }
	public void clearExit() { this.exitRequested = false; }

	public static int drawText(Graphics g, byte x[], int ax, int ay, int amax, boolean flag) {
		return drawTextLayout(g, x, ax, ay, amax, flag, 0);
	}

	// Lays out glyph codes with word wrapping at amax; draws only when flag is set.
	// Returns the number of lines and leaves the last line's width in Constants.textWidth.
	public static int drawTextLayout(Graphics g, byte x[], int ax, int ay, int amax, boolean flag, int color_) {
		int lines = 1, r, $x = 0;
		// Sprite parameters for drawSprite; index 2 takes the glyph's offset in sheet 94 and index
		// 4 its width.
		int data [] = new int [] { color_, 1, 0, 0, 7, 7 };

		for (int i = 0; i < x.length; i++) {
			// Codes of 78 and above separate words. The widths of the following glyphs up to the
			// next code 78 are summed; if that word would pass amax, the line wraps 8 pixels down,
			// otherwise a 3-pixel space is added.
			if ( x[i] >= 78 ) {
				r = 0;

				for (int j = i + 1; j < x.length; j++) {
					r += Constants.glyphWidths[x[j]];
					if (x[j] == 78)
						break;
				}

				if ((r + $x) > amax) {
					$x = 0;
					ay += 8;
					lines++;
				} else {
					$x += 3;
				}
			} else {
				data[2] = Constants.glyphOffsets[x[i]];
				data[4] = Constants.glyphWidths[x[i]];

				if (flag) {
						BaseCanvas.drawSprite(g, 94, 0, ax + $x, ay, data);
				}

				$x += data[4] + 1;
			}
		}

		Constants.textWidth = $x;

		return lines;
	}

	public void keyPressed(int keyCode) {
		if (!this.inMenu) {
			this.showHint = false;
		}

		// level not won: restart it
		if (keyCode == KEY_SOFT_LEFT && this.gameOver) {
			// Only a lost level can be restarted; after a win, the left soft key reaches the
			// gameOver return below and does nothing.
			if ( !this.level.isWon() ) {
				this.ticker.stop();
				this.level = new Level(this.cursor, this.midlet);
				this.ticker.start();
				this.gameOver = false;
				return;
			}
		// menu
		} else if (keyCode == KEY_SOFT_RIGHT) {
			// Leaving play keeps the Level object, so selecting the same level again resumes it
			// while it is active.
			if (!this.inMenu) {
				this.inMenu = true;
				this.gameOver = false;

				this.ticker.stop();
				
				RepaintThread.repaintCanvas(this);
			} else {
				this.exitRequested = true;
				this.menu.setState(GameScreen.STATE_MAIN);
				this.midlet.setScreen(this.menu);
			}
			return;
		}

		if (this.gameOver) {
			return;
		}

		// Each keyMap row holds a key code, the press action and the release action; unmapped keys
		// leave the action as it was.
		for (int i = 0; i < Constants.keyMap.length; i++) {
			if (keyCode == Constants.keyMap[i][0]) {
				Constants.action = Constants.keyMap[i][1];
				break;
			}
		}

		// In the menu every key repaints at once. During play only select does, and it also starts
		// the ticker if it is stopped; other moves wait for the ticker's repaint.
		if ((this.inMenu) || Constants.action == 11) {
			RepaintThread.repaintCanvas(this);

			if (!this.inMenu) {
				if (!this.ticker.isRunning()) {
					this.ticker.start();
				}
			}
		}
	}

	public void keyReleased(int keyCode) {
		for (int i = 0; i < Constants.keyMap.length; i++) {
			if (keyCode == Constants.keyMap[i][0]) {
				Constants.action = Constants.keyMap[i][2];
				break;
			}
		}
	}

	/**
	 * indexOf returns -1 for characters missing from Constants.charset, so they become code -1.
	 */
	public static byte[] toCodes(String s) {
		byte result[] = new byte[s.length()];

		for (int i = 0, ln = s.length(); i < ln; i++) {
			result [i] = (byte) Constants.charset.indexOf( s.charAt(i) );
		}

		return result;
	}

	/**
	 * Digits are drawn right to left from x, 8 pixels apart, so x marks the ones digit: 407 is
	 * stored as {7, 0, 4} and drawn at x, x - 8 and x - 16. Zero still draws one 0 because n stays
	 * 0. With displayRunningNum, each digit from animation 33 sits on a background from animation
	 * 34 + slotIndex; otherwise digits come from animation 38.
	 */
	public void drawNumber(Graphics g, int x, int y, int num, int slotIndex, boolean flag, boolean displayRunningNum) {
		byte number[] = new byte[5];
		int otX = 8;
		int xr = num;
		int n = 0;

		while (xr != 0) {
			number[n] = (byte) (xr - xr / 10 * 10);
			xr = (xr - number[n]) / 10;
			n++;
		}

		if (n > 0)
			n--;

		int k = 0, w = 0;

		int r = 0;

		if (displayRunningNum) {
			if (flag) {
				// The blink advances once per call, so its speed follows the repaint rate.
				this.blinkIndex++;
				if (this.blinkIndex >= blinkFrames.length) {
					this.blinkIndex = 0;
				}

				r = blinkFrames[this.blinkIndex];
			}

			for (int i = 0; i <= n; i++) {
				BaseCanvas.drawAnimFrame(g, 34 + slotIndex, r, x - k + w, y);
				BaseCanvas.drawAnimFrame(g, 33, number[i], x - k + w, y);
				k += otX;
			}
		} else {
			for (int i = 0; i <= n; i++) {
				BaseCanvas.drawAnimFrame(g, 38, number[i], x - k + w, y);
				k += otX;
			}
		}
	}

	private void drawResultPanel(Graphics g, int width, int height) {
		// Uses the same centring and 6-pixel downward shift as drawPanel, so the contents line up
		// inside the panel.
		int x0 = (Constants.screenWidth - width) / 2;
		int y0 = ((Constants.screenHeight - height) / 2) + 6;

		drawPanel(g, width, height);

		byte[] message;

		if ( this.level.isWon() )
			message = toCodes(Constants.texts[2]);
		else
			message = toCodes(Constants.texts[3]);

		drawTextLayout(g, message, x0 + (10), y0 + (5), 80, false, 1);
		drawTextLayout(g, message, x0 + (width - Constants.textWidth) / 2 + 2, y0 + (8), 80, true, 1);

		for (int i = 0; i < this.level.getPlayerCount(); i++) {
			BaseCanvas.drawAnimFrame(g, this.level.getPlayerType(i) + 5,
					0, x0 + (15), y0 + (i * 22 + 20));

			this.drawNumber(g, x0 + (90 - 22), y0 + (i * 22 + 25),
					this.level.getScore(i, false), 0, false, false);
		}
	}

	/**
	 * Draws a centred panel with a black shadow 3 pixels down and right, a light fill and a black
	 * outline.
	 */
	private void drawPanel(Graphics g, int width, int height) {
		int x0 = (Constants.screenWidth - width) / 2;
		int y0 = ((Constants.screenHeight - height) / 2) + 6;

		g.setColor(0);
		g.fillRect(x0 + 3, y0 + 3, width, height);
		g.setColor(0xfbfbdb);
		g.fillRect(x0, y0, width, height);
		g.setColor(0);
		g.drawRect(x0, y0, width, height);
	}

	private void drawGrid(Graphics g, int x0, int y0) {
		drawBackground(g, 0);

		// A page holds 9 levels; num starts at the page's first level and goes up by one per cell
		// in row order.
		int group = this.cursor / 9;
		int num = group * 9;

		// The up arrow shows on every page but the first, the down arrow on every page but the
		// last (page 3).
		if (group != 0) {
			BaseCanvas.drawAnimFrame(g, 1, 1, x0 + (40 + 14), y0 - (7));
		}

		if (group != 3) {
			BaseCanvas.drawAnimFrame(g, 1, 0, x0 + (40 + 14), y0 + (117));
		}

		for (int j = 0; j < 3; j++) {
			for (int i = 0; i < 3; i++) {
				int cellX = i * 40 + x0;
				int cellY = j * 40 + y0;

				// Levels above Constants.unlockedLevel are drawn as a tinted locked cell; unlocked
				// ones get a black interior with a preview.
				if (num > Constants.unlockedLevel) {
					g.setColor(Constants.lockedColors[group]);
					g.fillRect(cellX, cellY, 35, 35);

					BaseCanvas.drawAnimFrame(g, 37, 0, cellX, cellY);
				} else {
					g.setColor(0);

					BaseCanvas.drawAnimFrame(g, 37, 0, cellX, cellY);

					g.fillRect(cellX + 3, cellY + 3, 30, 30);

					this.drawCellPattern(g, cellX + 3, cellY + 3, num, group);

					// Marks the level left in progress, only while the menu shows.
					if ((this.level != null) 
							&& (num == this.level.getNumber())
							&& this.level.isActive()
							&& this.inMenu) {
						BaseCanvas.drawAnimFrame(g, 40, 0, cellX + 6, cellY + 13);
					}
				}

				if (num == this.cursor) {
					g.setColor(0xaa0000);

					g.drawRect(cellX - 1, cellY - 1, 36, 36);
					g.drawRect(cellX, cellY, 34, 34);
				}

				num++;
			}
		}
	}

	/**
	 * Reads each preview as 10 rows of 5 bytes; every byte gives two dots through its nibbles.
	 * Dots are 2x2 on a 3-pixel pitch, which fills the 30x30 interior. stretch is the page index
	 * and picks the tint for colour code 1.
	 */
	private void drawCellPattern(Graphics g, int x, int y, int index, int stretch) {
		byte _data[] = Constants.previews[index];
		int k = 0;

		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 5; j++) {
				byte twins[] = splitNibbles(_data[k++]);

				for (int c=0; c < 2; c++) {
					if ( cellColors[twins[c]] == 0 )
						continue;

					if ( cellColors[twins[c]] == 1 )
						g.setColor(Constants.tintColors[stretch]);
					else
						g.setColor(cellColors[twins[c]]);

					g.fillRect(x + (j * 2 + c) * 3, y + (i * 3), 2, 2);
				}
			}
		}
	}

	/**
	 * Treats the byte as unsigned before splitting it, so -1 becomes 255 and gives {15, 15}.
	 */
	private byte [] splitNibbles(byte val) {
		int i = val;

		if (i < 0) {
			i = 256 + i;
		}

		return new byte[] { (byte) (i / 16), (byte) (i % 16) };
	}

	public void drawHud(Graphics g) {
		// The bottom-left icon shows only after a loss, when the left soft key can restart; the
		// bottom-right icon always shows.
		if (this.gameOver) {
			if ( !this.level.isWon() ) {
				BaseCanvas.drawAnimFrame(g, 39, 0, 5, Constants.screenHeight - (9));
			}
		}

		BaseCanvas.drawAnimFrame(g, 0, 0, Constants.screenWidth - (15), Constants.screenHeight - (9));
	}
}
