/*
 * Plays against the computer opponent through the Phone helper, in one shared session that the
 * tests hand on in name order. A dropped stone must be answered. Chat from the in-game menu must
 * leave the board showing. Giving up opens the end menu, whose Play again asks for the same
 * opponent. A game played out shows a win or a loss, and the stats then count it together with the
 * earlier give-up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
  @BeforeClass
  public static void launch() throws Exception {
    start();
    playGame("Create new account");
    createAccount();
  }

  private static void startAgainstTheComputer() throws Exception {
    select("Play Game");
    select("Computer AI");
    waitFor("New game info");
    waitFor("robot");
    command("OK");
    awaitBoard();
  }

  /**
   * Polls for up to about 10 seconds (100 times 100 ms) because the opponent's stone comes in
   * later, then asserts the exact count, so an extra stone fails too.
   */
  private static void awaitStones(int n) throws Exception {
    for (int i = 0; i < 100 && stones() < n; i++) {
      Thread.sleep(100);
    }
    assertEquals(n, stones());
  }

  @Test
  public void a_droppedStoneIsAnsweredAndChatLeavesTheGameOn() throws Exception {
    startAgainstTheComputer();
    press(Canvas.RIGHT);
    press(Canvas.FIRE);
    awaitStones(2);

    press(Canvas.GAME_A);
    select("Send message");
    type(new String[] { "good luck" });
    command("OK");
    waitFor("good luck");
    // This Send message is a command on the chat screen just shown. Its Cancel goes back to the
    // board without sending, which Show chat confirms by listing just the first text.
    command("Send message");
    waitFor("Send message");
    type(new String[] { "not sent" });
    command("Cancel");
    awaitBoard();
    press(Canvas.GAME_A);
    select("Show chat");
    assertEquals("Show chat [ann] : good luck", text(waitFor("good luck")));
    command("OK");
    awaitBoard();
    press(Canvas.FIRE);
    awaitStones(4);
  }

  @Test
  public void b_givingUpShowsTheEndMenuAndPlayAgainAsksTheSameOpponent() throws Exception {
    press(Canvas.GAME_A);
    select("Give up");
    waitFor("Play again");
    select("Play again");
    waitFor("New game info");
    waitFor("robot");
    command("Cancel");
    waitFor("Welcome ann");
  }

  @Test
  public void c_aGamePlayedToItsEndShowsTheServersResultAndCountsInTheStats() throws Exception {
    startAgainstTheComputer();
    while (onBoard()) {
      int stones = stones();
      if (stones % 2 == 0) {
        // this player moves first: drop into the leftmost open column
        byte[][] board = board();
        // Row 0 is the top row, so a nonzero cell there marks a full column; the scan stops at the
        // first open one.
        int column = 0;
        while (board[0][column] != 0) {
          column++;
        }
        // LEFT is pressed once for each column the cursor stands to the right of the target
        // column.
        for (int i = cursor(); i > column; i--) {
          press(Canvas.LEFT);
        }
        press(Canvas.FIRE);
      }
      // Without this pause the loop would fire again before the opponent's answer raised the stone
      // count.
      Thread.sleep(200);
    }
    String result = text(waitFor("You"));
    assertTrue(result, result.startsWith("You won!") || result.startsWith("You lost."));
    press(Canvas.FIRE);
    select("Main menu");
    select("See Stats");
    // the game given up before counts as lost
    waitFor(result.startsWith("You won!") ? "Won 1, lost 1" : "Won 0, lost 2");
    command("OK");
    waitFor("Connect4 Statistics Points: " + (result.startsWith("You won!") ? 1 : 0));
  }
}
