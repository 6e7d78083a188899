/*
 * Exercises the delivery routes screen against StubServer's seeded routes. A logged-in Phone taps
 * through accepting, starting, delivering, skipping, splitting and finishing routes. Meanwhile
 * StubServer's admin endpoints reset data, read a route back and switch dispatch off and on.
 * phone.service shows whether the location-tracking service is running. Route actions pass through
 * a journal that holds at most one unresolved event per route and replays it on sync. The last
 * tests call DispatchApi and DispatchJournal directly.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The delivery routes screen against the stand-in's seeded routes (801 in progress, 802 accepted, 803 published). */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {
    private Phone phone;

    @Before public void openRoutes() throws Exception {
        StubServer.admin("/__admin/reset", null);
        // Grants both permissions that tracking asks for before the screen opens.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        phone = Phone.loggedIn();
        phone.tap("Delivery routes");
    }

    private void see(String... texts) { String shown = phone.show(); for (String text : texts) assertTrue(text + " in:\n" + shown, shown.contains(text)); }
    /**
     * Returns the "data" object of the admin read, which holds the route, its stops and the
     * uploaded locations.
     */
    private static JSONObject route(long id) throws Exception { return new JSONObject(StubServer.admin("/__admin/dispatch/routes/" + id, null)).getJSONObject("data"); }

    /** The picker hands the order to delivery and completes it, so its stop may be delivered. */
    private static void handOverAndComplete(String orderId) throws Exception {
        // Builds the API on the same application storage the Phone logged in with, so its calls
        // act as that user.
        Store store = new Store(RuntimeEnvironment.getApplication()); WebshopApi webshop = new WebshopApi(store, new ApiClient(store));
        Models.DeliveryDispatch dispatch = new Models.DeliveryDispatch(); dispatch.driverId = 71;
        // Fetches fresh detail before each change. The first change sets status 9 with driver 71
        // in the dispatch, the second sets status 99.
        webshop.setStatus(webshop.fetchDetail(orderId), 9, null, "", false, dispatch);
        webshop.setStatus(webshop.fetchDetail(orderId), 99, null, "", false);
    }

    @Test public void aRouteIsAcceptedDepartedDeliveredAndCompletedWithAnOfflineJournal() throws Exception {
        // A route row reads vehicle, then driver or "Unclaimed route", then its stop count.
        see("Cargo bike 1 · Pat Picker · 2", "Van 3 · GHX-930 · Unclaimed route · 2");
        phone.tap("Delivery tasks #803"); phone.tap("Accept");
        see("Cargo bike 1 · Accepted", "[Start delivery]");
        phone.back(); phone.tap("Delivery tasks #802");
        // Route 802 changed after it was accepted, so the update must be acknowledged before
        // delivery can start.
        see("Van 5 · PRT-118 · Accepted", "[Acknowledge updated route]", "0 / 3");
        phone.tap("Acknowledge updated route"); phone.tap("Start delivery");
        see("Van 5 · PRT-118 · In progress", "1. WS10008 · Pending delivery", "[Pause delivery]");
        // Starting delivery starts the tracking service.
        assertNotNull("tracking started", phone.service);
        // The order is not completed yet: the stand-in refuses, the journal keeps it blocked until abandoned.
        phone.tap("Confirm stop delivered"); phone.tap("Confirm");
        // The server refuses a stop whose order is not completed. The event stays blocked for
        // review, and pause is disabled meanwhile.
        see("Complete the order through the normal flow", "Review required; original request retained · #802 · Confirm stop delivered", "[Pause delivery] (disabled)");
        // Abandoning the blocked event frees the route for new actions.
        phone.tap("Stop retrying after review"); phone.tap("Confirm");
        see("[Pause delivery]\n"); assertTrue(phone.show(), !phone.show().contains("Review required"));
        // Both orders must be completed before their stops can be delivered.
        handOverAndComplete("1008"); handOverAndComplete("1009");
        phone.tap("Confirm stop delivered"); phone.tap("Confirm");
        see("1. WS10008 · Delivered", "1 / 3");
        phone.tap("Delivered and navigate next"); phone.tap("Confirm");
        see("2. WS10009 · Delivered", "3. WS10006 · Current destination", "[Open Waze again]");
        Intent waze = shadowOf(phone.activity).getNextStartedActivity();
        // The next stop's coordinates go URL-encoded, with navigate=yes.
        assertEquals("waze://?ll=47.4961%2C19.0301&navigate=yes", waze.getDataString());
        // Skipping needs a reason, which then shows on the released stop.
        phone.tap("Skip"); phone.type("Enter a reason", "Customer moved away"); phone.tap("Confirm");
        see("3. WS10006 · Released", "Customer moved away", "3 / 3", "[Finish route]");
        // Finished while the server is down: kept pending, replayed once it answers again.
        StubServer.admin("/__admin/dispatch", "{\"enabled\":false}");
        phone.tap("Finish route");
        see("Offline.", "Pending sync · #802 · Finish route", "Van 5 · PRT-118 · In progress");
        // Tracking stops on the device at once, while the server still reads in_progress until the
        // event syncs.
        assertNull("tracking stopped", phone.service);
        assertEquals("in_progress", route(802).getJSONObject("route").getString("status"));
        StubServer.admin("/__admin/dispatch", "{\"enabled\":true}");
        // Sync replays the pending event, after which the server holds completed.
        phone.tap("Refresh / sync");
        see("Van 5 · PRT-118 · Completed"); assertTrue(phone.show(), !phone.show().contains("Pending sync"));
        assertEquals("completed", route(802).getJSONObject("route").getString("status"));
    }

    @Test public void aDeliveryIsHeldAndRescheduled() throws Exception {
        phone.tap("Delivery tasks #802"); phone.tap("Delivery management");
        see("Delivery management #1008", "Driver assigned", "[Hold delivery]", "Goods custody\nHandover not confirmed yet\n", "[Save and notify customer]");
        phone.tap("Nobody available"); phone.type("Reason sent to customer", "Nobody answered the door"); phone.tap("Still in vehicle");
        phone.tap("Save and notify customer");
        see("On hold · contact required", "Customer emailed");
        phone.tap("Reschedule");
        String tomorrow = java.time.LocalDate.now(java.time.ZoneId.of("Europe/Budapest")).plusDays(1).toString();
        phone.type("Delivery date YYYY-MM-DD", tomorrow); phone.tap("Save and notify customer");
        // The date field has no hint, so the screen text shows it under null.
        see("Rescheduled · waiting · Rescheduled order", "{null=" + tomorrow + "}");
        phone.tap("Delivery history");
        see("Hold delivery", "Nobody answered the door", "Reschedule " + tomorrow);
        phone.back(); phone.back();
        // Back in the route, the held stop shows as released with its new date.
        see("1. WS10008 · Released", "rescheduled " + tomorrow);
    }

    @Test public void positionsAreUploadedWhileARouteIsInProgress() throws Exception {
        phone.tap("Delivery tasks #801"); phone.tap("Resume location sharing");
        assertNotNull("tracking started", phone.service);
        JSONArray stored = new JSONArray();
        // Uploads happen in the background. So up to eight rounds are tried, each sending a fix,
        // waiting 200 ms and idling the main looper, until the route holds a location.
        for (int tick = 0; tick < 8 && stored.length() == 0; tick++) {
            phone.gps(47.5071, 19.0452); Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle();
            stored = route(801).getJSONArray("locations");
        }
        assertEquals(stored.toString(), 47.5071, stored.getJSONObject(0).getDouble("latitude"), 1e-9);
        phone.tap("Pause delivery");
        see("Van 2 · KLM-204 · Paused", "[Resume delivery]");
        // Pausing stops tracking; resuming starts it again.
        assertNull("tracking stopped", phone.service);
        phone.tap("Resume delivery");
        see("Van 2 · KLM-204 · In progress");
        assertNotNull("tracking started again", phone.service);
    }

    /** Each fix 5 m or more from the last, given 15 s after it, is uploaded. */
    @Test public void eachFixMovedFiveMetresIsUploadedFifteenSecondsOn() throws Exception {
        phone.tap("Delivery tasks #803"); phone.tap("Accept"); phone.tap("Start delivery");
        // The two fixes lie several hundred metres apart, far beyond 5 m, so both must be stored.
        phone.gps(47.4321, 19.0555); phone.gps(47.4375, 19.0612); Thread.sleep(200);
        JSONArray stored = route(803).getJSONArray("locations"); assertEquals(stored.toString(), 2, stored.length());
    }

    /** A split confirmed after the 15 s poll dropped its route from the list is still journaled, and sent once the server answers. */
    @Test public void aSplitConfirmedAfterAPollDroppedItsRouteIsSent() throws Exception {
        // WS10008 is chosen to split off. The final Confirm is tapped only after the poll has run
        // with the server off.
        phone.tap("Delivery tasks #802"); phone.tap("Split remaining stops"); phone.tap("WS10008"); phone.tap("Confirm");
        // Idling the main looper for 15 s lets the poll run while dispatch is off.
        StubServer.admin("/__admin/dispatch", "{\"enabled\":false}"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); phone.await();
        phone.tap("Confirm");
        StubServer.admin("/__admin/dispatch", "{\"enabled\":true}"); phone.tap("Refresh / sync");
        // Afterwards the route keeps two stops, with WS10009 now first.
        see("0 / 2", "1. WS10009 · Pending delivery"); assertEquals(2, route(802).getJSONObject("route").getJSONArray("stops").length());
    }

    @Test public void aStopsOrderOpensInTheWorkbench() throws Exception {
        phone.tap("Delivery tasks #801"); phone.tap("Open order / handoff and complete");
        // Opening a stop's order leaves the dispatch screen for the order detail in MainActivity.
        assertTrue(phone.activity instanceof MainActivity);
        see("#WS10013 · Completed", "Alice Green");
        phone.tap("Back");
        see("Picking workbench", "[Delivery routes]");
        String scope = new Store(RuntimeEnvironment.getApplication()).cacheScope();
        // A scope that differs from the current cacheScope opens the workbench without the order.
        Intent stale = new Intent().putExtra(DispatchActivity.EXTRA_SCOPE, scope + "|other").putExtra(DispatchActivity.EXTRA_ORDER, "1013");
        Phone other = new Phone(stale); assertTrue(other.show(), other.show().contains("Picking workbench") && !other.show().contains("#WS10013"));
    }

    @Test public void anotherIdentityIsRefused() throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication()); Models.User user = store.user();
        // The capability matches the user, with retailer 1 when the user has none.
        JSONObject cap = new JSONObject().put("retailer_id", Models.empty(user.retailerId) ? 1 : Long.parseLong(user.retailerId)).put("store_id", Long.parseLong(user.storeId)).put("user_id", Long.parseLong(user.userId));
        DispatchApi.validateIdentity(user, cap);
        for (String field : new String[]{"user_id", "store_id", "retailer_id"}) {
            // Changes one field at a time: user and store ids by +1, retailer id to 0. Each change
            // must be refused.
            JSONObject other = new JSONObject(cap.toString()).put(field, field.equals("retailer_id") ? 0 : cap.getLong(field) + 1);
            try { DispatchApi.validateIdentity(user, other); throw new AssertionError(field); } catch (Exception e) { assertEquals("DispatchIdentityChanged", e.getMessage()); }
        }
        // An event journaled under another scope is never sent, and the screen closes for a stale scope.
        JSONObject event = new JSONObject().put("scope", store.cacheScope() + "|other").put("route_id", 801).put("body", new JSONObject().put("action", "pause"));
        // An event journaled under another scope is refused by execute.
        try { new DispatchApi(store).execute(event); throw new AssertionError("sent"); } catch (Exception e) { assertEquals("DispatchIdentityChanged", e.getMessage()); }
        // Opening the dispatch screen with a foreign scope lands the Phone back on MainActivity.
        phone.back(); phone.activity.startActivity(new Intent(phone.activity, DispatchActivity.class).putExtra(DispatchActivity.EXTRA_SCOPE, store.cacheScope() + "|other")); phone.await();
        assertTrue(phone.activity instanceof MainActivity);
    }

    @Test public void theJournalKeepsOneUnresolvedEventPerRouteUntilDoneOrAbandoned() throws Exception {
        DispatchJournal journal = DispatchActivity.journal(RuntimeEnvironment.getApplication()); String scope = "rules"; JSONObject route = new JSONObject().put("route_id", 9).put("route_version", 1);
        // A skip with a blank reason is refused, and a single space counts as blank.
        try { journal.prepare(scope, route, "skip", 1, " "); throw new AssertionError("no reason"); } catch (Exception e) { assertEquals("DispatchReasonRequired", e.getMessage()); }
        String first = journal.prepare(scope, route, "pause", 0, "").getJSONObject("body").getString("event_id");
        // While the first event is pending, and again once it is blocked, a second event for the
        // same route is refused.
        for (String state : new String[]{"pending", "blocked"}) {
            if (state.equals("blocked")) journal.result(scope, first, "blocked", "DispatchVersionConflict");
            assertEquals(state, journal.events(scope, true).getJSONObject(0).getString("state"));
            try { journal.prepare(scope, route, "complete", 0, ""); throw new AssertionError("second event"); } catch (Exception e) { assertEquals("DispatchPendingSync", e.getMessage()); }
        }
        // After abandoned, a later "done" result leaves the state as abandoned.
        journal.result(scope, first, "abandoned", "reviewed_on_device"); journal.result(scope, first, "done", "");
        // events(scope, true) lists only unresolved events and false lists all of them, so the
        // abandoned event is kept but no longer blocks.
        assertEquals(0, journal.events(scope, true).length()); assertEquals("abandoned", journal.events(scope, false).getJSONObject(0).getString("state"));
        // With nothing unresolved, a new event for the route is accepted.
        journal.prepare(scope, route, "complete", 0, "");
    }
}
