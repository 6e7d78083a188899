package com.calrenor.warehouse.picking;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {
    private final Store store;
    private final ApiClient api;

    /**
     * Parsed delivery mail outcome. present is false when the reply carried neither a notification
     * nor a mail_status.
     */
    static final class DeliveryNotification {
        boolean present;
        boolean requested;
        String status = "";
        boolean emailSent;
        boolean emailSkipped;
        String failureReason = "";
    }

    static JSONObject pickingLinesPayload(Models.Order order) throws Exception {
        JSONObject payload = new JSONObject();
        JSONArray lines = new JSONArray();
        for (Models.Item item : order.items) {
            // Deleted lines are left out of the payload instead of being sent as zero.
            if (item.manualDeleted || item.remoteDeleted) continue;
            // Every line sent must carry a remote tid and revision; one stale line fails the whole
            // payload.
            if (Models.empty(item.remoteGoodsTid) || Models.empty(item.lineRevision)) {
                throw new Exception("PickingLineStale");
            }
            JSONObject line = new JSONObject();
            JsonKit.put(line, "line_tid", payloadNumber(item.remoteGoodsTid));
            JsonKit.put(line, "line_revision", item.lineRevision);
            if (order.usesTotalMeasurement(item)) {
                // A completion request made against an older line revision is stale.
                if (item.measurementCompletionRequested
                        && !item.lineRevision.equals(item.measurementCompletionRequestedRevision)) {
                    throw new Exception("PickingLineStale");
                }
                boolean complete = item.measurementComplete
                    || item.measurementCompletionRequested;
                // A line cannot be reported complete without a recorded weight.
                if (complete && item.weightTotalMinor() <= 0) {
                    throw new Exception("PickingReviewIncomplete");
                }
                JsonKit.put(line, "measurement_complete", complete);
                // Total-measurement lines report either the full ordered quantity or 0, never a
                // partial amount.
                JsonKit.put(line, "picked_quantity", complete ? item.orderedQuantity : 0.0d);
            } else {
                // Weight items report their number of weight entries, not their weight: 3 entries
                // send 3.
                JsonKit.put(line, "picked_quantity", item.isWeight()
                    ? item.weightEntries.size()
                    : item.pickedQty);
            }
            lines.put(line);
        }
        JsonKit.put(payload, "lines", lines);
        return payload;
    }

    Models.Order reopenForPicking(Models.Order order, String reason) throws Exception {
        // Local work must be reviewed before the order can go back to pending.
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        if (reason == null || reason.trim().isEmpty()) {
            throw new Exception("PickingReturnReasonRequired");
        }
        // The limit counts code points, so 1000 emoji (2000 chars) still pass.
        if (reason.trim().codePointCount(0, reason.trim().length()) > 1000) {
            throw new Exception("PickingReturnReasonTooLong");
        }
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "reason", reason.trim());
        workflowAction(order, "return_to_pending", payload);
        return order;
    }

    private JSONObject workflowAction(
        Models.Order order,
        String action,
        JSONObject payload
    ) throws Exception {
        if (order == null || !order.workflowContractAvailable
                || Models.empty(order.orderRevision)) {
            throw new Exception("workflow_api_unavailable");
        }
        if (WorkflowPolicy.reservationBlocksAction(order, action)) {
            throw new Exception("DeliveryReservationNotDue");
        }
        if (WorkflowPolicy.terminal(order.remoteStatus)) {
            throw new Exception("PickingOrderTerminal");
        }
        if (!order.allowedActions.contains(action)) {
            throw new Exception("PickingActionNotAllowed");
        }
        // Only one pending write per order is allowed; a second action must wait until the first
        // is resolved or retried.
        if (store.pendingWrite(order).length() > 0) {
            throw new Exception("write_needs_refresh");
        }
        // These fields are written into the caller's payload object, which is also the object
        // stored as workflow_payload in the journal.
        JsonKit.put(payload, "action", action);
        JsonKit.put(payload, "expected_status", order.remoteStatus);
        JsonKit.put(payload, "order_revision", order.orderRevision);
        JsonKit.put(payload, "notes_digest", order.noteRevision);
        // The idempotency key is journaled with outcome "unknown" before the POST, so a lost
        // response leaves a record that retryPendingWorkflow can resend under the same key.
        String requestKey = UUID.randomUUID().toString();
        JsonKit.put(payload, "idempotency_key", requestKey);
        JSONObject pending = new JSONObject();
        JsonKit.put(pending, "request_key", requestKey);
        JsonKit.put(pending, "workflow_payload", payload);
        JsonKit.put(pending, "outcome", "unknown");
        store.savePendingWrite(order, pending);
        // Local picking counts are snapshotted before these three actions and put back after
        // updateOrderFromWrite, so the server response does not replace them.
        Map<String, int[]> localCounts =
            "ack_notes".equals(action) || "start".equals(action)
                || "return_to_pending".equals(action)
            ? pickingCounts(order)
            : null;
        try {
            JSONObject data = api.postJson(
                "/retailer-peihu/v1/webshop/order/workflow/"
                    + ApiClient.url(numericOrderId(order)),
                payload
            );
            ApiClient.ensureSuccess(data, "PickingWriteFailed");
            updateOrderFromWrite(order, data);
            if (localCounts != null) restorePickingCounts(order, localCounts);
            Models.User user = store.user();
            order.notesActorId = user == null ? "" : user.userId;
            JsonKit.put(data, "_client_write_outcome", "accepted");
            order.writeOutcomeUnknown = false;
            store.clearPendingWrite(order);
            store.savePickingDraft(order);
            invalidateReadCaches();
            return data;
        } catch (Exception error) {
            // Only a network failure keeps the journal entry and marks the outcome unknown. Any
            // other error clears it, so a request the server rejected is never replayed.
            if (ApiClient.isNetworkUnavailable(error)) {
                order.writeOutcomeUnknown = true;
            } else {
                store.clearPendingWrite(order);
            }
            throw error;
        }
    }

    Models.Order retryPendingWorkflow(Models.Order order) throws Exception {
        return retryPendingWorkflow(order, null);
    }

    Models.Order retryPendingWorkflow(
        Models.Order order,
        JSONObject detachedPendingWrite
    ) throws Exception {
        JSONObject pending = store.pendingWrite(order);
        // A local batch takes precedence over any other kind of pending write.
        if (isLocalBatch(pending)) return retryLocalBatch(order);
        // A detached copy that no longer matches the stored entry means another write replaced it,
        // so the outcome of this one cannot be known.
        if (detachedPendingWrite != null
                && !WorkflowWriteJournal.samePendingWrite(
                    detachedPendingWrite,
                    pending
                )) {
            throw new Exception("write_outcome_unknown");
        }
        // A journaled add is resent only while its outcome is still unknown and it is frozen for
        // the current cache scope and order id.
        if (addJournal(pending)) {
            String retryScope = store.cacheScope();
            if (!"unknown".equals(JsonKit.string(pending, "outcome"))
                    || !WorkflowWriteJournal.frozenAddForScope(
                        pending,
                        retryScope,
                        numericOrderId(order)
                    )) {
                throw new Exception("write_outcome_unknown");
            }
            // Verification may settle the outcome without resending. A resend is allowed only if
            // the journal entry and cache scope are unchanged afterwards.
            Models.Order verified = verifyPendingAdd(order);
            if (!verified.writeOutcomeUnknown) return verified;
            JSONObject verifiedPending = store.pendingWrite(verified);
            if (!WorkflowWriteJournal.samePendingWrite(pending, verifiedPending)
                    || !retryScope.equals(store.cacheScope())) {
                throw new Exception("write_outcome_unknown");
            }
            executeFrozenAdd(verified, pending, false);
            return refreshAfterAcceptedWrite(verified);
        }
        JSONObject workflowPayload = JsonKit.object(pending, "workflow_payload");
        // A retry needs either a stored workflow payload or a replayable raw request. Anything
        // else is unresolvable.
        if (workflowPayload.length() == 0
                && !WorkflowWriteJournal.replayable(pending)) {
            throw new Exception("write_outcome_unknown");
        }
        Map<String, int[]> localCounts = pickingCounts(order);
        JSONObject data;
        try {
            if (workflowPayload.length() > 0) {
                data = api.postJson(
                    "/retailer-peihu/v1/webshop/order/workflow/"
                        + ApiClient.url(numericOrderId(order)),
                    workflowPayload
                );
            } else {
                String body = pending.has("request_body")
                    ? JsonKit.string(pending, "request_body")
                    : null;
                data = api.request(
                    JsonKit.string(pending, "request_method"),
                    JsonKit.string(pending, "request_path"),
                    body,
                    body != null
                        ? "application/json;charset=UTF-8"
                        : null
                );
            }
            ApiClient.ensureSuccess(data, "PickingWriteFailed");
        } catch (Exception error) {
            // The callback clears the journal only if it still holds this same write, and reports
            // success only if the entry is actually gone.
            boolean rejectedRetry = WorkflowWriteJournal.finishRejectedRetry(
                order,
                pending,
                store.pendingWrite(order),
                error,
                () -> {
                    if (!WorkflowWriteJournal.samePendingWrite(
                        pending,
                        store.pendingWrite(order)
                    )) {
                        return false;
                    }
                    store.clearPendingWrite(order);
                    return store.pendingWrite(order).length() == 0;
                }
            );
            if (rejectedRetry) store.savePickingDraft(order);
            throw error;
        }
        updateOrderFromWrite(order, data);
        // A raw replay has no action, so counts are always restored for it, as they are for the
        // same three actions as in workflowAction.
        if (workflowPayload.length() == 0
                || "ack_notes".equals(JsonKit.string(workflowPayload, "action"))
                || "start".equals(JsonKit.string(workflowPayload, "action"))
                || "return_to_pending".equals(JsonKit.string(workflowPayload, "action"))) {
            restorePickingCounts(order, localCounts);
        }
        // A replayed PUT links the returned tid to each weight entry tagged with its request key.
        // An empty key matches no entry.
        if ("PUT".equals(JsonKit.string(pending, "request_method"))) {
            String requestKey = JsonKit.string(pending, "request_key");
            for (Models.Item item : order.items) {
                for (Models.WeightEntry entry : item.weightEntries) {
                    if (!Models.empty(requestKey)
                            && requestKey.equals(entry.requestKey)) {
                        entry.remoteTid = responseTid(data);
                        entry.synced = true;
                        entry.outcomeUnknown = false;
                    }
                }
            }
        }
        Models.User user = store.user();
        order.notesActorId = user == null ? "" : user.userId;
        order.writeOutcomeUnknown = false;
        store.clearPendingWrite(order);
        store.savePickingDraft(order);
        invalidateReadCaches();
        return order;
    }

    boolean hasRetryablePendingWrite(Models.Order order) {
        JSONObject pending = store.pendingWrite(order);
        // An add journal counts as retryable only if it was frozen.
        if (addJournal(pending)) return hasFrozenPendingAdd(order);
        return JsonKit.object(pending, "workflow_payload").length() > 0
            || WorkflowWriteJournal.replayable(pending);
    }

    static DeliveryNotification deliveryNotification(JSONObject data) {
        DeliveryNotification result = new DeliveryNotification();
        JSONObject nested = JsonKit.object(data, "data");
        JSONObject inner = JsonKit.object(data, "result");
        JSONObject notification = new JSONObject();
        boolean found = false;
        // Candidates are searched in this order: top level, "data", then "result". The first
        // object or parseable JSON string wins.
        for (JSONObject candidate : new JSONObject[] { data, nested, inner }) {
            if (candidate == null || !candidate.has("notification")
                    || candidate.isNull("notification")) continue;
            Object raw = candidate.opt("notification");
            if (raw instanceof JSONObject) {
                notification = (JSONObject) raw;
                found = true;
                break;
            }
            if (raw instanceof String) {
                try {
                    notification = new JSONObject((String) raw);
                    found = true;
                    break;
                } catch (Exception ignored) {
                    // Not valid JSON text; try the next source.
                }
            }
        }
        result.present = found;
        if (!found) {
            // Fallback for flat mail_status replies. Any status other than not_requested counts as
            // requested.
            for (JSONObject candidate : new JSONObject[] { data, nested, inner }) {
                if (candidate == null || !candidate.has("mail_status")
                        || candidate.isNull("mail_status")) continue;
                result.present = true;
                result.status = JsonKit.string(candidate, "mail_status")
                    .trim().toLowerCase(Locale.US);
                result.requested = !"not_requested".equals(result.status);
                result.emailSent = "sent".equals(result.status);
                result.emailSkipped = "skipped".equals(result.status)
                    || "already_sent".equals(result.status);
                result.failureReason = JsonKit.string(candidate, "mail_reason");
                return result;
            }
            return result;
        }
        result.requested = jsonBoolean(notification, "requested");
        result.status = JsonKit.string(notification, "status");
        result.emailSent = jsonBoolean(notification, "email_sent");
        result.emailSkipped = jsonBoolean(notification, "email_skipped");
        result.failureReason = JsonKit.string(notification, "failure_reason");
        // The status can only raise emailSent or emailSkipped, never clear a flag already set.
        result.status = result.status.trim().toLowerCase(Locale.US);
        if ("sent".equals(result.status)) {
            result.emailSent = true;
        }
        if ("skipped".equals(result.status)
                || "already_sent".equals(result.status)) {
            result.emailSkipped = true;
        }
        return result;
    }

    private static boolean jsonBoolean(JSONObject source, String field) {
        if (source == null || field == null
                || !source.has(field) || source.isNull(field)) return false;
        Object value = source.opt(field);
        if (value instanceof Boolean) return (Boolean) value;
        // Numbers are truncated first, so 0.5 reads as false and 2 as true.
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Only "1", "true" and "yes" (any case) are true. Any other text is false.
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text)
            || "yes".equalsIgnoreCase(text);
    }

    JSONObject updateDeliverySchedule(
        Models.Order order,
        Models.DeliveryDispatch dispatch
    ) throws Exception {
        JSONObject payload = new JSONObject();
        putDeliveryDispatch(payload, dispatch);
        JSONObject response = api.postJson(
            "/retailer-peihu/v1/webshop/order/delivery-schedule/"
                + ApiClient.url(numericOrderId(order)),
            payload
        );
        ApiClient.ensureSuccess(response, "Delivery schedule update failed");
        return response;
    }

    private static void putDeliveryDispatch(
        JSONObject request,
        Models.DeliveryDispatch dispatch
    ) {
        // A null dispatch leaves the request empty.
        if (request == null || dispatch == null) {
            return;
        }
        JsonKit.put(request, "delivery_driver_id", dispatch.driverId);
        JsonKit.put(request, "planned_delivery_date", dispatch.plannedDate);
        JsonKit.put(request, "delivery_delay_reason", dispatch.delayReason);
        JsonKit.put(
            request,
            "delivery_delay_remarks",
            dispatch.delayRemarks == null ? "" : dispatch.delayRemarks.trim()
        );
        // The flag is sent as 1 or 0 rather than as a JSON boolean.
        JsonKit.put(request, "notify_customer", dispatch.notifyCustomer ? 1 : 0);
    }

    static boolean isDeliveryDispatchApiUnavailable(Exception error) {
        if (error instanceof ApiClient.ApiException) {
            int status = ((ApiClient.ApiException) error).statusCode;
            // 404 and 405 are read as the endpoint not being offered.
            if (status == 404 || status == 405) {
                return true;
            }
        }
        // Messages are lowercased, so the phrase match ignores case.
        String message = error == null || error.getMessage() == null
            ? ""
            : error.getMessage().toLowerCase(Locale.US);
        return (message.contains("auth url not found")
            || message.contains("route not found")
            || message.contains("delivery driver loading failed")
            || message.contains("delivery schedule update failed"));
    }

}
