/*
 * Runs the custom game setup step. start marks the session as custom and finishes setup at once if
 * an opponent id is set; otherwise it shows a list. Any command on that list records the choice
 * and finishes setup.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class GameTypeMenu implements CommandListener {
	private Games game;

	private Display display;

	private GameSession gameInfo;

	private List typeList;

	public GameTypeMenu(Games g) {
		game = g;
		display = g.getDisplay();
	}

	public final void start(GameSession gameSessionInfo) {
		gameInfo = gameSessionInfo;
		gameInfo.customSetup = true;
		if (gameInfo.opponentId != null && !gameInfo.opponentId.equals("")) {
			// An opponent is already chosen, so no setup is needed.
			game.customGameSetupFinished();
		} else
			showTypeMenu();
	}

	private void showTypeMenu() {
		typeList = new List("Select game type:", Choice.IMPLICIT, new String[] { "MultiPlayer", "Computer AI"}, null);
		typeList.setCommandListener(this);
		display.setCurrent(typeList);
	}

	public final void commandAction(Command c, Displayable d) {
		// Index 0 leaves opponentId as it was (null or empty); only index 1 sets the "robot"
		// opponent.
		int sel = typeList.getSelectedIndex();
		// IF COMPUTER
		if (sel == 1) {
			gameInfo.opponentId = "robot";
		}

		game.customGameSetupFinished();
	}
}
