/*
 * Starts the game server with a notice text and an image on a free port and checks the start path.
 * After the splash come an alert carrying the image, then the notice, then the main menu. After a
 * new computer game is accepted, the advertisement canvas shows before the board.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import server.GameServer;

public class StatusJobsTest {
  @BeforeClass
  public static void launch() throws Exception {
    // Port 0 yields a free port, which is closed again so the server can bind it.
    ServerSocket free = new ServerSocket(0);
    int port = free.getLocalPort();
    free.close();
    GameServer.main(new String[] { Integer.toString(port), "--notice", "Back at noon.", "--image",
        "src/main/resources/res/r.png" });
    start(port);
  }

  @Test
  public void noticeWithItsImageThenTheAdvertisementBeforeTheNextGame() throws Exception {
    select("Play Game");
    waitFor("presents");
    press(Canvas.FIRE);
    assertNotNull(((Alert) screen(Alert.class)).getImage());
    command("OK");
    waitFor("INFO: Back at noon.");
    command("OK");
    waitFor("Create new account");
    createAccount();
    select("Play Game");
    select("Computer AI");
    waitFor("New game info");
    command("OK");
    // the advertisement shows for two seconds before the board
    int i = 0;
    // Checks every 20 ms, well inside the two seconds, so the advertisement is not missed; the
    // 500-try cap makes the assert below fail instead of hanging.
    while (i++ < 500 && !current().getClass().getName().equals("unnamed.MessageCanvas")) {
      Thread.sleep(20);
    }
    assertTrue(i < 500);
    awaitBoard();
  }
}
