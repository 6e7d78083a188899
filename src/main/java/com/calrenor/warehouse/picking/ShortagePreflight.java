/*
 * Validates a shortage write against a freshly fetched order before it is sent. It returns
 * normally when the write is allowed, and otherwise throws an Exception whose message is a reason
 * code. It checks, in order: unknown write outcome, stale revision, id or scope, the server's
 * goods_editable flag, WorkflowPolicy, the target line's revision, and then the partial or full
 * shortage rules.
 */
package com.calrenor.warehouse.picking;

import org.json.JSONObject;

final class ShortagePreflight {
    private ShortagePreflight() {}

    static void check(Models.Order expected, Models.Item expectedItem, Models.Order fresh,
                      boolean partialShortage, int requestedPickedQty) throws Exception {
        if (expected == null || expectedItem == null || fresh == null
                || expected.writeOutcomeUnknown || fresh.writeOutcomeUnknown) {
            throw new Exception("write_outcome_unknown");
        }
        if (Models.empty(expected.orderRevision) || !expected.orderRevision.equals(fresh.orderRevision)
                || !expected.remoteOrderId.equals(fresh.remoteOrderId)
                || !expected.permissionScope.equals(fresh.permissionScope)) throw new Exception("write_needs_refresh");
        // goods_editable must be a Boolean, and a missing flag is reported as unavailable. A false
        // flag appends the server's reason; for example, "inventory" yields
        // goods_shortage_blocked_inventory, which ShortageError maps.
        JSONObject workflow = JsonKit.object(fresh.raw, "workflow");
        Object eligible = workflow.opt("goods_editable");
        if (!(eligible instanceof Boolean)) throw new Exception("goods_preflight_unavailable");
        if (!Boolean.TRUE.equals(eligible)) {
            String reason = JsonKit.string(workflow, "goods_edit_reason");
            throw new Exception("goods_shortage_blocked_" + reason);
        }
        if (!WorkflowPolicy.canEditItems(fresh)) throw new Exception("GoodsEditNotAllowed");
        // Counts the lines that are not deleted. A deleted target line is never found, so it leads
        // to write_needs_refresh.
        int active = 0;
        Models.Item current = null;
        for (Models.Item item : fresh.items) {
            if (item.remoteDeleted) continue;
            active++;
            if (expectedItem.remoteGoodsTid.equals(item.remoteGoodsTid)) current = item;
        }
        if (current == null || Models.empty(expectedItem.lineRevision)
                || !expectedItem.lineRevision.equals(current.lineRevision)) {
            throw new Exception("write_needs_refresh");
        }
        // A partial quantity must lie strictly between 0 and orderQty and equal the locally
        // recorded pickedQty; for example, orderQty 10 allows 1 to 9. Measured, portioned or
        // metrologically revised lines are refused.
        if (partialShortage) {
            if (requestedPickedQty <= 0 || requestedPickedQty >= current.orderQty
                    || requestedPickedQty != expectedItem.pickedQty) {
                throw new Exception("write_needs_refresh");
            }
            if (current.measurementRecordCount() > 0 || current.portionCount > 0
                    || "metrological_revision".equals(JsonKit.string(current.raw, "revise_type"))) {
                throw new Exception("GoodsEditMeasuredQuantityLocked");
            }
        } else if (active <= 1) {
            throw new Exception("GoodsEditLastActiveLine");
        }
    }
}
