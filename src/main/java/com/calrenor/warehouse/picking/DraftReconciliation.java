/*
 * Compares a locally saved picking draft with the current server order, then builds the draft to
 * keep. compare stops at the first order-level or row-level problem and records it in blocked.
 * Otherwise it marks each line as matching the server, open to local values, safe to apply without
 * asking, or to be dropped because the server deleted it. resolvedDraft takes that Plan and
 * per-line choices, refuses to run if the order revision moved since compare, and merges the
 * chosen local rows into a fresh server draft. Drafts with work_schema 2 go to LocalPickingWork in
 * both steps.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Locally classifies Web Shop authority against one saved local draft. */
final class DraftReconciliation {
  /**
   * Per-line verdict, with saved kept so resolvedDraft can copy the draft row; safeLocal implies
   * allowLocal, and both allowLocal and matchesServer imply the line is still active on the
   * server.
   */
  static final class Row {
    String tid;
    String name;
    int localQuantity;
    int serverQuantity;
    boolean serverQuantityKnown;
    int pendingWeights;
    int serverWeights;
    boolean allowLocal;
    boolean safeLocal;
    boolean autoExclude;
    boolean matchesServer;
    String reason;
    JSONObject saved;
  }

  /**
   * blocked stays empty unless the whole draft is refused; original and revision capture the draft
   * text and order revision at compare time for resolvedDraft.
   */
  static final class Plan {
    final List<Row> rows = new ArrayList<>();
    String blocked = "";
    String revision = "";
    String original = "";
  }

