/*
 * Sets up a Connect4 round on top of the Games host: the constructor passes the title, a byte
 * setting and the help text, and playGame wires a fresh board, a HumanMatch controller, a
 * BoardCanvas view and an image cache together, starts server polling and puts the view on screen.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import javax.microedition.lcdui.Display;

public class Connect extends Games {

	public Connect() {
		super("Connect4", (byte) 6, "The current player will see a time-bar on the right side and must execute a move before the time-bar disappears. FIRE key drops your stone into the board. LEFT and RIGHT keys position the cursor above the playing board. Connect 4 of your stones to win.");
	}

	public final GameTypeMenu createRules() {
		return new GameTypeMenu(this);
	}

	public void playGame(GameSession pGameInfo) {
		System.gc();
		ConnectFourBoard board = new ConnectFourBoard();
		HumanMatch controller = new HumanMatch(this, pGameInfo.side, board, pGameInfo.moveTimeout);
		// Order matters here: the view needs controller.isMyTurn() when it is built, the cache
		// needs the view's width, and controller.view must be set before startPolling so incoming
		// packets have a view to draw on.
		BoardCanvas view = new BoardCanvas(super.getDisplay(), controller.isMyTurn());
		CursorImageCache imageCache = new CursorImageCache(view.getWidth(), getDisplay().isColor());
		board.computeResult = false;
		controller.view = view;
		view.setGame(controller);
		pGameInfo.controller = controller;
		view.setImageCache(imageCache);
		controller.startPolling();

		Display.getDisplay(this).setCurrent(view);

	}

	public short getPollPeriodSlow() {
		return 8;
	}

	public short getPollPeriodFast() {
		return 4;
	}
}
