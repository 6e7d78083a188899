package com.calrenor.warehouse.picking;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {

    private interface JsonMutation {
        JSONObject run() throws Exception;
    }

    private final Store store;
    private final ApiClient api;

    private JSONObject executeFrozenAdd(Models.Order order, JSONObject expectedEffect, boolean newIntent) throws Exception {
        String journalIdentity = JsonKit.string(expectedEffect, "api_identity");
        // Only an unsent frozen add for this identity and order may run. A record already marked
        // accepted or rejected needs a refresh first.
        if (!WorkflowWriteJournal.frozenAddForScope(expectedEffect, journalIdentity, numericOrderId(order))
                || !"unknown".equals(JsonKit.string(expectedEffect, "outcome"))) {
            throw new Exception("write_needs_refresh");
        }
        // A new intent must create the journal record. A retry must find the exact same record
        // still stored.
        boolean committed = newIntent
                ? store.beginPendingWrite(order, expectedEffect, journalIdentity)
                : store.replacePendingWriteIfSame(order, expectedEffect, expectedEffect, journalIdentity);
        if (!committed) throw new Exception("write_needs_refresh");
        try {
            JSONObject data = api.requestForScope(JsonKit.string(expectedEffect, "request_method"),
                    JsonKit.string(expectedEffect, "request_path"),
                    JsonKit.string(expectedEffect, "request_body"), JsonKit.string(expectedEffect, "request_content_type"),
                    journalIdentity);
            ApiClient.ensureSuccess(data, "Order update failed");
            JSONObject accepted = new JSONObject(expectedEffect.toString());
            JsonKit.put(accepted, "outcome", "accepted");
            // The server accepted the request, but the journal could not be moved to "accepted".
            // The effect is applied remotely while the local record is stale, so this is reported
            // as unknown.
            if (!store.replacePendingWriteIfSame(order, expectedEffect, accepted, journalIdentity)) {
                order.writeOutcomeUnknown = true;
                throw new Exception("write_outcome_unknown");
            }
            JsonKit.put(data, "_client_write_outcome", "accepted");
            updateOrderFromWrite(order, data);
            invalidateReadCaches();
            return data;
        } catch (Exception error) {
            // The journal is cleared only for a known rejection whose stored record still matches.
            // Any other failure keeps the record and marks the outcome unknown.
            if (WorkflowWriteJournal.knownRejection(error)
                    && store.clearPendingWriteIfSame(order, expectedEffect, journalIdentity)) order.writeOutcomeUnknown = false;
            else order.writeOutcomeUnknown = true;
            throw error;
        }
    }

    private JSONObject executeMutation(
            Models.Order order,
            String requestKey,
            JSONObject payload,
            JsonMutation mutation
    ) throws Exception {
        return executeMutation(order, requestKey, payload, new JSONObject(), mutation);
    }

    private JSONObject executeMutation(
            Models.Order order,
            String requestKey,
            JSONObject payload,
            JSONObject extraJournalFields,
            JsonMutation mutation
    ) throws Exception {
        // Only one journaled write per order at a time. Accepted records also block this until
        // cleared elsewhere.
        if (store.pendingWrite(order).length() > 0) throw new Exception("write_needs_refresh");
        JSONObject effect = new JSONObject();
        JsonKit.put(effect, "request_key", requestKey);
        JsonKit.put(effect, "outcome", "unknown");
        JsonKit.put(effect, "expected_effect", payload);
        // Extra fields are written after the base fields, so a same-named extra replaces
        // request_key, outcome or expected_effect.
        Iterator<String> extras = extraJournalFields.keys();
        while (extras.hasNext()) {
            String key = extras.next();
            JsonKit.put(effect, key, extraJournalFields.opt(key));
        }
        // The journal is saved with outcome "unknown" before the request. If the process stops
        // mid-request, the attempt is still on record.
        store.savePendingWrite(order, effect);
        try {
            JSONObject data = mutation.run();
            ApiClient.ensureSuccess(data, "Order update failed");
            JsonKit.put(effect, "outcome", "accepted");
            store.savePendingWrite(order, effect);
            JsonKit.put(data, "_client_write_outcome", "accepted");
            updateOrderFromWrite(order, data);
            invalidateReadCaches();
            return data;
        } catch (Exception error) {
            // On a network failure the record stays as "unknown". Any other error counts as
            // rejected, and the record is dropped.
            if (ApiClient.isNetworkUnavailable(error)) order.writeOutcomeUnknown = true;
            else store.clearPendingWrite(order);
            throw error;
        }
    }

    Models.Order refreshAfterAcceptedWrite(Models.Order acceptedOrder) {
        try {
            // A failed refresh is not thrown. The accepted order is returned flagged unknown.
            return fetchDetail(acceptedOrder);
        } catch (Exception ignored) {
            acceptedOrder.writeOutcomeUnknown = true;
            return acceptedOrder;
        }
    }

    private static JSONObject lineEffect(Models.Item item) {
        JSONObject effect = new JSONObject();
        JsonKit.put(effect, "line_tid", item.remoteGoodsTid);
        return effect;
    }

    /**
     * Checks are tried in a fixed order: quantity, then deleted, then absent_weight_tid. An effect
     * with none of these never matches. A quantity match also requires the line to be live.
     */
    static boolean writeEffectMatches(Models.Order order, JSONObject effect) {
        if (effect == null || effect.length() == 0 || order == null) return false;
        Models.Item item = PickingDrafts.findLine(order, JsonKit.string(effect, "line_tid"));
        if (item == null) return false;
        if (effect.has("quantity")) {
            return !item.remoteDeleted && item.orderQty == JsonKit.integer(effect, -1, "quantity");
        }
        if (effect.has("deleted")) return item.remoteDeleted == effect.optBoolean("deleted");
        if (effect.has("absent_weight_tid")) {
            return !PickingDrafts.containsWeight(item, "", JsonKit.string(effect, "absent_weight_tid"), "");
        }
        return false;
    }

    private static void addWritePreconditions(Models.Order order, JSONObject payload, String requestKey) {
        JsonKit.put(payload, "request_key", requestKey);
        JsonKit.put(payload, "idempotency_key", requestKey);
        if (order.workflowContractAvailable) {
            JsonKit.put(payload, "expected_status", order.remoteStatus);
            JsonKit.put(payload, "order_revision", order.orderRevision);
        }
    }

    /**
     * Each call draws a fresh key, so two calls never share an idempotency key.
     */
    private static void addWritePreconditions(Models.Order order, Map<String, String> form) {
        form.put("request_key", UUID.randomUUID().toString());
        form.put("idempotency_key", form.get("request_key"));
        if (order.workflowContractAvailable) {
            form.put("expected_status", String.valueOf(order.remoteStatus));
            form.put("order_revision", order.orderRevision);
        }
    }

    /**
     * Lookup order: workflow.status from the content, else from the top-level workflow. Failing
     * that, the embedded order's status, then the content's actual_status, then its status, then
     * previous.
     */
    static int actualStatus(JSONObject response, int previous) {
        JSONObject data = responseContent(response);
        JSONObject workflow = JsonKit.object(data, "workflow");
        if (workflow.length() == 0) workflow = JsonKit.object(response, "workflow");
        if (workflow.has("status")) return JsonKit.integer(workflow, previous, "status");
        JSONObject order = JsonKit.object(response, "_client_order");
        if (order.length() == 0) order = JsonKit.object(data, "order");
        return JsonKit.integer(order, JsonKit.integer(data, previous, "actual_status", "status"), "status");
    }

    static Models.Order updateOrderFromWrite(Models.Order order, JSONObject response) {
        if (order == null || response == null) return order;
        // Records the revision the order had before this response is applied.
        order.acceptedFromRevision = order.orderRevision;
        JSONObject data = responseContent(response);
        JSONObject workflow = JsonKit.object(data, "workflow");
        if (workflow.length() == 0) workflow = JsonKit.object(response, "workflow");
        if (workflow.length() > 0) applyWorkflowDocument(order, workflow);
        JSONObject embedded = JsonKit.object(response, "_client_order");
        if (embedded.length() == 0) embedded = JsonKit.object(data, "order");
        // MIN_VALUE marks "no status in the response". Only a reported status clears the
        // unknown-outcome flag.
        int status = actualStatus(response, Integer.MIN_VALUE);
        if (status != Integer.MIN_VALUE) {
            order.remoteStatus = status;
            order.writeOutcomeUnknown = false;
        }
        String revision = first(firstField(embedded, "order_revision"), firstField(data, "order_revision"));
        if (!Models.empty(revision)) order.orderRevision = revision;
        String review = first(firstField(embedded, "review_state", "review_status"),
                firstField(data, "review_state", "review_status"));
        if (!Models.empty(review)) order.reviewState = review;
        // Workflow actions are used only when the workflow also carries an order_revision.
        // Otherwise the embedded order is used, then the content. The list is replaced, never
        // merged.
        JSONObject actionSource = workflow.has("allowed_actions") && !Models.empty(firstField(workflow, "order_revision"))
                ? workflow
                : embedded.has("allowed_actions") ? embedded : data;
        if (actionSource.has("allowed_actions")) {
            order.workflowContractAvailable = true;
            order.allowedActions.clear();
            JSONArray actions = JsonKit.array(actionSource, "allowed_actions");
            for (int i = 0; i < actions.length(); i++) order.allowedActions.add(actions.optString(i));
            applyManualStatusTargets(order, actionSource);
        }
        return order;
    }

    Models.Order acknowledgeNotes(Models.Order order, String surface) throws Exception {
        // Only these four stages may acknowledge notes.
        if (!"start".equals(surface) && !"review".equals(surface)
                && !"handoff".equals(surface) && !"manual_status".equals(surface)) {
            throw new Exception("PickingInputInvalid");
        }
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "stage", surface);
        workflowAction(order, "ack_notes", payload);
        return order;
    }

    boolean hasPendingBatch(Models.Order order) {
        return isLocalBatch(store.pendingWrite(order));
    }

    static boolean isLocalBatch(JSONObject pending) {
        return "picking_commit_v1".equals(JsonKit.string(pending, "kind"));
    }

    /**
     * The draft is saved before the journal record exists, and the record exists before the
     * request is sent. A crash at any point leaves something to resume from.
     */
    Models.Order commitLocalPicking(Models.Order order) throws Exception {
        requireItemEdit(order, null);
        if (!order.localBatchSupported) throw new Exception("local_batch_upgrade_required");
        if (store.pendingWrite(order).length() > 0) throw new Exception("write_outcome_unknown");
        LocalPickingWork.begin(order);
        String requestKey = UUID.randomUUID().toString();
        String identity = store.cacheScope();
        String body = LocalPickingWork.payload(order, requestKey).toString();
        store.savePickingDraft(order);
        JSONObject pending = new JSONObject()
                .put("kind", "picking_commit_v1")
                .put("api_identity", identity)
                .put("order_id", numericOrderId(order))
                .put("request_key", requestKey)
                .put("outcome", "unknown")
                .put("request_method", "POST")
                .put("request_path", "/retailer-peihu/v1/webshop/order/picking-commit/" + numericOrderId(order))
                .put("request_body", body)
                .put("request_body_sha256", WorkflowWriteJournal.sha256(body));
        if (!store.beginPendingWrite(order, pending, identity)) {
            throw new Exception("local_draft_write_failed");
        }
        return sendLocalBatch(order, pending);
    }

    Models.Order verifyLocalBatch(Models.Order order) throws Exception {
        JSONObject pending = store.pendingWrite(order);
        requireLocalBatch(order, pending);
        JSONObject data = api.requestForScope("GET", JsonKit.string(pending, "request_path")
                + "?request_key=" + ApiClient.url(JsonKit.string(pending, "request_key")),
                null, null, JsonKit.string(pending, "api_identity"));
        ApiClient.ensureSuccess(data, "PickingReadFailed");
        // A batch the server does not report as committed is not an error here. The order is
        // returned marked unknown so the caller can retry.
        if (responseContent(data).optBoolean("committed")) return acceptLocalBatch(order, pending, data);
        order.writeOutcomeUnknown = true;
        return order;
    }

    Models.Order retryLocalBatch(Models.Order order) throws Exception {
        JSONObject pending = store.pendingWrite(order);
        requireLocalBatch(order, pending);
        // Verification runs first, so a batch the server already committed is accepted rather than
        // resent. A resend reuses the journaled body and key.
        Models.Order verified = verifyLocalBatch(order);
        if (!verified.writeOutcomeUnknown) return verified;
        return sendLocalBatch(order, pending);
    }

    /**
     * Every journaled field must agree with the current scope, order and stored record. The body's
     * idempotency_key must equal the request key. Any mismatch is reported as an unknown outcome,
     * not as a rejection.
     */
    private void requireLocalBatch(Models.Order order, JSONObject pending) throws Exception {
        if (!isLocalBatch(pending)
                || !store.cacheScope().equals(JsonKit.string(pending, "api_identity"))
                || !numericOrderId(order).equals(JsonKit.string(pending, "order_id"))
                || !WorkflowWriteJournal.samePendingWrite(pending, store.pendingWrite(order))
                || !"POST".equals(JsonKit.string(pending, "request_method"))
                || !("/retailer-peihu/v1/webshop/order/picking-commit/" + numericOrderId(order))
                        .equals(JsonKit.string(pending, "request_path"))
                || !WorkflowWriteJournal.sha256(JsonKit.string(pending, "request_body"))
                        .equals(JsonKit.string(pending, "request_body_sha256"))) {
            throw new Exception("write_outcome_unknown");
        }
        JSONObject body = new JSONObject(JsonKit.string(pending, "request_body"));
        if (!JsonKit.string(pending, "request_key").equals(body.getString("idempotency_key"))
                || !numericOrderId(order).equals(body.optString("order_id"))) {
            throw new Exception("write_outcome_unknown");
        }
    }

    private Models.Order sendLocalBatch(Models.Order order, JSONObject pending) throws Exception {
        requireLocalBatch(order, pending);
        // The flag is set before the request, so every exit except a rejection that cleared the
        // journal leaves the outcome unknown. That includes a throw from ensureSuccess or a
        // failure in acceptLocalBatch.
        order.writeOutcomeUnknown = true;
        JSONObject data;
        try {
            data = api.requestForScope("POST", JsonKit.string(pending, "request_path"),
                    JsonKit.string(pending, "request_body"), "application/json;charset=UTF-8",
                    JsonKit.string(pending, "api_identity"));
            ApiClient.ensureSuccess(data, "PickingWriteFailed");
        } catch (Exception error) {
            // A known rejection clears the journal only if it is not an idempotency conflict and
            // the stored record still equals this one. A conflict keeps the record, so the batch
            // can still be verified.
            if (WorkflowWriteJournal.knownRejection(error)
                    && !"PickingIdempotencyConflict".equals(JsonKit.string(
                            ((ApiClient.ApiException) error).data, "command"))
                    && store.clearPendingWriteIfSame(order, pending,
                            JsonKit.string(pending, "api_identity"))) {
                order.writeOutcomeUnknown = false;
            }
            throw error;
        }
        return acceptLocalBatch(order, pending, data);
    }

    private Models.Order acceptLocalBatch(Models.Order order, JSONObject pending, JSONObject data) throws Exception {
        requireLocalBatch(order, pending);
        JSONObject content = responseContent(data);
        JSONObject sent = new JSONObject(JsonKit.string(pending, "request_body"));
        // The server reply must name this order and request key, carry a request_digest of exactly
        // 68 characters, and report the review as complete. Otherwise nothing is applied.
        if (!content.optBoolean("committed")
                || !numericOrderId(order).equals(content.optString("order_id"))
                || !JsonKit.string(pending, "request_key").equals(content.optString("request_key"))
                || content.optString("request_digest").length() != 68
                || !JsonKit.object(JsonKit.object(content, "workflow"), "review")
                        .optBoolean("complete")) {
            throw new Exception("write_outcome_unknown");
        }
        Models.Order base = store.localWorkSnapshot(order);
        if (base == null) throw new Exception("write_outcome_unknown");
        Models.Order accepted = mapOrder(toCacheJson(base), null);
        JSONArray mappings = content.getJSONArray("mappings");
        JSONArray lines = sent.getJSONArray("lines");
        // Mappings pair with sent lines by index. Each pair must share client_id. Each tid must be
        // positive and unique in the reply, and must equal the line's own tid when that tid was
        // already positive.
        if (mappings.length() != lines.length()) throw new Exception("write_outcome_unknown");
        Set<String> accepted_tids = new HashSet<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject mapping = mappings.getJSONObject(i);
            String clientId = line.getString("client_id");
            String tid = mapping.optString("line_tid");
            if (!clientId.equals(mapping.getString("client_id")) || Long.parseLong(tid) <= 0
                    || !accepted_tids.add(tid)
                    || (line.getLong("tid") > 0 && line.getLong("tid") != Long.parseLong(tid))) {
                throw new Exception("write_outcome_unknown");
            }
            Models.Item item = PickingDrafts.findLine(accepted, clientId);
            if (item == null) throw new Exception("write_outcome_unknown");
            item.remoteGoodsTid = tid;
            item.remoteDeleted = item.manualDeleted;
            item.localBaseDeleted = item.remoteDeleted;
            JSONObject weights = mapping.getJSONObject("weights");
            // The reply must map exactly as many weights as the line sent. Entries that are
            // already synced or already have a remote tid are left as they are.
            if (weights.length() != line.getJSONArray("weights").length()) throw new Exception("write_outcome_unknown");
            for (Models.WeightEntry entry : item.weightEntries) {
                if (item.manualDeleted || entry.synced || !Models.empty(entry.remoteTid)) continue;
                String remote = weights.optString(entry.localId);
                if (Models.empty(remote) || Long.parseLong(remote) <= 0) {
                    throw new Exception("write_outcome_unknown");
                }
                entry.remoteTid = remote;
                entry.synced = true;
                entry.outcomeUnknown = false;
            }
            item.removedWeightTids.clear();
        }
        updateOrderFromWrite(accepted, data);
        accepted.localWorkBase = null;
        accepted.writeOutcomeUnknown = false;
        // The committed batch must be archived before caches are dropped and the accepted order is
        // returned. If archiving fails, the caller keeps the old order.
        if (!store.archiveCommittedPicking(order, pending, content, JsonKit.string(pending, "api_identity"))) {
            throw new Exception("local_draft_write_failed");
        }
        invalidateReadCaches();
        return accepted;
    }

    Models.Order localAddItem(Models.Order source, AddGoodsQuote quote, Models.User user,
                              int quantity, double unitSpec) throws Exception {
        requireAddQuoteContext(source, quote, user);
        if (quantity <= 0) throw new Exception("PickingInputInvalid");
        // Weight lines need a finite positive unit size listed in the quote's unitDecimals. Other
        // lines must pass exactly 0.
        if ((quote.isWeight && (!Double.isFinite(unitSpec) || unitSpec <= 0
                || !quote.unitDecimals.containsKey(unitSpec))) || (!quote.isWeight && unitSpec != 0)) {
            throw new Exception("PickingUnitInvalid");
        }
        LocalPickingWork.begin(source);
        if (quote.isExistingRevision) {
            Models.Item existing = PickingDrafts.findLine(source, quote.existingLineTid);
            // The quoted line must still have the quantity it was quoted with.
            if (existing == null || existing.isWeight()
                    || existing.orderQty != quote.existingQuantity
                    || existing.orderQty > Integer.MAX_VALUE - quantity) {
                throw new Exception("write_needs_refresh");
            }
            existing.orderQty += quantity;
            return source;
        }
        JSONObject goods = new JSONObject(quote.frozenGoodsJson);
        if (quote.isWeight) JsonKit.put(goods, "local_type", "weight");
        Models.Item item = mapItem(goods, source.items.size(), new JSONArray(), null);
        // A "local:" tid marks a line the server has not assigned yet. acceptLocalBatch later
        // finds it by client id.
        item.remoteGoodsTid = "local:" + UUID.randomUUID();
        item.remoteSkuId = first(JsonKit.string(goods, "sku_id"), item.remoteSkuId);
        item.remoteDeleted = false;
        item.manualDeleted = false;
        item.localBaseDeleted = false;
        item.remoteStatus = 3;
        item.orderQty = quantity;
        item.originalOrderQty = quantity;
        item.orderedQuantity = quantity;
        item.orderedUnitSpec = unitSpec;
        // A weight line keeps one unit and stores the total, so 3 units of 0.5 become orderQty 1
        // and orderWeight 1.5.
        if (item.isWeight()) {
            item.orderQty = 1;
            item.orderWeight = quantity * unitSpec;
            item.measurementCompletionMode = "total";
            item.actualValueUnit = item.unit;
        }
        item.pickedQty = 0;
        item.pickedQtyExplicit = true;
        item.lineRevision = "";
        item.weightEntries.clear();
        item.measurementComplete = false;
        source.items.add(item);
        return source;
    }

    // Syncs local weights first, then sends the current picking lines with the review action.
    Models.Order reviewOrder(Models.Order order, String reviewRemarks) throws Exception {
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        if (order != null && order.isFutureReservation()) {
            throw new Exception("DeliveryReservationNotDue");
        }
        if (order == null || !order.readyToSubmit()) throw new Exception("PickingReviewIncomplete");
        Models.Order reviewOrder = syncLocalWeights(order);
        JSONObject payload = pickingLinesPayload(reviewOrder);
        workflowAction(reviewOrder, "review", payload);
        return reviewOrder;
    }

    // Syncs every live weight line while keeping the local counts of the other lines;
    // when an unsynced weight row was sent, the order is fetched again.
    private Models.Order syncLocalWeights(Models.Order order) throws Exception {
        // Counts are captured before any weight sync. They are restored in finally, so the
        // non-weight counts survive a failed sync, and the draft is saved either way.
        Map<String, int[]> protectedCounts = pickingCounts(order);
        boolean changedLocalWeight = false;
        try {
            for (Models.Item item : order.items) {
                if (!item.isWeight() || item.manualDeleted || item.remoteDeleted) continue;
                for (Models.WeightEntry entry : item.weightEntries) {
                    if (!entry.synced) changedLocalWeight = true;
                }
                syncWeightItem(order, item);
            }
        } finally {
            restorePickingCounts(order, protectedCounts);
            store.savePickingDraft(order);
        }
        if (changedLocalWeight) {
            Models.Order fresh = fetchDetail(order);
            // With the workflow contract, a revision that changed between syncing and refetching
            // means another writer intervened.
            if (order.workflowContractAvailable && !order.orderRevision.equals(fresh.orderRevision)) {
                throw new Exception("PickingOrderStale");
            }
            restorePickingCounts(fresh, protectedCounts);
            order = fresh;
        }
        return order;
    }

    Models.Order savePickingDraft(Models.Order order) throws Exception {
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        requireItemEdit(order, null);
        Models.Order syncedOrder = syncLocalWeights(order);
        workflowAction(syncedOrder, "save_draft", pickingLinesPayload(syncedOrder));
        return syncedOrder;
    }

    // The completion request is only flagged on the line for this one save_draft call.
    Models.Order completeMeasurement(Models.Order order, Models.Item item) throws Exception {
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        requireWeightEdit(order, item);
        if (!order.usesTotalMeasurement(item) || item.weightTotalMinor() <= 0) {
            throw new Exception("PickingReviewIncomplete");
        }
        // The tid is taken before syncing, because the synced order can be a freshly fetched
        // object.
        String lineTid = item.remoteGoodsTid;
        Models.Order syncedOrder = syncLocalWeights(order);
        Models.Item plannedLine = PickingDrafts.findLine(syncedOrder, lineTid);
        if (plannedLine == null || !syncedOrder.usesTotalMeasurement(plannedLine)
                || plannedLine.weightTotalMinor() <= 0) {
            throw new Exception("PickingLineStale");
        }
        // Completion is requested only when every weight on the line is synced with a known
        // outcome.
        for (Models.WeightEntry entry : plannedLine.weightEntries) {
            if (!entry.synced || entry.outcomeUnknown) throw new Exception("weight_write_outcome_unknown");
        }
        plannedLine.measurementCompletionRequested = true;
        plannedLine.measurementCompletionRequestedRevision = plannedLine.lineRevision;
        try {
            workflowAction(syncedOrder, "save_draft", pickingLinesPayload(syncedOrder));
        } finally {
            plannedLine.measurementCompletionRequested = false;
            plannedLine.measurementCompletionRequestedRevision = "";
        }
        return syncedOrder;
    }

    /**
     * Only non-weight lines are recorded, as [orderQty, pickedQty, explicit ? 1 : 0, shortageQty].
     */
    private static Map<String, int[]> pickingCounts(Models.Order order) {
        Map<String, int[]> counts = new LinkedHashMap<>();
        for (Models.Item item : order.items) {
            if (!item.isWeight()) {
                counts.put(item.remoteGoodsTid, new int[]{item.orderQty, item.pickedQty,
                        item.pickedQtyExplicit ? 1 : 0, item.shortageQty});
            }
        }
        return counts;
    }

    private static void restorePickingCounts(Models.Order order, Map<String, int[]> counts) {
        for (Models.Item item : order.items) {
            int[] value = counts.get(item.remoteGoodsTid);
            // A line whose orderQty changed, or that is deleted, keeps its new counts. orderQty
            // itself is never restored.
            if (value == null || item.manualDeleted || item.remoteDeleted || item.orderQty != value[0]) continue;
            item.pickedQty = value[1];
            item.pickedQtyExplicit = value[2] == 1;
            item.shortageQty = value[3];
        }
    }
}
