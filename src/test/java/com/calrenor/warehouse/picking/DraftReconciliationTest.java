/*
 * Tests DraftReconciliation and PickingDrafts on orders built in memory. A draft saved at revision
 * r1 is compared with a server copy at r2 whose lines changed. The tests check the plan row by
 * row, the reasons that block a whole plan, and how resolvedDraft applies the picker's choice for
 * each line.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How DraftReconciliation classifies saved rows the recovery test does not reach. */
@RunWith(RobolectricTestRunner.class)
public class DraftReconciliationTest {
    /** Lines A–D, 3 ordered each, none picked on the server. */
    private static Models.Order order(String revision) {
        Models.Order order = new Models.Order(); order.remoteOrderId = "7"; order.permissionScope = "scope"; order.orderRevision = revision; order.remoteStatus = 3;
        // Switches on the workflow contract, picking details and item edits for the order.
        order.workflowContractAvailable = order.pickingDetailsAvailable = order.editItemsAllowed = true;
        // Each line's revision is its tid plus "1"; server() bumps the revisions of the lines it
        // changes.
        for (String tid : new String[]{"A", "B", "C", "D"}) { Models.Item item = new Models.Item(); item.remoteGoodsTid = item.name = tid; item.orderQty = 3; item.lineRevision = tid + "1"; order.items.add(item); }
        return order;
    }

    /** The picker's draft picks 2 of each line; the server then picks B as well, orders 4 of C and deletes D. */
    private static JSONObject draft() { Models.Order local = order("r1"); for (Models.Item item : local.items) item.pickedQty = 2; return PickingDrafts.serialize(local); }
    private static Models.Order server() {
        Models.Order server = order("r2"); server.recoverySnapshotComplete = true;
        Models.Item b = server.items.get(1), c = server.items.get(2), d = server.items.get(3);
        b.pickedQty = b.serverPickedQty = 2; b.lineRevision = "B2"; c.orderQty = 4; c.lineRevision = "C2"; d.remoteDeleted = true; d.lineRevision = "D2";
        return server;
    }

    @Test public void rowsAreClassified() {
        // The arguments are the server order, the saved draft, and whether a write's outcome is
        // unknown.
        DraftReconciliation.Plan plan = DraftReconciliation.compare(server(), draft(), false);
        assertEquals("", plan.blocked); assertEquals(4, plan.rows.size());
        DraftReconciliation.Row a = plan.rows.get(0), b = plan.rows.get(1), c = plan.rows.get(2), d = plan.rows.get(3);
        // A is unchanged on the server, so its local count of 2 may be kept.
        assertEquals("unchanged_line", a.reason); assertTrue(a.safeLocal && a.allowLocal);
        // B already holds 2 picked on the server, the same as the draft.
        assertEquals("already_saved", b.reason); assertTrue(b.matchesServer);
        // C's ordered quantity went from 3 to 4, so its local count cannot be kept.
        assertEquals("order_lines_changed", c.reason); assertTrue(!c.allowLocal && !c.safeLocal);
        // D was deleted on the server, so its row is excluded without asking.
        assertEquals("order_line_missing", d.reason); assertTrue(d.autoExclude);
    }

    @Test public void aBlockedPlanSaysWhyAndHasNoRows() {
        Models.Order closed = server(); closed.remoteStatus = 99; Models.Order other = server(); other.remoteOrderId = "8";
        // Status 99 gives order_terminal, true as the third argument gives write_outcome_unknown,
        // and another order id gives order_changed.
        assertEquals("order_terminal", DraftReconciliation.compare(closed, draft(), false).blocked);
        assertEquals("write_outcome_unknown", DraftReconciliation.compare(server(), draft(), true).blocked);
        assertEquals("order_changed", DraftReconciliation.compare(other, draft(), false).blocked);
        // A blocked plan carries no rows.
        assertEquals(0, DraftReconciliation.compare(closed, draft(), false).rows.size());
    }

    @Test public void resolvingNeedsAChoiceAndKeepsOnlyAllowedLocalRows() throws Exception {
        // Drops D on both sides, leaving A, B and C.
        Models.Order server = server(); server.items.remove(3); JSONObject saved = draft(); JSONArray rows = saved.getJSONArray("items"); rows.remove(3);
        DraftReconciliation.Plan plan = DraftReconciliation.compare(server, saved, false);
        // C needs a choice, so empty choices are refused.
        assertRefused(server, plan, new HashMap<>(), "PickingDraftConflict:choice_required");
        Map<String, Boolean> keepC = new HashMap<>(); keepC.put("C", true);
        // Keeping C's local count is refused because that row does not allow it.
        assertRefused(server, plan, keepC, "PickingDraftConflict:local_not_allowed");
        Map<String, Boolean> serverC = new HashMap<>(); serverC.put("C", false);
        JSONArray kept = DraftReconciliation.resolvedDraft(server, plan, serverC).getJSONArray("items");
        // With C taken from the server, only A's row remains, since B already matches the server.
        // The draft takes the server's revision r2.
        assertEquals(1, kept.length()); assertEquals("A", kept.getJSONObject(0).getString("tid")); assertEquals("r2", DraftReconciliation.resolvedDraft(server, plan, serverC).getString("order_revision"));
        server.orderRevision = "r3";
        // The plan was built at r2, so a server now at r3 is refused, with nothing after the
        // colon.
        assertRefused(server, plan, serverC, "PickingDraftConflict:");
    }

    @Test public void aRestoredDraftKeepsTheLineThePickerDeleted() {
        Models.Order local = order("r1"); local.items.get(3).manualDeleted = true;
        PickingDrafts.RestoreResult restore = PickingDrafts.restore(order("r1"), PickingDrafts.serialize(local));
        // A line the picker deleted stays deleted after the restore.
        assertTrue(restore.restored && restore.order.items.get(3).manualDeleted);
    }

    private static void assertRefused(Models.Order server, DraftReconciliation.Plan plan, Map<String, Boolean> choices, String expected) {
        try { DraftReconciliation.resolvedDraft(server, plan, choices); fail("resolved"); } catch (Exception e) { assertEquals(expected, e.getMessage()); }
    }
}
