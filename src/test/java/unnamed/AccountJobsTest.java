/*
 * Drives the account screens of the running MIDlet through the Phone helper, all in one emulator
 * session. Creating an account refuses a blank name. Logging out erases the stored login, and a
 * new account under a name already used is refused. Logging in refuses a wrong password and then
 * accepts the right one. Each test begins on the screen the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The a, b, c prefixes set the run order, since test c waits for the logout prompt that test b's
 * final Cancel leads back to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
  @BeforeClass
  public static void launch() throws Exception {
    start();
    playGame("Create new account");
  }

  private static void assertPasswordHidden() throws Exception {
    TextField password = (TextField) ((Form) waitFor("Enter password")).get(1);
    // Masking with PASSWORD checks only that flag, whatever input mode the field's constraints
    // also carry.
    assertEquals(TextField.PASSWORD, password.getConstraints() & TextField.PASSWORD);
  }

  @Test
  public void a_createAccountRefusesEmptyFieldsOnTheForm() throws Exception {
    select("Create new account");
    assertPasswordHidden();
    // A blank name with a password is refused with an alert; after OK the same form is back, so
    // both fields are typed again.
    type(new String[] { "", "secret" });
    command("OK");
    waitFor("Please enter your name.");
    command("OK");
    type(new String[] { "ann", "secret" });
    command("OK");
    waitFor("Welcome ann");
  }

  @Test
  public void b_logoutErasesTheLoginAndATakenNameIsRefused() throws Exception {
    select("Logout");
    waitFor("Erase your login");
    command("OK");
    waitFor("You must create a new account");
    command("OK");
    select("Create new account");
    waitFor("Enter password");
    // The logout erased only the phone's login; the account still exists (test c logs into it), so
    // its name is refused here.
    type(new String[] { "ann", "other" });
    command("OK");
    waitFor("The name ann is taken.");
    command("OK");
    command("Cancel");
  }

  @Test
  public void c_loginRefusesAWrongPasswordThenLogsIn() throws Exception {
    waitFor("You must create a new account");
    command("OK");
    select("Login to existing account");
    assertPasswordHidden();
    type(new String[] { "ann", "wrong" });
    command("OK");
    waitFor("Wrong name or password.");
    command("OK");
    type(new String[] { "ann", "secret" });
    command("OK");
    waitFor("Welcome ann");
  }
}