  static Plan compare(Models.Order remote, JSONObject saved, boolean hasNewerMutation) {
    if (saved.optInt("work_schema") == 2) return LocalPickingWork.compare(remote, saved, hasNewerMutation);
    Plan plan = new Plan();
    plan.original = saved.toString();
    plan.revision = remote.orderRevision;
    // Only the first failing check is recorded, so an unsettled write outranks, for example, a
    // changed order id.
    if (hasNewerMutation || remote.writeOutcomeUnknown) plan.blocked = "write_outcome_unknown";
    else if (!PickingDrafts.identity(remote).equals(JsonKit.string(saved, "order_id"))) plan.blocked = "order_changed";
    else if (!remote.permissionScope.equals(JsonKit.string(saved, "permission_scope"))) plan.blocked = "permission_scope_changed";
    else if (!remote.workflowContractAvailable || (!remote.pickingDetailsAvailable && !remote.recoverySnapshotComplete) || Models.empty(remote.orderRevision)) plan.blocked = "server_details_missing";
    else if (WorkflowPolicy.terminal(remote.remoteStatus)) plan.blocked = "order_terminal";
    else if (!(saved.opt("items") instanceof JSONArray)) plan.blocked = "draft_unreadable";
    if (!Models.empty(plan.blocked)) return plan;

    JSONArray draftRows = JsonKit.array(saved, "items");
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < draftRows.length(); i++) {
      JSONObject old = draftRows.optJSONObject(i);
      // A missing tid, a repeated tid or non-array weights makes the whole draft unreadable; the
      // returned plan keeps rows already added.
      if (old == null || Models.empty(JsonKit.string(old, "tid")) || !seen.add(JsonKit.string(old, "tid"))
          || !(old.opt("weights") instanceof JSONArray)) {
        plan.blocked = "draft_unreadable";
        return plan;
      }
      Row row = new Row();
      row.saved = old;
      row.tid = JsonKit.string(old, "tid");
      Models.Item current = PickingDrafts.findLine(remote, row.tid);
      row.name = current == null ? JsonKit.string(old, "name") : current.name;
      row.localQuantity = JsonKit.integer(old, 0, "picked_qty");
      row.serverQuantity = current == null ? 0 : current.serverPickedQty;
      row.serverQuantityKnown = current != null && current.serverPickedQtyKnown;
      row.serverWeights = current == null ? 0 : current.weightEntries.size();
      JSONArray oldWeights = JsonKit.array(old, "weights");
      for (int w = 0; w < oldWeights.length(); w++) {
        JSONObject entry = oldWeights.optJSONObject(w);
        // A missing or non-positive minor_value makes the draft unreadable, and an entry with an
        // unknown write outcome blocks the plan like the order-level check.
        if (entry == null || entry.optLong("minor_value", 0) <= 0) {
          plan.blocked = "draft_unreadable";
          return plan;
        }
        if (entry.optBoolean("outcome_unknown", false)) {
          plan.blocked = "write_outcome_unknown";
          return plan;
        }
        if (current == null || !PickingDrafts.containsWeight(current, JsonKit.string(entry, "local_id"),
            JsonKit.string(entry, "remote_tid"), JsonKit.string(entry, "request_key"))) row.pendingWeights++;
      }

      boolean activeOnServer = current != null && !current.remoteDeleted && !current.manualDeleted;
      // Only a complete server snapshot reporting the line deleted excludes it; resolvedDraft
      // re-adds such lines as deleted.
      row.autoExclude = remote.recoverySnapshotComplete && current != null && current.remoteDeleted;
      boolean shapeUnchanged = activeOnServer && sameShape(remote, saved, old, current);
      boolean revisionUnchanged = activeOnServer && !Models.empty(current.lineRevision)
          && current.lineRevision.equals(JsonKit.string(old, "line_revision"));
      // Compares the draft quantity with the server line's pickedQty, not serverPickedQty, plus
      // shortage, overpick and reason fields; false whenever the server quantity is unknown.
      boolean quantityUnchanged = activeOnServer && row.serverQuantityKnown
          && row.localQuantity == current.pickedQty
          && JsonKit.integer(old, 0, "shortage_qty") == current.shortageQty
          && JsonKit.integer(old, 0, "partial_shortage_qty") == current.partialShortageQty
          && JsonKit.integer(old, 0, "overpick_qty") == current.overpickQty
          && !old.optBoolean("manual_deleted", false)
          && JsonKit.string(old, "shortage_reason").equals(current.shortageReason);
      boolean weightsComplete = activeOnServer && (!current.isWeight()
          || current.actualRecordCount == current.weightEntries.size());
      row.matchesServer = shapeUnchanged && weightsComplete && quantityUnchanged && row.pendingWeights == 0;
      // Pending weights need an unchanged line revision, and weighted lines also always need
      // weight editing rights and an unchanged revision.
      row.allowLocal = shapeUnchanged && weightsComplete && remote.canEditItems()
          && !old.optBoolean("manual_deleted", false)
          && (row.pendingWeights == 0 || revisionUnchanged)
          && (!current.isWeight() || (remote.canEditWeights() && revisionUnchanged));
      // The server quantity recorded with the draft still equals the current server quantity.
      boolean serverQuantityUnchanged = current != null && old.has("server_picked_qty") && old.has("server_picked_known")
          && old.optBoolean("server_picked_known")
          && current.serverPickedQtyKnown && old.optInt("server_picked_qty") == current.serverPickedQty;
      // Drafts that never recorded a known server quantity skip the server quantity comparison.
      boolean legacyBaseline = !old.optBoolean("server_picked_known", false);
      row.safeLocal = row.allowLocal && revisionUnchanged && (legacyBaseline || serverQuantityUnchanged);
      // Checked in priority order, so a changed shape reports order_lines_changed even if the
      // revision also changed; an allowed, revision-unchanged line whose server quantity moved
      // gets unchanged_line_review.
      row.reason = !activeOnServer ? "order_line_missing" : !shapeUnchanged ? "order_lines_changed"
          : !weightsComplete ? "server_details_missing" : row.matchesServer ? "already_saved"
          : row.safeLocal ? "unchanged_line" : revisionUnchanged && row.allowLocal ? "unchanged_line_review"
          : "order_line_revision_changed";
      plan.rows.add(row);
    }
    return plan;
  }

  /**
   * Throws PickingDraftConflict when the plan is blocked, the revision moved, a needed choice is
   * missing, a chosen line disallows local values, or restoring fails; true in the map keeps the
   * local row, false drops it.
   */
  static JSONObject resolvedDraft(Models.Order remote, Plan plan, Map<String, Boolean> useLocalByTid) throws Exception {
    JSONObject original = new JSONObject(plan.original);
    if (original.optInt("work_schema") == 2) return LocalPickingWork.resolve(remote, plan, useLocalByTid);
    if (!Models.empty(plan.blocked) || !plan.revision.equals(remote.orderRevision)) {
      throw new Exception("PickingDraftConflict:" + plan.blocked);
    }
    // Its items array is replaced below by the chosen local rows only.
    JSONObject resolved = PickingDrafts.serialize(remote);
    JSONArray outputRows = new JSONArray();
    for (Row row : plan.rows) {
      if (row.autoExclude || row.matchesServer) continue;
      Boolean choice = useLocalByTid.get(row.tid);
      if (choice == null) {
        // With no explicit choice only a safeLocal row defaults to local; an unchanged_line_review
        // row missing from the map throws choice_required.
        if (row.safeLocal) choice = true;
        else throw new Exception("PickingDraftConflict:choice_required");
      }
      if (!choice) continue;
      if (!row.allowLocal) throw new Exception("PickingDraftConflict:local_not_allowed");

      JSONObject copy = new JSONObject(row.saved.toString());
      // Non-null here, because allowLocal requires the line to be active on the server.
      Models.Item current = PickingDrafts.findLine(remote, row.tid);
      // Rebases the copied row on the current server line, and below keeps only weights the server
      // doesn't hold yet.
      JsonKit.put(copy, "line_revision", current.lineRevision);
      JsonKit.put(copy, "server_picked_qty", current.serverPickedQty);
      JsonKit.put(copy, "server_picked_known", current.serverPickedQtyKnown);
      JSONArray pending = new JSONArray();
      for (int i = 0; i < JsonKit.array(copy, "weights").length(); i++) {
        JSONObject weight = JsonKit.array(copy, "weights").getJSONObject(i);
        if (!PickingDrafts.containsWeight(current, JsonKit.string(weight, "local_id"),
            JsonKit.string(weight, "remote_tid"), JsonKit.string(weight, "request_key"))) pending.put(weight);
      }
      JsonKit.put(copy, "weights", pending);
      outputRows.put(copy);
    }
    JsonKit.put(resolved, "items", outputRows);

    boolean removedDeleted = false;
    for (Row row : plan.rows) removedDeleted |= row.autoExclude;
    if (!removedDeleted) return resolved;

    // For auto-excluded lines the order is rebuilt through its cache JSON, the merged draft is
    // restored onto it, and each such line is added back as deleted with its local quantity and
    // unsent weights.
    Models.Order restored = WebshopApi.mapOrder(WebshopApi.toCacheJson(remote), null);
    LocalPickingWork.begin(restored);
    PickingDrafts.RestoreResult restore = PickingDrafts.restore(restored, resolved);
    if (restore.conflict) throw new Exception("PickingDraftConflict:" + restore.reason);
    for (Row row : plan.rows) {
      if (!row.autoExclude) continue;
      Models.Item item = PickingDrafts.findLine(restored, row.tid);
      if (item == null) {
        item = new Models.Item();
        item.remoteGoodsTid = row.tid;
        item.name = row.name;
        item.lineRevision = JsonKit.string(row.saved, "line_revision");
        restored.items.add(item);
      }
      item.remoteDeleted = true;
      item.manualDeleted = true;
      item.localBaseDeleted = true;
      item.pickedQty = row.localQuantity;
      item.pickedQtyExplicit = true;
      JSONArray weights = JsonKit.array(row.saved, "weights");
      for (int i = 0; i < weights.length(); i++) {
        JSONObject weight = weights.getJSONObject(i);
        if (!PickingDrafts.containsWeight(item, JsonKit.string(weight, "local_id"),
            JsonKit.string(weight, "remote_tid"), JsonKit.string(weight, "request_key"))) {
          Models.WeightEntry entry = new Models.WeightEntry();
          entry.localId = JsonKit.string(weight, "local_id");
          entry.remoteTid = JsonKit.string(weight, "remote_tid");
          entry.requestKey = JsonKit.string(weight, "request_key");
          entry.minorValue = weight.optLong("minor_value", 0);
          entry.inputUnit = JsonKit.string(weight, "input_unit");
          item.weightEntries.add(entry);
        }
      }
    }
    return PickingDrafts.serialize(restored);
  }

  /**
   * True only if the line's string tid:orderQty:orderWeight:remoteDeleted equals one of the ",
   * "-separated tokens between the first "|[" and the final "]" of the draft-level remote_shape;
   * an empty or malformed remote_shape gives false.
   */
  private static boolean sameShape(Models.Order remote, JSONObject saved, JSONObject row,
      Models.Item current) {
    String currentShape = current.remoteGoodsTid + ":" + current.orderQty + ":"
        + current.orderWeight + ":" + current.remoteDeleted;
    String savedShape = JsonKit.string(saved, "remote_shape");
    int start = savedShape.indexOf("|[");
    if (start < 0 || !savedShape.endsWith("]")) return false;
    String inner = savedShape.substring(start + 2, savedShape.length() - 1);
    for (String token : inner.split(", ")) if (currentShape.equals(token)) return true;
    return false;
  }
}
