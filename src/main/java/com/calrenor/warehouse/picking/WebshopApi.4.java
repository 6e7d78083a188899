package com.calrenor.warehouse.picking;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {
    private final Store store;
    private final ApiClient api;

    /**
     * Replaces a line's ordered quantity with an absolute value rather than a delta. The effect
     * object records the line state expected once the write lands and is passed with the request
     * key to executeMutation.
     */
    JSONObject reviseQuantity(Models.Order order, Models.Item item, int quantity, Models.User user) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        requireItemEdit(order, item);
        // Zero and negative quantities are rejected here, so removing a line cannot go through
        // this method.
        if (quantity <= 0) {
            throw new Exception("Invalid item quantity");
        }
        JSONObject payload = revisePayload(order, item, quantity, user);
        JSONObject effect = lineEffect(item);
        JsonKit.put(effect, "quantity", quantity);
        return executeMutation(order, JsonKit.string(payload, "request_key"), effect, () ->
                api.postJson("/retailer-peihu/v1/webshop/order/goods-revise", payload));
    }

    JSONObject addItemByBarcode(Models.Order order, String rawCode, Models.User user, int quantity) throws Exception {
        AddGoodsQuote quote = prepareAddItemByBarcode(order, rawCode, user);
        // Quantities below one are raised to one, so 0 or -3 adds a single unit. The quote's
        // default unit spec is used unchanged.
        return addItemFromQuote(order, quote, user, Math.max(1, quantity), quote.defaultUnitSpec);
    }

    /**
     * Captures the order, actor, scope, revision and status at scan time. addItemFromQuote
     * re-checks every one of them before writing, so a quote taken before a refresh or user switch
     * cannot be spent afterwards.
     */
    AddGoodsQuote prepareAddItemByBarcode(Models.Order order, String rawCode, Models.User user) throws Exception {
        Models.Item item = null;
        requireItemEdit(order, null);
        String scope = store.cacheScope();
        Models.User actor = store.user();
        if (actor == null || user == null || !same(actor.userId, user.userId)) {
            throw new Exception("write_needs_refresh");
        }
        // No add may be quoted while this order has any journaled write, because its outcome could
        // change the line that the scan matches.
        requireEmptyAddJournal(order);
        String orderId = numericOrderId(order);
        String actorId = actor.userId;
        String revision = order.orderRevision == null ? "" : order.orderRevision;
        int expectedStatus = order.remoteStatus;
        boolean workflowContractAvailable = order.workflowContractAvailable;
        String code = Barcode.normalize(rawCode);
        if (Models.empty(code)) {
            throw new Exception("Missing barcode or SKU");
        }
        Barcode.MeasuredBarcode measured = Barcode.parseMeasured(code);
        // A measured barcode is matched by its derived lookup codes, not by the raw scanned text.
        List<String> lookup = measured != null ? measuredLookupCodes(measured) : singleton(code);
        Models.Item existing = findOrderItem(order, lookup);
        // A matching non-weight line is revised in place, so no catalogue search is made. Weight
        // lines always search, because each scan can add a separate weighed line.
        JSONObject goods = existing != null && !existing.isWeight() ? null
                : searchGoodsByCodes(lookup, order, scope);
        AddGoodsQuote quote = new AddGoodsQuote(code, orderId, scope, actorId,
                revision, expectedStatus, workflowContractAvailable, goods,
                goods == null ? existing : item);
        requireAddQuoteContext(order, quote, user);
        return quote;
    }

    JSONObject addItemFromQuote(Models.Order order, AddGoodsQuote quote, Models.User user,
            int quantity, double selectedUnitSpec) throws Exception {
        requireAddQuoteContext(order, quote, user);
        if (quantity <= 0) {
            throw new Exception("PickingInputInvalid");
        }
        // For a weight line the chosen spec must be a positive finite key of unitDecimals. A
        // non-weight quote accepts only a spec of exactly 0.
        String selectedDecimal = (String) quote.unitDecimals.get(selectedUnitSpec);
        if (quote.isWeight
                ? (!Double.isFinite(selectedUnitSpec) || selectedUnitSpec <= 0
                        || selectedDecimal == null)
                : selectedUnitSpec != 0) {
            throw new Exception("PickingUnitInvalid");
        }
        Barcode.MeasuredBarcode measured = Barcode.parseMeasured(quote.barcode);
        Models.Item existing = findOrderItem(order, measured == null ? singleton(quote.barcode) : measuredLookupCodes(measured));
        // The line matched now must still be the one frozen in the quote: same tid, line revision,
        // SKU and quantity. Any drift means the user saw stale numbers.
        if (quote.isExistingRevision) {
            if (existing == null
                    || existing.isWeight()
                    || !same(quote.existingLineTid, existing.remoteGoodsTid)
                    || !quote.existingLineRevision.equals(existing.lineRevision)
                    || !quote.existingSkuId.equals(existing.remoteSkuId)
                    || quote.existingQuantity != existing.orderQty
                    || existing.orderQty > Integer.MAX_VALUE - quantity) {
                throw new Exception("write_needs_refresh");
            }
            return reviseQuantity(order, existing, existing.orderQty + quantity, user);
        }
        // A non-weight line that appeared after a search quote must be revised, not added a second
        // time.
        if (existing != null && !existing.isWeight()) {
            throw new Exception("write_needs_refresh");
        }
        // The request is built only from the quote's frozen values, so the payload matches what
        // was quoted even if the live order has since been refreshed.
        Models.Order requestOrder = new Models.Order();
        requestOrder.remoteOrderId = quote.orderId;
        requestOrder.remoteStatus = quote.expectedStatus;
        requestOrder.orderRevision = quote.orderRevision;
        requestOrder.workflowContractAvailable = quote.workflowContractAvailable;
        Models.User requestActor = new Models.User();
        requestActor.userId = quote.actorId;
        JSONObject payload = searchedGoodsPayload(
                requestOrder, new JSONObject(quote.frozenGoodsJson),
                quantity, requestActor);
        if (quote.isWeight) {
            JsonKit.put(payload, "unit_spec", selectedDecimal);
        }
        // Checked again right before freezing, so the frozen journal entry is never recorded
        // against a context that changed while the payload was built.
        requireAddQuoteContext(order, quote, user);
        JSONObject pending = WorkflowWriteJournal.freezeAdd(
                "/retailer-peihu/v1/webshop/order/add-goods", payload,
                quote.apiIdentity, quote.orderId);
        return executeFrozenAdd(order, pending);
    }

    private void requireEmptyAddJournal(Models.Order order) throws Exception {
        if (store.pendingWrite(order).length() != 0) {
            throw new Exception("write_outcome_unknown");
        }
    }

    private void requireAddQuoteContext(Models.Order order, AddGoodsQuote quote, Models.User user)
            throws Exception {
        requireItemEdit(order, null);
        requireEmptyAddJournal(order);
        Models.User actor = store.user();
        // Both the quote scope and the API identity must equal the current cache scope. A null
        // revision counts as "", the same as when the quote was made.
        if (quote == null || actor == null || user == null
                || !same(quote.actorId, actor.userId)
                || !same(quote.actorId, user.userId)
                || !quote.scope.equals(store.cacheScope())
                || !quote.apiIdentity.equals(store.cacheScope())
                || !quote.orderId.equals(numericOrderId(order))
                || !quote.orderRevision.equals(order.orderRevision == null ? "" : order.orderRevision)
                || quote.expectedStatus != order.remoteStatus
                || quote.workflowContractAvailable != order.workflowContractAvailable) {
            throw new Exception("write_needs_refresh");
        }
    }

    void syncWeightItem(Models.Order order, Models.Item item) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        if (!item.isWeight() || Models.empty(item.remoteGoodsTid)) {
            return;
        }
        for (Models.WeightEntry entry : item.weightEntries) {
            // Entries already synced, already holding a server tid, or with no positive value are
            // skipped. A retry therefore sends only the outstanding weighings.
            if (entry.synced || !Models.empty(entry.remoteTid) || entry.minorValue <= 0) {
                continue;
            }
            requireWeightEdit(order, item);
            // An entry whose last send got no answer stops the whole sync rather than being sent
            // again blindly.
            if (entry.outcomeUnknown) {
                throw new Exception("weight_write_outcome_unknown");
            }
            JSONObject payload = new JSONObject();
            JsonKit.put(payload, "order_id", payloadNumber(numericOrderId(order)));
            JsonKit.put(payload, "gl_tid", payloadNumber(item.remoteGoodsTid));
            String enteredUnit = inputUnit(item.unit);
            WeightUnits.toMinor(entry.minorValue, enteredUnit,
                    first(item.actualValueUnit, item.unit));
            JsonKit.put(payload, "actual_value", String.valueOf(entry.minorValue));
            JsonKit.put(payload, "actual_value_unit", enteredUnit);
            if (order.usesTotalMeasurement(item)) {
                JsonKit.put(payload, "measurement_mode", "total");
            }
            JsonKit.put(payload, "line_revision", item.lineRevision);
            // The request key is kept across retries, so a resend of the same weighing carries the
            // same key. It is replaced only after a definite failure.
            if (Models.empty(entry.requestKey)) {
                entry.requestKey = UUID.randomUUID().toString();
            }
            JsonKit.put(payload, "request_key", entry.requestKey);
            addWritePreconditions(order, payload, entry.requestKey);
            JsonKit.put(payload, "remarks", "");
            // The draft, including the request key, is persisted before the network call, so the
            // key survives a crash mid-request.
            store.savePickingDraft(order);
            JSONObject replay = order.workflowContractAvailable
                    ? WorkflowWriteJournal.request("PUT",
                            "/retailer-peihu/v1/webshop/order/goods-detail/add", payload)
                    : new JSONObject();
            // Local picking counts are snapshotted and restored in finally. Whatever the mutation
            // does to the order, the user's counts survive both success and failure.
            Map<String, int[]> localCounts = pickingCounts(order);
            try {
                JSONObject data = executeMutation(order, entry.requestKey, new JSONObject(),
                        replay, () -> order.workflowContractAvailable
                                ? api.putJson("/retailer-peihu/v1/webshop/order/goods-detail/add", payload)
                                : putWeightDetailWithFallback(payload));
                entry.synced = true;
                entry.outcomeUnknown = false;
                entry.remoteTid = responseTid(data);
                store.clearPendingWrite(order);
                invalidateReadCaches();
            } catch (Exception error) {
                // With no network the server may still have applied the write, so the entry is
                // marked unknown and keeps its key. Any other error clears the key, so the next
                // attempt is a new request.
                if (ApiClient.isNetworkUnavailable(error)) {
                    entry.outcomeUnknown = true;
                } else {
                    entry.requestKey = "";
                }
                throw error;
            } finally {
                restorePickingCounts(order, localCounts);
                store.savePickingDraft(order);
            }
        }
    }

    /**
     * Always throws; deletion needs the order to find the owning line and its preconditions.
     */
    void deleteWeightEntry(Models.WeightEntry entry) throws Exception {
        throw new Exception("Order context required for weight deletion");
    }

    void deleteWeightEntry(Models.Order order, Models.WeightEntry entry) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        requireWeightEdit(order, null);
        // An entry with no server tid was never sent, so there is nothing to delete remotely.
        if (Models.empty(entry.remoteTid)) {
            return;
        }
        Models.Item owner = null;
        for (Models.Item item : order.items) {
            if (PickingDrafts.containsWeight(item, "", entry.remoteTid, "")) {
                owner = item;
                break;
            }
        }
        if (owner == null || Models.empty(owner.remoteGoodsTid)) {
            throw new Exception("order_line_id_missing");
        }
        Map<String, String> preconditions = ApiClient.map();
        preconditions.put("order_id", numericOrderId(order));
        preconditions.put("gl_tid", owner.remoteGoodsTid);
        preconditions.put("line_revision", owner.lineRevision);
        addWritePreconditions(order, preconditions);
        JSONObject effect = lineEffect(owner);
        JsonKit.put(effect, "absent_weight_tid", entry.remoteTid);
        // The journaled replay always uses the first delete path. Only the non-contract fallback
        // walks the remaining paths.
        String path = weightDeletePaths(entry.remoteTid)[0] + ApiClient.query(preconditions);
        JSONObject replay = order.workflowContractAvailable
                ? WorkflowWriteJournal.request("DELETE", path, null) : new JSONObject();
        // request_key is read back from preconditions. None of the puts above set it, so it must
        // come from addWritePreconditions.
        executeMutation(order, preconditions.get("request_key"), effect, replay, () ->
                order.workflowContractAvailable ? api.delete(path)
                        : deleteWeightWithFallback(entry.remoteTid, preconditions));
    }

    private JSONObject deleteWeightWithFallback(String remoteTid, Map<String, String> preconditions) throws Exception {
        Exception last = null;
        for (String path : weightDeletePaths(remoteTid)) {
            try {
                JSONObject data = api.delete(path + ApiClient.query(preconditions));
                ApiClient.ensureSuccess(data, "Weight delete failed");
                return data;
            } catch (Exception e) {
                last = e;
                // Only errors accepted by shouldTryNextPath move on to the next path. Any other
                // error is rethrown as the last failure.
                if (!shouldTryNextPath(e)) {
                    break;
                }
            }
        }
        throw last != null ? last : new Exception("Weight API is unavailable");
    }

    Models.Order prepareDeliveryStatus(Models.Order order, int target) throws Exception {
        if (order == null) {
            throw new Exception("order_missing");
        }
        // Status changes are refused while any earlier write has an unknown outcome or is still
        // journaled.
        if (order.writeOutcomeUnknown || store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        String scope = store.cacheScope();
        Models.Order fresh = fetchDetail(order, false, scope, false);
        // The freshly fetched status must equal the one the user acted on. Otherwise the requested
        // transition may no longer apply.
        if (fresh.remoteStatus != order.remoteStatus) {
            throw new Exception("PickingOrderStale");
        }
        String blocked = WorkflowPolicy.blockedReason(fresh, target);
        if (!Models.empty(blocked)) {
            throw new Exception(blocked);
        }
        String draftReason = store.deliveryDraftConflictReason(fresh);
        if (!Models.empty(draftReason)) {
            throw new Exception("PickingDraftConflict:" + draftReason);
        }
        return fresh;
    }

    static String deliveryDiagnosticReason(Exception error) {
        String reason = error == null ? "" : error.getMessage();
        if (error instanceof ApiClient.ApiException) {
            String command = JsonKit.string(((ApiClient.ApiException) error).data, "command");
            if (!Models.empty(command)) {
                reason = command;
            }
        }
        // Reasons are limited to 1–96 chars from [A-Za-z0-9_:.-]. "PickingDraftConflict:x" passes;
        // a message containing a space or null becomes "delivery_preflight_failed".
        return reason != null && reason.matches("[A-Za-z0-9_:.-]{1,96}")
                ? reason : "delivery_preflight_failed";
    }

    boolean reportDeliveryBlock(Models.Order order, int target, Exception error,
            String expectedScope) {
        JSONObject event = new JSONObject();
        // The scope check and the local save happen together under the store lock. The network
        // post is made outside it.
        synchronized (store) {
            if (!expectedScope.equals(store.cacheScope()) || order == null) {
                return false;
            }
            String reason = deliveryDiagnosticReason(error);
            JsonKit.put(event, "event_id", UUID.randomUUID().toString());
            JsonKit.put(event, "source_status", order.remoteStatus);
            JsonKit.put(event, "target_status", target);
            JsonKit.put(event, "reason", reason);
            JsonKit.put(event, "app_version", "5.4");
            JsonKit.put(event, "version_code", 330);
            JsonKit.put(event, "phase", "client_preflight");

            JSONObject local = new JSONObject();
            JsonKit.put(local, "order_id", order.remoteOrderId);
            JsonKit.put(local, "event", event);
            JsonKit.put(local, "saved_at", System.currentTimeMillis());
            store.saveDeliveryDiagnostic(local);
        }
        try {
            JSONObject data = api.requestForScope("POST",
                    "/retailer-peihu/v1/webshop/order/client-block/" + order.remoteOrderId,
                    event.toString(), "application/json;charset=UTF-8", expectedScope);
            // True only when the server answers "success". Every failure returns false, and the
            // local copy saved above is kept.
            return "success".equals(JsonKit.string(data, "respond"));
        } catch (Exception ignored) {
            return false;
        }
    }

    JSONObject setStatus(Models.Order order, int status, Integer paymentMode, String remarks,
            boolean requirePositiveAmount) throws Exception {
        return setStatus(order, status, paymentMode, remarks, requirePositiveAmount, null);
    }

    JSONObject setStatus(Models.Order order, int status, Integer paymentMode, String remarks,
            boolean requirePositiveAmount, Models.DeliveryDispatch dispatch) throws Exception {
        if (order.localWorkBase != null || store.localWorkSnapshot(order) != null) {
            throw new Exception("local_work_review_required");
        }
        String blocked = WorkflowPolicy.blockedReason(order, status);
        if (!Models.empty(blocked)) {
            throw new Exception(blocked);
        }
        if (order.workflowContractAvailable) {
            JSONObject action = workflowStatusPayload(order, status, paymentMode, dispatch);
            return workflowAction(order, WorkflowPolicy.actionForTarget(order, status), action);
        }
        // This journal check applies only to the non-contract path below.
        if (store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "status", status);
        JsonKit.put(payload, "payment_amount", paymentAmount(order));
        JsonKit.put(payload, "payment_modes", paymentMode == null || paymentMode <= 0 ? paymentMode(order) : paymentMode);
        JsonKit.put(payload, "manage_remarks", order.internalNote == null ? "" : order.internalNote);
        if (dispatch != null) {
            putDeliveryDispatch(payload, dispatch);
        }
        JsonKit.put(payload, "notify_customer", 1);
        // Checked before anything is journaled, so a stopped submission leaves no pending write
        // behind.
        if (requirePositiveAmount && paymentAmount(order) <= 0) {
            throw new Exception("Online payment amount is empty; submission stopped");
        }
        String requestKey = UUID.randomUUID().toString();
        addWritePreconditions(order, payload, requestKey);
        JSONObject pending = new JSONObject();
        JsonKit.put(pending, "request_key", requestKey);
        // Status 2 on an order with unconfirmed online payment is journaled as target -1.
        JsonKit.put(pending, "target_status", order.isOnlinePaymentUnconfirmed() && status == 2 ? -1 : status);
        JsonKit.put(pending, "outcome", "unknown");
        // The pending write is saved before posting, so losing the network or the process leaves a
        // record that the outcome is unknown.
        store.savePendingWrite(order, pending);

        JSONObject data;
        try {
            data = api.postJson("/retailer-peihu/v1/webshop/order/set/" + ApiClient.url(numericOrderId(order)), payload);
            ApiClient.ensureSuccess(data, "Status update failed");
        } catch (Exception error) {
            // With no network the journal is kept and the order marked unknown. A definite server
            // error clears the journal.
            if (ApiClient.isNetworkUnavailable(error)) {
                order.writeOutcomeUnknown = true;
            } else {
                store.clearPendingWrite(order);
            }
            throw error;
        }
        JsonKit.put(pending, "outcome", "accepted");
        store.savePendingWrite(order, pending);

        JsonKit.put(data, "_client_write_outcome", "accepted");
        updateOrderFromWrite(order, data);
        // When the response carries no actual status, the detail is refetched. If that fails, the
        // write stays accepted and the order stays flagged until it is refreshed.
        if (actualStatus(data, Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            try {
                JsonKit.put(data, "_client_order", fetchDetail(order).raw);
                updateOrderFromWrite(order, data);
            } catch (Exception ignored) {
                order.writeOutcomeUnknown = true;
                JsonKit.put(data, "_client_write_outcome", "accepted_refresh_pending");
            }
        }
        // The journal is cleared only when the outcome is fully known.
        if (!order.writeOutcomeUnknown) {
            store.clearPendingWrite(order);
        }
        invalidateReadCaches();
        return data;
    }

    static JSONObject workflowStatusPayload(Models.Order order, int status, Integer paymentMode,
            Models.DeliveryDispatch dispatch) throws Exception {
        JSONObject action = new JSONObject();
        if (status == 9 && dispatch != null) {
            JsonKit.put(action, "delivery_driver_id", dispatch.driverId);
            JsonKit.put(action, "planned_delivery_date", dispatch.plannedDate);
        }
        // Payment mode must be 0–3. The amount is sent as a plain decimal string, so 12.5 becomes
        // "12.5" and 1.0E-5 becomes "0.000010", never exponent notation.
        if (status == 99) {
            int mode = paymentMode != null ? paymentMode : paymentMode(order);
            if (mode < 0 || mode > 3) {
                throw new Exception("PickingInputInvalid");
            }
            JsonKit.put(action, "payment_modes", mode);
            JsonKit.put(action, "payment_amount",
                    BigDecimal.valueOf(paymentAmount(order)).toPlainString());
        }
        return action;
    }

    JSONObject setManualStatus(Models.Order order, int status, Models.DeliveryDispatch dispatch)
            throws Exception {
        String blocked = WorkflowPolicy.manualStatusBlockedReason(order, status);
        if (!Models.empty(blocked)) {
            throw new Exception(blocked);
        }
        return workflowAction(order, "manual_status", manualStatusPayload(status, dispatch));
    }

    static JSONObject manualStatusPayload(int status, Models.DeliveryDispatch dispatch)
            throws Exception {
        if (!WorkflowPolicy.manualStatusValue(status)) {
            throw new Exception("PickingInputInvalid");
        }
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "target_status", status);
        JsonKit.put(payload, "manual_confirmed", true);
        if (status == 9 && dispatch != null) {
            JsonKit.put(payload, "delivery_driver_id", dispatch.driverId);
            JsonKit.put(payload, "planned_delivery_date", dispatch.plannedDate);
        }
        return payload;
    }

    /**
     * Targets are rebuilt from scratch. Only integral values allowed by manualStatusValue are
     * kept, once each, so 9.0 is kept and 9.5 or a second 9 is dropped. The blocked reason is read
     * under key "99".
     */
    private static void applyManualStatusTargets(Models.Order order, JSONObject document) {
        order.manualStatusTargets.clear();
        order.manualCompletionBlockedReason = JsonKit.string(
                JsonKit.object(document, "manual_status_reasons"), "99");
        JSONArray targets = JsonKit.array(document, "manual_status_targets");
        for (int i = 0; i < targets.length(); i++) {
            Object value = targets.opt(i);
            if (value instanceof Number) {
                Number number = (Number) value;
                int target = number.intValue();
                if (number.doubleValue() == target
                        && WorkflowPolicy.manualStatusValue(target)
                        && !order.manualStatusTargets.contains(target)) {
                    order.manualStatusTargets.add(target);
                }
            }
        }
    }

    void preflightShortage(Models.Order order, Models.Item item, boolean partial,
            int pickedQuantity) throws Exception {
        requireItemEdit(order, item);
        String scope = store.cacheScope();
        if (order.writeOutcomeUnknown || store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        Models.Order fresh = fetchDetail(order, false, scope, true);
        // The scope is captured before the fetch and checked after it. A user switch or a write
        // journaled during the fetch makes the fresh data unusable.
        if (!scope.equals(store.cacheScope()) || store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        ShortagePreflight.check(order, item, fresh, partial, pickedQuantity);
    }

    private static void requireItemEdit(Models.Order order, Models.Item item) throws Exception {
        if (order != null && order.isFutureReservation()) {
            throw new Exception("DeliveryReservationNotDue");
        }
        if (!WorkflowPolicy.canEditItems(order)) {
            throw new Exception("item_edit_not_allowed");
        }
        if (item != null && Models.empty(item.remoteGoodsTid)) {
            throw new Exception("order_line_id_missing");
        }
    }

    /**
     * Same checks as requireItemEdit, but gated on weight editing rather than item editing.
     */
    private static void requireWeightEdit(Models.Order order, Models.Item item) throws Exception {
        if (order != null && order.isFutureReservation()) {
            throw new Exception("DeliveryReservationNotDue");
        }
        if (!WorkflowPolicy.canEditWeights(order)) {
            throw new Exception("weight_edit_not_allowed");
        }
        if (item != null && Models.empty(item.remoteGoodsTid)) {
            throw new Exception("order_line_id_missing");
        }
    }

    private JSONObject executeFrozenAdd(Models.Order order, JSONObject pending) throws Exception {
        return executeFrozenAdd(order, pending, true);
    }
}
