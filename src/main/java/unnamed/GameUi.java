/*
 * Builds and drives the menu screens of a MIDP game client: one shared instance owns the text
 * fields, commands, alert and icons, and it receives every command from the screens it shows. Each
 * show method builds a screen, records its screen number in state and displays it, sometimes
 * behind the shared alert. commandAction then uses that number to pick the handler, which either
 * calls into games for server work or opens another screen. The pending field carries data from
 * one screen to the next, such as the inbox array, the open message, the recipient and the board
 * or stats title. setGames must run before the first getInstance, because the constructor reads
 * games to obtain the Display.
 */
package unnamed;

import com.calnomex.games.midp.Games;

import java.io.IOException;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Singleton command listener. Every displayed screen registers this object, so all user commands
 * arrive in commandAction.
 */
public final class GameUi implements CommandListener {
  
  // Utility declarations
  private Display display;
  /**
   * Canvas from the last showInputDialog call. onDialogOk releases it and sets it to null.
   */
  private MessageCanvas dialog;
  private List menuList;
  private Form form;
  private ChoiceGroup pollChoice;
  private Gauge timeGauge;
  /**
   * Shared popup for status text. Its timeout is Alert.FOREVER, so it stays until the user
   * dismisses it, and then the screen passed next to it in setCurrent is shown.
   */
  private Alert alert;
  /**
   * These fields are rebuilt by the register, login, compose and personal-details screens, and the
   * matching handlers read them back.
   */
  private TextField nameField, passwordField, emailField, phoneField, greetingField;
  private Command okCommand, cancelCommand;
  
  private Image registerIcon, loginIcon, helpIcon, startIcon, statsIcon,
                inboxIcon, infoIcon, prefIcon, aboutIcon, logoutIcon, exitIcon,
                unreadIcon, readIcon, wallIcon;

  // Data variables
  // Current screen, selects the handler in commandAction
  private byte state;
  // Data handed from one screen to the next
  private Object pending;

  // Board related stuff
  public byte boardType;

  /**
   * The MIDlet-side game object. It is static so the static handlers can reach it, and it must be
   * set through setGames before getInstance.
   */
  public static Games games;

  private static GameUi instance;

  /**
   * Order matters: loadIcons needs display, and createControls builds the shared alert, commands
   * and fields before any screen is shown.
   */
  private GameUi() {
    display = Display.getDisplay(games);
    loadIcons();
    createControls();

    // Screen 0 is the home menu, so the first command is routed to onHomeSelect.
    state = 0;
  }

  /**
   * Lazily creates the single instance on first call and returns the same object afterwards, until
   * release clears it.
   */
  public static GameUi getInstance() {
    if (instance == null) {
      instance = new GameUi();
      return instance;
    }

    return instance;
  }

  /**
   * Drops icons and controls so they can be garbage collected, then clears the singleton. It
   * assumes an instance exists. A later getInstance builds a fresh one.
   */
  public static void release() {
    instance.releaseIcons();
    instance.releaseControls();

    instance = null;
    System.gc();
  }

  public static void setGames(Games g) {
    games = g;
  }

  /**
   * Routes every command by the current screen number rather than by the source displayable. Each
   * show method sets state before displaying, so the handler always matches the last screen
   * opened. Numbers with no case here are ignored.
   */
  public final void commandAction(Command cmd, Displayable disp) {
    switch(state) {
      case  0: onHomeSelect(); break;
      case  2: backToHome(); break;
      case  3: onPersonalCommand(cmd); break;
      case  4: onRegisterCommand(cmd); break;
      case  5: onLoginCommand(cmd); break;
      case  7: onGameInfoCommand(cmd); break;
      case  9: onMainMenuSelect(); break;
      case 11: onInfoOk(); break;
      case 12: onExitOk(); break;
      case 15: onPreferencesCommand(cmd); break;
      case 16: onDialogOk(cmd); break;
      case 17: onLogoutCommand(cmd); break;
      case 19: onAboutBack(); break;
      case 22: onListCommand(cmd); break;
      case 23: goHome(); break;
      case 24: onInboxCommand(cmd, disp); break;
      case 25: onComposeCommand(cmd); break;
      case 26: onMessageBoxCommand(cmd, disp); break;
      case 27: onMessageCommand(cmd); break;
      case 28: onChatCommand(cmd); break;
      case 29: onBoardCommand(cmd); break;
      case 30: onBoardPostCommand(cmd, disp); break;
      case 31: onSearchCommand(cmd); break;
    }
  }

