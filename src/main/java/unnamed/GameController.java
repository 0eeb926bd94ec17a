/*
 * Base controller that links a ConnectFourBoard model, a canvas view and the Games host.
 * processPacket turns incoming packets into view updates and board moves. The in-game and end
 * menus map command indexes to view or host actions. Every end-menu choice calls release first,
 * which nulls model and view, so the controller cannot be used after that.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public abstract class GameController {
	public ConnectFourBoard model;

	public BaseGameCanvas view;

	public Games game;

	/**
	 * Type -1 builds a ChatMessage and -2 a PlayMessage; any other type gives null.
	 */
	public final Transferable createPacket(byte type) {
		switch (type) {
		case -1:
			return new ChatMessage();
		case -2:
			return new PlayMessage();
		}
		return null;
	}

	public GameController(Games game, ConnectFourBoard model) {
		this.game = game;
		this.model = model;
	}

	public void startPolling() {
		game.startPollingServer(false);
	}

	public byte processPacket(final Transferable p) {
		if (p instanceof ChatMessage) {
			view.showChatMessage((ChatMessage) p);
			return 6;
		}
		if (!(p instanceof PlayMessage))
			return 6;
		
		// Stays 6 for chat or unknown packets, or when the first move is rejected; otherwise it
		// holds the status of the last move applied.
		byte status = 6;
		PlayMessage pm = (PlayMessage) p;
		Vector moves = pm.moves;

		try {
			int cnt = moves.size();
			for (int i = 0; i < cnt; i++) {
				byte[] m = (byte[]) moves.elementAt(i);

				status = model.makeMove(m[0], m[1], m[2], m[3]);
				view.setStatusText(status, true);
				// Pauses only between moves, so three moves give two 1.5 s pauses (3 s in all).
				if (i < cnt - 1) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
					}
				}
			}

			// Runs only after every move succeeded; an invalid move skips straight to the catch,
			// which drops the remaining moves.
			if (model.getHistory() != null) {
				((PlayMessage) model.getHistory()).clearMoves();
			}
		} catch (InvalidMoveException e2) {
		}

		// Chained packets are still processed after a rejected move, but their status is
		// discarded; only this packet's status is returned.
		if (pm.next != null) {
			processPacket(pm.next);
		}
		return status;
	}

	public void showStatus(final String status) {
		// The board is released before the 5 s pause, and the message appears only after it.
		game.getCurrentGame().releaseBoard();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {

		}
		view.showMessage(status);
	}

	public final ChatMessage sendChatMessage(String text) {
		GameSession si = game.getCurrentGame();
		if (si == null)
			return null;
		ChatMessage cm = new ChatMessage(si.playerName, si.opponentId, text, new Date());
		game.sendTransferableToOponent(cm);
		return cm;
	}

	public void giveUp(boolean showOptionList) {
		game.giveUpGame();
		if (showOptionList)
			view.showOptionList();
	}

	public void release() {
		view.releaseResources();
		model.clearHistory();
		model = null;
		view = null;
		System.gc();
	}

	// ---------- IN-GAME MENU ----------

	public static String[] getInGameMenu() {
		return new String[] { "Back", "Show chat", "Send message", "Give up"};
	}

	public Object[] getMenuExtras() {
		return null;
	}

	public final int handleInGameCommand(int commandId) {
		switch (commandId) {
		case 1:
			view.showChatMessage(null);
			break;
		case 2:
			view.showChatInput();
			break;
		case 3:
			giveUp(true);
			break;
		case 0:
			view.returnToBoard();
			break;
		}
		// Always returns 3, whatever commandId was given, including ids no case matches.
		return 3;
	}

	// ---------- END MENU ----------

	public static String[] getEndMenu() {
		return new String[] { "Main menu", "Play again", "Message opponent"};
	}

	public static Object[] getEndMenuExtras() {
		return null;
	}

	/**
	 * Each case releases model and view before handing control to the host; an unmatched id
	 * changes nothing but still returns 2.
	 */
	public final int handleEndCommand(int commandId) {
		switch (commandId) {
		case 1:
			release();
			try {
				game.playSameOpponentAgain();
			} catch (IOException e) {
			}
			break;
		case 2:
			release();
			game.inboxMsgToOponent();
			break;
		case 0:
			release();
			game.exitGameToMainMenu();
			break;
		}
		return 2;
	}
}
