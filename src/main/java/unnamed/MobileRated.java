package unnamed;

import com.calnomex.games.midp.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 This class does the following:

 + Displays one of two sets of menus: one to be shown at start-time, and one to be shown at end-time. The menus are implemented as javax.microedition.lcdui.List
 objects with the List.IMPLICIT type.
 + Calls callStartApp() at start time when the user selects "Play Game" from the start menu.
 + Calls platformRequest() when the user selects one of the MobileRated.com menu items.
 + Saves exit data to the record store before the midlet is destroyed.

 <p>
 The menus contain the following items:
 <ul>
 <li>"Play Game": This triggers a call to callStartApp().
 <li>"Rate It": This triggers a platformRequest() to display the MobileRated review page.
 <li>"Tell-A-Friend": This displays a submenu (see The "Tell-A-Friend" submenu).
 <li>"More Free Games": This displays a submenu of MobileRated game listings.
 <li>"Cool Stuff": This triggers a platformRequest() to display the MobileRated "Other" page.
 <li>"Latest Version?": This triggers a platformRequest() to display the MobileRated page of this application.
 <li>"Exit": This saves the exit data and calls notifyDestroyed().
 </ul>

 <p><b>The "Tell-A-Friend" submenu</b>

 <p>The Tell-A-Friend menu contains the choices "Send SMS", "Send Email" and "Back". If the user selects "Send SMS" a TextBox is
 shown asking the user for a recipient phone number. If the user hits "Cancel", then this class returns to the main menu.
 If the user hits "OK", an SMS is sent with the following URL pointing to the application page:<br>
 http://www.mobilerated.com/wapdir/Application/####/?src=sms_friend&referrer_inst_id=####&kuid=####
 <p>where the numbers are the application productId, the instanceId and the user's kuid. If
 the user selects "Send Email" an email form is displayed asking the user for a recipient email
 address and, optionally, the user's own email address (the "From:" address). If the user hits "Cancel",
 then this class returns to the main menu. If the user hits "OK", the MobileRated email page is
 requested with platformRequest(), with the To: and From: addresses passed in the URL.

 */
