/*
 * Abstract image holder that loads one background sheet and an optional cursor image, then cuts
 * five 9x4 icons from the sheet's band starting at y=72. getImage maps numeric piece codes to
 * these images, and releaseImages drops all of them. Subclasses supply getCellSize.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds image and size information.
 */
public abstract class ImageCache {
	private Image background;
	private Image cursor;
	private Image icon1001;
	private Image icon1002;
	private Image icon1003;
	private Image icon1004;
	private Image icon1005;

	public int cellWidth;
	public int cellHeight;

	/**
	 * Any IOException is swallowed. If the background fails to load, the exception comes before
	 * any image is set, so every image stays null and getImage returns null for all codes.
	 */
	public ImageCache() {
		try {
			loadImages();
		} catch (IOException e) {
		}
	}

	public abstract int getCellSize();

	/**
	 * The direction argument is ignored. Codes other than 900, 901 and 1001 to 1005 give null.
	 */
	public Object getImage(int piece, int direction) {
		switch (piece) {
		case 1001:
			return icon1001;
		case 901:
			return cursor;
		case 900:
			return background;
		case 1002:
			return icon1002;
		case 1003:
			return icon1003;
		case 1004:
			return icon1004;
		case 1005:
			return icon1005;
		}
		return null;
	}

	/**
	 * After this call getImage returns null for every code until loadImages runs again.
	 */
	public void releaseImages() {
		background = null;
		cursor = null;
		icon1002 = null;
		icon1005 = null;
		icon1003 = null;
		icon1004 = null;
		icon1001 = null;
	}

	public final void loadImages() throws IOException {
		// Set before any loading, so these sizes hold even when the images fail to load.
		cellWidth = 16;
		cellHeight = 16;

		background = Image.createImage("/res/240x240.png");
		Graphics g = null;

		// The cursor image is optional: if it fails to load, cursor stays null and loading goes
		// on.
		try {
			cursor = Image.createImage("/res/240x240_curs.png");
		} catch (IOException e) {
		}

		// Drawing the sheet at a negative offset into a 9x4 image copies the region starting
		// there. For example, -84,-72 copies x 84 to 92 and y 72 to 75.
		Image im = Image.createImage(9, 4);
		g = im.getGraphics();
		g.drawImage(background, -84, -72, Graphics.TOP | Graphics.LEFT);
		icon1001 = im;

		// Icons lie along the sheet in the order 1001, 1003, 1004, 1002, 1005, each 9 pixels to
		// the right of the one before.
		im = Image.createImage(9, 4);
		g = im.getGraphics();
		g.drawImage(background, -93, -72, Graphics.TOP | Graphics.LEFT);
		icon1003 = im;

		im = Image.createImage(9, 4);
		g = im.getGraphics();
		g.drawImage(background, -102, -72, Graphics.TOP | Graphics.LEFT);
		icon1004 = im;

		im = Image.createImage(9, 4);
		g = im.getGraphics();
		g.drawImage(background, -111, -72, Graphics.TOP | Graphics.LEFT);
		icon1002 = im;

		im = Image.createImage(9, 4);
		g = im.getGraphics();
		g.drawImage(background, -120, -72, Graphics.TOP | Graphics.LEFT);
		icon1005 = im;
	}
}
