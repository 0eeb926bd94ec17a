/*
 * Full-screen game canvas base that centres a 240-by-240 board on the screen, draws a status bar
 * of icons and a message box over it, and switches the display between the board and its menu,
 * chat and message screens. Each show method records a screenState code before making its screen
 * current. commandAction dispatches on that code, so the code of the screen on display decides
 * what a command does. Subclasses supply painting and getSpanRect. setImageCache must be called
 * before anything draws, since the drawing methods read their images from that cache.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Base game canvas. Displays clock, icons and status bar.
 */
public abstract class BaseGameCanvas extends GameCanvas implements CommandListener {

	// Number of icons drawn in the status bar.
	private int iconCount = 0;

	// Canvas width and height
	private int canvasWidth;
	/**
	 * Captured once in the constructor; computeLayout and repaintAll rely on these values rather
	 * than asking the canvas again.
	 */
	private int canvasHeight;

	public Display display;
	public GameController controller;
	public ImageCache imageCache;

	// Board drawing offset
	public int offsetX = 0;
	public int offsetY = 0;

	public int barX;
	public int barY;
	public int barWidth;
	public int barHeight;
	private int gap;
	private int iconSize;

	public String statusText;
	public boolean statusIconsShown = false;
	public boolean redrawBoard = true;

	/**
	 * Code of the screen on display: 100 board, 101 in-game menu, 102 end menu, 103 chat input
	 * box, 104 chat form, 105 message; commandAction reads it to decide what a command means.
	 */
	public byte screenState;

	/**
	 * One chat form is kept for the canvas's lifetime, so messages inserted by showChatMessage
	 * accumulate across visits, newest at the top.
	 */
	public Form chatForm = new Form("");
	/**
	 * commandAction compares commands by identity with these two fields, so showChatInput replaces
	 * them with the very instances it attaches to the text box.
	 */
	public Command okCommand = new Command("OK", Command.OK, 1);
	public Command cancelCommand = new Command("Cancel", Command.CANCEL, 1);

	// -------------------------------------------------------- Constructor
	public BaseGameCanvas(Display display, boolean statusIconsShown) {
		super(false); // Key events are not suppressed
		setFullScreenMode(true);

		this.display = display;
		this.statusIconsShown = statusIconsShown;
		canvasWidth = this.getWidth();
		canvasHeight = this.getHeight();
		computeLayout();

		chatForm.setCommandListener(this);
		chatForm.addCommand(new Command("OK", Command.BACK, 1));
		chatForm.addCommand(new Command("Send message", Command.OK, 1));
		chatForm.setTitle("Show chat");
	}

	private void computeLayout() {
		// Centres a 240-pixel square board: on a 320 by 240 screen offsetX is (320 - 240) / 2 = 40
		// and offsetY is 0.
		offsetX = (canvasWidth - 240) / 2;
		offsetY = (canvasHeight - 240) / 2;

		// The bar is 110 pixels wide, exactly eleven icons of 9 pixels plus a 1-pixel gap each,
		// and sits at (65, 227) inside the board area.
		barWidth = 120 - 10;
		barHeight = 5 - 1;
		gap = 1;
		iconSize = 9;

		barX = 65 + offsetX;
		barY = 227 + offsetY;
	}

	public final void setGame(GameController controller) {
		this.controller = controller;
		repaint();
	}

	public final void releaseResources() {
		controller = null;
		// Images are released through the cache before the reference to it is dropped.
		imageCache.releaseImages();
		imageCache = null;
		statusText = null;
		okCommand = null;
		cancelCommand = null;
		System.gc();
	}

	public void setImageCache(ImageCache imageCache) {
		this.imageCache = imageCache;
	}

	public final void clearStatusBar(Graphics g) {
		g.setColor(0x023163);
		g.fillRect(barX, barY, barWidth, barHeight);
	}

