/*
 * Builds the board tiles at construction by cutting 30-pixel cells out of one sheet image. It
 * serves them and a cursor image by numeric key, after whatever the base cache returns for that
 * key.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CursorImageCache extends ImageCache {
	public int cellSize;

	private Image boardImage;
	private Image topRowImage;
	private Image emptyTile;
	private Image firstMoverTile;
	private Image secondMoverTile;
	private Image cursorImage;

	public CursorImageCache(int width, boolean supportTransIcons) {
		try {
			// A failed load is swallowed and the images stay null, so getImage then returns null
			// for these keys.
			createImages();
		} catch (IOException e) {
		}
	}

	public final Object getImage(int piece, int direction) {
		// Images from the base cache take precedence over the keys handled here.
		Object o = super.getImage(piece, direction);
		if (o != null) {
			return o;
		}
		switch (piece) {
		case 0:
			return emptyTile;
		case 127:
			return firstMoverTile;
		case 1:
			return secondMoverTile;
		case 901:
			return cursorImage;
		case 1901:
			return topRowImage;
		}
		return null;
	}

	private void loadBoardImages() throws IOException {
		boardImage = Image.createImage("/res/c4_240x240.png");
		cursorImage = Image.createImage("/res/240x240_c4_curs.png");

		// Cell size matching the sheet's layout; createImages uses it to cut the tiles.
		cellSize = 30;
	}

	private void createImages() throws IOException {
		loadBoardImages();
		Graphics g;

		// The sheet's first row, seven cells wide (210 by 30 pixels), becomes the top row image.
		topRowImage = Image.createImage(cellSize * 7, cellSize);
		g = topRowImage.getGraphics();
		g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		emptyTile = Image.createImage(cellSize, cellSize);
		g = emptyTile.getGraphics();
		// Negative offsets pick a cell from the sheet's second row: the empty tile at x 0, then 30
		// and 60 for the two other tiles.
		g.drawImage(boardImage, 0, -cellSize, Graphics.TOP | Graphics.LEFT);

		firstMoverTile = Image.createImage(cellSize, cellSize);
		g = firstMoverTile.getGraphics();
		g.drawImage(boardImage, -cellSize, -cellSize, Graphics.TOP
				| Graphics.LEFT);

		secondMoverTile = Image.createImage(cellSize, cellSize);
		g = secondMoverTile.getGraphics();
		g.drawImage(boardImage, -2 * cellSize, -cellSize, Graphics.TOP
				| Graphics.LEFT);

		// The full sheet is dropped once it has been cut up.
		boardImage = null;
	}

	public final int getCellSize() {
		return cellSize;
	}

	public final void releaseImages() {
		emptyTile = null;
		firstMoverTile = null;
		secondMoverTile = null;
		cursorImage = null;
		System.gc();
	}
}
