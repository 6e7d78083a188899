/*
 * Unit tests that drive the picking model and its helpers directly, with no server or screen. A
 * draft is serialized from one order and restored into copies built by the order helper. Readiness
 * and progress are read off item quantities. A hand-built server envelope is fed to the journal's
 * add-line lookup. The shortage preflight is run against a server copy whose raw workflow JSON the
 * fresh helper sets. Each test builds its own orders, so no state is shared between tests.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;

/** The rules picking rests on: draft restore, readiness, progress, the shortage preflight, added goods. */
public class PickingRulesTest {
    /**
     * Builds order 1901 at status 3 with one item per quantity given. Item i gets goods id
     * "5000"+i and line revision "l"+i, so two orders built with the same quantities have matching
     * lines and differ only in the order revision passed.
     */
    private static Models.Order order(String revision, int... ordered) {
        Models.Order order = new Models.Order(); order.remoteOrderId = "1901"; order.orderRevision = revision; order.remoteStatus = 3;
        for (int i = 0; i < ordered.length; i++) {
            Models.Item item = new Models.Item(); item.remoteGoodsTid = "5000" + i; item.lineRevision = "l" + i; item.orderQty = ordered[i];
            order.items.add(item);
        }
        return order;
    }

    @Test public void aDraftIsRestoredOnItsRevisionAndConflictsWhenTheOrderMoved() {
        // Only the first line carries a pick, marked explicit, so whether the restore applied it
        // can be checked on that line alone.
        Models.Order picked = order("r1", 3, 2); picked.items.get(0).pickedQty = 2; picked.items.get(0).pickedQtyExplicit = true;
        JSONObject draft = PickingDrafts.serialize(picked);
        Models.Order same = order("r1", 3, 2);
        PickingDrafts.RestoreResult restored = PickingDrafts.restore(same, draft);
        assertTrue(restored.restored && !restored.conflict);
        assertEquals(2, same.items.get(0).pickedQty);
        // The same lines under revision r2 make the restore report a conflict with reason
        // order_revision_changed, and the picked quantities stay at 0.
        Models.Order moved = order("r2", 3, 2);
        PickingDrafts.RestoreResult conflict = PickingDrafts.restore(moved, draft);
        assertTrue(conflict.conflict);
        assertEquals("order_revision_changed", conflict.reason);
        assertEquals("a conflicting draft is not applied", 0, moved.items.get(0).pickedQty);
    }

    @Test public void anOrderIsReadyWhenEveryLineIsPickedOrShortAndProgressCountsUnits() {
        Models.Order order = order("r1", 4, 1);
        order.items.get(0).pickedQty = 3; order.items.get(0).shortageQty = 1;
        assertFalse(order.readyToSubmit());
        assertEquals(80, order.progress());
        order.items.get(1).pickedQty = 1;
        assertTrue(order.readyToSubmit());
        // Even with every line settled, setting a future reservation with a planned delivery date
        // makes the order not ready.
        order.futureReservation = true; order.plannedDeliveryDate = "2099-01-01";
        assertFalse("a future reservation is never ready", order.readyToSubmit());
    }

    @Test public void onlyAFreshlyCommittedAddOfThisRequestYieldsItsLine() throws Exception {
        // The same "pw1:"-prefixed digest of 64 characters serves as both the result's order
        // revision and the receipt's request digest.
        String digest = "pw1:" + "a".repeat(64);
        JSONObject result = new JSONObject().put("goods_editable", true).put("goods_edit_reason", "").put("order_revision", digest)
            .put("order_id", 1901).put("status", 3).put("changed", true).put("idempotent", false).put("line_tid", 50077);
        JSONObject data = new JSONObject().put("order_id", 1901).put("actor_id", 501).put("request_key", "request-1").put("outcome", "committed")
            .put("operation", "add").put("request_digest", digest).put("receipt_tid", 9).put("action_evidence_tid", 10).put("result", result);
        JSONObject envelope = new JSONObject().put("respond", "success").put("data", data);
        // A receipt for order 1901, request-1 and actor 501 with a committed, non-idempotent add
        // yields its line id as a string. A different request key, or the same receipt marked
        // idempotent, yields "".
        assertEquals("50077", WorkflowWriteJournal.committedAddLine(envelope, "1901", "request-1", "501"));
        assertEquals("another request's receipt", "", WorkflowWriteJournal.committedAddLine(envelope, "1901", "request-2", "501"));
        result.put("idempotent", true);
        assertEquals("a replayed add is no new line", "", WorkflowWriteJournal.committedAddLine(envelope, "1901", "request-1", "501"));
    }

    /**
     * Builds a server copy at the expected order's revision with item edits and the workflow
     * contract on. When editable is null, putOpt leaves goods_editable out of the workflow JSON
     * altogether.
     */
    private static Models.Order fresh(Models.Order expected, Object editable, String reason) throws Exception {
        Models.Order fresh = order(expected.orderRevision, 3, 2); fresh.editItemsAllowed = true; fresh.workflowContractAvailable = true;
        fresh.raw = new JSONObject().put("workflow", new JSONObject().put("goods_edit_reason", reason).putOpt("goods_editable", editable));
        return fresh;
    }

    /**
     * Runs the preflight on the expected order's first line and returns the exception message, or
     * "" when the check passes.
     */
    private static String refusal(Models.Order expected, Models.Order fresh, boolean partial, int picked) {
        try { ShortagePreflight.check(expected, expected.items.get(0), fresh, partial, picked); return ""; }
        catch (Exception e) { return e.getMessage(); }
    }

    @Test public void theShortagePreflightRefusesWhatTheServerOrTheLineDoesNotAllow() throws Exception {
        Models.Order expected = order("r1", 3, 2); expected.items.get(0).pickedQty = 2;
        assertEquals("", refusal(expected, fresh(expected, true, ""), true, 2));
        assertEquals("", refusal(expected, fresh(expected, true, ""), false, 0));
        // Without goods_editable in the server's workflow, the check refuses with
        // goods_preflight_unavailable.
        assertEquals("goods_preflight_unavailable", refusal(expected, fresh(expected, null, ""), false, 0));
        // goods_editable false with reason payment gives a refusal whose message key is
        // goodsPaidLocked.
        assertEquals("goodsPaidLocked", ShortageError.messageKey(refusal(expected, fresh(expected, false, "payment"), false, 0)));
        // The expected line has 2 picked. A partial shortage with 2 picked passes, while one
        // claiming 3 picked is refused with write_needs_refresh.
        assertEquals("a partial shortage keeps what was picked", "write_needs_refresh", refusal(expected, fresh(expected, true, ""), true, 3));
        // With the server's second line marked deleted, a full shortage (not partial, 0 picked) on
        // the first line is refused with the goodsLastLineLocked key.
        Models.Order last = fresh(expected, true, ""); last.items.get(1).remoteDeleted = true;
        assertEquals("goodsLastLineLocked", ShortageError.messageKey(refusal(expected, last, false, 0)));
        // The server copy is built at r2 while the expected order is at r1, and the check throws
        // write_needs_refresh.
        try { ShortagePreflight.check(expected, expected.items.get(0), fresh(order("r2", 3, 2), true, ""), false, 0); fail(); }
        catch (Exception e) { assertEquals("write_needs_refresh", e.getMessage()); }
    }
}
