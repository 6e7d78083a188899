package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {
    
    static final class DailySummary {
        String businessDate = "";
        String dateFrom = "";
        String dateTo = "";
        String asOfTime = "";
        String timeZone = "Europe/Budapest";
        long startInclusive;
        long endExclusive;
        long generatedAt;
        final DailyBucket total = new DailyBucket();
        final DailyBucket cash = new DailyBucket();
        final DailyBucket card = new DailyBucket();
        final DailyBucket online = new DailyBucket();
        final DailyBucket unclassified = new DailyBucket();
        final List<Models.Order> orders = new ArrayList<>();
        boolean truncated;
        boolean ordersTruncated;
        boolean aggregateComplete;
        /**
         * Starts at -1 so that an unset total is distinct from a real count of zero.
         */
        int totalCompletedCount = -1;
        int loadedCompletedCount;
        int missingTimeCount;
        int inferredTimeCount;
    }
    
    static final class DailyBucket {
        int orderCount;
        double amount;
    }
    
    private static final class CompletionMoment {
        long epochSeconds;
        boolean inferred;
    }
    
    private static final class FeeInfo {
        final double amount;
        final String name;
        final String icon;
        
        /**
         * Null name or icon become empty strings so callers can pass them to first without null
         * checks.
         */
        FeeInfo(double amount, String name, String icon) {
            this.amount = amount;
            this.name = name == null ? "" : name;
            this.icon = icon == null ? "" : icon;
        }
    }
    
    static Models.Order mapOrder(JSONObject source, Models.Order previous) {
        Models.Order order = new Models.Order();
        // raw is never null, which dailyOrderAmount relies on when it calls raw.has.
        order.raw = source == null ? new JSONObject() : source;
        order.id = first(JsonKit.string(source, "order_number"), JsonKit.string(source, "order_id"));
        order.remoteOrderId = JsonKit.string(source, "order_id");
        order.remoteOrderNumber = JsonKit.string(source, "order_number");
        order.uid = JsonKit.string(source, "uid");
        order.remoteUid = order.uid;
        order.shop = first(JsonKit.string(source, "store_name"), JsonKit.string(source, "store_id"));
        order.modes = JsonKit.integer(source, 1, "modes");
        // Only modes 2 means pickup; any other value, including the default 1, is treated as
        // delivery.
        order.fulfillment = order.modes == 2 ? "pickup" : "delivery";
        order.remoteStatus = JsonKit.integer(source, 0, "status");
        order.paymentIds = JsonKit.intList(source == null ? null : source.opt("payment_ids"));
        order.paymentKeys = paymentKeys(order.paymentIds);
        order.payment = paymentFromKeys(order.paymentKeys);
        order.paymentAmount = JsonKit.number(source, 0, "payment_amount");
        order.taxAfterAmount = JsonKit.number(source, 0, "tax_after_amount");
        order.receivableAmount = JsonKit.number(source, 0, "receivable_amount");
        order.refundAmount = JsonKit.number(source, 0, "refund_amount");
        JSONArray tradeList = orderTradeList(source);
        final String surchargeFulfillment = order.fulfillment;
        FeeInfo tradeFee = orderSurchargeInfo(source, tradeList, surchargeFulfillment);
        // Explicit surcharge fields win over values derived from the trade list.
        order.surchargeAmount = JsonKit.number(source, tradeFee.amount, "surcharge_amount");
        order.surchargeName = first(firstField(source, "surcharge_name", "fee_name", "serve_name"), tradeFee.name);
        order.surchargeIcon = first(firstField(source, "surcharge_icon", "service_icon", "icon", "image"),
                tradeFee.icon);
        order.goodsSurchargeAmount = JsonKit.number(source, 0, "goods_surcharge_amount");
        order.customerName =
                firstField(source, "customer_name", "appellation", "recipient_appellation", "receiver_appellation",
                        "buyer_name", "member_name", "user_name", "customer");
        order.customerEmail = firstField(source, "customer_email", "email", "mail");
        order.phone = phoneContact(source, tradeList, previous);
        // Fallback order for the display name is name, then email, then phone, then "UID " with
        // the uid, or "-" when that is empty.
        order.customer = !Models.empty(order.customerName) ? order.customerName
                : first(order.customerEmail, order.phone, "UID " + first(order.uid, "-"));
        order.address = addressContact(source, tradeList, previous);
        order.note = customerOrderNote(source);
        // customer_note wins over the derived note, and note is then overwritten so both fields
        // hold the same text.
        order.customerNote = first(firstField(source, "customer_note", "customer_remarks"), order.note);
        order.note = order.customerNote;
        order.deliveryNote = firstField(source, "delivery_note", "delivery_remarks");
        order.internalNote = firstField(source, "internal_note", "manage_remarks");
        order.noteRevision = firstField(source, "note_revision");
        JSONObject legacyWorkflow = JsonKit.object(source, "workflow");
        order.orderRevision = first(
                firstField(source, "order_revision", "revision"),
                firstField(legacyWorkflow, "order_revision"));
        order.reviewState = firstField(source, "review_state", "review_status");
        order.reviewedRevision = firstField(source, "reviewed_revision");
        order.permissionScope = firstField(source, "permission_scope");
        order.asOfTime = firstField(source, "as_of_time", "as_of");
        // May still be turned on later by a workflow document with a revision and allowed actions.
        order.workflowContractAvailable = source != null && source.has("allowed_actions")
                && !Models.empty(order.orderRevision);
        JSONArray allowedActions = JsonKit.array(source, "allowed_actions");
        for (int i = 0; i < allowedActions.length(); i++) {
            final String value = allowedActions.optString(i, "");
            if (!Models.empty(value)) order.allowedActions.add(value);
        }
        applyManualStatusTargets(order, source);
        order.pickingDetailsAvailable = source != null && source.optBoolean("picking_details_available", false);
        order.originalReceivableAmount = JsonKit.number(source, order.receivableAmount, "original_receivable_amount");
        order.paidAmount = JsonKit.number(source, order.paymentAmount, "paid_amount");
        order.balanceAmount = JsonKit.number(source, 0, "balance_amount");
        order.moneyContractAvailable = source != null && source.optBoolean("money_contract_available", false);
        order.notesActorId = firstField(source, "notes_actor_id");
        order.writeOutcomeUnknown = source != null && source.optBoolean("write_outcome_unknown", false);
        JSONArray acknowledgements = JsonKit.array(source, "note_acknowledgements", "note_acks");
        for (int i = 0; i < acknowledgements.length(); i++) {
            JSONObject value = JsonKit.arrayObject(acknowledgements, i);
            OrderNotes.Acknowledgement acknowledgement = new OrderNotes.Acknowledgement();
            acknowledgement.actorId = firstField(value, "actor_id", "user_id");
            acknowledgement.stage = firstField(value, "stage");
            acknowledgement.revision = firstField(value, "note_revision", "revision");
            order.noteAcknowledgements.add(acknowledgement);
        }
        JSONObject remoteDriverInfo = JsonKit.object(source, "delivery_driver", "delivery_driver_info",
                "driver_info", "driver");
        order.deliveryDriverId = JsonKit.integer(source, 0, "delivery_driver_id", "driver_id");
        // The nested driver object is consulted only when the top-level id is missing or not
        // positive.
        if (order.deliveryDriverId <= 0) {
            order.deliveryDriverId = JsonKit.integer(remoteDriverInfo, 0,
                    "delivery_driver_id", "driver_id", "id", "platform_user_id", "user_id");
        }
        order.deliveryDriverName = first(firstField(source, "delivery_driver_name", "driver_name"),
                firstField(remoteDriverInfo,
                        "delivery_driver_name", "driver_name", "name", "user_name", "display_name"));
        order.deliveryDriverPhone = first(firstField(source, "delivery_driver_phone", "driver_phone"),
                firstField(remoteDriverInfo,
                        "delivery_driver_phone", "driver_phone", "phone", "mobile", "telephone"));
        order.plannedDeliveryDate = firstField(source, "planned_delivery_date", "delivery_date");
        order.requestedDeliveryDate = firstField(source, "requested_delivery_date");
        // Once a previous copy was a future reservation, the flag stays set unless a workflow
        // document states is_future_reservation explicitly.
        order.futureReservation = source != null && source.optBoolean("is_future_reservation", false)
                || previous != null && previous.isFutureReservation();
        order.serverToday = firstField(source, "server_today");
        order.reservationTimezone = firstField(source, "timezone");
        // The cast drops any fractional part of the timestamp.
        order.nextDayAt = (long) JsonKit.number(source, 0, "next_day_at");
        order.deliveryDelayReason = firstField(source, "delivery_delay_reason", "delay_reason");
        order.deliveryDelayRemarks = firstField(source, "delivery_delay_remarks", "delay_remarks");
        order.createdAt = timeText(JsonKit.number(source, 0, "create_time"));
        CompletionMoment completion = completionMoment(source);
        order.completedAt = completion.epochSeconds;
        // An explicit completion_time_inferred wins; otherwise the flag follows how the time was
        // found. With no source it is false.
        order.completionTimeInferred = source != null
                && source.optBoolean("completion_time_inferred", completion.inferred);
        order.operator = firstField(source, "pos_user_name", "operator", "claimedByName");
        order.claimedByName = order.operator;
        order.claimedBy = firstField(source, "claimed_by", "claimedBy");
        // Operator-style names take priority over claimed_by_name; this only fills claimedByName
        // when those names are empty.
        order.claimedByName = first(order.claimedByName, firstField(source, "claimed_by_name", "claimedByName"));
        order.operator = first(order.operator, order.claimedByName);
        JSONObject operator = latestPeihuOperatorInfo(source);
        if (operator.length() > 0) {
            order.operator = first(JsonKit.string(operator, "user_name"), order.operator);
        }
        order.lockedPreviousStatus = JsonKit.integer(source, 0, "locked_previous_status", "lockedPreviousStatus");
        order.lockedAt = (long) JsonKit.number(source, 0, "locked_at", "lockedAt");
        JSONObject lockInfo = latestPeihuLockInfo(source);
        // Lock details replace the claim fields only when the remote status is 3.
        if (order.remoteStatus == 3 && lockInfo.length() > 0) {
            order.claimedBy = first(JsonKit.string(lockInfo, "user_id"), order.claimedBy);
            order.claimedByName = first(JsonKit.string(lockInfo, "user_name"), order.claimedByName);
            order.operator = first(order.claimedByName, order.operator);
            order.lockedPreviousStatus =
                    JsonKit.integer(lockInfo, order.lockedPreviousStatus, "previous_status");
            order.lockedAt = (long) JsonKit.number(lockInfo, order.lockedAt, "operate_time");
        }
        order.goodsVariety = JsonKit.integer(source, 0, "goods_variety");
        order.goodsTotality = JsonKit.number(source, 0, "goods_totality");
        order.remoteAmount = JsonKit.number(source, 0, "receivable_amount", "tax_after_amount", "payment_amount");
        order.currencySymbol = JsonKit.first(source, "", "currency_symbol", "currency_name");
        JSONArray list = JsonKit.array(source, "goods_list");
        JSONObject workflow = JsonKit.object(source, "workflow");
        // With no nested workflow object, the top-level payload is read as the workflow, so flat
        // payloads still supply lines and the later workflow overrides.
        if (workflow.length() == 0) workflow = source;
        JSONArray workflowLines = JsonKit.array(workflow, "lines");
        for (int i = 0; i < list.length(); i++) {
            JSONObject goods = copyObject(JsonKit.arrayObject(list, i));
            for (int lineIndex = 0; lineIndex < workflowLines.length(); lineIndex++) {
                JSONObject line = JsonKit.arrayObject(workflowLines, lineIndex);
                if (!same(JsonKit.string(goods, "tid"), JsonKit.string(line, "line_tid"))) continue;
                JsonKit.put(goods, "actual_value_unit", firstField(line, "actual_value_unit", "unit_symbol"));
                if ("measure".equals(JsonKit.string(line, "quantity_kind"))) {
                    JsonKit.put(goods, "local_type", "weight");
                    // Copies the line's unit value only when the goods entry lacks a positive one
                    // and the line has one.
                    if (positiveNumber(goods, "unit_value") <= 0 && positiveNumber(line, "unit_value") > 0) {
                        JsonKit.put(goods, "unit_value", line.opt("unit_value"));
                    }
                    for (String field : new String[] {"purchase_number", "unit_spec", "unit_symbol"}) {
                        // Only fills fields the goods entry lacks; existing values are never
                        // overwritten.
                        if (!goods.has(field) && line.has(field)) {
                            JsonKit.put(goods, field, line.opt(field));
                        }
                    }
                }
                // Only the first workflow line with a matching tid is merged.
                break;
            }
            // Per-item state from the previous copy is reused only when both copies carry the same
            // order revision, so picks recorded against an older revision are never carried onto
            // changed lines.
            Models.Order compatiblePrevious = previous != null && previous.orderRevision.equals(order.orderRevision)
                    ? previous : null;
            order.items.add(mapItem(goods, i, tradeList, compatiblePrevious));
            // Any goods entry with picked_qty or a non-empty detail_list marks picking details as
            // available for the whole order.
            if (goods.has("picked_qty")
                    || JsonKit.array(goods, "detail_list").length() > 0) {
                order.pickingDetailsAvailable = true;
            }
        }
        // Previous items are kept only when the payload has no goods_list key at all and the
        // revision is unchanged; an explicit empty goods_list still yields an empty item list.
        if (order.items.isEmpty() && source != null && !source.has("goods_list")
                && previous != null
                && previous.orderRevision.equals(order.orderRevision)
                && !previous.items.isEmpty()) {
            order.items.addAll(previous.items);
        }
        // When the payload reports no variety, the item count is used, so 0 stays only when there
        // are no items.
        if (order.goodsVariety == 0) {
            order.goodsVariety = order.items.size();
        }
        // Runs after the items are built, because workflow lines are matched to existing items by
        // line_tid; running it earlier would find no items and skip every line.
        applyWorkflowDocument(order, workflow);
        return order;
    }
    
    private static void applyWorkflowDocument(Models.Order order, JSONObject workflow) {
        // Both order_revision and allowed_actions must be present, and the revision non-empty,
        // before anything here overrides the flat fields; otherwise the order is left as mapped.
        if (workflow == null || !workflow.has("order_revision") || !workflow.has("allowed_actions")) return;
        String revision = firstField(workflow, "order_revision");
        if (Models.empty(revision)) return;
        order.workflowContractAvailable = true;
        order.orderRevision = revision;
        order.remoteStatus = JsonKit.integer(workflow, order.remoteStatus, "status");
        order.modes = JsonKit.integer(workflow, order.modes, "modes");
        order.fulfillment = order.modes == 2 ? "pickup" : "delivery";
        // The workflow list replaces the flat allowed_actions instead of merging with them. Unlike
        // the flat parse, empty entries are not skipped here.
        order.allowedActions.clear();
        if (workflow.has("requested_delivery_date")) {
            order.requestedDeliveryDate = firstField(workflow, "requested_delivery_date");
        }
        if (workflow.has("is_future_reservation")) {
            order.futureReservation = workflow.optBoolean("is_future_reservation", false);
        }
        if (workflow.has("server_today")) {
            order.serverToday = firstField(workflow, "server_today");
        }
        if (workflow.has("timezone")) {
            order.reservationTimezone = firstField(workflow, "timezone");
        }
        if (workflow.has("next_day_at")) {
            order.nextDayAt = (long) JsonKit.number(workflow, 0, "next_day_at");
        }
        JSONArray allowed = JsonKit.array(workflow, "allowed_actions");
        for (int i = 0; i < allowed.length(); i++) order.allowedActions.add(allowed.optString(i));
        applyManualStatusTargets(order, workflow);
        JSONObject capabilities = JsonKit.object(workflow, "capabilities");
        // Capabilities missing from the document default to false.
        order.editItemsAllowed = capabilities.optBoolean("edit_items", false);
        order.editWeightsAllowed = capabilities.optBoolean("edit_weights", false);
        order.measurementTotalCompletion = capabilities.optBoolean("measurement_total_completion", false);
        order.localBatchSupported = capabilities.optBoolean("local_batch_commit", false);
        if (workflow.has("store_id")) {
            order.permissionScope = "store:" + JsonKit.string(workflow, "store_id");
        }
        JSONObject notes = JsonKit.object(workflow, "notes");
        // A notes object replaces all flat note fields together and resets the acknowledged
        // stages.
        if (workflow.has("notes")) {
            order.customerNote = JsonKit.string(notes, "customer");
            order.note = order.customerNote;
            order.deliveryNote = JsonKit.string(notes, "delivery");
            order.internalNote = JsonKit.string(notes, "internal");
            order.noteRevision = JsonKit.string(notes, "digest");
            order.noteAcknowledgedStages.clear();
            JSONArray acknowledgedStages = JsonKit.array(notes, "acknowledged_stages");
            for (int i = 0; i < acknowledgedStages.length(); i++) {
                order.noteAcknowledgedStages.add(acknowledgedStages.optString(i));
            }
        }
        JSONObject review = JsonKit.object(workflow, "review");
        if (workflow.has("review")) {
            order.reviewComplete = review.optBoolean("complete", false);
            order.reviewState = order.reviewComplete ? "passed" : "pending";
            order.reviewProgress = JsonKit.integer(review, 0, "progress_percent");
            // reviewedRevision is cleared while the review is incomplete, so a stale revision
            // cannot appear as passed.
            order.reviewedRevision = order.reviewComplete ? firstField(review, "reviewed_revision") : "";
        }
        JSONObject money = JsonKit.object(workflow, "money");
        if (workflow.has("money")) {
            order.moneyContractAvailable = true;
            order.receivableAmount = JsonKit.number(money, order.receivableAmount, "receivable_amount");
            order.paymentAmount = JsonKit.number(money, order.paymentAmount, "payment_amount");
            // paidAmount is tied to the workflow payment amount and overrides any flat
            // paid_amount.
            order.paidAmount = order.paymentAmount;
            order.refundAmount = JsonKit.number(money, order.refundAmount, "refund_amount");
            // The balance defaults to 0 rather than keeping the flat value.
            order.balanceAmount = JsonKit.number(money, 0, "balance_amount");
        }
        JSONArray lines = JsonKit.array(workflow, "lines");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = JsonKit.arrayObject(lines, i);
            Models.Item item = PickingDrafts.findLine(order, JsonKit.string(line, "line_tid"));
            if (item == null) continue;
            item.lineRevision = JsonKit.string(line, "line_revision");
            item.actualValueUnit = firstField(line, "actual_value_unit", "unit_symbol");
            item.unitValue = JsonKit.string(line, "unit_value");
            item.requiredPortions = JsonKit.integer(line, 0, "required_portions");
            item.portionCount = JsonKit.integer(line, 0, "portion_count");
            item.measurementCompletionMode = JsonKit.string(line, "completion_mode");
            item.measurementComplete = line.optBoolean("measurement_complete", false);
            // Keeps the current count when portion_count is absent.
            item.actualRecordCount = JsonKit.integer(line, item.actualRecordCount, "portion_count");
            item.requestedValueTotalExplicit = line.has("requested_value_total")
                    && !line.isNull("requested_value_total");
            if (item.requestedValueTotalExplicit) {
                item.requestedValueTotal = JsonKit.number(line, 0, "requested_value_total");
                item.orderWeight = weightValue(item.requestedValueTotal, item.actualValueUnit);
            }
            if ("measure".equals(JsonKit.string(line, "quantity_kind"))) item.type = "weight";
            item.serverPickedQtyKnown = line.has("picked_quantity")
                    && !line.isNull("picked_quantity");
            // Without a picked_quantity, serverPickedQty is 0 and serverPickedQtyKnown tells that
            // apart from a real zero.
            item.serverPickedQty = item.serverPickedQtyKnown
                    ? JsonKit.integer(line, 0, "picked_quantity") : 0;
            if (item.serverPickedQtyKnown) {
                item.pickedQty = JsonKit.integer(line, 0, "picked_quantity");
                item.pickedQtyExplicit = true;
                order.pickingDetailsAvailable = true;
            }
            if (line.has("shortage_quantity") && !line.isNull("shortage_quantity")) {
                // Negative shortages are clamped to 0.
                item.pendingQuantity = Math.max(0, JsonKit.integer(line, 0, "shortage_quantity"));
            }
        }
    }

    /**
     * An order goes to cash, card or online only when all of its payment keys fall into one class;
     * mixed or missing keys go to unclassified. For example, {cash, card} is unclassified and
     * {paymentLink} is online. The total is always bumped, so it equals the sum of the four
     * buckets.
     */
    private static void addDailyOrder(DailySummary summary, Models.Order order) {
        double amount = dailyOrderAmount(order);
        DailyBucket bucket = summary.unclassified;
        Set<String> classes = new HashSet<>();
        Iterator<String> keys = order.paymentKeys.iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            classes.add("paymentLink".equals(key) ? "online" : key);
        }
        if (classes.size() == 1) {
            String value = classes.iterator().next();
            if ("cash".equals(value)) bucket = summary.cash;
            else if ("card".equals(value)) bucket = summary.card;
            else if ("online".equals(value) || "paymentLink".equals(value)) {
                bucket = summary.online;
            }
        }
        bucket.orderCount++;
        bucket.amount += amount;
        summary.total.orderCount++;
        summary.total.amount += amount;
        summary.orders.add(order);
    }

    static double dailyOrderAmount(Models.Order order) {
        if (order == null) return 0;
        // When the money contract or a raw receivable_amount is present, the receivable is taken
        // as given even if it is zero.
        if (order.moneyContractAvailable || order.raw.has("receivable_amount")) {
            return order.receivableAmount - order.refundAmount;
        }
        // Otherwise, the first non-zero of receivable, remote, tax-after and payment amount is
        // used. For example, 0, 0, 12.5 and 12.5 with a refund of 2.5 gives 10.
        double gross = order.receivableAmount;
        if (gross == 0) gross = order.remoteAmount;
        if (gross == 0) gross = order.taxAfterAmount;
        if (gross == 0) gross = order.paymentAmount;
        return gross - order.refundAmount;
    }

    /**
     * Precedence: an explicit completion field, then the earliest completion log entry, then the
     * last-modified time. Only the last-modified fallback is flagged as inferred.
     */
    private static CompletionMoment completionMoment(JSONObject order) {
        CompletionMoment result = new CompletionMoment();
        result.epochSeconds = timestamp(order,
                "completed_at", "completed_time", "complete_time", "completion_time",
                "finished_at", "finished_time", "finish_time",
                "order_complete_time", "order_finish_time");
        if (result.epochSeconds > 0) return result;
        result.epochSeconds = completionLogTime(order);
        if (result.epochSeconds > 0) return result;
        result.epochSeconds = timestamp(order,
                "modified_time", "modify_time", "updated_at", "update_time");
        result.inferred = result.epochSeconds > 0;
        return result;
    }

    private static long completionLogTime(JSONObject order) {
        JSONArray logs = JsonKit.array(order, "operate_logs", "operation_logs",
                "order_logs", "status_logs", "logs", "operate_list");
        long earliest = 0;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = JsonKit.arrayObject(logs, i);
            JSONObject extension = parseObject(log.opt("extension"));
            JSONObject content = parseObject(extension.opt("content"));
            JSONObject data = JsonKit.object(log, "data", "content");
            int status = firstStatus(log, extension, content, data);
            String action = first(JsonKit.string(log, "action"),
                    JsonKit.string(extension, "action"),
                    JsonKit.string(content, "action"),
                    JsonKit.string(log, "category"))
                    .toLowerCase(Locale.US);
            // An entry counts as a completion when its status is 99 or its lower-cased action text
            // contains one of the listed words.
            boolean completed = status == 99 || action.contains("complete")
                    || action.contains("finish") || action.contains("completed")
                    || action.contains("完成");
            if (!completed) continue;
            long value = firstTimestamp(log, extension, content, data);
            // Keeps the earliest completion time, so a later re-completion entry does not move it;
            // entries with no positive time are ignored.
            if (value > 0 && (earliest == 0 || value < earliest)) earliest = value;
        }
        return earliest;
    }

    private static int firstStatus(JSONObject... sources) {
        for (JSONObject source : sources) {
            // Integer.MIN_VALUE marks a missing status, because 0 can be a real status. The log
            // entry is checked first, then extension, content and data.
            int status = JsonKit.integer(source, Integer.MIN_VALUE,
                    "to_status", "target_status", "new_status", "order_status", "status");
            if (status != Integer.MIN_VALUE) return status;
        }
        return Integer.MIN_VALUE;
    }

    private static long firstTimestamp(JSONObject... sources) {
        for (JSONObject source : sources) {
            long value = timestamp(source,
                    "completed_at", "completed_time", "complete_time", "completion_time",
                    "create_time", "operate_time", "modified_time", "time", "timestamp");
            if (value > 0) return value;
        }
        return 0;
    }

}
