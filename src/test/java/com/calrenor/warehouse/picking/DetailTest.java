/*
 * Drives the order detail screen through a logged-in Phone, against StubServer's reset data. open
 * finds an order through the list search. The tests then lock it with Start picking, pick by
 * scanning or by a typed quantity, acknowledge notes, and move the order through save, submit and
 * ready. A fresh Phone checks that a picked quantity outlives the screen.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Open an order, lock it, pick by scanning and by hand, notes, submit. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    /**
     * Barcodes of goods on the reset orders; each scan adds one piece to the matching line.
     */
    static final String MILK = "2000000041742", YOGURT = "2000000042114", BREAD = "2000000042855", WATER = "2000000043968";
    private Phone phone;

    @Before public void logIn() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = Phone.loggedIn();
    }

    /** Finds an order by its number through the list's search and opens it. */
    static void open(Phone phone, String number) {
        // The tab label carries the pending count from the reset data, so it has to change
        // whenever that data does.
        phone.tap("Pending · 28"); phone.type("Order number", number); phone.tap("Search");
        // Matched by prefix because the row's text goes on after the number.
        phone.tapStarting("#" + number);
    }

    @Test public void opensLocksAndPicksByScanning() {
        open(phone, "WS19001");
        String detail = phone.show();
        assertTrue(detail, detail.contains("#WS19001 · Confirmed") && detail.contains("Clara Field") && detail.contains("Whole milk 1 l") && detail.contains("Picked 0 / 3 pcs"));
        phone.tap("Start picking");
        assertTrue(phone.show(), phone.show().contains("#WS19001 · Picking") && phone.show().contains("Picked by Pat Picker"));
        phone.scan(MILK);
        assertTrue(phone.show(), phone.show().contains("Whole milk 1 l · Picked 1 / 3"));
        // A code the shop does not know first opens a dialog; only after back does the detail say
        // which code matched no line.
        phone.scan("1234567890128");
        assertTrue(phone.show(), phone.show().contains("The shop has no goods with this code"));
        phone.back();
        assertTrue(phone.show(), phone.show().contains("No line matches this code: 1234567890128"));
    }

    @Test public void aPickedQuantityIsKeptAfterARestart() throws Exception {
        open(phone, "WS19001"); phone.tap("Start picking");
        phone.tap("Set picked quantity"); phone.type("Quantity", "2"); phone.tap("OK");
        assertTrue(phone.show(), phone.show().contains("Picked 2 / 3 pcs"));
        // A new Phone starts the screen again on the same application storage, so the quantity
        // below can only come from what was kept.
        phone = new Phone();
        open(phone, "WS19001");
        assertTrue(phone.show(), phone.show().contains("Picked 2 / 3 pcs"));
    }

    @Test public void notesAreAcknowledgedBeforePicking() {
        open(phone, "WS19002");
        phone.tap("Start picking");
        // Picking is refused until the notes are acknowledged; back closes that message.
        assertTrue(phone.show(), phone.show().contains("Notes not yet acknowledged"));
        phone.back();
        phone.tap("I have read the notes");
        assertFalse(phone.show(), phone.show().contains("[I have read the notes]"));
        phone.tap("Start picking");
        assertTrue(phone.show(), phone.show().contains("#WS19002 · Picking"));
    }

    @Test public void aPickedOrderIsSavedSubmittedAndMarkedReady() {
        open(phone, "WS19001"); phone.tap("Start picking");
        // One scan per piece: three milk, four yogurt, one bread and six water.
        for (int i = 0; i < 3; i++) phone.scan(MILK);
        for (int i = 0; i < 4; i++) phone.scan(YOGURT);
        phone.scan(BREAD);
        for (int i = 0; i < 6; i++) phone.scan(WATER);
        phone.tap("Save picking");
        // Save, submit and mark ready are tapped in this order.
        phone.tap("Submit for review");
        phone.tap("Mark ready");
        assertTrue(phone.show(), phone.show().contains("#WS19001 · Ready for delivery"));
    }
}
