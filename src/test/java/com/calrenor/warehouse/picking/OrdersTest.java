/*
 * Tests the home counts, the paged order lists, search, completed orders, read errors and polling,
 * all through Phone against a stub server that is reset and logged into before each test. Order
 * rows are counted and picked out by the "#" that starts each row's line in the dump. The polling
 * test moves the main looper's clock by MainActivity.POLL_MS so that a poll runs without waiting
 * in real time.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home counts, order lists with pages, search, completed orders, polling. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private Phone phone;

    @Before public void logIn() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = Phone.loggedIn();
    }

    @Test public void homeShowsCountsAndListsPageThroughAStatus() {
        String home = phone.show();
        // The stub starts with 28 pending orders and 3 future reservations.
        assertTrue(home, home.contains("[Pending · 28]") && home.contains("[Awaiting confirmation · 28]") && home.contains("[Future reservations · 3]"));
        phone.tap("Pending · 28");
        String first = phone.show();
        // Tapping Pending opens the list headed Awaiting confirmation, and its first page has
        // Previous disabled.
        assertTrue(first, first.contains("Awaiting confirmation · 28") && first.contains("Page 1 / 2") && first.contains("[Previous] (disabled)"));
        // With n order rows the dump splits into n + 1 pieces on a newline followed by "#", and
        // the -1 limit keeps a trailing empty piece. So 28 orders give 20 rows on page 1 and 8 on
        // page 2.
        assertEquals(first, 20, first.split("\n#", -1).length - 1);
        phone.tap("Next");
        String second = phone.show();
        assertTrue(second, second.contains("Page 2 / 2") && second.contains("[Next] (disabled)"));
        assertEquals(second, 8, second.split("\n#", -1).length - 1);
        phone.tap("Pickup");
        String pickup = phone.show();
        // The Pickup filter leaves only pickup rows.
        assertTrue(pickup, pickup.contains(" · Pickup\n") && !pickup.contains(" · Delivery\n"));
        phone.tap("Future");
        assertTrue(phone.show(), phone.show().contains("Future reservations · ") && !phone.show().contains("Awaiting confirmation · "));
    }

    @Test public void backDoesWhatTheScreensBackButtonDoesAndLeavesFromHome() {
        phone.tap("Pending · 28"); phone.tapStarting("#"); phone.back();
        assertTrue(phone.show(), phone.show().contains("Awaiting confirmation · 28"));
        phone.back();
        assertTrue(phone.show(), phone.show().contains("Picking workbench"));
        phone.back();
        // Back on home closes the app, so the activity is finishing.
        assertTrue(phone.activity.isFinishing());
    }

    @Test public void searchFindsAnOrderInEveryGroupAndSaysWhenNoneMatches() {
        phone.tap("Future reservations · 3");
        // The number is the text after the first row's "#", up to the first space.
        String future = phone.show(); String number = future.substring(future.indexOf("\n#") + 2).split(" ")[0];
        phone.tap("Back"); phone.tap("Pending · 28");
        phone.type("Order number", number); phone.tap("Search");
        // A future reservation is found by searching from the pending list, so search is not
        // limited to the list it is typed in.
        assertTrue(phone.show(), phone.show().contains("#" + number));
        phone.type("Order number", "NO-SUCH-ORDER"); phone.tap("Search");
        assertTrue(phone.show(), phone.show().contains("No orders"));
    }

    @Test public void completedOrdersAreListed() {
        phone.tap("Completed orders");
        String completed = phone.show();
        assertTrue(completed, completed.contains("Completed orders · 3") && completed.contains("Completed · "));
    }

    @Test public void aReadErrorIsShownWithARetry() throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication()); Models.Settings settings = store.settings();
        // Port 0 binds a free port, which is closed when the try block ends, so connecting to it
        // is refused.
        try (ServerSocket closed = new ServerSocket(0)) { settings.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort(); }
        store.saveSettings(settings);
        phone.tap("Completed orders");
        assertTrue(phone.show(), phone.show().contains("Cannot reach the server") && phone.show().contains("[Retry]"));
        settings.apiBaseUrl = StubServer.url(); store.saveSettings(settings);
        // Retry reads again with the restored URL, and the list loads.
        phone.tap("Retry");
        assertTrue(phone.show(), phone.show().contains("Completed orders · 3") && !phone.show().contains("[Retry]"));
    }

    @Test public void pollingAlertsANewOrder() throws Exception {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        String added = StubServer.admin("/__admin/orders", null);
        String number = added.replaceAll(".*\"order_number\":\"([^\"]+)\".*", "$1");
        // Moving the looper on by one poll interval makes the app poll and find the added order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.POLL_MS));
        phone.await();
        // The pending count goes from 28 to 29, and the banner names the added order.
        assertTrue(phone.show(), phone.show().contains("New orders (Pending 29): " + number));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, which needs the permission granted above.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