	public final void drawStatusIcons(Graphics g) {
		// Clear
		g.setColor(0x023163);
		g.fillRect(barX, barY, barWidth, barHeight);

		// Draw
		int x = barX + (iconSize + gap)
				* (12 - 1);
		// x starts at barX + 10 * 11 = barX + 110 and drops by 10 before each draw, so icon j
		// lands at barX + 10 * (10 - j): icon 0 at barX + 100 on the right, icon 10 at barX,
		// filling from the right.
		for (int j = 0; j < iconCount; j++) {
			int type = 0;
			// Each index from 0 to 10 maps to an image key in the cache; any other index keeps
			// type 0 and no image is fetched.
			switch (j) {
			case 0:
				type = 1005;
				break;
			case 1:
				type = 1004;
				break;
			case 2:
				type = 1004;
				break;
			case 3:
				type = 1003;
				break;
			case 4:
				type = 1003;
				break;
			case 5:
				type = 1003;
				break;
			case 6:
				type = 1003;
				break;
			case 7:
				type = 1003;
				break;
			case 8:
				type = 1002;
				break;
			case 9:
				type = 1002;
				break;
			case 10:
				type = 1001;
				break;
			}
			Image img = null;
			if (type != 0) {
				img = (Image) imageCache.getImage(type, -1);
			}
			x -= (iconSize + gap);
			g.drawImage(img, x, barY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void handleTimeout() {
		// Gives up the game, then shows the message; pressing OK there leads on to the end-of-game
		// option list through state 105 in commandAction.
		controller.giveUp(false);
		showMessage("Time out..");
	}

	public final void setIconCount(byte iconCount) {
		this.iconCount = iconCount;
		statusIconsShown = true;
		// Repaints only the bar region, since only the icons change.
		repaint(barX, barY, barWidth, barHeight);
	}

	public void drawBackground(Graphics g) {
		Image img = (Image) imageCache.getImage(900, -1);
		g.drawImage(img, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Sets the flag for drawing the status bar icons and repaints the whole
	 * canvas after a short pause.
	 */
	public final void refreshLater() {
		statusIconsShown = true;
		try {
			// Blocks the calling thread for 20 ms before asking for a full repaint; an interrupt
			// just ends the pause early.
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
		repaint();
	}

	/**
	 * Clears the flag and repaints the status bar.
	 */
	public final void hideStatusIcons() {
		statusIconsShown = false;
		repaint(barX, barY, barWidth, barHeight);
	}

	// ////////////////////////////////////////////////////// Text

	public final void setStatusText(byte subState, boolean redraw) {
		// redraw asks the subclass's next paint to redraw the board; statusName gives null for
		// codes other than 0 and 2.
		redrawBoard = redraw;
		statusText = statusName(subState);
		repaintAll();
	}

	public abstract int[] getSpanRect(byte from, byte to);

	public final void repaintSpan(byte xFrom, byte yFrom, byte xTo, byte yTo) {
		// Only the y values reach getSpanRect, as its from and to; the x values are not used.
		int[] rect = getSpanRect(yFrom, yTo);
		repaint(rect[0], rect[1], rect[2], rect[3]);
	}

	public final void repaintAll() {
		this.repaint(0, 0, canvasWidth, canvasHeight);
	}

	public final void showMessage(String msg) {
		// Set before the message screen becomes current so that its OK command is routed to
		// showOptionList.
		screenState = 105;
		MessageCanvas mc = new MessageCanvas(this, "/res/g.png",
				msg,
				new Command("OK", Command.OK, 1));

		display.setCurrent(mc);
	}

	public final void drawText(Graphics g, int borderColor, int fillColor, int txtColor, int width, int height, int font) {
		MessageCanvas.drawMessageBox(g, statusText, borderColor, fillColor, txtColor, width, height, font);
	}

	public final void drawCenteredText(Graphics g, int borderColor, int fillColor, int txtColor) {
		drawText(g, borderColor, fillColor, txtColor, canvasWidth, canvasHeight, Font.SIZE_MEDIUM);
	}

	public final void showChatInput() {
		screenState = 103;
		// Accepts up to 100 characters of any kind, starting empty.
		TextBox chatText = new TextBox("Send message", null, 100, TextField.ANY);

		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 1);

		chatText.addCommand(okCommand);
		chatText.addCommand(cancelCommand);
		chatText.setCommandListener(this);

		display.setCurrent(chatText);
	}

	/**
	 * Shows the chat form, first adding the given message if there is one.
	 * @param message
	 */
	public final void showChatMessage(ChatMessage message) {
		screenState = 104;

		// A null message, as when the chat is only being opened, shows the form unchanged.
		if (message != null) {
			StringItem si = new StringItem("[" + message.sender + "] : ", message.text);
			// Inserted at index 0 so the newest message shows first.
			chatForm.insert(0, si);
		}

		display.setCurrent(chatForm);
	}

	public final void showGameOptions() {
		screenState = 101;
		String[] menuStrs = GameController.getInGameMenu();
		// With no menu entries the display is left as it is.
		if (menuStrs == null || menuStrs.length == 0) {
			return;
		}
		Image[] menuImages = (Image[]) controller.getMenuExtras();
		List l = new List("Choose option:", List.IMPLICIT, menuStrs, menuImages);
		l.setCommandListener(this);
		display.setCurrent(l);
	}

	public final void showOptionList() {
		screenState = 102;

		final String[] menuStrs = GameController.getEndMenu();
		if (menuStrs == null || menuStrs.length == 0) {
			return;
		}
		Image[] menuImages = (Image[]) GameController.getEndMenuExtras();
		List l = new List("Choose option:", List.IMPLICIT, menuStrs, menuImages);
		l.setCommandListener(this);
		display.setCurrent(l);
	}

	public void commandAction(Command c, Displayable d) {
		int index = 0;
		// The lists are implicit, so selecting an entry fires a command and the selected index is
		// passed on; the cast to List holds because states 101 and 102 are set by the methods that
		// put a List on screen.
		if (screenState == 101) {
			List l = (List) d;
			index = l.getSelectedIndex();
			controller.handleInGameCommand(index);
		} else if (screenState == 102) {
			List l = (List) d;
			index = l.getSelectedIndex();
			controller.handleEndCommand(index);
		} else if (screenState == 105) {
			showOptionList();
		} else if (screenState == 103) {
			// okCommand and cancelCommand are the instances made by showChatInput, so identity
			// comparison matches the text box's commands.
			if (c == okCommand) {
				// User enters chat text
				String text = ((TextBox) d).getString();
				// The message returned by sendChatMessage is added to the chat form, which is then
				// shown.
				showChatMessage(controller.sendChatMessage(text));
			} else if (c == cancelCommand) {
				returnToBoard();
			}
		} else if (screenState == 104) {
			// The chat form's OK command has type BACK and closes the chat; its Send message
			// command, of type OK, opens the text box.
			if (c.getCommandType() == Command.BACK) {
				// User views chat
				returnToBoard();
			} else {
				// User writes chat
				showChatInput();
			}
		}

		System.gc();
	}

	public final void returnToBoard() {
		screenState = 100;
		// Makes this canvas current again; state 100 matches no branch in commandAction.
		display.setCurrent(BaseGameCanvas.this);
	}

	/**
	 * Maps state codes to status texts: 0 gives UNFINISHED, 2 gives INVALID and any other code
	 * gives null.
	 */
	public static String statusName(byte state) {
		switch (state) {
		case 0:
			return "UNFINISHED";
		case 2:
			return "INVALID";
		}
		return null;
	}
}
