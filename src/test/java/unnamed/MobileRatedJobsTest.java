/*
 * Runs the Tell-A-Friend and Play Game menus with the game server out of reach, in one session and
 * in name order. Standard output is copied into a buffer so the SMS test can read the line the
 * message connection prints. Email with no recipient stays on its form. A failed connection is
 * reported, and after Exit the stored record must begin with true.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The MobileRated menus, on a phone whose game server cannot be reached. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MobileRatedJobsTest {
  /**
   * Filled by the stream that launch installs and never cleared, so each test sees all output
   * printed before it.
   */
  private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @BeforeClass
  public static void launch() throws Exception {
    final PrintStream out = System.out;
    System.setOut(new PrintStream(new java.io.OutputStream() {
      public void write(int b) {
        printed.write(b);
        // Each byte also goes on to the original System.out, so output stays visible.
        out.write(b);
      }
    }, true));
    // Binding port 0 and closing at once yields a port with nothing listening, where the MIDlet's
    // connections fail.
    ServerSocket closed = new ServerSocket(0);
    closed.close();
    start(closed.getLocalPort());
  }

  @Test
  public void a_sendSmsCarriesTheLinkToTheNumberGiven() throws Exception {
    select("Tell-A-Friend");
    select("Send SMS");
    waitFor("PHONE #");
    type(new String[] { "4412345" });
    command("OK");
    waitFor("SMS sent!");
    String line = printed.toString();
    // (?s) lets .* span the lines printed before and after the SMS line.
    assertTrue(line, line.matches("(?s).*SMS to 4412345: http://www\\.mobilerated\\.com/wapdir/Application/0/"
        + "\\?src=sms_friend&referrer_inst_id=0&kuid=[0-9]+-[-0-9]+\n.*"));
    command("OK");
  }

  @Test
  public void b_sendEmailWithoutARecipientSendsNothing() throws Exception {
    select("Tell-A-Friend");
    select("Send Email");
    waitFor("SEND EMAIL:");
    command("OK");
    Thread.sleep(500);
    waitFor("SEND EMAIL:");
    command("Cancel");
    waitFor("MobileRated Play Game");
  }

  @Test
  public void c_connectionFailureExitsThroughTheEndMenuWhichSavesANormalEnd() throws Exception {
    playGame("Connecting..");
    // retried for 35 seconds
    Thread.sleep(30000);
    waitFor("Internet connection failure.");
    command("OK");
    select("Exit");
    // Waits up to five seconds for the MIDlet to be gone, so the record store is read after the
    // exit has written to it.
    for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() != null; i++) {
      Thread.sleep(100);
    }
    RecordStore store = RecordStore.openRecordStore("kal_mr2", false);
    byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
    // Only the first value of the record is read; true is what this test takes as the saved normal
    // end.
    assertTrue(new DataInputStream(new ByteArrayInputStream(record)).readBoolean());
  }
}
