/*
 * Keeps an operator's local picking work on an order next to a frozen copy of the server order it
 * started from, so the work can be saved in a draft, restored, reconciled and submitted. begin
 * freezes that base copy the first time work starts, and every later edit goes through it.
 * addSnapshot writes the base and the current state into a draft under schema 2, and savedOrder
 * reads them back. restore either rebases the whole draft on the current server order or rejects
 * it. compare builds per-line rows, which resolve then applies together with the operator's
 * choices.
 */
package com.calrenor.warehouse.picking;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalPickingWork {
  /**
   * Undoes a manual deletion of a line. It throws restoreItemUnavailable when the order or item is
   * null or the item is not in the order. A line that is not manually deleted is left as is. A
   * server line (one without the "local:" prefix) also needs a line revision before it can come
   * back.
   */
  static void restoreItem(Models.Order order, Models.Item item) throws Exception {
    if (order == null || item == null || !order.items.contains(item))
      throw new Exception("restoreItemUnavailable");
    if (!item.manualDeleted) return;
    if (Models.empty(item.remoteGoodsTid)
        || (!item.remoteGoodsTid.startsWith("local:") && Models.empty(item.lineRevision)))
      throw new Exception("restoreItemUnavailable");
    // begin runs before any flag changes, so a first edit freezes the base with the line still
    // deleted.
    begin(order);
    item.remoteDeleted = false;
    item.manualDeleted = false;
    item.shortageQty = 0;
  }

  /**
   * Only the first call captures the base and each item's deletion state at that moment. Every
   * call resets the review, so any edit means the order must be reviewed again before payload
   * accepts it.
   */
  static void begin(Models.Order order) {
    if (order.localWorkBase == null) {
      order.localWorkBase = WebshopApi.toCacheJson(order);
      for (Models.Item item : order.items) item.localBaseDeleted = item.remoteDeleted;
    }
    order.reviewComplete = false;
    order.reviewState = "pending";
  }

  /**
   * Adds nothing when no local work was started, so such drafts never pass savedOrder.
   */
  static void addSnapshot(org.json.JSONObject draft, Models.Order order) {
    if (order.localWorkBase == null) return;
    JsonKit.put(draft, "work_schema", 2);
    JsonKit.put(draft, "work_base", order.localWorkBase);
    JsonKit.put(draft, "work_snapshot", WebshopApi.toCacheJson(order));
  }

  /**
   * Returns null unless the draft is schema 2 and holds both the snapshot and the base as JSON
   * objects. Callers treat null as draft_unreadable.
   */
  static Models.Order savedOrder(org.json.JSONObject draft) {
    if (draft.optInt("work_schema") != 2
        || !(draft.opt("work_snapshot") instanceof org.json.JSONObject)
        || !(draft.opt("work_base") instanceof org.json.JSONObject)) return null;
    Models.Order saved = WebshopApi.mapOrder(JsonKit.object(draft, "work_snapshot"),
        null);
    saved.localWorkBase = JsonKit.object(draft, "work_base");
    return saved;
  }

  /** Restores saved local work onto the current server order. If the server revision
   * moved on, the work is kept only when the base lines and notes are unchanged. */
  static PickingDrafts.RestoreResult restore(Models.Order remote,
      org.json.JSONObject wire) {
    PickingDrafts.RestoreResult out = new PickingDrafts.RestoreResult(remote);
    Models.Order local = savedOrder(wire);
    if (local == null || !remote.remoteOrderId.equals(local.remoteOrderId)
        || !remote.permissionScope.equals(local.permissionScope)) {
      out.conflict = true;
      // The reason follows the order of the checks: an unreadable draft first, then a different
      // order, then a changed permission scope.
      out.reason = local == null ? "draft_unreadable" : !remote.remoteOrderId.equals(local.remoteOrderId)
          ? "order_changed" : "permission_scope_changed";
      return out;
    }
    if (remote.writeOutcomeUnknown || remote.remoteStatus != Models.Status.PICKING) {
      out.conflict = true;
      out.reason = remote.writeOutcomeUnknown ? "write_outcome_unknown" : "server_details_missing";
      return out;
    }
    // A moved server revision is accepted only if the server did not touch anything the work was
    // based on. The next loops and the notes check reject the draft otherwise.
    if (!remote.orderRevision.equals(local.orderRevision)) {
      Models.Order base = WebshopApi.mapOrder(local.localWorkBase, null);
      for (Models.Item baseItem : base.items) {
        Models.Item current = PickingDrafts.findLine(remote, baseItem.remoteGoodsTid);
        if (current == null || current.remoteDeleted != baseItem.remoteDeleted
            || !current.lineRevision.equals(baseItem.lineRevision)) {
          out.conflict = true;
          out.reason = "order_lines_changed";
          return out;
        }
      }
      // An undeleted server line that is missing from the base was added on the server. Keeping
      // the draft would silently leave that line out.
      for (Models.Item current : remote.items) {
        if (!current.remoteDeleted
            && PickingDrafts.findLine(base, current.remoteGoodsTid) == null) {
          out.conflict = true;
          out.reason = "order_lines_changed";
          return out;
        }
      }
      if (!remote.noteRevision.equals(local.noteRevision)) {
        out.conflict = true;
        out.reason = "notes_changed";
        return out;
      }
      // Rebase the local work on the current server order.
      local.orderRevision = remote.orderRevision;
      local.localWorkBase = WebshopApi.toCacheJson(remote);
    }
    // Lines whose revision differs from the server's, or that are gone there, keep their local
    // weights untouched. Unsynced entries and entries without a remote tid are never overwritten.
    for (Models.Item item : local.items) {
      Models.Item current = PickingDrafts.findLine(remote, item.remoteGoodsTid);
      if (current == null || !current.lineRevision.equals(item.lineRevision)) continue;
      for (Models.WeightEntry myWeight : item.weightEntries) {
        if (!myWeight.synced || Models.empty(myWeight.remoteTid)) continue;
        for (Models.WeightEntry theirWeight : current.weightEntries) {
          if (theirWeight.synced && myWeight.remoteTid.equals(theirWeight.remoteTid)) {
            // For synced entries the server's stored value and unit win.
            myWeight.minorValue = theirWeight.minorValue;
            myWeight.inputUnit = theirWeight.inputUnit;
            break;
          }
        }
      }
    }
    // Permission and capability flags always come from the server, never from the draft.
    local.editItemsAllowed = remote.editItemsAllowed;
    local.editWeightsAllowed = remote.editWeightsAllowed;
    local.localBatchSupported = remote.localBatchSupported;
    PickingDrafts.RestoreResult restored = new PickingDrafts.RestoreResult(local);
    restored.restored = true;
    return restored;
  }

  /**
   * Throws PickingReviewIncomplete unless local work was begun and the order is ready to submit.
   * Order ids, goods tids and SKU ids must parse as longs, or parsing throws.
   */
  static JSONObject payload(Models.Order order, String key) throws Exception {
    if (order.localWorkBase == null || !order.readyToSubmit())
      throw new Exception("PickingReviewIncomplete");
    JSONObject root = new JSONObject().put("order_id", Long.parseLong(order.remoteOrderId))
        .put("expected_status", order.remoteStatus)
        .put("order_revision", order.orderRevision)
        .put("idempotency_key", key)
        .put("notes_digest", order.noteRevision).put("notes_confirmed", true);
    JSONArray lines = new JSONArray();
    for (Models.Item item : order.items) {
      // Skips lines that have nothing to tell the server. For example, a "local:" line added and
      // then deleted, or a line deleted in the base that the operator also left deleted.
      boolean added = item.remoteGoodsTid.startsWith("local:");
      if ((added && item.manualDeleted)
          || (item.localBaseDeleted && item.manualDeleted)) continue;
      // Locally added lines send tid 0 and an empty revision, so the server can tell them apart.
      // Weighed items send the ordered quantity, cast to int, as both purchase and picked
      // quantity.
      JSONObject line = new JSONObject().put("client_id", item.remoteGoodsTid)
          .put("tid", added ? 0L : Long.parseLong(item.remoteGoodsTid))
          .put("sku_id", Long.parseLong(item.remoteSkuId))
          .put("line_revision", added ? "" : item.lineRevision)
          .put("base_deleted", item.localBaseDeleted)
          .put("deleted", item.manualDeleted)
          .put("purchase_number", item.isWeight() ? (int) item.orderedQuantity : item.orderQty)
          .put("picked_quantity", item.isWeight() ? (int) item.orderedQuantity : item.pickedQty)
          .put("unit_spec", item.isWeight() ? String.valueOf(item.orderedUnitSpec) : "0")
          .put("measurement_complete", item.measurementComplete);
      JSONArray weights = new JSONArray();
      // Deleted lines send no weights. A single entry with an unknown write outcome aborts the
      // whole payload. The generated localId is stored on the entry, so repeated payload builds
      // reuse the same client id.
      for (Models.WeightEntry entry : item.weightEntries) {
        if (item.manualDeleted) continue;
        if (entry.outcomeUnknown)
          throw new Exception("weight_write_outcome_unknown");
        if (entry.synced || !Models.empty(entry.remoteTid)) continue;
        if (Models.empty(entry.localId)) entry.localId = "weight-" + UUID.randomUUID();
        weights.put(new JSONObject().put("client_id", entry.localId)
            .put("value", String.valueOf(entry.minorValue))
            .put("unit", entry.inputUnit));
      }
      // Removed weight tids are sent only for lines that stay, and as a new array built from the
      // item's list.
      line.put("weights", weights).put("removed_weights",
          item.manualDeleted
              ? new JSONArray() : new JSONArray(item.removedWeightTids));
      lines.put(line);
    }
    return root.put("lines", lines);
  }

  /** Compares a saved draft with the current server order without changing either,
   * listing per line whether the local work may be kept. */
  static DraftReconciliation.Plan compare(Models.Order server,
      org.json.JSONObject wire, boolean unknownWrite) {
    DraftReconciliation.Plan plan = new DraftReconciliation.Plan();
    // The raw draft text is kept so that resolve re-reads exactly the draft that was compared.
    // revision pins the server state that the plan describes.
    plan.original = wire.toString();
    plan.revision = server.orderRevision;
    Models.Order local = savedOrder(wire);
    // Checks run in order, and the first match becomes the blocking reason.
    if (unknownWrite || server.writeOutcomeUnknown) {
      plan.blocked = "write_outcome_unknown";
    } else if (local == null) {
      plan.blocked = "draft_unreadable";
    } else if (!server.remoteOrderId.equals(local.remoteOrderId)) {
      plan.blocked = "order_changed";
    } else if (!server.permissionScope.equals(local.permissionScope)) {
      plan.blocked = "permission_scope_changed";
    } else if (!server.recoverySnapshotComplete || server.remoteStatus != Models.Status.PICKING) {
      plan.blocked = "server_details_missing";
    }
    if (!Models.empty(plan.blocked)) return plan;

    Models.Order base = WebshopApi.mapOrder(local.localWorkBase, null);
    for (Models.Item mine : local.items) {
      Models.Item baseLine = PickingDrafts.findLine(base, mine.remoteGoodsTid);
      Models.Item current = PickingDrafts.findLine(server, mine.remoteGoodsTid);
      DraftReconciliation.Row row = new DraftReconciliation.Row();
      row.tid = mine.remoteGoodsTid;
      row.name = mine.name;
      row.saved = WebshopApi.toCacheJson(mine);
      row.localQuantity = mine.pickedQty;
      row.serverQuantity = current == null ? 0 : current.pickedQty;
      row.serverQuantityKnown = current != null && current.serverPickedQtyKnown;
      row.serverWeights = current == null ? 0 : current.weightEntries.size();
      // A weight with an unknown outcome blocks the whole plan, even if rows were already added.
      for (Models.WeightEntry w : mine.weightEntries) {
        if (w.outcomeUnknown) {
          plan.blocked = "write_outcome_unknown";
          return plan;
        }
        if (!w.synced) row.pendingWeights++;
      }
      // A line counts as unchanged only when it exists in both the base and the server with the
      // same deletion flag, SKU and revision.
      boolean unchanged = baseLine != null && current != null
          && baseLine.remoteDeleted == current.remoteDeleted
          && baseLine.remoteSkuId.equals(current.remoteSkuId)
          && baseLine.lineRevision.equals(current.lineRevision);
      boolean addedLocally = mine.remoteGoodsTid.startsWith("local:");
      // Lines deleted on the server are excluded automatically, except ones already
      // deleted in the base that the operator did not exclude.
      row.autoExclude = !addedLocally && current != null && current.remoteDeleted
          && (baseLine == null || !baseLine.remoteDeleted || mine.manualDeleted);
      // Keeping local work needs edit permission, and either a line that exists only locally or an
      // unchanged server line. safeLocal is the same value, so rows that allow local work need no
      // explicit choice.
      row.allowLocal = server.canEditItems()
          && (addedLocally || unchanged);
      row.safeLocal = row.allowLocal;
      // An operator's deletion of a line that was already deleted in the base, and is still
      // unchanged, already agrees with the server. resolve skips such rows.
      row.matchesServer = baseLine != null && baseLine.remoteDeleted && mine.manualDeleted
          && unchanged;
      row.reason = row.safeLocal ? "unchanged_line"
          : (current == null || current.remoteDeleted)
          ? "order_line_missing" : "order_line_revision_changed";
      plan.rows.add(row);
    }
    return plan;
  }

  /** Rebuilds the order from the current server copy and the operator's choices and
   * returns it serialized. Throws if the plan is stale or a required choice is missing. */
  static JSONObject resolve(Models.Order server,
      DraftReconciliation.Plan plan,
      Map<String, Boolean> choices) throws Exception {
    // Rejects a blocked plan, or a plan built against a different server revision, so choices are
    // never applied to a state the operator did not see.
    if (!Models.empty(plan.blocked) || !server.orderRevision.equals(plan.revision))
      throw new Exception("PickingDraftConflict:recovery_changed");
    Models.Order local = savedOrder(new JSONObject(plan.original));
    // The JSON round trip gives a separate copy of the server order to edit. begin then freezes
    // that copy as the new base.
    Models.Order remote = WebshopApi.mapOrder(WebshopApi.toCacheJson(server), null);
    begin(remote);
    for (DraftReconciliation.Row row : plan.rows) {
      // Auto-excluded rows force the saved line to deleted in every flag, whatever the operator
      // chose.
      if (row.autoExclude) {
        Models.Item mine = PickingDrafts.findLine(local, row.tid);
        Models.Item current = PickingDrafts.findLine(remote, row.tid);
        if (mine != null) {
          mine.manualDeleted = true;
          mine.remoteDeleted = true;
          mine.localBaseDeleted = true;
          if (current != null) {
            // Keep the operator's exclusion but take the server's current revision.
            mine.lineRevision = current.lineRevision;
            remote.items.set(remote.items.indexOf(current), mine);
          }
          else remote.items.add(mine);
        }
        continue;
      }
      if (row.matchesServer) continue;
      // A missing choice is allowed only on rows that are safe to keep locally, and those keep the
      // local line. False keeps the server's line. True still requires allowLocal.
      Boolean retainLocal = choices.get(row.tid);
      if (retainLocal == null && !row.safeLocal)
        throw new Exception("PickingDraftConflict:choice_required");
      if (Boolean.FALSE.equals(retainLocal)) continue;
      if (!row.allowLocal)
        throw new Exception("PickingDraftConflict:local_not_allowed");
      Models.Item mine = PickingDrafts.findLine(local, row.tid);
      Models.Item current = PickingDrafts.findLine(remote, row.tid);
      if (current != null) {
        // Rebase the kept line on the server's current revision and deletion state.
        mine.lineRevision = current.lineRevision;
        mine.localBaseDeleted = current.remoteDeleted;
        remote.items.set(remote.items.indexOf(current), mine);
      } else {
        // Lines that exist only locally, such as "local:" additions, are appended after the
        // server's lines.
        remote.items.add(mine);
      }
    }
    return PickingDrafts.serialize(remote);
  }

}
