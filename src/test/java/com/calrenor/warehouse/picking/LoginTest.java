/*
 * Tests the login screen through Phone against the stub server, which is reset before each test. A
 * new Phone builds a fresh MainActivity over the same app storage, so what a second one shows is
 * what the first one stored.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, log in, log out, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Phone phone;

    @Before public void start() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = new Phone();
        // English must be chosen first, because every assertion matches English texts.
        phone.tap("EN");
    }

    private void login(String account, String password) throws Exception {
        phone.type("Account", account); phone.type("Password", password); phone.type("Server URL", StubServer.url());
        phone.tap("Log in");
    }

    @Test public void logsInRemembersTheAccountAndLogsOut() throws Exception {
        phone = Phone.loggedIn();
        assertTrue(phone.show(), phone.show().contains("Logged in as"));
        // The fresh activity finds the stored login and opens on home without logging in again.
        phone = new Phone();
        assertTrue("a stored picking user opens on home", phone.show().contains("Logged in as"));
        phone.tap("Log out");
        String login = phone.show();
        // After logging out, the account is still filled in and Remember me is still ticked.
        assertTrue(login, login.contains("[Log in]") && login.contains("{Account=picker}") && login.contains("[x] Remember me"));
    }

    @Test public void answersAWrongPasswordAndAnEmptyField() throws Exception {
        login("picker", "wrong");
        assertTrue(phone.show(), phone.show().contains("Account or password is incorrect"));
        // Back closes the error dialog so that the next login can be typed.
        phone.back();
        // The password is right, but the account's role is not picking.
        login("cashier", "cashier123");
        assertTrue(phone.show(), phone.show().contains("This account is not a picking account"));
        phone.back();
        phone.type("Password", "");
        phone.tap("Log in");
        assertTrue(phone.show(), phone.show().contains("Enter the account, password and server URL"));
        phone.back();
        // None of the three attempts may end up logged in.
        assertFalse(phone.show().contains("Logged in as"));
    }
}
