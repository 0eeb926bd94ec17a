package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

/**
 * Test helper: the MIDlet suite in MicroEmulator's Headless host, against the stand-in game
 * server, driven as a user drives it: screens are found by their title or text, list entries
 * selected, commands fired and keys pressed.
 */
public final class Phone {
  /** Starts the stand-in server and the MIDlet: the MobileRated start menu shows. */
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port, and the chosen port is read back.
    start(new GameServer().start(0).getAddress().getPort());
  }

  /** Starts the MIDlet with the game server at the given port. */
  public static void start(int serverPort) throws Exception {
    // Every HTTP request the MIDlet makes goes through this proxy, whatever host it names, so it
    // lands on the local game server. This must be set before the MIDlet starts.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(serverPort));
    Headless.main(new String[] { "unnamed.Connect" });
    waitFor("MobileRated");
  }

  /**
   * Null before the MIDlet runs and after it has gone.
   */
  public static Displayable current() {
    if (MIDletBridge.getCurrentMIDlet() == null) {
      return null;
    }
    return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
  }

  /** The title, or for an alert or a canvas its text, of the screen shown. */
  public static String text(Displayable d) {
    if (d instanceof Alert) {
      return ((Alert) d).getString();
    }
    if (d instanceof Form) {
      Form f = (Form) d;
      // String.valueOf turns a null title into "null" instead of throwing. Each item adds a space,
      // its label and then its text with no gap, e.g. " Enter your phone:555".
      StringBuffer sb = new StringBuffer(String.valueOf(f.getTitle()));
      for (int i = 0; i < f.size(); i++) {
        sb.append(' ').append(f.get(i).getLabel());
        if (f.get(i) instanceof StringItem) {
          sb.append(((StringItem) f.get(i)).getText());
        }
        if (f.get(i) instanceof TextField) {
          sb.append(((TextField) f.get(i)).getString());
        }
      }
      return sb.toString();
    }
    if (d instanceof Canvas) {
      // Both fields are read by reflection; a canvas without them gives "nullnull".
      return String.valueOf(field(d, "label")) + String.valueOf(field(d, "message"));
    }
    if (d instanceof List) {
      StringBuffer sb = new StringBuffer(String.valueOf(d.getTitle()));
      for (int i = 0; i < ((List) d).size(); i++) {
        sb.append(' ').append(((List) d).getString(i));
      }
      return sb.toString();
    }
    return d == null ? "" : String.valueOf(d.getTitle());
  }

  static Object field(Object o, String name) {
    // Walks up the superclasses, since the field may be declared on a parent. A class without it
    // is skipped, and null comes back when no class has it.
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      }
      catch (Exception e) {
      }
    }
    return null;
  }

  /** Waits until a screen whose text holds the given text shows; alerts on the way are returned too. */
  public static Displayable waitFor(String expected) throws Exception {
    // Waits at most 30 s. The text is matched as a substring, so any screen holding it matches, an
    // alert as well.
    long end = System.currentTimeMillis() + 30000;
    while (System.currentTimeMillis() < end) {
      Displayable d = current();
      if (d != null && text(d).indexOf(expected) >= 0) {
        return d;
      }
      Thread.sleep(100);
    }
    fail("no screen with \"" + expected + "\", shown: " + text(current()));
    return null;
  }

  /** Waits until a screen of the given kind, not an alert unless that kind is asked, shows. */
  public static Displayable screen(Class kind) throws Exception {
    for (int i = 0; i < 300; i++) {
      Displayable d = current();
      // Alerts are skipped unless asked for, so an alert shown over a form does not count as that
      // form.
      if (kind.isInstance(d) && (kind == Alert.class || !(d instanceof Alert))) {
        return d;
      }
      Thread.sleep(100);
    }
    fail("no " + kind + " shown: " + text(current()));
    return null;
  }

  private static CommandListener listener(Displayable d) throws Exception {
    // MIDP has no public getter for a screen's listener, so MicroEmulator's own method is called
    // by reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommandListener");
    m.setAccessible(true);
    return (CommandListener) m.invoke(d);
  }

  private static void fire(final Displayable d, final Command c) throws Exception {
    final CommandListener l = listener(d);
    // The host calls a listener on its own thread, never on the caller's.
    Thread t = new Thread() {
      public void run() {
        l.commandAction(c, d);
      }
    };
    t.start();
    // Waits at most 2 s, so a blocking listener cannot hang the test; it may still be running
    // afterwards.
    t.join(2000);
  }

  /** Selects the entry of the list shown. */
  public static void select(String entry) throws Exception {
    List list = (List) screen(List.class);
    for (int i = 0; i < list.size(); i++) {
      // Entries match by prefix, so "Inbox (0/0)" can be chosen by a shorter name; the first match
      // wins.
      if (list.getString(i).startsWith(entry)) {
        list.setSelectedIndex(i, true);
        fire(list, List.SELECT_COMMAND);
        // Waits up to 10 s for the list to be replaced.
        for (int j = 0; j < 100 && current() == list; j++) {
          Thread.sleep(100);
        }
        return;
      }
    }
    fail("no entry " + entry + " in " + list.getTitle());
  }

  /** Fires the command of the screen shown that has the given label; an alert is dismissed. */
  public static void command(String label) throws Exception {
    Displayable d = current();
    if (d instanceof Alert) {
      fire(d, Alert.DISMISS_COMMAND);
      // Waits with no time limit until the alert has gone.
      while (current() == d) {
        Thread.sleep(50);
      }
      return;
    }
    // The command list is read by reflection too, as MIDP has no getter for it.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    Vector commands = (Vector) m.invoke(d);
    for (int i = 0; i < commands.size(); i++) {
      Command c = (Command) commands.elementAt(i);
      if (c.getLabel().equals(label)) {
        fire(d, c);
        return;
      }
    }
    fail("no command " + label + " on " + text(d));
  }

  /** Fills the text fields of the form, or the text box, shown. */
  public static void type(String[] texts) throws Exception {
    Displayable d = screen(Screen.class);
    if (d instanceof TextBox) {
      ((TextBox) d).setString(texts[0]);
      return;
    }
    Form f = (Form) d;
    // Strings go to the text fields in order, and other items are skipped. Extra strings are
    // ignored, and extra fields keep their text.
    for (int i = 0, j = 0; i < f.size() && j < texts.length; i++) {
      if (f.get(i) instanceof TextField) {
        ((TextField) f.get(i)).setString(texts[j++]);
      }
    }
  }

  /** Presses the key of a game action on the canvas shown, as the host's keypad does. */
  public static void press(int gameAction) throws Exception {
    int key = ((Canvas) screen(Canvas.class)).getKeyCode(gameAction);
    // Goes through the host's display, so the key reaches the canvas shown as a keypad press
    // would.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    // Gives the MIDlet time to handle the key.
    Thread.sleep(100);
  }

  /** The game's controller behind the board shown. */
  public static Object match() throws Exception {
    return field(screen(Canvas.class), "controller");
  }

  /** Whether the game's board shows (the MIDlet's classes are MicroEmulator's own copies). */
  public static boolean onBoard() {
    return current() != null && current().getClass().getName().equals("unnamed.BoardCanvas");
  }

  public static void awaitBoard() throws Exception {
    for (int i = 0; i < 300 && !onBoard(); i++) {
      Thread.sleep(100);
    }
    assertTrue(text(current()), onBoard());
  }

  /** The cells of the board shown: 0 empty, 127 the first mover's stone, 1 the other's. */
  public static byte[][] board() throws Exception {
    // Reads controller.model.board by reflection.
    return (byte[][]) field(field(match(), "model"), "board");
  }

  /** The column of the cursor on the board shown. */
  public static int cursor() throws Exception {
    // Element 1 of the move buffer holds the column.
    return ((byte[]) field(match(), "moveBuffer"))[1];
  }

  /** The stones on the board shown. */
  public static int stones() throws Exception {
    byte[][] board = board();
    int n = 0;
    for (int i = 0; i < board.length; i++) {
      for (int j = 0; j < board[i].length; j++) {
        n += board[i][j] != 0 ? 1 : 0;
      }
    }
    return n;
  }

  /** From the MobileRated start menu through the splash to the main menu or the home screen. */
  public static void playGame(String expected) throws Exception {
    select("Play Game");
    // Waits for the splash screen, which FIRE then skips.
    waitFor("presents");
    press(Canvas.FIRE);
    waitFor(expected);
  }

  /** From the main menu: creates the account "ann", which the home screen welcomes. */
  public static void createAccount() throws Exception {
    select("Create new account");
    type(new String[] { "ann", "secret" });
    command("OK");
    waitFor("Welcome ann");
  }
}
