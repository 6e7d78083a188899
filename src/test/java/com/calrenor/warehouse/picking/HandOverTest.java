/*
 * Covers handing orders over for delivery through a logged-in Phone against StubServer's reset
 * data. BatchPreflight and OrderMailFeedback rules are checked on data built in memory. The screen
 * tests cover the driver and delay reason the dialog requires, refusal when the server's copy has
 * changed, the pickup and payment switches, a status set by hand, and a batch move that succeeds
 * for some orders and reports the rest. Some tests first change server state through WebshopApi.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Handing over against the stand-in: WS19006 ready for delivery (customer without email), WS10008/WS10009 ready, WS19001 confirmed and unpaid cash. */
@RunWith(RobolectricTestRunner.class)
public class HandOverTest {
    private Phone phone;

    @Before public void logIn() throws Exception {
        StubServer.admin("/__admin/reset", null);
        phone = Phone.loggedIn();
    }

    private void see(String... texts) { String shown = phone.show(); for (String text : texts) assertTrue(text + " in:\n" + shown, shown.contains(text)); }
    /**
     * Searches the pending list by number and opens the row that starts with it.
     */
    private void open(String number) { phone.tap("Pending · 28"); phone.type("Order number", number); phone.tap("Search"); phone.tapStarting("#" + number); }

    @Test public void aReadyDeliveryGoesToADriverOnlyWithADriverAndAReasonForALateDate() {
        open("WS19006"); phone.tap("Hand over to a driver");
        see("Dan Driver · +36 30 555 0701", "Erin Wheels · +36 30 555 0702", "[x] Notify the customer");
        // Not every driver is offered in the dialog.
        assertFalse(phone.show(), phone.show().contains("Finn Parked"));
        phone.type("Planned date (YYYY-MM-DD)", LocalDate.now(ZoneId.of("Europe/Budapest")).plusDays(2).toString());
        // OK without a driver is refused; back closes the message and leaves the dialog open.
        phone.tap("OK"); see("Choose a driver"); phone.back();
        // With a driver chosen, a date two days ahead counts as later than requested, so a delay
        // reason is required.
        phone.check("Dan Driver · +36 30 555 0701"); phone.tap("OK"); see("The date is later than requested: choose a delay reason"); phone.back();
        phone.check("No delivery capacity"); phone.type("Delay remarks", "Van in service"); phone.tap("OK");
        // The customer has no email, so the hand-over succeeds and nothing is sent.
        see("No customer email address; nothing sent"); phone.back();
        see("#WS19006 · Out for delivery");
        // The schedule reopens with the saved reason and remarks.
        phone.tap("Delivery schedule"); see("[x] No delivery capacity", "{Delay remarks=Van in service}");
    }

    @Test public void aHandedOverOrderWithWeightLinesOpensWithoutAConflict() {
        phone.tap("Ready for delivery · 3"); phone.tapStarting("#WS10008");
        phone.tap("Hand over to a driver"); phone.check("Dan Driver · +36 30 555 0701"); phone.tap("OK"); phone.back();
        // The weighed lines of a handed-over order must not be reported as conflicts.
        see("#WS10008 · Out for delivery", "Weighed 2 / 2"); assertFalse(phone.show(), phone.show().contains("conflicts"));
    }

    @Test public void aHandOverTheOrderNoLongerAllowsIsRefusedAndReportedToTheShop() throws Exception {
        open("WS19006");
        Store store = new Store(RuntimeEnvironment.getApplication()); WebshopApi webshop = new WebshopApi(store, new ApiClient(store));
        // The server order is dispatched with driver 72 behind the screen's back, so the open
        // detail is out of date.
        Models.DeliveryDispatch elsewhere = new Models.DeliveryDispatch(); elsewhere.driverId = 72; webshop.setStatus(webshop.fetchDetail("1906"), 9, null, "", false, elsewhere);
        phone.tap("Hand over to a driver"); phone.check("Dan Driver · +36 30 555 0701");
        phone.type("Planned date (YYYY-MM-DD)", LocalDate.now(ZoneId.of("Europe/Budapest")).plusDays(1).toString()); phone.check("Other"); phone.tap("OK");
        see("The order changed; refresh");
        // The refusal is also recorded in the app's shared preferences, with reason
        // PickingOrderStale.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("cpos_picking_native", 0).getAll().toString().contains("\"reason\":\"PickingOrderStale\""));
    }

    @Test public void aDeliverySwitchesToPickupAndBack() {
        open("WS19001"); phone.tap("Switch to pickup"); phone.tap("OK");
        see("Customer notified (email sent)"); phone.back();
        see("Cash · Pickup", "[Switch to delivery]");
        // Notify starts ticked, so checking it here turns it off and no notification is requested.
        phone.tap("Switch to delivery"); phone.check("Notify the customer"); phone.tap("OK");
        see("Customer notification was not requested"); phone.back();
        see("Cash · Delivery");
    }

    @Test public void thePaymentSwitchesToOnline() {
        open("WS19001"); phone.tap("Change payment");
        // Cash, the current payment, is not among the choices.
        see("Card", "Online payment"); assertFalse(phone.show(), phone.show().contains("Cash"));
        phone.check("Online payment"); phone.tap("OK");
        see("Customer notified (email sent)"); phone.back();
        see("Online payment · Delivery");
    }

