package com.calnomex.games.midp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ChatMessage;
import unnamed.GameController;
import unnamed.GameSession;
import unnamed.GameTypeMenu;
import unnamed.GameUi;
import unnamed.MobileRated;
import unnamed.Packet;
import unnamed.PacketInput;
import unnamed.PacketSender;
import unnamed.RequestWorker;
import unnamed.Transferable;

/**
 * Base MIDlet of the networked turn based games. It keeps the player's preferences, the inbox
 * messages and the advertisement image in record stores and runs the request and response
 * exchange with the game server.
 *
 * <p>A game subclasses this class and implements {@link #playGame}.
 */
abstract public class Games
    extends MIDlet {
  /**
   * The number of unread inbox messages found on the local device.
   */
  public byte unreadMessages;
  /**
   * The total number of inbox messages stored on local device.
   */
  public byte totalMessages;

  private Object gameLock = new Object();

  /**
   * The game currently being set up or played.
   */
  public GameSession currentGame;

  /**
   * The player's id, kept in the preferences.
   */
  public String playerId = "";

  /**
   * The player's name, as the server gave it.
   */
  public String playerName;

  private Vector outQueue = new Vector(2);
  private Vector inQueue = new Vector(2);

  /**
   * The move timeout sent to the server with each game request.
   */
  public int moveTimeout;

  private int pollPeriod;
  private boolean aiAvailable = false;
  private boolean startingSession = true;

  /**
   * The name of the game.
   */
  public String gameName;
  /**
   * The game type id.
   */
  public byte gameType;
  /**
   * The game description.
   */
  public String description;

  private Display display;

  public boolean enabled = true;
  private boolean started;

  private int[] screenSize;
  private long advertisementImageId;

  //for prefs storage
  private Hashtable preferences;

  /**
   * Creates a Games instance.
   * @param gameName - the name of the game.
   * @param gameType - the game type id.
   * @param description - the game description.
   */
  public Games(String gameName, byte gameType, String description) {
    // The UI is told about this instance before any screen is built.
    GameUi.setGames(this);
    this.gameName = gameName;
    this.gameType = gameType;
    this.description = description;
  }

  public void startApp() {
    // startApp runs again when the MIDlet resumes, and this guard keeps the setup from running
    // twice.
    if (started) {
      return;
    }
    applyStoredSettings();

    display = Display.getDisplay(this);
    MobileRated.mr_startApp(this);
    started = true;
  }

  /**
   * Starts the request worker and shows the start screen.
   */
  public final void initServices() {
    // The worker shares the outgoing and incoming queues with every PacketSender created here.
    new RequestWorker(this, outQueue, inQueue).start();
    screenSize = GameUi.getInstance().showInputDialog(
        null, "/res/calnomex2.png", "presents", null);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean boo) {
  }

  /**
   * Destroys and exits the application.
   */
  public final void quit() {
    destroyApp(false);
    MobileRated.mr_notifyDestroyed();
  }

  /**
   * @return the major version of the application.
   */
  public static int getMajorVersion() {
    return 4;
  }

  /**
   * @return the build date of the application.
   */
  public static String getBuildDate() {
    return "July 2007";
  }

  abstract public short getPollPeriodSlow();

  abstract public short getPollPeriodFast();

  abstract public GameTypeMenu createRules();

  abstract public void playGame(GameSession game);

  /**
   * Returns the display of this application.
   * @return the current display.
   */
  public Display getDisplay() {
    return display;
  }

  /**
   * Called when the custom game setup is done; either requests the game again or starts playing it.
   */
  public void customGameSetupFinished() {
    // A session that needs syncing goes back to the server. Otherwise play starts at once in state
    // 21.
    if (getCurrentGame().needsSync) {
      requestGame();
    }
    else {
      GameUi.release();
      currentGame.state = 21;
      playGame(getCurrentGame());
    }
  }

  /**
   * The method retrieves and applies the minimum move timeout and the minimum poll frequency
   * settings.
   */
  public final void applyStoredSettings() {
    try {
      loadPreferences();

      pollPeriod = getMinPollFrequency();
      // The stored minimum is added to a base of 60. A stored 30 gives a timeout of 90, and a
      // store holding no value gives 60.
      moveTimeout = 60 + getMinMoveTimeout();
      // This call takes part only to let a store failure reach the catch below.
      isFindingOpponent();
    }
    catch (Exception e) {
      // Any failure to read the store falls back to the slow poll period and the base timeout of
      // 60.
      pollPeriod = getPollPeriodSlow();
      moveTimeout = 60;
    }
  }

  public final synchronized String loadPreferences()
      throws IOException, RecordStoreException {
    loadPreferencesStore();
    // -1 is used when no image id is stored. It is also the value getServerStatus sends before any
    // image has been saved.
    advertisementImageId = getPreferenceLong("ADV_IMAGE_ID", -1);
    clearPreferencesCache();
    return playerId;
  }

  public final synchronized void setAdvertisementImageId(long advertisementImageId)
      throws IOException,
      RecordStoreException {
    loadPreferencesStore();
    setPreferenceLong("ADV_IMAGE_ID", advertisementImageId);
    savePreferencesStore();
    clearPreferencesCache();
    this.advertisementImageId = advertisementImageId;
  }

  public final synchronized String loadPlayerId()
      throws IOException, RecordStoreException {
    loadPreferencesStore();
    playerId = getPreferenceString("PLAYER_ID", "");
    clearPreferencesCache();
    return playerId;
  }

  public final synchronized void setPlayerId(String playerId)
      throws IOException, RecordStoreException {
    loadPreferencesStore();
    setPreference("PLAYER_ID", playerId);
    savePreferencesStore();
    clearPreferencesCache();
  }

  /**
   * Persists the minimum move timeout, the minimum poll frequency and the find opponent flag.
   *
   * @param minMoveTimeout the minimum move timeout value
   * @param minPollPeriod the minimum poll frequency value
   * @param findingOpponent the find opponent flag
   */
  public final synchronized void saveMatchSettings(int minMoveTimeout, int minPollPeriod,
                                      boolean findingOpponent) throws IOException,
      RecordStoreException {
    loadPreferencesStore();
    setPreferenceInt("MIN_MOVE_TIMEOUT", minMoveTimeout);
    setPreferenceInt("MIN_POLL_FREQUENCY", minPollPeriod);
    setPreferenceBoolean("FIND_OPP", findingOpponent);
    savePreferencesStore();
    clearPreferencesCache();
  }

  /**
   * Get minimum move timeout value
   *
   * @return minimum move timeout value
   */
  public final synchronized int getMinMoveTimeout() throws IOException, RecordStoreException {
    loadPreferencesStore();
    int timeout = getPreferenceInt("MIN_MOVE_TIMEOUT", 0);
    clearPreferencesCache();
    return timeout;
  }

  public final synchronized boolean isFindingOpponent() throws IOException, RecordStoreException {
    loadPreferencesStore();
    boolean findingOpponent = getPreferenceBoolean("FIND_OPP",
        true);
    clearPreferencesCache();
    return findingOpponent;
  }

  /**
   * Get minimum poll frequency value
   *
   * @return Minimum poll frequency
   */
  public final synchronized int getMinPollFrequency() throws IOException, RecordStoreException {
    loadPreferencesStore();

    int pollFreq;
    pollFreq = getPreferenceInt("MIN_POLL_FREQUENCY",
                                getPollPeriodFast());

    return pollFreq;
  }

  /**
   * Resets the current game's id and opponent and requests a new game.
   */
  public final void resetCurrentGame() {
    synchronized (gameLock) {
      // Clearing the id lets handleGameStart accept the next game start.
      currentGame.gameId = -1;
      currentGame.opponentId = "";
    }
    requestGame();

  }

  /**
   * Passes a server response to its handler by the response type.
   */
  public final void dispatchMessage(PacketInput input, PacketSender sender,
                              boolean cancelled) throws IOException {
    // Each response carries the type of its request. 7 and 9 are board messages, and 8 and 10 are
    // inbox messages. Types 42 and 100 are ignored, and any unknown type is treated as an error
    // response.
    switch (input.type) {
      case 1:
        handleServerStatus(input, sender);
        return;
      case 2:
        handleCreateAccountResponse(input);
        return;
      case 3:
        handleLoginResponse(input);
        return;
      case 4:
        handlePlayerNameResponse(input);
        return;
      case 5:
        handleStats(input, sender);
        return;
      case 6:
        handlePersonalDetailsSaved(input, sender);
        return;
      case 7:
      case 9:
        handleBoardMessages(input, sender);
        return;
      case 8:
      case 10:
        handleInboxMessages(input, sender);
        return;
      case 11:
        handlePersonalDetails(input, sender);
        return;
      case 20:
        handleGameStart(input, sender);
        return;
      case 22:
        handleOpponentLeft(input, sender);
        return;
      case 23:
        handleGameConfirm(input, sender);
        return;
      case 24:
        handleOpponentInfo(input, sender);
        return;
      case 40:
        handleTransferables(input, sender);
        return;
      case 41:
        handleGiveUp(input, sender);
        return;
      case 42:
      case 100:
        return;

      default:
        handleErrorResponse(input, sender);
    }
  }

  /**
   * Sends a message to the server, to the inbox of its recipient or to a board.
   * @param message the message to send.
   * @param toInbox selects the request type; when false the board type is sent as well.
   * @param boardType the board type sent when toInbox is false.
   */
  public final void sendMessage(ChatMessage message, boolean toInbox,
                                           byte boardType) {
    Packet request = Packet.create(toInbox ? (byte) 8 : (byte) 7);
    try {
      if (!toInbox) {
        request.writeByte(boardType);
      }
      message.writeTo(request);
    }
    catch (IOException e) {
    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Connecting..", sender, false);
    sender.start();
  }

  /**
   * Requests the new inbox messages or a board's messages from the server.
   * @param inbox - selects the request type; when false the board type is sent as well.
   * @param boardType - the board type sent when inbox is false.
   */
  public final void requestMessages(boolean inbox, byte boardType) {
    Packet request = Packet.create(inbox ? (byte) 10 : (byte) 9);
    if (!inbox) {
      try {
        request.writeByte(boardType);
      }
      catch (IOException e) {
      }
    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Connecting..", sender, false);
    sender.start();
  }

  /**
   * Reads the received board messages and displays the board.
   */
  private void handleBoardMessages(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    // A board response carries its board type before the message count.
    byte boardType = input.readByte();
    int messageCount = input.readInt();

    ChatMessage[] inbox = readMessages(input, messageCount);

    GameUi.getInstance().boardType = boardType;
    GameUi.getInstance().showBoard(inbox);
  }

  /**
   * Updates the local message store based on the values received from the servers. Displays the
   * appropriate message list.
   */
  private void handleInboxMessages(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }

    int messageCount = input.readInt();

    ChatMessage[] msgs = readMessages(input, messageCount);
    // New messages are saved before loadMessages runs, so the counts include them.
    String status = saveMessages(msgs);
    // During session start the home screen is shown instead of the inbox, and the flag is then
    // cleared. showStatus uses the same flag to choose the exit screen or the home screen.
    if (startingSession) {
      loadMessages();
      GameUi.getInstance().showHome(null);
      startingSession = false;
    }
    else {
      GameUi.getInstance().showInbox(status);
    }
  }

  /**
   * Reads the given number of messages; the array grows only with the messages actually received.
   */
  private static ChatMessage[] readMessages(PacketInput input, int count) throws
      IOException {
    Vector list = new Vector();
    for (int i = 0; i < count; i++) {
      ChatMessage msg = new ChatMessage();
      msg.readFrom(input);
      list.addElement(msg);
    }
    ChatMessage[] messages = new ChatMessage[list.size()];
    list.copyInto(messages);
    return messages;
  }

  /**
   * Reads the given number of bytes; the buffer grows only with the bytes actually received.
   */
  private static byte[] readBytes(PacketInput input, int length) throws
      IOException {
    // Bytes are appended one at a time. A length of zero or less gives an empty array.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < length; i++) {
      out.write(input.readByte());
    }
    return out.toByteArray();
  }

  /**
   * Replaces the stored advertisement image.
   */
  private static boolean saveImage(byte[] data) {
    boolean ok = false;
    RecordStore rs = null;
    ByteArrayOutputStream baos = null;
    try {
      rs = RecordStore.openRecordStore("IMG", true);
      rs.closeRecordStore();
      // The store is deleted and created again, so it only ever holds the newest image.
      rs.deleteRecordStore("IMG");
      rs = RecordStore.openRecordStore("IMG", true);
      baos = new ByteArrayOutputStream();
      baos.write(data);
      baos.flush();

      rs.addRecord(baos.toByteArray(), 0, baos.size());
      ok = true;
    }
    catch (Exception e) {
      ok = false;
    }
    finally {
      try {
        baos.close();
      }
      catch (Exception e) {
      }
      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
    return ok;
  }

  /**
   * Loads the saved advertisement image.
   * @return a byte array containing the image content.
   */
  public byte[] loadAdvertisementImage() {
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("IMG", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        // Only the first record is returned.
        byte[] b = re.nextRecord();
        return b;
      }
    }
    catch (Exception e) {
    }
    finally {
      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
    return null;
  }

  /**
   * Appends the given messages to the message store as unread.
   *
   * @return a string message identifying local store errors.
   */
  public static String saveMessages(ChatMessage[] messages) {
    RecordStore rs = null;
    String info = null;

    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    try {
      rs = RecordStore.openRecordStore("MSG", true);
      for (int j = 0; j < messages.length; j++) {
        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);

        // Each message is stored as its own record: a leading read flag, then the message. New
        // messages start unread.
        dos.writeBoolean(false);
        messages[j].writeTo(dos);

        dos.flush();
        // When a later message fails to store, the records already added stay in the store.
        rs.addRecord(baos.toByteArray(), 0, baos.size());
        dos.close();
      }
    }
    catch (Exception e) {
      info = "There is a problem accessing your device's memory. Please try to free more space.";
    }
    finally {
      try {
        dos.close();

      }
      catch (Exception e) {
      }
      try {
        rs.closeRecordStore();

      }
      catch (Exception e) {
      }
    }
    return info;
  }

  /**
   * Loads all stored messages, counts the unread and the total ones and returns them newest first.
   */
  public final ChatMessage[] loadMessages() {
    RecordStore rs = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    ChatMessage[] messages = new ChatMessage[0];
    totalMessages = 0;
    unreadMessages = 0;

    try {
      rs = RecordStore.openRecordStore("MSG", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      // The array is sized from the record count. The trim below drops the empty slots that remain
      // when a record fails to read.
      int numRecords = re.numRecords();
      if (numRecords != 0) {
        messages = new ChatMessage[numRecords];
        int i = 0;
        while (re.hasNextElement()) {
          ChatMessage msg = new ChatMessage();
          msg.recordId = re.nextRecordId();
          bais = new ByteArrayInputStream(rs.getRecord(msg.recordId));
          dis = new DataInputStream(bais);
          msg.read = dis.readBoolean();
          if (!msg.read) {
            unreadMessages++;
          }
          msg.readFrom(dis);
          dis.close();
          messages[i++] = msg;
          totalMessages++;
        }
      }
      re.destroy();

    }
    catch (Exception e) {
    }
    finally {
      try {
        dis.close();
      }
      catch (Exception e) {
      }
      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
    if (totalMessages < messages.length) {
      // a record failed to read: keep the ones read
      ChatMessage[] read = new ChatMessage[totalMessages];
      System.arraycopy(messages, 0, read, 0, totalMessages);
      messages = read;
    }
    messages = sortMessagesByDate(messages);
    return messages;
  }

  /**
   * Bubble sorts the messages by their date, newest first.
   */
  private static ChatMessage[] sortMessagesByDate(ChatMessage[] messages) {
    if (messages == null) {
      return null;
    }

    for (int j = 0; j < messages.length - 1; j++) {
      for (int i = 0; i < messages.length - 1 - j; i++) {

        // The comparison is strict, so messages with equal dates keep their order. Sorting takes
        // time quadratic in the number of messages.
        if (messages[i + 1].sentAt.getTime() >
            messages[i].sentAt.getTime()) {
          ChatMessage oldMessage = messages[i];
          messages[i] = messages[i + 1];
          messages[i + 1] = oldMessage;

        }
      }

    }
    return messages;
  }

  /**
   * Overwrites a stored message and marks it as read.
   */
  public static String saveMessage(ChatMessage message) {
    RecordStore rs = null;
    String info = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      rs = RecordStore.openRecordStore("MSG", true);
      dos.writeBoolean(true);
      message.writeTo(dos);
      dos.flush();
      // The record is overwritten in place, so the message must carry the recordId set by
      // loadMessages.
      rs.setRecord(message.recordId, baos.toByteArray(), 0, baos.size());
    }
    catch (Exception e) {
      info = "There is a problem accessing your device's memory. Please try to free more space.";
    }
    finally {
      try {
        dos.close();
      }
      catch (Exception e) {
      }

      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
    return info;
  }

  /**
   * Deletes a message from local inbox store.
   */
  public static String deleteMessage(int id) {
    RecordStore rs = null;
    String info = null;
    try {
      rs = RecordStore.openRecordStore("MSG", true);
      rs.deleteRecord(id);
    }
    catch (Exception e) {
      info = "There is a problem accessing your device's memory. Please try to free more space.";
    }
    finally {
      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
    return info;

  }

  /**
   * Deletes all stored messages, or only the read ones when onlyRead is set.
   *
   * @return a string message identifying local store errors.
   */
  public static String clearMessages(boolean onlyRead) {
    RecordStore rs = null;
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    String error = null;

    try {
      rs = RecordStore.openRecordStore("MSG", true);
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      while (re.hasNextElement()) {
        int recordId = re.nextRecordId();
        if (!onlyRead) {
          rs.deleteRecord(recordId);
        }
        else {
          byte[] record = rs.getRecord(recordId);
          bais = new ByteArrayInputStream(record);
          dis = new DataInputStream(bais);
          // The leading read flag decides deletion when only read messages are cleared.
          if (dis.readBoolean()) {
            rs.deleteRecord(recordId);
          }
          dis.close();

        }
      }
      re.destroy();
    }
    catch (Exception e) {
      error = "There is a problem accessing your device's memory. Please try to free more space.";
    }
    finally {
      try {
        dis.close();

      }
      catch (Exception e) {
      }

      try {
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
    return error;
  }

  // ************************* Server status stage *****************************

  /**
   * Reads the success flag of a server response; on failure cancels the sender and shows the
   * received error on the home screen.
   * @param input - the server response data.
   * @param sender - the Packet transmitting object.
   * @return <code>true</code> if an error was handled and processing should not continue or
   * <code>false</code> otherwise.
   */
  private static boolean handleErrorResponse(PacketInput input,
                                             PacketSender sender) throws
      IOException {
    // The success flag is the first field of these responses, so callers must call this method
    // before reading anything else.
    boolean ok = input.readBoolean();
    if (!ok) {
      sender.cancel();
      String error = input.readUTF();
      GameUi.getInstance().showHome(error);
      return true;

    }
    return false;
  }

  /**
   * Requests the server status.
   */
  public void getServerStatus() {
    Packet request = Packet.create((byte) 1);
    try {
      request.writeLong(advertisementImageId);
      // screenSize comes from initServices, which must run before any request that writes the
      // screen size.
      request.writeInt(screenSize[0]);
      request.writeInt(screenSize[1]);
    }
    catch (IOException e) {
    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Connecting..", sender, false);
    sender.start();
  }

  /**
   * Processes the server status: stores a received advertisement image, reads the AI availability
   * and shows the next screen.
   */
  private void handleServerStatus(PacketInput input, PacketSender sender)
      throws IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    byte action = input.readByte();
    String info = input.readUTF();
    byte imageData[] = null;
    // The image block must be read whenever the flag is set, even if storing it fails, so the
    // reads after it stay aligned with the response.
    if (input.readBoolean()) {
      long id = input.readLong();
      int imageLength = input.readInt();
      if (imageLength > 0) {
        imageData = readBytes(input, imageLength);
        // The id is stored only after the image itself is saved, so the id sent by getServerStatus
        // always belongs to an image that is on the device.
        if (saveImage(imageData)) {
          try {
            setAdvertisementImageId(id);
          }
          catch (Exception e) {
          }
        }
      }
    }
    aiAvailable = input.readBoolean();

    // Action 11 continues to the player name request, 12 shows the info text with the image, and
    // 13 shows an exit screen with the info text. Any other action exits with an error.
    switch (action) {
      case 11:
        requestPlayerName();
        return;
      case 12:
        GameUi.getInstance().showInfo(info, imageData);
        return;
      case 13:
        GameUi.getInstance().showExit(info);
        return;
    }
    GameUi.getInstance().showExit("Application error!");

  }

  /**
   * Requests the player's name for the stored player id, or shows the main menu when there is no
   * stored player id.
   */
  public final void requestPlayerName() {
    try {
      String playerId = "";
      try {
        playerId = loadPlayerId();
      }
      catch (IOException c) {
      }
      // With no stored player id, the main menu is shown and nothing is sent.
      if (playerId.equals("")) {
        GameUi.getInstance().showMainMenu(null);
        return;
      }
      Packet request;
      request = Packet.create((byte) 4);

      request.writeInt(screenSize[0]);
      request.writeInt(screenSize[1]);
      PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                             inQueue);
      GameUi.getInstance().runServerCall("Connecting..", sender, false);
      sender.start();
    }
    catch (Exception e) {
      GameUi.getInstance().showExit("Application error!");
    }
  }

  /**
   * Gets the player's name as a response to the player name request.
   */
  private void handlePlayerNameResponse(PacketInput input) throws IOException {
    if (input.readBoolean()) {
      playerName = input.readUTF();
      checkInboxThenShowHome();
    }
    else {
      // Only the field is cleared; the stored player id is left as it is.
      playerId = "";

      GameUi.getInstance().showMainMenu(input.readUTF());
    }
  }

  /**
   * Sends the name and the password of a new account with the screen size.
   */
  public final void createAccount(String name, String password) {
    Packet request = Packet.create((byte) 2);
    try {
      request.writeUTF(name);
      request.writeUTF(password);
      request.writeInt(screenSize[0]);
      request.writeInt(screenSize[1]);
    }
    catch (IOException e) {
    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Connecting..", sender, false);
    sender.start();
  }

  private void handleCreateAccountResponse(PacketInput input) throws IOException {
    if (input.readBoolean()) {
      try {
        playerId = input.readUTF();
        // A failure to store the id is ignored. The in-memory id is still set, and the flow
        // continues.
        setPlayerId(playerId);
      }
      catch (Exception e) {
      }
      requestPlayerName();
      return;
    }
    GameUi.getInstance().showRegister(input.readUTF());
  }

  /**
   * Stores the name and sends it with the password and the screen size as a login request.
   */
  public final void login(String name, String password) {
    // The name is kept before the server answers. requestPersonalDetails sends it later.
    this.playerName = name;
    Packet request = Packet.create((byte) 3);
    try {
      request.writeUTF(name);
      request.writeUTF(password);
      request.writeInt(screenSize[0]);
      request.writeInt(screenSize[1]);
    }
    catch (IOException e) {
    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Connecting..", sender, false);
    sender.start();
  }

  private void handleLoginResponse(PacketInput input) throws IOException {
    if (input.readBoolean()) {
      try {
        playerId = input.readUTF();
        setPlayerId(playerId);
      }
      catch (Exception e) {
      }
      checkInboxThenShowHome();
    }
    else {
      GameUi.getInstance().showLogin(input.readUTF());
    }
  }

  private void checkInboxThenShowHome() throws IOException {
    // Setting this flag makes the inbox response open the home screen.
    this.startingSession = true;
    requestMessages(true, (byte) 0);
  }

  /**
   * Requests the player's personal details.
   */
  public final void requestPersonalDetails() {
    Packet request = Packet.create((byte) 11);
    try {
      request.writeUTF(playerName);
    }
    catch (IOException e) {

    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Receiving..", sender, false);
    sender.start();
  }

  /**
   * Shows the received personal details.
   */
  private void handlePersonalDetails(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    String email = input.readUTF();
    // The fields are read in the order the server writes them: email, phone, greeting, then the
    // image length and bytes.
    String phone = input.readUTF();
    String greeting = input.readUTF();
    int imageLength = input.readInt();
    byte[] imageData = null;
    if (imageLength > 0) {
      imageData = readBytes(input, imageLength);

    }

    GameUi.getInstance().showPersonalDetails(null, email, phone,
                                             greeting, imageData);
  }

  /**
   * Sends the player's personal details.
   */
  public final void sendPersonalDetails(String email, String phone, String greeting) {
    Packet request = Packet.create((byte) 6);
    try {
      request.writeUTF(email);
      request.writeUTF(phone);
      request.writeUTF(greeting);
    }
    catch (IOException e) {

    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Sending..", sender, false);
    sender.start();
  }

  private void handlePersonalDetailsSaved(PacketInput input,
                                  PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    GameUi.getInstance().showHome(null);
  }

  /**
   * Requests the player's stats in the given game type from the server.
   *
   * @param type the game type.
   */
  public final void requestStats(byte type) {
    Packet request = Packet.create((byte) 5);
    try {
      request.writeByte(type);
    }
    catch (IOException e) {
    }
    PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                           inQueue);
    GameUi.getInstance().runServerCall("Receiving..", sender, false);
    sender.start();
  }

  /**
   * Shows the received stats.
   */
  private void handleStats(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    String text = input.readUTF();
    // The stats response carries a text followed by the points.
    int points = input.readInt();
    GameUi.getInstance().showStats(text, points);
  }

  /**
   * Requests a game from the server.
   */
  public final void requestGame() {
    synchronized (gameLock) {

      Packet request = Packet.create((byte) 20);
      try {
        // A null opponent id is sent as an empty string.
        request.writeUTF(currentGame.opponentId == null ? "" : currentGame.opponentId);
        request.writeInt(moveTimeout);
        // A flag tells whether a transferable follows. When it is set, the type byte and the body
        // come after it.
        if (currentGame.transferable != null) {
          request.writeBoolean(true);
          request.writeByte(currentGame.transferable.getType());
          currentGame.transferable.writeTo(request);
        } else {
          request.writeBoolean(false);
        }
      }
      catch (IOException e) {

      }
      PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                             inQueue);
      GameUi.getInstance().runServerCall("Connecting..", sender, false);
      sender.start();
    }
  }

  private void handleGameStart(PacketInput input, PacketSender sender) throws
      IOException {
    synchronized (gameLock) {
      if (currentGame == null) {
        sender.cancel();
        return;
      }
      // A game id is already set, so this start response repeats one already handled and is
      // ignored. resetCurrentGame sets the id back to -1 so the next start is accepted.
      if (currentGame.gameId != -1) {
        return;
      }
      // The start response carries its own success flag, so handleErrorResponse is not used here.
      // On failure it still carries a game id, and that id decides whether the current game is
      // ended.
      if (!input.readBoolean()) {
        String error = input.readUTF();
        long gameId = input.readLong();
        endCurrentGame(gameId);
        GameUi.getInstance().showHome(error);
        return;
      }
      currentGame.gameId = input.readLong();

      Packet request = Packet.create((byte) 23);
      request.writeLong(currentGame.gameId);

      // The confirm request reuses pollPeriod as both the first argument, which startPollingServer
      // passes as the delay, and the last argument.
      PacketSender searchSender = new PacketSender(this, request,
                                                   pollPeriod, -1, pollPeriod,
                                                   outQueue, inQueue);
      GameUi.getInstance().runServerCall("Searching..", searchSender, true);

      searchSender.start();
    }
  }

  private void handleGameConfirm(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    synchronized (gameLock) {
      long gameId = input.readLong();
      byte state = input.readByte();
      if (currentGame == null) {
        sender.cancel();
        return;
      }
      else if (currentGame.gameId != gameId && currentGame.gameId != -1) {
        sender.cancel();
        GameUi.getInstance().showHome(null);
        return;
      }
      switch (state) {
        case 6:
          synchronized (currentGame) {
            sender.cancel();
            // The current session is marked confirmed (state 6) under its own lock before the
            // screen changes.
            System.gc();
            currentGame.state = state;
          }
          byte[] image = loadAdvertisementImage();
          // When an advertisement image is stored, it is shown for two seconds before the game
          // screen takes over.
          if (image != null) {
            GameUi.getInstance().showAlertImage("", image);
            try {
              Thread.sleep(2000);
            }
            catch (InterruptedException e) {
            }
          }
          GameUi.release();
          // State 21 marks a game being played. abandonGame refuses to abandon it.
          currentGame.state = 21;
          playGame(currentGame);
          break;
        case 7:
          sender.cancel();
          GameUi.getInstance().showContinueSearch(
              "Opponent has not confirmed the game.");
      }
    }

  }

  private void handleOpponentInfo(PacketInput input, PacketSender sender) throws
      IOException {

    if (handleErrorResponse(input, sender)) {
      return;
    }
    synchronized (gameLock) {
      if (currentGame == null) {
        sender.cancel();
        return;
      }

      sender.cancel();

      currentGame.gameId = input.readLong();
      byte turn = input.readByte();
      currentGame.opponentId = input.readUTF();
      currentGame.opponentRating = input.readInt();
      currentGame.moveTimeout = input.readInt();
      currentGame.opponentRole = input.readByte();
      currentGame.opponentName = input.readUTF();
      String greeting = input.readUTF();
      int imageContentLength = input.readInt();
      byte[] imageContent = null;
      if (imageContentLength > 0) {
        imageContent = readBytes(input, imageContentLength);
      }

      currentGame.state = 2;

      // The opponent info's turn byte sets the side: a turn of 1 gives side 127, and any other
      // value gives side 1.
      currentGame.side = turn == 1 ? 127 : 1;

      GameUi.getInstance().showGameInfo(currentGame, imageContent,
                                        greeting);
    }
  }

  /**
   * Confirms the current game to the server and polls for the answer.
   */
  public final void confirmGame() {
    Packet request = Packet.create((byte) 21);
    try {
      request.writeLong(currentGame.gameId);
    }
    catch (IOException e) {
    }
    PacketSender sender = new PacketSender(this, request,
                                           0, -1, pollPeriod,
                                           outQueue, inQueue);
    GameUi.getInstance().runServerCall("Confirming..", sender, true);
    sender.start();

  }

  /**
   * Abandons the current game unless it is already being played.
   */
  public final boolean abandonGame() {
    synchronized (gameLock) {
      if (currentGame.state == 21) {
        return false;
      }
      Packet request = Packet.create((byte) 22);
      try {
        request.writeLong(currentGame.gameId);
      }
      catch (IOException e) {
      }
      PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                             inQueue);

      // No progress screen is shown. The game ends locally without waiting for the server's
      // answer.
      sender.start();
      endCurrentGame(currentGame.gameId);
      return true;
    }
  }

  private void handleOpponentLeft(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    sender.cancel();
    long gameId = input.readLong();
    if (endCurrentGame(gameId)) {
      GameUi.getInstance().showHome("Opponent has not confirmed the game.");
    }

  }

  private boolean endCurrentGame(long gameId) {
    synchronized (gameLock) {
      if (currentGame != null) {
        // A game id of -1 ends whatever game is current. Any other id ends the game only when it
        // matches. This returns false when nothing was ended.
        if (currentGame.gameId != gameId && gameId != -1) {
          return false;
        }
        currentGame.controller = null;
        currentGame = null;
        System.gc();
        return true;

      }
    }
    return false;
  }

  public void sendTransferablesToOponent(Transferable[] transferables) {
    synchronized (gameLock) {
      if (currentGame == null) {
        return;
      }
      Packet request = Packet.create((byte) 40);
      try {
        request.writeLong(currentGame.gameId);
        // A null array is sent as a count of 0, the same as a poll request.
        if (transferables == null) {
          request.writeInt(0);
        }
        else {
          request.writeInt(transferables.length);
          for (int i = 0; i < transferables.length; i++) {
            request.writeByte(transferables[i].getType());
            transferables[i].writeTo(request);
          }
        }
      }
      catch (IOException e) {
      }
      PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                             inQueue);
      sender.start();
    }
  }

  public void sendTransferableToOponent(Transferable transferable) {
    synchronized (gameLock) {
      if (currentGame == null) {
        return;
      }
      Packet request = Packet.create((byte) 40);
      try {
        request.writeLong(currentGame.gameId);
        if (transferable == null) {
          request.writeInt(0);
        }
        else {
          request.writeInt(1);
          request.writeByte(transferable.getType());
          transferable.writeTo(request);
        }
      }
      catch (IOException e) {
      }
      PacketSender sender = new PacketSender(this, request, 0, 0, 0, outQueue,
                                             inQueue);
      sender.start();
    }
  }

  /**
   * Starts polling the server for the opponent's transferables.
   */
  public void startPollingServer(boolean withPreviousDelay) {
    PacketSender pollSender;
    int delay = 0;
    if (withPreviousDelay) {
      delay = pollPeriod;
    }
    synchronized (gameLock) {
      if (currentGame == null) {
        return;
      }
      Packet request = Packet.create((byte) 40);
      try {
        // Polling sends an empty transferable request of the same type 40 that
        // sendTransferablesToOponent uses. The first argument to the sender is the delay before
        // the first poll.
        request.writeLong(currentGame.gameId);
        request.writeInt(0);
      }
      catch (IOException e) {
      }
      pollSender = new PacketSender(this, request,
                                    delay, -1, pollPeriod, outQueue, inQueue);
      // The session keeps its poll sender.
      currentGame.pollSender = pollSender;
    }
    pollSender.start();
  }

  /**
   * Passes the opponent's transferables to the game controller.
   */
  private void handleTransferables(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;
    }
    long incomingGameId = input.readLong();
    synchronized (gameLock) {
      if (currentGame == null) {
        sender.cancel();
        return;
      }
      // A response for a game that is no longer current cancels its poll sender.
      if (currentGame.gameId != incomingGameId) {
        sender.cancel();
        return;
      }

      GameController controller = currentGame.controller;

      int count = input.readInt();
      // Each transferable is written as a type byte followed by its body. The controller creates
      // the instance from the type, then reads and processes it in the order received.
      for (int i = 0; i < count; i++) {
        byte type = input.readByte();
        Transferable packet = controller.createPacket(type);
        packet.readFrom(input);
        controller.processPacket(packet);
      }

    }
  }

  // ********** Preference persistence methods

  public final synchronized void loadPreferencesStore()
      throws IOException, RecordStoreException {
    preferences = new Hashtable();
    RecordStore store = null;
    DataInputStream dataInputStream = null;
    try {
      store = RecordStore.openRecordStore("Prefs", true);
      if (store.getNumRecords() == 0) {
        // A new store gets one empty record here. It is the first record of the store, so its id
        // is 1, which is the id that both the read below and savePreferencesStore use.
        // savePreferencesStore opens the store without creating it, so this method must have run
        // at least once before any save.
        store.addRecord(null, 0, 0);
      }
      else {
        // An empty record comes back as null, so a store that has been created but never saved
        // yields an empty map.
        byte[] data = store.getRecord(1);
        if (data != null) {
          dataInputStream = new DataInputStream(new ByteArrayInputStream(data));

          // The record holds an int count followed by that many UTF key and value pairs. For
          // example, a count of 2, then "FIND_OPP", "true", then "MIN_POLL_FREQUENCY", "5".
          int size = dataInputStream.readInt();
          while (size-- > 0) {
            String key = dataInputStream.readUTF();
            String value = dataInputStream.readUTF();
            preferences.put(key, value);
          }


        }

      }
    }
    finally {
      if (dataInputStream != null) {
        try {
          dataInputStream.close();
        }
        catch (Exception e) {
        }
      }
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Exception e) {
        }
      }
    }
  }

  public final synchronized void savePreferencesStore()
      throws IOException, RecordStoreException {

    RecordStore store = null;
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(
        byteArrayOutputStream);
    try {

      // Every cached entry is rewritten. Callers load the store first, so setting one key keeps
      // the others.
      dataOutputStream.writeInt(preferences.size());
      Enumeration e = preferences.keys();
      String key;
      String value;
      while ((e.hasMoreElements())) {
        key = (String) e.nextElement();
        value = preferences.get(key).toString();
        dataOutputStream.writeUTF(key);
        dataOutputStream.writeUTF(value);
      }


      byte[] data = byteArrayOutputStream.toByteArray();
      // The store is opened without creating it, so loadPreferencesStore must already have added
      // record 1.
      store = RecordStore.openRecordStore("Prefs", false);
      store.setRecord(1, data, 0, data.length);
    }
    finally {
      if (dataOutputStream != null) {
        try {
          dataOutputStream.close();
        }
        catch (Exception e) {
        }
      }
      if (store != null) {
        try {
          store.closeRecordStore();
        }
        catch (Exception e) {
        }
      }
    }
  }

  public final void clearPreferencesCache() {
    // Every preference getter and setter reads this map, so they may only run between a
    // loadPreferencesStore call and this call. After this call the map is null.
    preferences.clear();
    preferences = null;
    System.gc();
  }

  public final boolean getPreferenceBoolean(String key, boolean defaultValue) {
    String value = null;
    value = (String) preferences.get(key);
    if (value != null) {
      // Only "true" or "1" read as true. Any other stored value reads as false.
      return value.equals("true") || value.equals("1") ? true : false;
    }
    else {
      return defaultValue;
    }
  }

  public final int getPreferenceInt(String key, int defaultValue) {
    String value = (String) preferences.get(key);
    if (value != null) {
      try {
        // A stored value that does not parse returns the default.
        return Integer.parseInt(value);
      }
      catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    else {
      return defaultValue;
    }
  }

  public final long getPreferenceLong(String key, long defaultValue) {
    String value = (String) preferences.get(key);
    if (value != null) {
      try {
        return Long.parseLong(value);
      }
      catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    else {
      return defaultValue;
    }
  }

  public final String getPreferenceString(String key, String defaultValue) {
    Object value = preferences.get(key);
    if (value != null) {
      return value.toString();
    }
    else {
      return defaultValue;
    }
  }

  public final void setPreferenceBoolean(String key, boolean value) {
    String valueToSave = value ? "true" : "false";
    setPreference(key, valueToSave);
  }

  public final void setPreferenceInt(String key, int value) {
    String valueToSave = Integer.toString(value);
    setPreference(key, valueToSave);

  }

  public final void setPreferenceLong(String key, long value) {
    String valueToSave = Long.toString(value);
    setPreference(key, valueToSave);

  }

  public final synchronized boolean setPreference(String key, String value) {
    if (key == null && value == null) {
      return false;
    }
    else {
      preferences.put(key, value);
      return true;
    }
  }

  public final void showStatus(String status) {
    if (startingSession) {
      GameUi.getInstance().showExit(status);
    }
    else {
      GameUi.getInstance().showHome(status);
    }
  }

  /**
   * Gets current game session started by either this client or the opponent.
   *
   * @return the current game session.
   */
  public GameSession getCurrentGame() {
    synchronized (gameLock) {
      return currentGame;
    }
  }

  /**
   * Gives up the current game and notifies the server.
   */
  public void giveUpGame() {
    giveUpGame(null);
  }

  /**
   * Gives up the current game and notifies the server, optionally with an outcome text.
   */
  public void giveUpGame(String outcome) {
    Packet request = Packet.create((byte) 41);
    synchronized (gameLock) {
      // State 8 is set before the request goes out, so the server's answer to this player's own
      // give-up is ignored by handleGiveUp.
      currentGame.state = 8;
      currentGame.releaseBoard();
      try {
        request.writeLong(currentGame.gameId);
        if (outcome != null) {
          request.writeBoolean(true);
          request.writeUTF(outcome);
        }
        else {
          request.writeBoolean(false);
        }
      }
      catch (IOException e) {
      }
    }
    new PacketSender(this, request, 0, 0, 0, outQueue, inQueue).start();
  }

  private void handleGiveUp(PacketInput input, PacketSender sender) throws
      IOException {
    if (handleErrorResponse(input, sender)) {
      return;

    }
    long quittingGameId = input.readLong();
    String outcome = input.readUTF();
    synchronized (gameLock) {
      if (currentGame == null) {
        return;
      }

      // A game this player has already given up gets no outcome shown.
      if (currentGame.state == 8) {
        return;
      }
      if (currentGame.gameId != quittingGameId) {
        return;
      }
      if (currentGame.controller != null) {
        currentGame.controller.showStatus(outcome);
      }
    }

  }

  /**
   * Shows the home screen and ends the current game.
   */
  public void exitGameToMainMenu() {
    GameUi.getInstance().showHome(null);
    synchronized (gameLock) {
      endCurrentGame(currentGame.gameId);
    }
  }

  /**
   * Ends the current game and requests a new one with its settings.
   */
  public void playSameOpponentAgain() throws IOException {
    synchronized (gameLock) {
      GameSession rematch = new GameSession();
      // The settings are copied before endCurrentGame sets currentGame to null. The copies and the
      // new session are made under the same lock.
      rematch.opponentId = currentGame.opponentId;
      rematch.playerName = currentGame.playerName;
      rematch.opponentRole = currentGame.opponentRole;
      rematch.moveTimeout = currentGame.moveTimeout;
      rematch.keepSession = currentGame.keepSession;

      endCurrentGame(currentGame.gameId);

      System.gc();
      currentGame = rematch;
    }
    requestGame();

  }

  /**
   * Opens a message to the current game's opponent and ends the current game.
   */
  public void inboxMsgToOponent() {
    synchronized (gameLock) {
      // The opponent id is read before the session is ended.
      GameUi.getInstance().showComposeMessage(null, currentGame.opponentId);
      endCurrentGame(currentGame.gameId);
    }
  }

  /**
   * @return <code>true</code> if the server reported an AI opponent as available or
   * <code>false</code> otherwise.
   */
  public boolean isAiAvailable() {
    return aiAvailable;
  }
}