public final class MobileRated implements CommandListener, Runnable {
  // The MobileRated domain name.
  private static final String SERVER = "http://www.mobilerated.com";
  private static final String RECORD_STORE_NAME = "kal_mr2";
  private static final String MOBILE_RATED = "MobileRated";
  // Some commands.
  public static final Command CMD_OK = new Command("OK", Command.OK, 0);
  public static final Command CMD_CANCEL = new Command("Cancel", Command.CANCEL, 1);
  // The labels.
  private static final String RATE_CHOICE = "Rate It [link]";
  private static final String TELL_A_FRIEND_CHOICE = "Tell-A-Friend";
  private static final String GAMES_CHOICE = "More Free Games";
  private static final String OTHER_CHOICE = "Cool Stuff [link]";
  private static final String CHECK_FOR_LATEST_CHOICE = "Latest Version? [link]";
  private static final String CONTINUE_CHOICE = "Play Game";
  private static final String EXIT_CHOICE = "Exit";
  // The start menu.
  private static final String[] START_MAIN_MENU_CHOICES =
      { CONTINUE_CHOICE, RATE_CHOICE, TELL_A_FRIEND_CHOICE, GAMES_CHOICE, OTHER_CHOICE,
          CHECK_FOR_LATEST_CHOICE, EXIT_CHOICE };
  // The end menu.
  private static final String[] END_MAIN_MENU_CHOICES =
      { EXIT_CHOICE, RATE_CHOICE, TELL_A_FRIEND_CHOICE, GAMES_CHOICE, OTHER_CHOICE,
          CHECK_FOR_LATEST_CHOICE };
  private static final String BACK_CHOICE = "Back";
  private static final String TELL_A_FRIEND_SMS_CHOICE = "Send SMS";
  private static final String TELL_A_FRIEND_EMAIL_CHOICE = "Send Email";
  // The "Tell-A-Friend" menu.
  private static final String[] TELL_A_FRIEND_MENU_CHOICES =
      { TELL_A_FRIEND_SMS_CHOICE, TELL_A_FRIEND_EMAIL_CHOICE, BACK_CHOICE };
  private static final String FEATURED_CHOICE = "Featured Games [link]";
  private static final String NEW_CHOICE = "New Games [link]";
  private static final String TOP_RATED_CHOICE = "Top Rated Games [link]";
  private static final String POPULAR_CHOICE = "Popular Games [link]";
  private static final String CATEGORIES_CHOICE = "Categories/Features [link]";
  private static final String SEARCH_CHOICE = "Search [link]";
  private static final String ONLINE_CHOICE = "Online Games [link]";
  // The games menu.
  private static final String[] GAMES_MENU_CHOICES =
      { FEATURED_CHOICE, NEW_CHOICE, TOP_RATED_CHOICE, POPULAR_CHOICE, CATEGORIES_CHOICE, SEARCH_CHOICE, ONLINE_CHOICE, BACK_CHOICE };
  private static final String[] GAMES_MENU_URLS =
      { "/wapdir/Applications/Games/?sort=Featured", "/wapdir/Applications/Games/?sort=New",
          "/wapdir/Applications/Games/?sort=Rating", "/wapdir/Applications/Games/?sort=Popularity",
          "/wap/filters.html?ptype=Application&rcat=Games", "/wap/index.html?gnor=",
          "/wap/online.html?gnor=" };
  // The states.
  private int _state = INITIAL_STATE;
  private static final int INITIAL_STATE = 0;
  private static final int ERROR_STATE = 1;
  private static final int MENU_STATE = 2;
  private static final int SMS_WAIT_STATE = 3;
  private static final int ENTER_SMS_NUMBER_STATE = 4;
  private static final int ENTER_EMAIL_STATE = 5;
  private static final int GAMES_MENU_STATE = 6;
  private static final int TELL_A_FRIEND_MENU_STATE = 7;
  // Interface instances.
  private MIDlet _midlet;
  // Application information.
  private int _productId; // The MobileRated.com product ID.
  private int _instanceId; // The instance ID for this app.
  // User information.
  private int _recordId = -1;
  private String _kuid = new String(""); // The end-user's unique ID.
  private String _thisEmail = new String(""); // The end-user's email address.
  // State variables.
  private boolean _lastTerminationNormal = true;
  private boolean _thisTerminationNormal = false;
  private String _alertString; // If not null, then this String will be displayed as an alert prior
                               // to the normal menu.
  private Image _alertImage; // Optional image for the alert.
  // The shared instance.
  private static MobileRated _mobileRated = null; // Set to null by saveExit().
  private boolean _endAfterExit = false;
  private String _smsNumber;
  private boolean _waitingForSms = false;


  public static int mr_startApp(MIDlet pMidlet) {
    if (_mobileRated == null) {
      _mobileRated = new MobileRated(pMidlet);
      _mobileRated._endAfterExit = false;
      _mobileRated.show();
      return 1;
    }
    return 2;
  }

  public static boolean mr_destroyApp(boolean pUnconditional) {
    if (!pUnconditional) {
      _mobileRated._endAfterExit = true;
      _mobileRated.show();
      return true;
    }
    if (pUnconditional) {
      _mobileRated.saveExit();
    }
    return false;
  }

  public static boolean mr_notifyDestroyed() {
    _mobileRated._endAfterExit = true;
    _mobileRated.show();
    return true;
  }

  public void callStartApp() {
    ((Games) _midlet).initServices();
  }

  /**
   Called when the user confirms the error screen. Does nothing here.
   * 
   * @param pUnconditional whether to destroy unconditionally.
   */
  public void callDestroyApp(boolean pUnconditional) {

  }

