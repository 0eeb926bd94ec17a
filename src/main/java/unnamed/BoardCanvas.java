/*
 * Paints a 7-column by 6-row board below a marker row holding the cursor, and turns key presses
 * into cursor moves, menu requests and calls on the match controller. When the platform does not
 * double-buffer, painting goes into an offscreen image that is then copied to the screen in one
 * step. needsClear, cursorMoving and redrawBoard decide how much paint rebuilds. A full clear
 * follows each return of the canvas to the screen. The board and cells are redrawn unless only the
 * cursor moved, and the last move's cell is redrawn when asked.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas for board game players.
 */
public final class BoardCanvas extends BaseGameCanvas {
	/**
	 * Set again by showNotify so the first paint after returning from another screen wipes the
	 * whole canvas.
	 */
	private boolean needsClear = true;
	/**
	 * True while left and right presses only move the cursor, letting paint skip the board and
	 * cells.
	 */
	private boolean cursorMoving = false;

	public int backgroundColor = 0xFFFFFF;
	private int boardX;
	private int boardY;
	public int cellWidth;
	private int cellHeight;
	private int markerHeight;
	private Image offscreen = null;

	public BoardCanvas(Display display, boolean statusIconsShown) {
		super(display, statusIconsShown);

		// Without platform double buffering, frames are built in this screen-sized image so no
		// partly drawn frame reaches the screen.
		if (!isDoubleBuffered()) {
			offscreen = Image.createImage(getWidth(), this.getHeight());
		}
	}

	public final void setImageCache(ImageCache imageCache) {
		super.setImageCache(imageCache);
		// Layout depends on the cache's cell size, so it is recomputed whenever a cache is set;
		// the constructor runs before any cache exists.
		computeLayout();
	}

	private void computeLayout() {
		cellHeight = imageCache.getCellSize();
		cellWidth = imageCache.getCellSize();
		markerHeight = imageCache.getCellSize();

		// The board origin is moved inward from the board offset by the cache's cellWidth and
		// cellHeight fields.
		boardX = this.offsetX + imageCache.cellWidth;
		boardY = this.offsetY + imageCache.cellHeight;
	}