    @Test public void aStatusIsSetByHand() {
        open("WS19001"); phone.tap("Set status by hand");
        see("Picking", "Ready for delivery", "Out for delivery");
        // Tapping a status sets it at once, and no notification is requested.
        phone.tap("Ready for delivery"); see("Customer notification was not requested"); phone.back();
        see("#WS19001 · Ready for delivery");
    }

    @Test public void aBatchMovesTwoOrdersAndReportsTheOneTheShopRefused() throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication()); WebshopApi webshop = new WebshopApi(store, new ApiClient(store));
        // Orders 1008 and 1009 get driver 72 on the server. WS19006 has no driver, which is why
        // the batch fails it.
        for (String id : new String[]{"1008", "1009"}) { Models.DeliveryDispatch dispatch = new Models.DeliveryDispatch(); dispatch.driverId = 72; webshop.updateDeliverySchedule(webshop.fetchDetail(id), dispatch); }
        phone.tap("Ready for delivery · 3"); phone.tap("Change status of several");
        for (String number : new String[]{"#WS10008", "#WS10009", "#WS19006"}) phone.tapStarting(number);
        phone.tap("Check");
        // Check reads each selected order; all three can change status.
        see("#WS10008 · Ready for delivery", "Can change", "Status for the batch · 3 / 3");
        // The confirmation lists every selected order before anything moves.
        phone.tap("Out for delivery"); see("#WS19006\n#WS10008\n#WS10009"); phone.tap("OK");
        see("Moved: #WS10008, #WS10009\nFailed:\n#WS19006 · Choose a driver"); phone.back();
        // The orders left now differ in status, so no single target fits them all.
        see("#WS10008 · Out for delivery", "#WS19006 · Ready for delivery", "No status fits every order");
    }

    // ---- rules the jobs above do not reach ----

    private static Models.Order order(int status, String... actions) {
        // Builds an order with the given status and allowed actions, a workflow contract and
        // revision r1.
        Models.Order order = new Models.Order(); order.remoteStatus = status; order.workflowContractAvailable = true; order.orderRevision = "r1"; order.allowedActions.addAll(Arrays.asList(actions)); return order;
    }

    @Test public void aBatchOffersOnlyWhatEveryOrderAllowsAndNamesWhyAnOrderCannot() {
        // Each Entry holds two orders and a read error.
        BatchPreflight.Entry ready = new BatchPreflight.Entry(order(4, "dispatch"), order(4, "dispatch"), ""), done = new BatchPreflight.Entry(order(4), order(4, "dispatch", "complete"), "");
        // Dispatch is the only action both entries allow, giving the single target 9.
        assertEquals(Collections.singletonList(9), new BatchPreflight.Result(Arrays.asList(ready, done), "7").targets);
        BatchPreflight.Entry unread = new BatchPreflight.Entry(order(4), null, "networkUnavailable");
        // One unread entry leaves the batch with no target.
        assertTrue(new BatchPreflight.Result(Arrays.asList(ready, unread), "7").targets.isEmpty());
        assertEquals(Collections.singletonList("batchReasonReadFailed"), BatchPreflight.reasons(unread, "7"));
        Models.Order noContract = order(4, "dispatch"); noContract.workflowContractAvailable = false;
        assertEquals(Collections.singletonList("batchReasonMissingDetails"), BatchPreflight.reasons(new BatchPreflight.Entry(noContract, noContract, ""), "7"));
        // Status 3, allowing ready, with a line picked 1 of 2, gives two reasons in order:
        // unpicked, then review.
        Models.Order picking = order(3, "ready"); Models.Item line = new Models.Item(); line.orderQty = 2; line.pickedQty = 1; picking.items.add(line);
        assertEquals(Arrays.asList("batchReasonUnpicked", "batchReasonReview"), BatchPreflight.reasons(new BatchPreflight.Entry(picking, picking, ""), "7"));
        // An order with no allowed action gives a permission reason.
        assertEquals(Collections.singletonList("batchReasonPermission"), BatchPreflight.reasons(new BatchPreflight.Entry(order(4), order(4), ""), "7"));
    }

    @Test public void theMailOutcomeReadsTheShopsNotification() throws Exception {
        // already_sent takes precedence over email_sent.
        assertEquals("The customer was already notified", mail("{\"notification\":{\"status\":\"already_sent\",\"email_sent\":true}}"));
        // The notification may sit under data, and a failure_reason on a sent result becomes an
        // extra warning line.
        assertEquals("Customer notified (email sent)\nMail service warning: Slow relay", mail("{\"data\":{\"notification\":{\"status\":\"sent\",\"failure_reason\":\"Slow relay\"}}}"));
        // A top-level mail_status is read as well.
        assertEquals("Email queued for sending", mail("{\"mail_status\":\"queued\"}"));
        // "Mailer disabled" is reported as notifications turned off, while any other failure
        // reason is quoted as it stands.
        assertEquals("Email notifications are turned off", mail("{\"notification\":{\"requested\":true,\"status\":\"failed\",\"failure_reason\":\"Mailer disabled\"}}"));
        assertEquals("Email not sent: Mailbox full", mail("{\"notification\":{\"requested\":true,\"status\":\"failed\",\"failure_reason\":\"Mailbox full\"}}"));
        // An answer with no notification at all gets its own message.
        assertEquals("No email result was returned", mail("{\"data\":{}}"));
    }

    /**
     * deliveryNotification takes the notification out of the answer, and summary words it in
     * English.
     */
    private static String mail(String answer) throws Exception { return OrderMailFeedback.summary("en", WebshopApi.deliveryNotification(new JSONObject(answer))); }
}
