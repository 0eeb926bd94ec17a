package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CursorImageCache extends ImageCache {
	public int cellSize;

	private Image boardImage;
	private Image topRowImage;
	private Image tileA;
	private Image tileB;
	private Image tileC;
	private Image cursorImage;

	public CursorImageCache(int x, boolean supportTransIcons) {
		try {
			createImages();
		} catch (IOException e) {
		}
	}

	public final Object getImage(int piece, int direction) {
		Object o = super.getImage(piece, direction);
		if (o != null) {
			return o;
		}
		switch (piece) {
		case 0:
			return tileA;
		case 127:
			return tileB;
		case 1:
			return tileC;
		case 901:
			return cursorImage;
		case 1901:
			return topRowImage;
		}
		return null;
	}

	private void loadImages2() throws IOException {
		boardImage = Image.createImage("/res/c4_240x240.png");
		cursorImage = Image.createImage("/res/240x240_c4_curs.png");

		cellSize = 30;
	}

	private void createImages() throws IOException {
		loadImages2();
		Graphics g;

		topRowImage = Image.createImage(cellSize * 7, cellSize);
		g = topRowImage.getGraphics();
		g.drawImage(boardImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		tileA = Image.createImage(cellSize, cellSize);
		g = tileA.getGraphics();
		g.drawImage(boardImage, 0, -cellSize, Graphics.TOP | Graphics.LEFT);

		tileB = Image.createImage(cellSize, cellSize);
		g = tileB.getGraphics();
		g.drawImage(boardImage, -cellSize, -cellSize, Graphics.TOP
				| Graphics.LEFT);

		tileC = Image.createImage(cellSize, cellSize);
		g = tileC.getGraphics();
		g.drawImage(boardImage, -2 * cellSize, -cellSize, Graphics.TOP
				| Graphics.LEFT);

		boardImage = null;
	}

	public final int getCellSize() {
		return cellSize;
	}

	public final void releaseImages() {
		tileA = null;
		tileB = null;
		tileC = null;
		cursorImage = null;
		System.gc();
	}
}
