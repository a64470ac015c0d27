/*
 * Integration tests that drive the MIDlet's login and account screens through Phone against the
 * server at Portal.url(). They cover a refused password, a normal login, the checks on the
 * create-account form, a guest account turned into a named one, and a restart that uses the saved
 * login. Each test begins at Phone.loginForm(), which clears any saved and in-memory login, so the
 * tests do not depend on the order they run in. Tab arrays are captured before a command, so that
 * mainScreen only returns once a new array has replaced them.
 */
package com.pelnelio.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.ModuleClient;
import unnamed.Portal;
import unnamed.SearchResultsCanvas;
import unnamed.Tab;

public class AccountIT {

    @Test
    public void logInLoadsTheTabsAndModulesAndAWrongPasswordIsRefused() throws Exception {
        // The tests log in to this account with the password "secret".
        String user = Portal.account();
        Form form = Phone.loginForm();
        ((TextField) form.get(0)).setString(user);
        ((TextField) form.get(1)).setString("wrong");
        // Form items 0 and 1 are the user name and password fields.
        Phone.command(form, "Login");
        // A 401 answer becomes a RequestException, and the Unauthorized alert's text must carry
        // that name.
        assertTrue(Phone.alert("Unauthorized").getString().contains("RequestException"));

        SearchResultsCanvas canvas = Phone.login(user, "secret");
        // One tab, and in it three modules in this order.
        assertEquals("Home", Phone.names(canvas.sections));
        assertEquals("news recipes dictionary", Phone.paths(canvas.sections[0]));
        assertEquals("Morning News", canvas.sections[0].modules[0].label);
    }

    @Test
    public void createAccountChecksTheFormThenCreatesTheAccount() throws Exception {
        // System.nanoTime() % 100000 gives a suffix of up to five digits, for example "new4217",
        // so each run tries a fresh name.
        String user = "new" + System.nanoTime() % 100000;
        Form form = Phone.loginForm();
        Phone.command(form, "Create Account");
        // The same form becomes the create form: item 0 turns into a heading, and items 1 to 3
        // hold the name, the password and the confirmation.
        assertEquals("Creating account!", ((StringItem) form.get(0)).getText());
        // The checks run one at a time, and each field is filled only after its alert has
        // appeared.
        Phone.command(form, "Create");
        Phone.alert("A user name is required");
        ((TextField) form.get(1)).setString(user);
        Phone.command(form, "Create");
        Phone.alert("A password is required");
        ((TextField) form.get(2)).setString("secret");
        ((TextField) form.get(3)).setString("secrets");
        Phone.command(form, "Create");
        Phone.alert("Password confirmation does not match");
        ((TextField) form.get(3)).setString("secret");
        // This is captured before Create, so mainScreen waits for the tabs of the new account.
        Tab[] before = Phone.canvas().sections;
        Phone.command(form, "Create");
        assertEquals("Home", Phone.names(Phone.mainScreen(before).sections));
        assertEquals(user, Phone.midlet.getUserName());

        // The same name again is refused by the server
        form = Phone.loginForm();
        Phone.command(form, "Create Account");
        ((TextField) form.get(1)).setString(user);
        ((TextField) form.get(2)).setString("other");
        ((TextField) form.get(3)).setString("other");
        // The server refuses the name it has just created.
        Phone.command(form, "Create");
        Phone.alert("Failed to create user");
    }

    @Test
    public void aGuestTriesTheAppThenBecomesANamedAccountThatKeepsItsTabs() throws Exception {
        Form form = Phone.loginForm();
        Tab[] before = Phone.canvas().sections;
        Phone.command(form, "Try!");
        SearchResultsCanvas canvas = Phone.mainScreen(before);
        // The Try! command signs in under a generated name beginning with "guest".
        String guest = Phone.midlet.getUserName();
        assertTrue(guest, guest.startsWith("guest"));
        // The generated name and password are the account's login
        ModuleClient.createTab(Portal.url(), guest, Phone.midlet.getPassword(), "Kept");

        Phone.command(canvas, "Create User");
        // The create form is a different Form from the login form, so the wait skips the login
        // form.
        Form create = Phone.await(() -> Phone.current() != form && Phone.current() instanceof Form
                ? (Form) Phone.current() : null);
        String user = "named" + System.nanoTime() % 100000;
        ((TextField) create.get(1)).setString(user);
        ((TextField) create.get(2)).setString("secret");
        ((TextField) create.get(3)).setString("secret");
        before = canvas.sections;
        Phone.command(create, "Create");
        // The server lists the Kept tab under the new name with the new password as well as on the
        // screen, so the guest's tabs carry over.
        assertEquals("Home, Kept", Phone.names(Phone.mainScreen(before).sections));
        assertEquals(user, Phone.midlet.getUserName());
        assertEquals("Home, Kept", Phone.names(ModuleClient.listTabs(Portal.url(), user, "secret")));
    }

    @Test
    public void theSavedLoginIsUsedAtTheNextStart() throws Exception {
        String user = Portal.account();
        SearchResultsCanvas canvas = Phone.login(user, "secret");
        // Only the in-memory login is cleared here, not the saved one (clearLogin is not called),
        // so startApp has to read the saved login.
        PelneLioGameMidlet.setUserNameOf(Phone.midlet, null);
        PelneLioGameMidlet.setPasswordOf(Phone.midlet, null);
        Phone.midlet.startApp();
        // This returns only if startApp reaches the main screen with a new tab array, with no
        // login form in between.
        Phone.mainScreen(canvas.sections);
        assertEquals(user, Phone.midlet.getUserName());
        assertEquals("secret", Phone.midlet.getPassword());
    }
}