	public final void paint(Graphics g2) {
		Graphics g = g2;
		if (offscreen != null) {
			g = offscreen.getGraphics();
		}

		if (needsClear) {
			needsClear = false;

			g.setColor(backgroundColor);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		// Cursor-only moves skip the board, but a pending redrawBoard forces it anyway.
		if (!cursorMoving || redrawBoard) {
			clearStatusBar(g);
			drawBackground(g);

			if (redrawBoard) {
				byte[] pos = ((ConnectFourBoard) controller.model).lastMove[0];
				// Cleared before the dummy move so the redraw happens once per request; the move
				// goes from and to the last move's cell with sendUpdate false.
				redrawBoard = false;
				// HACK: Use dummy move to redraw the cell
				((HumanMatch) controller).makeMove(pos[0],
						pos[1],
						pos[0],
						pos[1],
						false);
			}

			drawCells(g);
		}

		// moveBuffer[1] holds the cursor's column.
		drawMarkers(((TimedMatch) controller).moveBuffer[1], g);

		if (statusIconsShown) {
			drawStatusIcons(g);
		}

		// The status text box is drawn last so it sits over the board.
		drawCenteredText(g, 0x990000, 0xFFFFFF, 0x333333);

		if (g != g2) {
			g2.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawBackground(Graphics g) {
		super.drawBackground(g);
	}

	private void drawCells(Graphics g) {
		// Drawing starts at the bottom-right cell and walks left, then up a row; with 30-pixel
		// cells that cell is at (boardX + 180, boardY + 30 + 150), the extra 30 leaving room for
		// the marker row.
		int x = boardX + cellWidth * 6;
		int y = boardY + markerHeight + cellHeight * 5;

		for (byte j = 5; j >= 0; j--) {
			for (byte i = 6; i >= 0; i--) {
				try {
					// getCell takes row j (5 down to 0) and column i (6 down to 0); the piece code
					// it returns doubles as the image key.
					byte piece = ((ConnectFourBoard) controller.model).getCell(j, i);
					Image img = (Image) imageCache.getImage(piece, -1);
					g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
					x -= cellWidth;
				} catch (InvalidMoveException ignore) {
				}
			}
			x = boardX + cellWidth * 6;
			y -= cellHeight;
		}
	}

	private void drawMarkers(int column, Graphics g) {
		Image img = (Image) imageCache.getImage(1901, -1);
		g.drawImage(img, boardX, boardY, Graphics.TOP | Graphics.LEFT);

		// The cursor image sits over this column's slot in the marker row: column 3 with 30-pixel
		// cells gives boardX + 90.
		int x = boardX + column * cellWidth;
		img = (Image) imageCache.getImage(901, -1);
		g.drawImage(img, x, boardY, Graphics.TOP | Graphics.LEFT);
	}

	public final void keyPressed(int keyCode) {
		boolean sendUpdate = true;
		// The first key after a status message only dismisses it, and the move that key makes is
		// then not sent on.
		if (statusText != null) {
			statusText = null;
			sendUpdate = false;
		}

		byte[] buffer = ((TimedMatch) controller).moveBuffer;
		byte newX = buffer[0];
		byte newY = buffer[1];
		// Left and right change buffer[1], the column; every other key leaves the target at the
		// current cell, so the later makeMove goes from and to the same cell.
		switch (getGameAction(keyCode)) {
		case Canvas.LEFT:
			newX = buffer[0];
			newY = (byte) (buffer[1] - 1);
			cursorMoving = true;
			break;
		case Canvas.RIGHT:
			newX = buffer[0];
			newY = (byte) (buffer[1] + 1);
			cursorMoving = true;
			break;
		case Canvas.DOWN:
		case Canvas.FIRE:
			((TimedMatch) controller).onTimeout();
			cursorMoving = false;
			break;
		case Canvas.GAME_A:
		case Canvas.GAME_B:
			showGameOptions();
			break;
		}

		// Ensure move is valid
		boolean valid = ((ConnectFourBoard) controller.model).isValidPosition(newX, newY);
		// Off-board targets go through moveCursor so the column can wrap.
		if (valid) {
			((TimedMatch) controller).makeMove(newX, newY,
					buffer[0],
					buffer[1],
					sendUpdate);
		} else {
			moveCursor(newX, newY,
					buffer[0],
					buffer[1],
					sendUpdate);

		}
		// Paints before returning so the cursor follows each key at once.
		serviceRepaints();
		System.gc();
	}

	/**
	 * Moves the cursor, wrapping it to the other end of the row when it left
	 * the board.
	 * 
	 * @param moveToX
	 * @param moveToY
	 * @param moveFromX
	 * @param moveFromY
	 * @param sendUpdate
	 */
	private void moveCursor(byte moveToX, byte moveToY,
			byte moveFromX, byte moveFromY, boolean sendUpdate) {
		// Position is wrapped off board
		if (((ConnectFourBoard) controller.model).isValidPosition(moveToX, (byte) 0)) {
			// The column wraps only when the row is valid: with 7 columns, left from 0 gives -1
			// and becomes 6, right from 6 gives 7 and becomes 0.
			if (moveToY < 0) // Try from end
			{
				moveToY = (byte) (((ConnectFourBoard) controller.model).getBoard()[0].length - 1);
			} else {
				moveToY = (byte) 0;
			}
		}
		((TimedMatch) controller).makeMove(moveToX, moveToY,
				moveFromX, moveFromY,
				sendUpdate);
	}

	public final void showNotify() {
		super.showNotify();

		// Other screens may have covered the canvas, so the next paint clears everything and
		// redraws the board.
		needsClear = true;
		cursorMoving = false;
	}

	/**
	 * from and to are column indices; the rectangle spans both and every column between, one cell
	 * high at the marker row: from 4 to 2 with 30-pixel cells gives x = boardX + 60 and width 90.
	 */
	public final int[] getSpanRect(byte from, byte to) {
		int[] rect = new int[4];
		int x1 = boardX + from * cellWidth;
		int x2 = boardX + to * cellWidth;
		int w = cellHeight * (Math.abs(from - to) + 1);
		if (x1 < x2) {
			rect[0] = x1;
			rect[2] = w;
		} else {
			rect[0] = x2;
			rect[2] = w;
		}
		rect[1] = boardY;
		rect[3] = cellHeight;
		return rect;
	}
}
