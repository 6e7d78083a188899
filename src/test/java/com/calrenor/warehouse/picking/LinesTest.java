/*
 * Runs the line-editing flows of the picking app through Phone against the stub server, which is
 * reset before each test. Each test opens an order with DetailTest.open, then taps, types and
 * scans, and reads the result back from the text that phone.show() dumps. Some tests first call
 * the server's admin paths, either to add an order or to drop the next reply.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Weights, shortages, deleted and restored lines, added goods, a lost reply. */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {
    private Phone phone;

    /**
     * The reset comes first, so orders changed by an earlier test cannot change the counts and
     * lines this test reads.
     */
    @Before public void logIn() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = Phone.loggedIn();
    }

    @Test public void aTypedWeightAndAMeasuredBarcodeAreStored() {
        DetailTest.open(phone, "WS19003");
        phone.tap("Add weight"); phone.type("Weight (g)", "0"); phone.tap("OK");
        // The prompt's input is still in the dump with its value, so the zero was refused rather
        // than stored.
        assertTrue("a zero weight keeps the prompt open", phone.show().contains("{Weight (g)=0}"));
        phone.type("Weight (g)", "480"); phone.tap("OK");
        phone.scan("2800011005128");
        // Leaving and reopening the order shows what the server stored, not just what is on
        // screen.
        phone.tap("Back"); phone.tapStarting("#WS19003");
        String detail = phone.show();
        assertTrue(detail, detail.contains("480 g · ") && detail.contains("512 g · "));
    }

    @Test public void shortagesDeleteAndRestoreLinesAndALastLineIsRefused() throws Exception {
        DetailTest.open(phone, "WS19001"); phone.tap("Start picking");
        phone.scan(DetailTest.MILK); phone.scan(DetailTest.MILK);
        // With two of the milk picked, a partial shortage keeps the picked amount and lowers the
        // wanted amount to match, so the line reads 2 / 2.
        phone.tap("Partly short (keep picked)");
        assertTrue(phone.show(), phone.show().contains("Picked 2 / 2 pcs"));
        phone.tap("Out of stock");
        assertTrue(phone.show(), phone.show().contains("Whole milk 1 l · deleted"));
        phone.tap("Restore line");
        assertFalse(phone.show(), phone.show().contains("Whole milk 1 l · deleted"));

        // The reply is JSON, and the regex replaces the whole reply with the captured order
        // number; if nothing matches, the whole reply is left unchanged and the search below
        // fails.
        String added = StubServer.admin("/__admin/orders", "{\"status\":2,\"lines\":[{\"sku\":2005,\"qty\":2}]}");
        String number = added.replaceAll(".*\"order_number\":\"([^\"]+)\".*", "$1");
        phone.tap("Back"); phone.type("Order number", number); phone.tap("Search"); phone.tapStarting("#" + number);
        phone.tap("Start picking"); phone.tap("Out of stock");
        // The added order has exactly one line, so marking it out of stock must be refused.
        assertTrue(phone.show(), phone.show().contains("The order's last line cannot be removed"));
    }

    @Test public void theDraftFollowsThePickersOwnLineWritesSoPicksStay() {
        DetailTest.open(phone, "WS10007");
        phone.tap("Set picked quantity"); phone.type("Quantity", "1"); phone.tap("OK");
        phone.scan(DetailTest.BREAD); phone.type("Quantity", "2"); phone.tap("OK");
        // The line must show 1 picked of the 2 typed: the quantity set first is kept.
        assertTrue(phone.show(), phone.show().contains("White bread loaf 500 g") && phone.show().contains("Picked 1 / 2 pcs"));
        phone.tap("Partly short (keep picked)");
        // The shortage is worked out from the picker's own earlier writes, so it gives 1 / 1 with
        // 1 short and reports no conflict.
        assertTrue(phone.show(), phone.show().contains("Picked 1 / 1 pcs · short 1") && !phone.show().contains("conflicts"));
    }

    @Test public void weighingIsCompletedInLocalWorkAndCommitted() {
        DetailTest.open(phone, "WS19004");
        phone.scan("2800035010009"); phone.tap("Weighing complete");
        phone.scan("2000000046181"); phone.scan("2000000045443"); phone.scan("2000000045443");
        phone.tap("Commit local picking");
        // After the commit the order moves on: Mark ready appears and Weighing complete is gone.
        assertTrue(phone.show(), phone.show().contains("[Mark ready]") && !phone.show().contains("[Weighing complete]"));
    }

    @Test public void goodsAreAddedByCode() {
        DetailTest.open(phone, "WS19001"); phone.tap("Start picking");
        phone.scan("2000000046556");
        phone.type("Quantity", "2"); phone.tap("OK");
        // A code that is not on the order adds a new line with the typed quantity and nothing
        // picked yet.
        assertTrue(phone.show(), phone.show().contains("Dark chocolate") && phone.show().contains("Picked 0 / 2 pcs"));
    }

    @Test public void aWriteWhoseReplyWasLostIsRetriedToAKnownState() throws Exception {
        DetailTest.open(phone, "WS19001"); phone.tap("Start picking");
        phone.scan(DetailTest.MILK);
        // The server applies the next workflow write but drops its reply, so the app cannot tell
        // whether the save worked.
        StubServer.admin("/__admin/drop-next-reply", "{\"path\":\"workflow\"}");
        phone.tap("Save picking"); phone.back();
        String unknown = phone.show();
        // Retry replaces the Save picking button while the outcome is unknown.
        assertTrue(unknown, unknown.contains("The last write has an unknown outcome") && unknown.contains("[Retry]") && !unknown.contains("[Save picking]"));
        phone.tap("Retry");
        // After the retry the line shows the one scanned milk, so the write counts exactly once.
        assertTrue(phone.show(), !phone.show().contains("[Retry]") && phone.show().contains("Picked 1 / 3 pcs"));
    }
}
