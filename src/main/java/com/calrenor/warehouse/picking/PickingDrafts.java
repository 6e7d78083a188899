/*
 * Saves the local picking state of an order as a JSON draft and later replays it onto a freshly
 * fetched order, refusing with a reason code when the server copy has moved on. serialize records
 * identity, revisions, a shape fingerprint and each line that carries local intent. restore checks
 * these against the remote order in a fixed order and changes the remote items only after every
 * line has passed. rebaseAfterAcceptedWrite and discardLine edit a stored draft in place after a
 * line is accepted, so a later restore still matches. Drafts with work_schema 2 are handed to
 * LocalPickingWork instead.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PickingDrafts {
    private PickingDrafts() {}

    /**
     * Returns an empty string for a null order, so identities can be compared with equals without
     * a null check on the order.
     */
    static String identity(Models.Order order) {
        return order == null ? "" : order.remoteOrderId;
    }

    /**
     * An order with no id yields an empty object, which restore treats as having nothing to
     * restore.
     */
    static JSONObject serialize(Models.Order order) {
        JSONObject draft = new JSONObject();
        if (order == null || Models.empty(identity(order))) return draft;
        JsonKit.put(draft, "schema", 1);
        JsonKit.put(draft, "order_id", identity(order));
        JsonKit.put(draft, "order_revision", order.orderRevision);
        JsonKit.put(draft, "permission_scope", order.permissionScope);
        JsonKit.put(draft, "remote_shape", remoteShape(order));
        // Wall-clock milliseconds; none of the checks in this class read it.
        JsonKit.put(draft, "saved_at", System.currentTimeMillis());
        JSONArray lines = new JSONArray();
        for (Models.Item item : order.items) {
            // Lines without a goods id cannot be matched back by findLine, and lines with no
            // recorded picking have nothing to save.
            if (Models.empty(item.remoteGoodsTid) || !item.hasRecordedPicking()) continue;
            JSONObject line = new JSONObject();
            JsonKit.put(line, "tid", item.remoteGoodsTid);
            JsonKit.put(line, "name", item.name);
            JsonKit.put(line, "line_revision", item.lineRevision);
            JsonKit.put(line, "picked_qty", item.pickedQty);
            JsonKit.put(line, "picked_qty_explicit", item.pickedQtyExplicit);
            JsonKit.put(line, "server_picked_qty", item.serverPickedQty);
            JsonKit.put(line, "server_picked_known", item.serverPickedQtyKnown);
            JsonKit.put(line, "shortage_qty", item.shortageQty);
            JsonKit.put(line, "original_order_qty", item.originalOrderQty);
            JsonKit.put(line, "partial_shortage_qty", item.partialShortageQty);
            JsonKit.put(line, "overpick_qty", item.overpickQty);
            JsonKit.put(line, "manual_deleted", item.manualDeleted);
            JsonKit.put(line, "shortage_reason", item.shortageReason);
            JSONArray weights = new JSONArray();
            for (Models.WeightEntry weight : item.weightEntries) {
                // Synced weights are already on the server, so only pending ones are kept; an
                // empty weights array is what lets authoritativeOnly drop the line.
                if (weight.synced) continue;
                JSONObject entry = new JSONObject();
                JsonKit.put(entry, "local_id", weight.localId);
                JsonKit.put(entry, "remote_tid", weight.remoteTid);
                JsonKit.put(entry, "minor_value", weight.minorValue);
                JsonKit.put(entry, "input_unit", weight.inputUnit);
                JsonKit.put(entry, "source_barcode", weight.sourceBarcode);
                JsonKit.put(entry, "request_key", weight.requestKey);
                JsonKit.put(entry, "outcome_unknown", weight.outcomeUnknown);
                weights.put(entry);
            }
            JsonKit.put(line, "weights", weights);
            // Lines that only repeat server state are left out. For example, a non-weight line
            // with picked_qty 0 and no shortage, overpick, deletion or reason is dropped, while
            // picked_qty 3 keeps it.
            if (!authoritativeOnly(line, item)) lines.put(line);
        }
        JsonKit.put(draft, "items", lines);
        LocalPickingWork.addSnapshot(draft, order);
        return draft;
    }

    /**
     * Returns a result whose order is the remote itself. On success its items are overwritten from
     * the draft; on a refusal, conflict and reason are set before anything is written. A return
     * with neither flag set means there was nothing to restore.
     */
    static RestoreResult restore(Models.Order remote, JSONObject draft) {
        RestoreResult result = new RestoreResult(remote);
        if (remote == null || draft == null || draft.length() == 0) return result;
        if (draft.optInt("work_schema") == 2) return LocalPickingWork.restore(remote, draft);
        // A draft holding only an empty items array counts as empty.
        if (draft.length() == 1 && draft.opt("items") instanceof JSONArray
                && ((JSONArray) draft.opt("items")).length() == 0) return result;
        // Terminal orders return without a conflict and without applying anything.
        if (WorkflowPolicy.terminal(remote.remoteStatus)) return result;
        // When an earlier write has an unknown outcome, the server may already hold these values,
        // so replaying them is refused.
        if (remote.writeOutcomeUnknown) return conflict(result, "write_outcome_unknown");
        if (!identity(remote).equals(JsonKit.string(draft, "order_id"))) return conflict(result, "order_changed");
        if (!remote.permissionScope.equals(JsonKit.string(draft, "permission_scope")))
            return conflict(result, "permission_scope_changed");
        JSONArray itemDrafts = JsonKit.array(draft, "items");
        boolean hasLocalOnlyIntent = false;
        // Looks for at least one line with local-only intent. A line missing from the remote also
        // counts, because authoritativeOnly returns false for a null item.
        for (int i = 0; i < itemDrafts.length(); i++) {
            JSONObject candidate = JsonKit.arrayObject(itemDrafts, i);
            if (!authoritativeOnly(candidate, findLine(remote, JsonKit.string(candidate, "tid")))) {
                hasLocalOnlyIntent = true;
                break;
            }
        }
        // When every line only repeats the server, there is nothing to apply and no reason to
        // raise a conflict.
        if (draft.opt("items") instanceof JSONArray && !hasLocalOnlyIntent) return result;
        // For READY or IN_TRANSIT orders the draft is never applied; deliveryConflictReason only
        // chooses between a quiet return and a conflict.
        boolean deliveryConfirmed = remote.remoteStatus == Models.Status.READY || remote.remoteStatus == Models.Status.IN_TRANSIT;
        if (deliveryConfirmed) {
            String reason = deliveryConflictReason(remote, draft);
            return Models.empty(reason) ? result : conflict(result, reason);
        }
        // A new order revision is tolerated only when the line shape still matches (a status step
        // is allowed) and the server's own serialized lines already equal the draft.
        if (!remote.orderRevision.equals(JsonKit.string(draft, "order_revision"))) {
            if (sameAcceptedShape(remote, draft) && alreadyConfirmedByServer(remote, draft)) return result;
            return conflict(result, "order_revision_changed");
        }
        if (!remoteShape(remote).equals(JsonKit.string(draft, "remote_shape")))
            return conflict(result, "order_lines_changed");
        // Every revision check runs before any field is written, so a conflict on a later line
        // cannot leave earlier lines half-restored.
        for (int i = 0; i < itemDrafts.length(); i++) {
            JSONObject saved = JsonKit.arrayObject(itemDrafts, i);
            if (authoritativeOnly(saved, findLine(remote, JsonKit.string(saved, "tid")))) continue;
            String tid = JsonKit.string(saved, "tid");
            Models.Item current = findLine(remote, tid);
            if (current == null) return conflict(result, "order_line_missing");
            if (!current.lineRevision.equals(JsonKit.string(saved, "line_revision")))
                return conflict(result, "order_line_revision_changed");
        }
        for (int i = 0; i < itemDrafts.length(); i++) {
            JSONObject candidate = JsonKit.arrayObject(itemDrafts, i);
            if (authoritativeOnly(candidate, findLine(remote, JsonKit.string(candidate, "tid")))) continue;
            Models.Item target = findLine(remote, JsonKit.string(candidate, "tid"));
            // Negative saved quantities are clamped to 0; originalOrderQty uses the remote's
            // current value as its fallback.
            target.pickedQty = Math.max(0, JsonKit.integer(candidate, 0, "picked_qty"));
            target.pickedQtyExplicit = candidate.optBoolean("picked_qty_explicit", false);
            target.shortageQty = Math.max(0, JsonKit.integer(candidate, 0, "shortage_qty"));
            target.originalOrderQty = JsonKit.integer(candidate, target.originalOrderQty, "original_order_qty");
            target.partialShortageQty = JsonKit.integer(candidate, 0, "partial_shortage_qty");
            target.overpickQty = JsonKit.integer(candidate, 0, "overpick_qty");
            target.manualDeleted = candidate.optBoolean("manual_deleted", false);
            target.shortageReason = JsonKit.string(candidate, "shortage_reason");
            JSONArray savedWeights = JsonKit.array(candidate, "weights");
            for (int wi = 0; wi < savedWeights.length(); wi++) {
                JSONObject weight = JsonKit.arrayObject(savedWeights, wi);
                String localId = JsonKit.string(weight, "local_id");
                String remoteTid = JsonKit.string(weight, "remote_tid");
                String requestKey = JsonKit.string(weight, "request_key");
                // Weights already on the line, matched by local id, remote id or request key, are
                // skipped, so a repeated restore does not duplicate them. Entries with a value of
                // zero or less are dropped.
                if (containsWeight(target, localId, remoteTid, requestKey)) continue;
                Models.WeightEntry entry = new Models.WeightEntry();
                entry.localId = localId;
                entry.remoteTid = remoteTid;
                entry.requestKey = requestKey;
                entry.minorValue = weight.optLong("minor_value", 0);
                entry.inputUnit = JsonKit.string(weight, "input_unit");
                entry.sourceBarcode = JsonKit.string(weight, "source_barcode");
                entry.outcomeUnknown = weight.optBoolean("outcome_unknown", false);
                if (entry.minorValue > 0) target.weightEntries.add(entry);
            }
            // Set once any line is applied, even a line whose weights were all skipped.
            result.restored = true;
        }
        return result;
    }

    /**
     * Linear scan that returns the first line with this goods id. An empty id returns null without
     * scanning; order must not be null.
     */
    static Models.Item findLine(Models.Order order, String tid) {
        if (Models.empty(tid)) return null;
        for (Models.Item item : order.items) if (tid.equals(item.remoteGoodsTid)) return item;
        return null;
    }

    /**
     * True when a saved line holds nothing the server lacks: no pending weights, no shortage,
     * overpick, deletion or reason, and the same picked quantity as the current line. For weight
     * lines, every current entry must be synced with a known outcome and their count must equal
     * actualRecordCount. Otherwise, only a picked quantity of 0 qualifies. A null candidate or
     * line, an empty tid or a missing weights array counts as local intent. Example: a weight line
     * with picked 2, two synced entries and actualRecordCount 2 gives true; actualRecordCount 3
     * gives false.
     */
    private static boolean authoritativeOnly(JSONObject candidate, Models.Item current) {
        if (candidate == null || current == null || Models.empty(JsonKit.string(candidate, "tid"))
                || !(candidate.opt("weights") instanceof JSONArray)
                || JsonKit.array(candidate, "weights").length() != 0
                || JsonKit.integer(candidate, 0, "shortage_qty") != 0
                || JsonKit.integer(candidate, 0, "partial_shortage_qty") != 0
                || JsonKit.integer(candidate, 0, "overpick_qty") != 0
                || candidate.optBoolean("manual_deleted", false)
                || !Models.empty(JsonKit.string(candidate, "shortage_reason"))) return false;
        int pickedQty = JsonKit.integer(candidate, 0, "picked_qty");
        if (pickedQty != current.pickedQty) return false;
        if (current.isWeight()) {
            if (current.actualRecordCount < 0 || current.actualRecordCount != current.weightEntries.size()) return false;
            for (Models.WeightEntry entry : current.weightEntries)
                if (!entry.synced || entry.outcomeUnknown) return false;
            return true;
        }
        return pickedQty == 0;
    }

    /**
     * Removes every line with this tid from the draft in place and returns the same object; tid
     * must be non-null. Drafts without an items array or an order id are returned untouched.
     */
    static JSONObject discardLine(JSONObject draft, String tid) {
        if (draft.length() == 0) return draft;
        if (!(draft.opt("items") instanceof JSONArray) || Models.empty(JsonKit.string(draft, "order_id"))) return draft;
        JSONArray old = JsonKit.array(draft, "items"), kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = JsonKit.arrayObject(old, i);
            if (!tid.equals(JsonKit.string(item, "tid"))) kept.put(item);
        }
        JsonKit.put(draft, "items", kept);
        return draft;
    }

    /**
     * After the server accepts a write for acceptedTid, moves the draft onto the fresh revision so
     * that later restores still pass. The accepted line is removed, and the other lines take the
     * fresh line revisions and server picked values. Any sign that more than that one line changed
     * returns the draft unchanged, leaving the next restore to report the conflict.
     */
    static JSONObject rebaseAfterAcceptedWrite(JSONObject draft, Models.Order previous,
                                               Models.Order fresh, String acceptedTid) {
        if (draft.length() == 0 || previous == null || fresh == null
                || !(draft.opt("items") instanceof JSONArray)
                || Models.empty(JsonKit.string(draft, "order_id"))) return draft;
        if (!previous.permissionScope.equals(fresh.permissionScope)) return draft;
        if (!identity(previous).equals(identity(fresh))) return draft;
        if (!identity(previous).equals(JsonKit.string(draft, "order_id"))
                || !previous.permissionScope.equals(JsonKit.string(draft, "permission_scope"))) return draft;
        String draftRevision = JsonKit.string(draft, "order_revision");
        // When previous carries acceptedFromRevision, the draft must have been saved at that
        // revision or at the previous order's own revision.
        if (!Models.empty(previous.acceptedFromRevision)
                && !draftRevision.equals(previous.acceptedFromRevision)
                && !draftRevision.equals(previous.orderRevision)) return draft;
        if (previous.workflowContractAvailable
                && !previous.orderRevision.equals(fresh.orderRevision)) return draft;
        // Every other line of previous must still exist in fresh with the same quantity, weight,
        // deleted flag and line revision; lines that exist only in fresh are not checked.
        for (Models.Item before : previous.items) {
            if (before.remoteGoodsTid.equals(acceptedTid)) continue;
            Models.Item after = findLine(fresh, before.remoteGoodsTid);
            if (after == null || before.orderQty != after.orderQty || before.orderWeight != after.orderWeight
                    || before.remoteDeleted != after.remoteDeleted
                    || !before.lineRevision.equals(after.lineRevision)) return draft;
        }
        discardLine(draft, acceptedTid);
        JSONArray lines = JsonKit.array(draft, "items");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = JsonKit.arrayObject(lines, i);
            Models.Item current = findLine(fresh, JsonKit.string(line, "tid"));
            // Lines absent from fresh keep their old values, so a later restore reports a conflict
            // for them.
            if (current == null) continue;
            JsonKit.put(line, "line_revision", current.lineRevision);
            JsonKit.put(line, "server_picked_qty", current.serverPickedQty);
            JsonKit.put(line, "server_picked_known", current.serverPickedQtyKnown);
        }
        // The shape is recomputed from fresh so that restore's remote_shape comparison passes.
        JsonKit.put(draft, "order_revision", fresh.orderRevision);
        JsonKit.put(draft, "remote_shape", remoteShape(fresh));
        return draft;
    }

    /**
     * A match on any single non-empty identifier is enough; empty identifiers never match.
     */
    static boolean containsWeight(Models.Item target, String localId,
                                  String remoteTid, String requestKey) {
        for (Models.WeightEntry existing : target.weightEntries) {
            if ((!Models.empty(localId) && localId.equals(existing.localId))
                    || (!Models.empty(remoteTid) && remoteTid.equals(existing.remoteTid))
                    || (!Models.empty(requestKey) && requestKey.equals(existing.requestKey))) return true;
        }
        return false;
    }

    private static RestoreResult conflict(RestoreResult result, String reason) {
        result.conflict = true;
        result.reason = reason;
        return result;
    }

    /**
     * Checks that the server already shows every saved line by re-serializing the remote order and
     * comparing the two line by line. It needs the workflow contract, picking details, either a
     * delivered status or a reviewed PICKING status, and a schema 1 draft with an items array.
     */
    private static boolean alreadyConfirmedByServer(Models.Order remote, JSONObject draft) {
        boolean delivered = remote.remoteStatus == Models.Status.READY || remote.remoteStatus == Models.Status.IN_TRANSIT;
        if (!remote.workflowContractAvailable || !remote.pickingDetailsAvailable
                || (!delivered && (remote.remoteStatus != Models.Status.PICKING
                || !remote.reviewComplete))
                || draft.optInt("schema", 0) != 1
                || !(draft.opt("items") instanceof JSONArray)) return false;
        JSONArray saved = JsonKit.array(draft, "items");
        JSONArray current = JsonKit.array(serialize(remote), "items");
        // An empty saved list confirms only a delivered order; otherwise both lists must have the
        // same length.
        if (saved.length() == 0) return delivered;
        if (saved.length() != current.length()) return false;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject savedItem = JsonKit.arrayObject(saved, i);
            String tid = JsonKit.string(savedItem, "tid");
            // Empty or duplicate tids fail, so equal lengths plus a match for each saved tid pair
            // the two lists one to one.
            if (Models.empty(tid) || !seen.add(tid)) return false;
            JSONObject currentItem = null;
            for (int j = 0; j < current.length(); j++) {
                JSONObject candidate = JsonKit.arrayObject(current, j);
                if (tid.equals(JsonKit.string(candidate, "tid"))) {
                    currentItem = candidate;
                    break;
                }
            }
            if (currentItem == null) return false;
            // Lines with weights on either side cannot be confirmed by this comparison.
            if (!(savedItem.opt("weights") instanceof JSONArray)
                    || JsonKit.array(savedItem, "weights").length() != 0
                    || JsonKit.array(currentItem, "weights").length() != 0) return false;
            // Each remaining key of the server line must equal the saved value, while revision,
            // name and server-picked fields may differ. Keys present only in the saved line are
            // not compared. Example: saved picked_qty 4 against server 4 passes, and 3 against 4
            // fails.
            Iterator<String> keys = currentItem.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if ("line_revision".equals(key) || "weights".equals(key)
                        || "name".equals(key) || "server_picked_qty".equals(key)
                        || "server_picked_known".equals(key)) continue;
                if (!currentItem.opt(key).equals(savedItem.opt(key))) return false;
            }
        }
        return true;
    }

    /**
     * Identical shapes match. For a READY or IN_TRANSIT order, a shape saved at an earlier status
     * also matches when the saved status is 3, 4 or 9, is not above the current status, and
     * everything from the first '|' onward is identical. Example: saved "3|m|[rows]" against the
     * current "4|m|[rows]" has equal tails and 3 ≤ 4, so it matches.
     */
    private static boolean sameAcceptedShape(Models.Order remote, JSONObject draft) {
        String saved = JsonKit.string(draft, "remote_shape");
        String current = remoteShape(remote);
        if (current.equals(saved)) return true;
        if (remote.remoteStatus != Models.Status.READY && remote.remoteStatus != Models.Status.IN_TRANSIT) return false;
        int split = saved.indexOf('|');
        // A shape with no '|' or with an empty status prefix fails.
        if (split < 1) return false;
        String acceptedStatus = saved.substring(0, split);
        if (!"3".equals(acceptedStatus) && !"4".equals(acceptedStatus)
                && !"9".equals(acceptedStatus)) return false;
        if (Integer.parseInt(acceptedStatus) > remote.remoteStatus) return false;
        return current.substring(current.indexOf('|')).equals(saved.substring(split));
    }

    /**
     * Returns an empty string when a delivered order can keep the draft without a conflict, or a
     * reason code otherwise. Unlike restore, it neither checks for a terminal status nor compares
     * revisions.
     */
    static String deliveryConflictReason(Models.Order remote, JSONObject draft) {
        if (draft == null || draft.length() == 0) return "";
        if (draft.length() == 1 && draft.opt("items") instanceof JSONArray
                && ((JSONArray) draft.opt("items")).length() == 0) return "";
        if (remote.writeOutcomeUnknown) return "write_outcome_unknown";
        if (!identity(remote).equals(JsonKit.string(draft, "order_id"))) return "order_changed";
        if (!remote.permissionScope.equals(JsonKit.string(draft, "permission_scope")))
            return "permission_scope_changed";
        if (draft.opt("items") instanceof JSONArray) {
            JSONArray lines = JsonKit.array(draft, "items");
            boolean hasLocalOnlyIntent = false;
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = JsonKit.arrayObject(lines, i);
                if (!authoritativeOnly(line, findLine(remote, JsonKit.string(line, "tid")))) {
                    hasLocalOnlyIntent = true;
                    break;
                }
            }
            if (!hasLocalOnlyIntent) return "";
        }
        // Local intent exists, so the draft is accepted only if the lines are unchanged apart from
        // a status step and the server already shows the same values.
        if (!sameAcceptedShape(remote, draft)) return "order_lines_changed";
        return alreadyConfirmedByServer(remote, draft) ? "" : "picking_evidence_changed";
    }

    /**
     * Fingerprint of the server-defined order: status, modes, then one tid:qty:weight:deleted row
     * per line. Rows are sorted so line order does not matter, and picked values are left out so
     * local picking never changes the shape.
     */
    private static String remoteShape(Models.Order order) {
        List<String> rows = new ArrayList<>();
        for (Models.Item item : order.items)
            rows.add(item.remoteGoodsTid + ":" + item.orderQty + ":" + item.orderWeight + ":" + item.remoteDeleted);
        Collections.sort(rows);
        return order.remoteStatus + "|" + order.modes + "|" + rows.toString();
    }

    /**
     * order is the remote order passed to restore and is changed in place when restored is true;
     * reason stays empty unless conflict is set.
     */
    static final class RestoreResult {
        final Models.Order order;
        boolean restored;
        boolean conflict;
        String reason = "";

        RestoreResult(Models.Order order) {
            this.order = order;
        }
    }
}
