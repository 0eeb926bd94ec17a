/*
 * Walks the home screen's menus while logged in. The inbox sends a message to the account itself,
 * then reads, refreshes and deletes it. The main chat board takes a post while the news board
 * stays empty. Personal details are sent and then shown again. A multiplayer search runs one
 * animation thread, and Stop leaves it. Preferences keep their values and change the move time
 * limit shown for the next game. Each test ends back on the home list, so they share one session
 * without a fixed order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import java.util.Iterator;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class HomeJobsTest {
  @BeforeClass
  public static void launch() throws Exception {
    start();
    playGame("Create new account");
    createAccount();
  }

  @Test
  public void inboxSendCheckReadAndDelete() throws Exception {
    // Entries are matched by prefix, and the counts here show that the inbox starts empty.
    select("Inbox (0/0)");
    command("Send message");
    waitFor("To:");
    // OK with the recipient left blank is refused first; the alert is dismissed before the name is
    // typed.
    command("OK");
    waitFor("Please enter the message recipient.");
    command("OK");
    type(new String[] { "ann" });
    command("OK");
    waitFor("New message");
    type(new String[] { "note to self" });
    command("Send");
    // The list shown after Send holds exactly the one message just sent to this account itself.
    List inbox = (List) waitFor("Inbox ann");
    assertEquals(1, inbox.size());
    select("ann");
    waitFor("note to self");
    command("Back");
    waitFor("Inbox ann");
    command("Check messages");
    waitFor("Inbox ann");
    command("Delete all");
    waitFor("Inbox");
    command("Back");
    waitFor("Inbox (0/0)");
  }

  @Test
  public void boardPostThenRead() throws Exception {
    select("Board");
    select("Main chat");
    waitFor("Main chat Board");
    command("Send");
    waitFor("New message");
    type(new String[] { "hello all" });
    command("Send");
    waitFor("[ann] : hello all");
    command("Back");
    select("Board");
    select("News");
    Form news = (Form) waitFor("News Board");
    // Nothing was posted to News, so its form has no items.
    assertEquals(0, news.size());
    command("Back");
    waitFor("Welcome ann");
  }

  @Test
  public void personalDetailsAreSentAndShownAgain() throws Exception {
    select("Personal Details");
    waitFor("Enter your greeting:");
    type(new String[] { "ann@example.org", "555", "hi there" });
    command("OK");
    waitFor("Welcome ann");
    select("Personal Details");
    waitFor("ann@example.org Enter your phone:555 Enter your greeting:hi there");
    command("Cancel");
    waitFor("Welcome ann");
  }

  /** The threads that animate a searching screen. */
  private static int animations() {
    // Counts matching frames across the stacks of all live threads. The class is compared by name
    // because the MIDlet's classes are the emulator's own copies.
    int n = 0;
    for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
      StackTraceElement[] stack = (StackTraceElement[]) i.next();
      for (int j = 0; j < stack.length; j++) {
        if (stack[j].getClassName().equals("unnamed.BouncingCanvas") && stack[j].getMethodName().equals("run")) {
          n++;
        }
      }
    }
    return n;
  }

  @Test
  public void searchingAnimatesOnceAndStopAbandons() throws Exception {
    select("Play Game");
    select("MultiPlayer");
    waitFor("Searching..");
    // Half a second lets the animation thread start; a count of exactly one shows that entering
    // the search started no second one.
    Thread.sleep(500);
    assertEquals(1, animations());
    command("Stop");
    waitFor("Welcome ann");
  }

  @Test
  public void preferencesAreKeptAndApplied() throws Exception {
    select("Preferences");
    Form form = (Form) waitFor("Preferences");
    ((Gauge) form.get(0)).setValue(30);
    ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
    command("OK");
    select("Preferences");
    form = (Form) waitFor("Preferences");
    // Reopening the form must show the saved gauge value 30 and choice 1.
    assertEquals(30, ((Gauge) form.get(0)).getValue());
    assertEquals(1, ((ChoiceGroup) form.get(1)).getSelectedIndex());
    command("Cancel");
    select("Play Game");
    select("Computer AI");
    // The choice made above shows up as a 90 second move limit on the next new-game screen, which
    // Cancel then leaves.
    waitFor("Time limit for move: 90 sec");
    command("Cancel");
    waitFor("Welcome ann");
  }
}