  /**
   * Shows a canvas with this listener and command both null, so the canvas is not wired to
   * commandAction and state is left unchanged.
   */
  public final void showAlertImage(String msg, byte[] img) {
    MessageCanvas alert = new MessageCanvas(null, img, msg, null);
    display.setCurrent(alert);
  }

  /**
   * Switches to screen 16 and returns the dialog canvas size as {width, height}. If cmd is null, a
   * default "OK" command is used, which is the label onDialogOk checks. A non-null msg is shown
   * first in the shared alert, and the dialog appears once it is dismissed.
   */
  public final int[] showInputDialog(String msg, String imageName, String promptText, Command cmd) {
    state = 16;

    Command dCmd = (cmd != null) ? cmd : new Command("OK", Command.OK, 1);
    
    dialog = new MessageCanvas(this, imageName, promptText, dCmd);

    if (msg == null) {
      display.setCurrent(dialog);
    }
    else {
      alert.setTitle("");
      alert.setString(msg);
      display.setCurrent(alert, dialog);
    }

    return new int[] { dialog.getWidth(), dialog.getHeight() };
  }

  /**
   * Reacts only to a command labelled "OK". It frees the dialog canvas, then asks games for the
   * server status, so any other command leaves the dialog up.
   */
  private void onDialogOk(Command cmd) {
    if (cmd.getLabel().equals("OK")) {
      dialog.release();
      dialog = null;
      System.gc();
      
      games.getServerStatus();
    }
  }

  /**
   * Screen 11. The form's OK command leads to onInfoOk. When img bytes are given, they are decoded
   * into a separate INFO alert that shows before the form.
   */
  public final void showInfo(String msg, byte[] img) {
    state = 11;
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.setCommandListener(this);
    form.setTitle("");
    form.append(new StringItem("INFO: ", msg));

    if (img == null) {
      display.setCurrent(form);
    }
    else {    
      Alert alert = new Alert("", "", Image.createImage(img, 0, img.length), AlertType.INFO);
      display.setCurrent(alert, form);
    }
  }

  /**
   * Hands control back to games to request the player name. No screen is shown here.
   */
  private static void onInfoOk() {
    games.requestPlayerName();
  }

  /**
   * Screen 9, the pre-login menu. Its entry order (register, login, help) must match the indices
   * in onMainMenuSelect.
   */
  public final void showMainMenu(String msg) {
    state = 9;
    menuList = new List("Choose option:", List.IMPLICIT); 
    menuList.setCommandListener(this);
    menuList.append("Create new account", registerIcon);
    menuList.append("Login to existing account", loginIcon);    
    menuList.append("Help", helpIcon);

    if (msg == null) {
      display.setCurrent(menuList);
    }
    else {
      alert.setTitle("");
      alert.setString(msg);
      display.setCurrent(alert, menuList);
    }
  }

  /**
   * Index 2 (Help) does not open a help screen. It redisplays this menu with the guidance text in
   * the alert.
   */
  private void onMainMenuSelect() {
    switch(menuList.getSelectedIndex()) {
      case 0: showRegister(null); break;
      case 1: showLogin(null); break;
      case 2: showMainMenu("Choose 'Register new' if you are a new player. Choose" +
                           " 'Login existing' if you have a login name and password already.");
      break;
      default:
    }
  }

  /**
   * Screen 4. Fresh fields are created each time, so earlier input is discarded. msg carries
   * validation errors from onRegisterCommand.
   */
  public final void showRegister(String msg) {
    state = 4;
    nameField = null;
    passwordField = null;
     
    nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
    passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);
    
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    form.setTitle("Create new account");
    form.append(nameField);
    form.append(passwordField);