  /**
   The constructor. This code begins by reading the record store.
   * 
   * @param pMidlet The client's midlet object, same value as 'this' in their code.
   */
  public MobileRated(MIDlet pMidlet) {
    _midlet = pMidlet;
    try {
      readRecordStore();
      if (_lastTerminationNormal) {
        // Record that this run has not ended normally yet.
        _thisTerminationNormal = false;
        saveRecordStore();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   public entry point. Call this method to show the MobileRated.com menu screen. The start menu
   or the end menu is shown, depending on whether the application is ending.
   */
  public final void show() {
    _state = MENU_STATE;
    List list;
    if (_endAfterExit) {
      list = new List(MOBILE_RATED, Choice.IMPLICIT, END_MAIN_MENU_CHOICES, null);
    }
    else {
      list = new List(MOBILE_RATED, Choice.IMPLICIT, START_MAIN_MENU_CHOICES, null);
    }
    showScreen(list);
  }

  /**
   This method saves the exit data and clears the shared instance.
   * 
   */
  private final void saveExit() {
    // Write termination summary to the record store.
    _thisTerminationNormal = true; // Now we are ending.
    try {
      saveRecordStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    _mobileRated = null;
  }

  /**
   This method writes a few pieces of data to the record store.
   * 
   * @throws Exception If some error with Java record stores happened.
   */
  public final void saveRecordStore() throws Exception {
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    RecordStore rs = null;
    try {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      dos.writeBoolean(_thisTerminationNormal);
      dos.writeUTF(_kuid);
      dos.writeUTF(_thisEmail);
      // Save bytes to the record store.
      byte[] bytes = baos.toByteArray();
      baos.close();
      dos.close();
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
      if (_recordId == -1) {
        _recordId = rs.addRecord(bytes, 0, bytes.length);
      }
      else {
        rs.setRecord(_recordId, bytes, 0, bytes.length);
      }
    } // End try.
    finally {
      // Always close the record store.
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (RecordStoreException e) {
        // Ignore.
      }
    }
  }

  /**
   This method reads values from the record store if it exists, and otherwise it initializes the record store
   with some default values.
   
   @throws Exception If some error with Java record stores happened.
   */
  public final void readRecordStore() throws Exception {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);
      // Create enumerator.
      RecordEnumeration re = rs.enumerateRecords(null, null, false);
      // If there are any existing records then read data.
      if (re.numRecords() > 0) {
        _recordId = re.nextRecordId();
        bais = new ByteArrayInputStream(rs.getRecord(_recordId));
        dis = new DataInputStream(bais);
        _lastTerminationNormal = dis.readBoolean();
        _kuid = dis.readUTF();
        _thisEmail = dis.readUTF();
        bais.close();
        dis.close();
      }
      else {
        _kuid = "" + System.currentTimeMillis() + "-" + new Random().nextInt() % 9999;
      }
    } catch (RecordStoreNotFoundException ex) {
      // Record store doesn't exist yet. Create kuid.
      _kuid = "" + System.currentTimeMillis() + "-" + new Random().nextInt() % 9999;
      saveRecordStore();
    } finally {
      // Always close the record store.
      try {
        if (rs != null) {
          rs.closeRecordStore();
        }
      } catch (RecordStoreException e) {
        // Ignore.
      }
    }
  }

  /**
   This method accepts menu choice input from the user, processes that information by
   calling MobileRated.com hosted pages with platformRequest(), or shows a new screen for
   the user. It also accepts the phone number and email input of the "Tell-A-Friend" process.
   It calls callDestroyApp() when the user confirms the error screen.
   * 
   * @param pCommand The command which the user has selected.
   * @param pDisplayable The screen on which the command was invoked.
   */
  public final void commandAction(Command pCommand, Displayable pDisplayable) {
    try {
      if (_state == INITIAL_STATE) {
        show();
      }
      else if (_state == ERROR_STATE) {
        callDestroyApp(true);
      }
      else if (_state == MENU_STATE) {
        if (pCommand == List.SELECT_COMMAND) {
          String choice;
          if (_endAfterExit) {
            choice = END_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
          }
          else {
            choice = START_MAIN_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
          }
          if (choice == CHECK_FOR_LATEST_CHOICE) {
            if (_midlet.platformRequest(SERVER + "/wapdir/Application/" + _productId + "/"
                + "?src=check_latest&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid)) {
              // Write termination summary to the record store.
              saveExit();
              _midlet.notifyDestroyed();
            }
          }
          else if (choice == GAMES_CHOICE) {
            _state = GAMES_MENU_STATE;
            List list = new List("MORE GAMES", Choice.IMPLICIT, GAMES_MENU_CHOICES, null);
            showScreen(list);
          }
          else if (choice == RATE_CHOICE) {
            String url =
                SERVER + "/wap/review_edit.html?product_id=" + _productId + "&instance_id=" + _instanceId;
            if (_midlet.platformRequest(url)) {
              // Write termination summary to the record store.
              saveExit();
              _midlet.notifyDestroyed();
            }
          }
          else if (choice == OTHER_CHOICE) {
            String url =
                SERVER + "/wap/other.html?referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
            if (_midlet.platformRequest(url)) {
              // Write termination summary to the record store.
              saveExit();
              _midlet.notifyDestroyed();
            }
          }
          else if (choice == TELL_A_FRIEND_CHOICE) {
            showTellAFriendMenu();
          }
          else if (choice == CONTINUE_CHOICE) {
            callStartApp();
          }
          else if (choice == EXIT_CHOICE) {
            saveExit();
            _midlet.notifyDestroyed();
          }
        }
      }
      else if (_state == TELL_A_FRIEND_MENU_STATE) {
        if (pCommand == List.SELECT_COMMAND) {
          String choice = TELL_A_FRIEND_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
          if (choice == TELL_A_FRIEND_SMS_CHOICE) {
            showTellAFriendSmsScreen();
          }
          else if (choice == TELL_A_FRIEND_EMAIL_CHOICE) {
            showTellAFriendEmailScreen();
          }
          else { // Assume back.
            show();
          }
        }
      }
      else if (_state == GAMES_MENU_STATE) {
        if (pCommand == List.SELECT_COMMAND) {
          String choice = GAMES_MENU_CHOICES[((List) pDisplayable).getSelectedIndex()];
          if (choice == BACK_CHOICE) {
            show();
          }
          else {
            String url = SERVER + GAMES_MENU_URLS[((List) pDisplayable).getSelectedIndex()];
            url = url + "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
            if (_midlet.platformRequest(url)) {
              // Write termination summary to the record store.
              saveExit();
              _midlet.notifyDestroyed();
            }
          }
        }
      }
      else if (_state == ENTER_SMS_NUMBER_STATE) {
        if (pCommand == CMD_OK) {
          TextBox screen = (TextBox) pDisplayable;
          _smsNumber = screen.getString();
          _state = SMS_WAIT_STATE;
          Form waitScreen = new Form("PLEASE WAIT");
          waitScreen.append("Sending SMS to " + _smsNumber + "...");
          waitScreen.addCommand(CMD_CANCEL);
          showScreen(waitScreen);
          _waitingForSms = true;
          new Thread(this).start();
        }
        else { // Cancel was pressed, so return to the main menu.
          show();
        }
      }
      else if (_state == ENTER_EMAIL_STATE) {
        if (pCommand == CMD_OK) {
          Form form = (Form) pDisplayable;
          TextField toField = (TextField) form.get(0);
          TextField fromField = (TextField) form.get(1);
          if (toField.getString().trim().length() > 0) {
            String url = SERVER + "/wap/email.html?to=" + encode(toField.getString().trim());
            if (fromField.getString().trim().length() > 0) {
              _thisEmail = fromField.getString().trim();
              url = url + "&from=" + encode(_thisEmail);
            }
            url = url + "&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid;
            if (_midlet.platformRequest(url)) {
              // Write termination summary to the record store.
              saveExit();
              _midlet.notifyDestroyed();
              return;
            }
            saveRecordStore();
            _alertString = "Sending email!";
            show();
          }
        }
        else { // Cancel was pressed, so return to the main menu.
          show();
        }
      }
      else if (_state == SMS_WAIT_STATE) { // This state only happens when they hit "Cancel" from the
                                           // SMS_WAIT_STATE screen.
        _waitingForSms = false;
        show();
      }
      else {
        show();
      } // Treat any other state as a "show menu again" command.
    } catch (Exception ex) {
      ex.printStackTrace();
      showErrorScreen(ex);
    }
  }

  /**
   Encodes a value for a URL query: letters, digits and "-_.@" stay, each other UTF-8 byte becomes %XX.
   */
  private static String encode(String pValue) throws Exception {
    byte[] bytes = pValue.getBytes("UTF-8");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xff;
      if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.@".indexOf(b) >= 0) {
        sb.append((char) b);
      }
      else {
        sb.append('%').append(Integer.toHexString(0x100 | b).substring(1).toUpperCase());
      }
    }
    return sb.toString();
  }

  /**
   This method shows the "Send SMS" screen.
   */
  private final void showTellAFriendSmsScreen() {
    _state = ENTER_SMS_NUMBER_STATE;
    TextBox screen = new TextBox("PHONE #", "", 20, TextField.PHONENUMBER);
    screen.addCommand(CMD_OK);
    screen.addCommand(CMD_CANCEL);
    showScreen(screen);
  }

  /**
   This method shows the "Send Email" screen.
   */
  private final void showTellAFriendEmailScreen() {
    _state = ENTER_EMAIL_STATE;
    Form screen = new Form("SEND EMAIL:");
    screen.append(new TextField("To", "", 50, TextField.EMAILADDR));
    screen.append(new TextField("From (optional)", _thisEmail, 50, TextField.EMAILADDR));
    screen.addCommand(CMD_OK);
    screen.addCommand(CMD_CANCEL);
    showScreen(screen);
  }


  /**
   This method shows the "Tell-A-Friend" menu.
   */
  private final void showTellAFriendMenu() {
    _state = TELL_A_FRIEND_MENU_STATE;
    List list =
        new List("TELL A FRIEND", Choice.IMPLICIT,
            TELL_A_FRIEND_MENU_CHOICES, null);
    list.setFitPolicy(Choice.TEXT_WRAP_ON);
    showScreen(list);
  }

  /**
   This method is a blocking method that sends an SMS to the user-given phone number.
   */
  public void run() {
    if (_state == SMS_WAIT_STATE) {
      try {
        String addr = "sms://" + _smsNumber;
        MessageConnection sender = (MessageConnection) Connector.open(addr);
        try {
          TextMessage msg = (TextMessage) (sender.newMessage(MessageConnection.TEXT_MESSAGE));
          msg.setPayloadText(SERVER + "/wapdir/Application/" + _productId + "/"
              + "?src=sms_friend&referrer_inst_id=" + _instanceId + "&kuid=" + _kuid);
          sender.send(msg);
        } finally {
          sender.close();
        }
        if (_waitingForSms) {
          _alertString = "SMS sent!";
          show();
        }
      } catch (Exception ex) {
        if (_waitingForSms) {
          _alertString = "SMS not sent.\nError: " + ex.getMessage();
          show();
        }
      }
    }
  }

  /**
   This method shows the Error Screen.
   * 
   * @param ex The exception that was caught.
   */
  private final void showErrorScreen(Exception ex) {
    _state = ERROR_STATE;
    ex.printStackTrace();
    Form errorForm = new Form("ERROR");
    errorForm.append("Sorry, an error has occurred. Please try again later.");
    errorForm.addCommand(CMD_OK);
    showScreen(errorForm);
  }

  /**
   Displays a screen after some commandAction() type of call back has been handled.
   * 
   * @param pDisplayable The Displayable we want to show
   */
  private final void showScreen(Displayable pDisplayable) {
    pDisplayable.setCommandListener(this);
    if (_alertString == null) {
      Display.getDisplay(_midlet).setCurrent(pDisplayable);
    }
    else {
      Alert alert = new Alert(MOBILE_RATED, _alertString, _alertImage, null);
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(_midlet).setCurrent(alert, pDisplayable);
      _alertString = null;
      _alertImage = null;
    }
  }

}