    if (msg == null) {
      display.setCurrent(form);
    }
    else {
      alert.setTitle("");
      alert.setString(msg);
      display.setCurrent(alert, form);
    }
  }

  /**
   * Collects one line per empty field. For example, a blank name and a blank password give two
   * lines, and the form is reopened with both lines in the alert. Only when both fields are
   * non-empty is createAccount called.
   */
  private void onRegisterCommand(Command cmd) {
    StringBuffer sb = new StringBuffer(0);
    
    if (cmd == okCommand) {
      String playerName = nameField.getString();
      String pass = passwordField.getString();

      if (playerName.equals("")) sb.append("Please enter your name.\n");
      if (pass.equals("")) sb.append("Please enter password.\n");

      if (sb.toString().length() == 0) {
        games.createAccount(playerName, pass);
      }
      else {
        showRegister(sb.toString());
      }
    }
    else if (cmd == cancelCommand) {
      showMainMenu("You must create a new account or login to an existing account on the Gamenet server.");
    }
  }

  /**
   * Screen 5. It is built like the register screen, but onLoginCommand handles its commands.
   */
  public final void showLogin(String msg) {
    state = 5;

    nameField = null;
    passwordField = null;
     
    nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
    passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);

    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    form.setTitle("Login to existing account");
    form.append(nameField);
    form.append(passwordField);
  
    if (msg == null) {
      display.setCurrent(form);
    }
    else {
      alert.setTitle("");
      alert.setString(msg);
      display.setCurrent(alert, form);
    }
  }

  /**
   * Same validation as registration. An empty buffer means both fields were filled, and
   * games.login is called with them.
   */
  private void onLoginCommand(Command cmd) {
    StringBuffer sb = new StringBuffer(0);

    if (cmd == okCommand) {
      String playerName = nameField.getString();
      String pass = passwordField.getString();

      if (playerName.equals("")) sb.append("Please enter your name.\n");
      if (pass.equals("")) sb.append("Please enter password.\n");

      if (sb.toString().length() == 0) {
        games.login(playerName, pass);
      }
      else {
        showLogin(sb.toString());
      }
    }
    else if (cmd == cancelCommand) {
      showMainMenu("You must create a new account or login to an existing account on the Gamenet server.");
    }
  }

  /**
   * Screen 0, the logged-in menu. The inbox label shows unread/total counts from games, for
   * example "Inbox (2/5)". Entry order must match the indices in onHomeSelect.
   */
  public final void showHome(String msg) {
    state = 0;
    menuList = new List("Choose option:", List.IMPLICIT);
    menuList.setCommandListener(this);
    menuList.setTitle("Welcome " + games.playerName);
    menuList.append("Play Game", startIcon);
    menuList.append("See Stats", statsIcon);
    menuList.append("Inbox (" + games.unreadMessages + "/" + games.totalMessages + ")", inboxIcon);
    menuList.append("Board", wallIcon);
    menuList.append("Personal Details", infoIcon);
    menuList.append("Preferences", prefIcon);    
    menuList.append("Help", helpIcon);
    menuList.append("About", aboutIcon);
    menuList.append("Logout", logoutIcon);
    menuList.append("EXIT", exitIcon);

    if (msg == null) {
      display.setCurrent(menuList);
    }
    else {
      alert.setTitle("");
      alert.setString(msg);
      display.setCurrent(alert, menuList);
    }
  }

  /**
   * Index 1 stores the game name in pending before requesting stats, because showStats builds its
   * title from pending.
   */
  private void onHomeSelect() {
    switch(menuList.getSelectedIndex()) {
      case 0: startNewGame(); break;
      case 1: pending = games.gameName; games.requestStats(games.gameType); break;
      case 2: showInbox(null); break;
      // Opens the chat picker as screen 28, so its commands go to onChatCommand.
      case 3: showChat(null, "Board", (byte)28); break;
      case 4: games.requestPersonalDetails(); break;
      case 5: showPreferences(null); break;
      case 6: showHelp(games.description); break;
      case 7: showAbout(); break;
      case 8: showLogout(); break;
      case 9: games.quit(); break;
      default:
    }
  }

  /**
   * Shared display helper: a null or empty msg shows dis directly, and any other msg is first
   * shown in the shared alert in front of dis.
   */
  private void showScreen(Displayable dis, String msg) {
    if (msg == null || msg.equals("")) {
      display.setCurrent(dis);
    }
    else {
      alert.setTitle("");
      alert.setString(msg);
      display.setCurrent(alert, dis);
    }
  }

  /**
   * Copies the player name, game type and move timeout into a new session and makes it the current
   * game. If games.createRules returns a menu, that menu starts the session. Otherwise a game is
   * requested directly.
   */
  private static void startNewGame() {
      GameSession game = new GameSession();

      game.playerName = games.playerName;
      game.gameType = games.gameType;
      game.moveTimeout = games.moveTimeout;

      games.currentGame = game;
      GameTypeMenu rules = games.createRules();

      if (rules != null) {
        rules.start(game);
      }
      else {
        games.requestGame();
      }
  }

  /**
   * Screen 24. The loaded message array is kept in pending so onInboxCommand can map the list's
   * selected index back to a message, since entries are appended in array order.
   */
  public final void showInbox(String msg) {
    state = 24;

    ChatMessage[] list = games.loadMessages();
    pending = list;

    List inbox = new List("Inbox", Choice.IMPLICIT);

    for (int i = 0; i < list.length; i++) {
      // Read messages get readIcon and unread ones get unreadIcon. Both are null on non-colour
      // displays.
      Image icon = (list[i].read == true) ? readIcon : unreadIcon;
      inbox.append(list[i].sender, icon);
    }

    inbox.setCommandListener(this);
    inbox.addCommand(new Command("Back", Command.BACK, 1));
    inbox.addCommand(new Command("Send message", Command.SCREEN, 1));
    inbox.addCommand(new Command("Check messages", Command.SCREEN, 1));

    // The delete commands are offered only when there is at least one message.
    if (list.length > 0) {
      inbox.addCommand(new Command("Delete old", Command.SCREEN, 1));
      inbox.addCommand(new Command("Delete all", Command.SCREEN, 1));
    }

    showScreen(inbox, msg);
  }

  /**
   * Plain commands are told apart by their label, because each inbox build creates new Command
   * objects. SELECT_COMMAND, from choosing an entry, opens that message.
   */
  private void onInboxCommand(Command cmd, Displayable disp) {
    List dis = (List)disp;
    int index = dis.getSelectedIndex();

    if (cmd == List.SELECT_COMMAND) {
      showMessage( ((ChatMessage[])pending)[index] );
    }
    else if (cmd.getLabel().equals("Back")) { 
      pending = null;
      showHome(null);
    }
    else if (cmd.getLabel().equals("Send message")) {
      showComposeMessage(null, null);
    }
    else if (cmd.getLabel().equals("Check messages")) {
      // Fetches new messages for type 0. The inbox is not rebuilt here.
      games.requestMessages(true, (byte)0);
    }
    else if (cmd.getLabel().equals("Delete all")) {
      // The string returned by clearMessages is passed to showInbox as its alert text, so a null
      // or empty result shows the refreshed inbox with no alert.
      showInbox( Games.clearMessages(false) );
    }
    else if (cmd.getLabel().equals("Delete old")) {
      showInbox( Games.clearMessages(true) );
    }
  }

  /**
   * Screen 27. pending now holds this message, so Reply and Delete can act on it. saveMessage runs
   * each time a message is opened, and its returned text, if any, is shown as an alert.
   */
  private void showMessage(ChatMessage message) {
    state = 27;

    Form form = new Form("Read message");
    DateField date = new DateField("Date written:", DateField.DATE_TIME);
    date.setDate(message.sentAt);
    form.append(new StringItem("[" + message.sender + "] : ", message.text));
    form.append(date);

    form.addCommand(new Command("Back", Command.BACK, 1));
    form.addCommand(new Command("Reply", Command.SCREEN, 1));
    form.addCommand(new Command("Delete", Command.SCREEN, 1));

    pending = message;
    form.setCommandListener(this);

    String msg = Games.saveMessage(message);
    showScreen(form, msg);
  }

  /**
   * Reply pre-fills the recipient with the original sender. Delete removes the message by its
   * recordId and reopens the inbox with the returned text as alert.
   */
  private void onMessageCommand(Command cmd) {
    ChatMessage msg = (ChatMessage)pending;

    if (cmd.getLabel().equals("Reply")) { 
      showComposeMessage(null, msg.sender);
    }
    else if (cmd.getLabel().equals("Delete")) {
      showInbox( Games.deleteMessage(msg.recordId) ); 
    }
    else if (cmd.getLabel().equals("Back")) {
      showInbox(null);
    }
  }

  /**
   * Screen 25, the recipient step. sender pre-fills the To field when replying, and the message
   * text is typed later in showMessageBox.
   */
  public final void showComposeMessage(String msg, String sender) {
    state = 25;
    nameField = null;

    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    form.setTitle("Send message");

    nameField = new TextField("To:", (sender == null ? "" : sender), 16, TextField.EMAILADDR);

    form.append(nameField);
    showScreen(form, msg);
  }

  /**
   * Any command other than Cancel counts as confirmation. A non-empty recipient is kept in pending
   * for onMessageBoxCommand, and an empty one reopens this form with a prompt.
   */
  private void onComposeCommand(Command cmd) {
    if (cmd == cancelCommand) {
      showInbox(null);
    }
    else {
      if (nameField.getString() != null && !nameField.getString().equals("")) {
        pending = nameField.getString();
        showMessageBox(null);
      }
      else {
        showComposeMessage("Please enter the message recipient.", null);
      }
    }
  }

  /**
   * Screen 26. A text box of up to 500 characters whose Send command is built here, while Cancel
   * is the shared cancelCommand.
   */
  private void showMessageBox(String msg) {
    state = 26;
    
    Displayable dis = new TextBox("New message", "", 500, TextField.ANY);
    dis.addCommand(new Command("Send", Command.OK, 1));
    dis.addCommand(cancelCommand);
    dis.setCommandListener(this);
    showScreen(dis, msg);
  }

  /**
   * Uses the recipient from pending and stamps the message with the current time and the player
   * name. After sendMessage, no new screen is set here. An empty text box reopens itself with a
   * prompt.
   */
  private void onMessageBoxCommand(Command cmd, Displayable disp) {
    if (cmd == cancelCommand) {
      pending = null;
      showInbox(null);
    }
    else {
      TextBox box = (TextBox)disp;

      if (box.getString() != null && !box.getString().equals("")) {
        ChatMessage message = new ChatMessage();
        message.recipient = (String)pending;
        message.text = box.getString();
        message.sentAt = new Date();
        message.sender = games.playerName;
        games.sendMessage(message, true, (byte)0);
        pending = null;
      }
      else {
        showMessageBox("Please enter the message text.");
      }
    }
  }

  /**
   * Screen 7, shown before a game starts. An opponent named "robot" gets the bundled /res/r.png.
   * Others get the supplied image bytes, or /res/n.png when none are given. If a resource fails to
   * load, the image is left out.
   */
  public final void showGameInfo(GameSession game, byte[] image, String sayText) {
    state = 7;
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    form.setTitle("New game info");
    form.append(new StringItem("Opponent's name: ", game.opponentName));
    
    if (game.opponentName.equals("robot")) {
      try { form.append(new ImageItem("", Image.createImage("/res/r.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null)); }
      catch (IOException e) {}
    }
    else {
      if (image != null) {
        form.append(new ImageItem("", Image.createImage(image, 0, image.length), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
      }
      else {
        try { form.append(new ImageItem("", Image.createImage("/res/n.png"), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null)); }
        catch (IOException e) {}
      }
    }

    form.append(new StringItem("Opponent says: ", sayText));
    form.append(new StringItem("Opponent's rating: ", Integer.toString(game.opponentRating)));

    // Side and move time are listed only when games.enabled is true. A side value of 127 is shown
    // as "You", and any other value as "Opponent".
    if (games.enabled) {
      form.append(new StringItem("First move: ", game.side == 127 ? "You " : "Opponent "));
      form.append(new StringItem("Time limit for move: ", Integer.toString(game.moveTimeout) + " sec"));
    }

    display.setCurrent(form);
  }

  /**
   * OK confirms the game through games. Cancel abandons it and returns home. Any other command
   * does nothing.
   */
  private void onGameInfoCommand(Command cmd) {
    if (cmd == okCommand) {
      games.confirmGame();
    }
    else if (cmd == cancelCommand) {
      games.abandonGame();
      showHome(null);
    }
  }

  /**
   * The canvas is started on its own thread before it is displayed. It is given games rather than
   * this listener, so it does not change state.
   */
  public final void runServerCall(String msg, PacketSender req, boolean persistentReq) {
    BouncingCanvas alertDialog = new BouncingCanvas(games, msg, req, persistentReq);
    Thread t = new Thread(alertDialog);

    t.start();
    display.setCurrent(alertDialog);
  }

  /**
   * Screen 31. The prompt is the caller's text followed by "Continue searching?".
   */
  public final void showContinueSearch(String msg) {
    state = 31;
		form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    form.append(msg + " " + "Continue searching?");
    display.setCurrent(form);
  }

  /**
   * OK resets the current game through games. Any other command returns home.
   */
  private void onSearchCommand(Command cmd) {
    if (cmd == okCommand) {
      games.resetCurrentGame();
    }
    else {
      showHome(null);
    }
  }

  /**
   * Screen 12. Its own OK command leads to onExitOk, which quits.
   */
  public final void showExit(String msg) {
    state = 12;
    Form f = new Form("EXIT");
    f.append(new StringItem("EXIT", msg));
    f.addCommand( new Command("OK", Command.OK, 1) );
    f.setCommandListener(this);
    display.setCurrent(f);
  }

  private static void onExitOk() {
    games.quit();
  }

  /**
   * Screen 15. If reading the current settings throws, both default to 0, so the gauge starts at 0
   * and Slow is selected unless the fast period is also 0. The gauge is interactive with a maximum
   * of 60.
   */
  private void showPreferences(String msg) {
    state = 15;
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);
    int maxMoveTime = 0;
    int frequency = 0;

    try {
      maxMoveTime = games.getMinMoveTimeout();
      frequency = games.getMinPollFrequency();
    }
    catch (Exception e) {}

    timeGauge = new Gauge("Max move time", true, 60, maxMoveTime);
    pollChoice = new ChoiceGroup("Move check period", Choice.EXCLUSIVE, new String[] { "Fast ", "Slow " }, null);

    if (frequency == games.getPollPeriodFast()) {
      pollChoice.setSelectedIndex(0, true);
    }
    else {
      pollChoice.setSelectedIndex(1, true);
    }

    form.setTitle("Preferences");
    form.append(timeGauge);
    form.append(pollChoice);
    
    showScreen(form, msg);
  }

  /**
   * On OK, the gauge value and the period for the chosen option (index 0 fast, index 1 slow) are
   * saved and then applied. A failure shows home with an error and returns early. Cancel falls
   * through, clears the controls and returns home.
   */
  private void onPreferencesCommand(Command cmd) {
    if (cmd == okCommand) {
      int moveTime = timeGauge.getValue();
      short frequency = (pollChoice.getSelectedIndex() == 0) ? games.getPollPeriodFast() : games.getPollPeriodSlow();

      try {
        games.saveMatchSettings(moveTime, frequency, false);
        games.applyStoredSettings();
      }
      catch (Exception e) {
        showHome("Application error!");
        return;
      }
    }

    timeGauge = null;
    pollChoice = null;

    showHome(null);
  }

  /**
   * Screen 3. New fields are filled with the given values. Image bytes are decoded for display,
   * and without them /res/n.png is shown with an upload hint, or nothing if loading fails.
   */
  public final void showPersonalDetails(String msg, String email, String phone, String greeting, byte[] img) {
    state = 3;

    emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
    phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
    greetingField = new TextField("Enter your greeting:", "", 64, TextField.ANY);

    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);

    emailField.setString(email);
    phoneField.setString(phone);
    greetingField.setString(greeting);
     
    form.setTitle("Personal Details");
    form.append(emailField);
    form.append(phoneField);
    form.append(greetingField);

    if (img != null) {
      form.append(new ImageItem("Your image: ", Image.createImage(img, 0, img.length), ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    }
    else {
      try {
        Image imgN = Image.createImage("/res/n.png");
        form.append(new ImageItem("No image: ", imgN, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
        form.append("Upload your image at www.gamenet.example, it is displayed to your opponent before every game.");
      }
      catch (IOException e) {}
    }
   
    showScreen(form, msg);
  }

  /**
   * OK sends the three field values through games, and no screen is set here. Any other command
   * returns home.
   */
  private void onPersonalCommand(Command cmd) {
    if (cmd == okCommand) {
      String email = emailField.getString();
      String phone = phoneField.getString();
      String greeting = greetingField.getString();

      games.sendPersonalDetails(email, phone, greeting);
    }
    else {
      showHome(null);
    }
  }

  /**
   * Sets state to the caller's screen number (28 from the home menu). The three entries must line
   * up with the arrays in onChatCommand.
   */
  private void showChat(String msg, String label, byte type) {
    state = type;
    menuList = new List(label, Choice.IMPLICIT, new String[] { "Main chat", "News", games.gameName }, null);
    menuList.setCommandListener(this);
    menuList.addCommand(new Command("Back", Command.BACK, 1));
    showScreen(menuList, msg);
  }

  /**
   * The selected index picks both the title, kept in pending for showBoard, and the type byte sent
   * with the request. Index 2 uses games.gameName and games.gameType.
   */
  private void onChatCommand(Command cmd) {
    int index = menuList.getSelectedIndex();

    if (cmd.getLabel().equals("Back")) { 
      showHome(null);
    }
    else {
      String[] s = new String[] { "Main chat", "News", games.gameName };
      pending = s[index];
      byte[] typ = new byte[] { (byte)0xff, (byte)0xfe, games.gameType };
      games.requestMessages(false, typ[index]);
    }
  }

  /**
   * Screen 29. The title is built from the name that onChatCommand left in pending, and each post
   * is appended as one "[sender] : text" item.
   */
  public final void showBoard(ChatMessage[] board) {
    state = 29;
    Form f = new Form( ((String)pending) + " " + "Board" );
    f.setCommandListener(this);

    for (int i = 0; i < board.length; i++) {
      f.append(
        new StringItem(
          "[" + board[i].sender + "] : ", board[i].text + "\n"
        )
      );
    }

    f.addCommand(new Command("Back", Command.BACK, 1));
    f.addCommand(new Command("Send", Command.SCREEN, 1));

    showScreen(f, null);
  }

  /**
   * Send opens the post box. Any other command, including Back, returns home.
   */
  private void onBoardCommand(Command cmd) {
    if (cmd.getLabel().equals("Send")) { 
      showBoardPost(null);
    }
    else {
      showHome(null);
    }
  }

  /**
   * Screen 30. A text box like the message box, but its commands are handled by
   * onBoardPostCommand.
   */
  private void showBoardPost(String msg) {
    state = 30;
    
    Displayable dis = new TextBox("New message", "", 500, TextField.ANY);
    dis.addCommand(new Command("Send", Command.OK, 1));
    dis.addCommand(cancelCommand);
    dis.setCommandListener(this);
    showScreen(dis, msg);
  }

  /**
   * Posts the text with an empty recipient and the current time, using the public boardType field
   * as the message type. Any other command returns home.
   */
  private void onBoardPostCommand(Command cmd, Displayable disp) {
    if (cmd.getLabel().equals("Send")) {
			TextBox box = (TextBox)disp;
			ChatMessage message = new ChatMessage(games.playerName, "", box.getString(), new Date());
      games.sendMessage(message, false, boardType);
    }
    else {
      showHome(null);
    }
  }

  /**
   * Back returns home, and any other command shows the game description as help.
   */
  private void onListCommand(Command cmd) {
    if (cmd.getLabel().equals("Back")) {
      showHome(null);
    }
    else {
      showHelp(games.description);
    }
  }

  /**
   * Screen 23. Its OK command leads to goHome.
   */
  private void showHelp(String s) {
    state = 23;
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.setCommandListener(this);
    form.setTitle("Help");
    form.append( new StringItem("", s) );
    display.setCurrent(form);
  }

  private void goHome() {
    showHome(null);
  }

	/**
	 * Screen 2. The title uses the game name that onHomeSelect stored in pending. OK returns home
	 * through backToHome.
	 */
	public final void showStats(String msg, int score) {
		state = 2;
		form = null;
		form = new Form("");
		form.addCommand(okCommand);
		form.setCommandListener(this);
		form.setTitle( ((String)pending) + " " + "Statistics" );

		form.append(new StringItem("Points: ", Integer.toString(score)));

    form.append(new StringItem("More: ", "For more stats use your phone to visit http://mobile.gamenet.example"));
    showScreen(form, msg);
	}  

	private void backToHome() {
		showHome(null);
	}

  /**
   * Screen 19. It shows the game name, major version and build date from games, and OK returns
   * home.
   */
  private void showAbout() {
    state = 19;
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.setCommandListener(this);
    form.setTitle("About");
    form.append(new StringItem("Game name: ", games.gameName));
    form.append(new StringItem("Version: ", Integer.toString(Games.getMajorVersion())));
    form.append(new StringItem("Released: ", Games.getBuildDate()));
    form.append(new StringItem("More: ", "Check out http://mobile.gamenet.example" +
                " from your mobile phone for more free games, high scores and more. Don't" +
                " forget to check www.gamenet.example for latest news."));
    display.setCurrent(form);
  }

  private void onAboutBack() {
    showHome(null);
  }

  /**
   * Screen 17. It asks before the stored login details are erased.
   */
  private void showLogout() {
    state = 17;
    form = null;
    form = new Form("");
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
    form.setCommandListener(this);

    form.setTitle("Logout");
    form.append(new StringItem("INFO: ", "Erase your login information? (only if you need to change login name)"));

    display.setCurrent(form);
  }

  /**
   * On OK, stores an empty player id, reloads it and goes back to the pre-login menu. If either
   * call throws, home is shown with an error instead.
   */
  private void onLogoutCommand(Command cmd) {
    if (cmd == okCommand) {
      try {
        games.setPlayerId("");
        games.loadPlayerId();
        showMainMenu("You must create a new account or login to an existing account on the Gamenet server.");
      }
      catch(Exception e) {
        showHome("Application error!");
      }
    }
    else {
      showHome(null);
    }
  }

  /**
   * Builds the shared controls the screens reuse. The alert's FOREVER timeout makes every status
   * message wait for the user.
   */
  private void createControls() {
    loadIcons();

    nameField = new TextField("Enter name:", "", 16, TextField.EMAILADDR);
    passwordField = new TextField("Enter password:", "", 16, TextField.PASSWORD);
    emailField = new TextField("Enter your email:", "", 32, TextField.ANY);
    phoneField = new TextField("Enter your phone:", "", 32, TextField.PHONENUMBER);
    greetingField = new TextField("Enter your greeting:", "", 64, TextField.ANY);

    alert = new Alert("Connecting..");
    alert.setTimeout(Alert.FOREVER);

    okCommand = new Command("OK", Command.OK, 1);
    cancelCommand = new Command("Cancel", Command.CANCEL, 1);

    menuList = new List("", List.IMPLICIT);
    menuList.setCommandListener(this);

    form = new Form("");
    form.setCommandListener(this);
    form.addCommand(okCommand);
    form.addCommand(cancelCommand);
  }

  /**
   * Icons are loaded only on colour displays. Otherwise they stay null and list entries show text
   * only. If one image fails to load, that icon and the ones after it stay null.
   */
  private void loadIcons() {
    if (display.isColor() == true) {
      try {

        registerIcon = Image.createImage("/res/i/reg.png");
        loginIcon = Image.createImage("/res/i/login.png");
        helpIcon = Image.createImage("/res/i/help.png");
        startIcon = Image.createImage("/res/i/start.png");
        statsIcon = Image.createImage("/res/i/stats.png");
        inboxIcon = Image.createImage("/res/i/inbox.png");
        infoIcon = Image.createImage("/res/i/info.png");
        prefIcon = Image.createImage("/res/i/pref.png");
        aboutIcon = Image.createImage("/res/i/about.png");
        logoutIcon = Image.createImage("/res/i/logout.png");
        exitIcon = Image.createImage("/res/i/exit.png");
        unreadIcon = Image.createImage("/res/i/unread.png");
        readIcon = Image.createImage("/res/i/read.png");
        wallIcon = Image.createImage("/res/i/wall.png");
      }
      catch (IOException e) {}
    }
  }

  /**
   * Clears every shared control reference and the icons so memory can be reclaimed. It is called
   * only from release.
   */
  private void releaseControls() {
    releaseIcons();
    nameField = null;
    passwordField = null;
    emailField = null;
    phoneField = null;
    greetingField = null;
    alert = null;
    okCommand = null;
    cancelCommand = null;
    menuList = null; 
    form = null;
    System.gc();
  }

  /**
   * Nulls all icon images and requests a collection. It runs both directly from release and again
   * through releaseControls.
   */
  private void releaseIcons() {
    registerIcon = null;
    loginIcon = null;
    helpIcon = null;
    startIcon = null;
    statsIcon = null;
    inboxIcon = null;
    infoIcon = null;
    prefIcon = null;
    aboutIcon = null;
    logoutIcon = null;
    exitIcon = null;
    unreadIcon = null;
    readIcon = null;
    wallIcon = null;
    System.gc();
  }
}
