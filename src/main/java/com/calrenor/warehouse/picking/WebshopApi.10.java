package com.calrenor.warehouse.picking;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {

    /**
     * Passed as the contact-text keys when addressContact looks for a fallback.
     */
    private static final String[] CONTACT_TEXT_KEYS = {
            "fee_name", "title", "label", "content", "text", "value",
            "order_mode", "order_modes", "order_mode_name", "order_modes_name",
            "settlement_info", "settlement_text", "settlement_label",
            "delivery_info", "shipping_info", "appellation", "contact", "customer", "buyer",
            "member", "user"
    };

    /**
     * A null order gives an empty object. Remote identifiers take precedence over local ones,
     * which fill in only when the remote value is empty.
     */
    static JSONObject toCacheJson(Models.Order order) {
        JSONObject out = new JSONObject();
        if (order == null) return out;
        JsonKit.put(out, "order_number", first(order.remoteOrderNumber, order.id));
        JsonKit.put(out, "order_id", first(order.remoteOrderId, order.id));
        JsonKit.put(out, "uid", first(order.remoteUid, order.uid));
        JsonKit.put(out, "store_name", order.shop);
        JsonKit.put(out, "modes", order.modes);
        JsonKit.put(out, "status", order.remoteStatus);
        JsonKit.put(out, "payment_amount", order.paymentAmount);
        JsonKit.put(out, "paid_amount", order.paidAmount);
        JsonKit.put(out, "original_receivable_amount", order.originalReceivableAmount);
        JsonKit.put(out, "balance_amount", order.balanceAmount);
        JsonKit.put(out, "money_contract_available", order.moneyContractAvailable);
        JsonKit.put(out, "permission_scope", order.permissionScope);
        JsonKit.put(out, "as_of_time", order.asOfTime);
        JsonKit.put(out, "notes_actor_id", order.notesActorId);
        JsonKit.put(out, "picking_details_available", order.pickingDetailsAvailable);
        JsonKit.put(out, "write_outcome_unknown", order.writeOutcomeUnknown);
        JsonKit.put(out, "tax_after_amount", order.taxAfterAmount);
        JsonKit.put(out, "receivable_amount", order.receivableAmount);
        JsonKit.put(out, "refund_amount", order.refundAmount);
        JsonKit.put(out, "completed_at", order.completedAt);
        JsonKit.put(out, "completion_time_inferred", order.completionTimeInferred);
        JsonKit.put(out, "surcharge_amount", order.surchargeAmount);
        JsonKit.put(out, "surcharge_name", order.surchargeName);
        JsonKit.put(out, "surcharge_icon", order.surchargeIcon);
        JsonKit.put(out, "goods_surcharge_amount", order.goodsSurchargeAmount);
        JsonKit.put(out, "surcharge_trade_info_list", cachedSurchargeTrades(orderTradeList(order.raw), order.raw));
        JsonKit.put(out, "customer_name", order.customerName);
        JsonKit.put(out, "customer_email", order.customerEmail);
        JsonKit.put(out, "telephone", order.phone);
        // Pickup contact trades are written only for pickup orders.
        if ("pickup".equals(order.fulfillment)) {
            JSONArray pickupContacts = pickupContactTrades(orderTradeList(order.raw));
            JsonKit.put(out, "trade_info", pickupContacts);
        }
        JsonKit.put(out, "full_address", order.address);
        JsonKit.put(out, "remarks", order.note);
        JsonKit.put(out, "customer_note", order.customerNote);
        JsonKit.put(out, "delivery_note", order.deliveryNote);
        JsonKit.put(out, "internal_note", order.internalNote);
        JsonKit.put(out, "note_revision", order.noteRevision);
        JsonKit.put(out, "review_state", order.reviewState);
        JsonKit.put(out, "reviewed_revision", order.reviewedRevision);
        JsonKit.put(out, "delivery_driver_id", order.deliveryDriverId);
        JsonKit.put(out, "delivery_driver_name", order.deliveryDriverName);
        JsonKit.put(out, "delivery_driver_phone", order.deliveryDriverPhone);
        JsonKit.put(out, "planned_delivery_date", order.plannedDeliveryDate);
        // The reservation fields are written at top level and again inside the workflow snapshot.
        putReservationSnapshot(out, order);
        JsonKit.put(out, "delivery_delay_reason", order.deliveryDelayReason);
        JsonKit.put(out, "delivery_delay_remarks", order.deliveryDelayRemarks);
        JsonKit.put(out, "pos_user_name", order.operator);
        JsonKit.put(out, "claimed_by", order.claimedBy);
        JsonKit.put(out, "claimed_by_name", order.claimedByName);
        JsonKit.put(out, "locked_previous_status", order.lockedPreviousStatus);
        JsonKit.put(out, "locked_at", order.lockedAt);
        JsonKit.put(out, "goods_variety", order.goodsVariety);
        JsonKit.put(out, "goods_totality", order.goodsTotality);
        JsonKit.put(out, "currency_symbol", order.currencySymbol);
        JSONArray paymentIds = new JSONArray(); for (Integer id : order.paymentIds) paymentIds.put(id); JsonKit.put(out, "payment_ids", paymentIds);
        JSONArray goods = new JSONArray();
        for (Models.Item item : order.items) goods.put(toCacheJson(item));
        JsonKit.put(out, "goods_list", goods);
        // The workflow block appears only with the workflow contract and a non-empty order
        // revision.
        if (order.workflowContractAvailable && !Models.empty(order.orderRevision)) {
            JsonKit.put(out, "workflow", workflowCacheSnapshot(order));
        }
        return out;
    }

    private static JSONObject workflowCacheSnapshot(Models.Order order) {
        JSONObject workflow = new JSONObject();
        putReservationSnapshot(workflow, order);
        JsonKit.put(workflow, "order_revision", order.orderRevision);
        JsonKit.put(workflow, "status", order.remoteStatus);
        JsonKit.put(workflow, "modes", order.modes);
        JsonKit.put(workflow, "allowed_actions", new JSONArray(order.allowedActions));
        JsonKit.put(workflow, "manual_status_targets", new JSONArray(order.manualStatusTargets));
        JSONObject manualReasons = new JSONObject();
        if (!Models.empty(order.manualCompletionBlockedReason)) {
            // The manual reasons object is always present, and it is empty when there is no
            // blocked reason.
            JsonKit.put(manualReasons, "99", order.manualCompletionBlockedReason);
        }
        JsonKit.put(workflow, "manual_status_reasons", manualReasons);
        JSONObject capabilities = new JSONObject();
        JsonKit.put(capabilities, "edit_items", order.editItemsAllowed);
        JsonKit.put(capabilities, "edit_weights", order.editWeightsAllowed);
        JsonKit.put(capabilities, "measurement_total_completion", order.measurementTotalCompletion);
        JsonKit.put(capabilities, "local_batch_commit", order.localBatchSupported);
        JsonKit.put(workflow, "capabilities", capabilities);

        JSONObject notes = new JSONObject();
        JsonKit.put(notes, "customer", order.customerNote);
        JsonKit.put(notes, "delivery", order.deliveryNote);
        JsonKit.put(notes, "internal", order.internalNote);
        JsonKit.put(notes, "digest", order.noteRevision);
        JsonKit.put(notes, "acknowledged_stages", new JSONArray(order.noteAcknowledgedStages));
        JsonKit.put(workflow, "notes", notes);

        JSONObject review = new JSONObject();
        JsonKit.put(review, "complete", order.reviewComplete);
        JsonKit.put(review, "progress_percent", order.reviewProgress);
        JsonKit.put(review, "reviewed_revision", order.reviewedRevision);
        JsonKit.put(workflow, "review", review);

        // Top-level amounts are always written, but the money block only under the money contract.
        if (order.moneyContractAvailable) {
            JSONObject money = new JSONObject();
            JsonKit.put(money, "receivable_amount", order.receivableAmount);
            JsonKit.put(money, "payment_amount", order.paymentAmount);
            JsonKit.put(money, "refund_amount", order.refundAmount);
            JsonKit.put(money, "balance_amount", order.balanceAmount);
            JsonKit.put(workflow, "money", money);
        }

        JSONArray lines = new JSONArray();
        for (Models.Item item : order.items) {
            JSONObject line = new JSONObject();
            JsonKit.put(line, "line_tid", item.remoteGoodsTid);
            JsonKit.put(line, "line_revision", item.lineRevision);
            // Weight items are labelled "measure" and all others "count".
            JsonKit.put(line, "quantity_kind", item.isWeight() ? "measure" : "count");
            JsonKit.put(line, "unit_symbol", item.actualValueUnit);
            // Both unit keys carry actualValueUnit here, unlike the item cache, which takes
            // unit_symbol from the ordered unit.
            JsonKit.put(line, "actual_value_unit", item.actualValueUnit);
            JsonKit.put(line, "unit_value", item.unitValue);
            JsonKit.put(line, "required_portions", item.requiredPortions);
            JsonKit.put(line, "portion_count", item.portionCount);
            JsonKit.put(line, "completion_mode", item.measurementCompletionMode);
            JsonKit.put(line, "measurement_complete", item.measurementComplete);
            // Omitted unless it was set explicitly, so absence differs from a zero total.
            if (item.requestedValueTotalExplicit) {
                JsonKit.put(line, "requested_value_total", item.requestedValueTotal);
            }
            // A negative count means unknown, and the key is left out.
            if (item.actualRecordCount >= 0) {
                JsonKit.put(line, "actual_record_count", item.actualRecordCount);
            }
            // An explicit JSON null marks an unset pick, so a readers can tell it apart from a
            // picked quantity of 0.
            JsonKit.put(line, "picked_quantity", item.pickedQtyExplicit ? Integer.valueOf(item.pickedQty) : JSONObject.NULL);
            JsonKit.put(line, "shortage_quantity", item.pendingQuantity >= 0 ? Integer.valueOf(item.pendingQuantity) : JSONObject.NULL);
            lines.put(line);
        }
        JsonKit.put(workflow, "lines", lines);
        return workflow;
    }

    private static void putReservationSnapshot(JSONObject target, Models.Order order) {
        JsonKit.put(target, "requested_delivery_date", order.requestedDeliveryDate);
        JsonKit.put(target, "is_future_reservation", order.futureReservation);
        JsonKit.put(target, "server_today", order.serverToday);
        JsonKit.put(target, "timezone", order.reservationTimezone);
        JsonKit.put(target, "next_day_at", order.nextDayAt);
    }

    static JSONObject toCacheJson(Models.Item item) {
        JSONObject out = new JSONObject();
        if (item == null) return out;
        JsonKit.put(out, "tid", item.remoteGoodsTid);
        JsonKit.put(out, "sku_id", item.remoteSkuId);
        JsonKit.put(out, "spu_id", item.remoteSpuId);
        // A manually deleted item is always written with status -99, whatever its remote status;
        // the separate deletion flags below keep the detail.
        JsonKit.put(out, "status", item.manualDeleted ? -99 : item.remoteStatus);
        JsonKit.put(out, "local_base_deleted", item.localBaseDeleted);
        JsonKit.put(out, "local_remote_deleted", item.remoteDeleted);
        JsonKit.put(out, "local_deleted", item.manualDeleted);
        JsonKit.put(out, "local_removed_weights", new JSONArray(item.removedWeightTids));
        JsonKit.put(out, "goods_name", item.name);
        JsonKit.put(out, "image_url", item.imageUrl);
        if (item.isWeight()) {
            JsonKit.put(out, "purchase_number", item.orderedQuantity);
            JsonKit.put(out, "unit_spec", item.orderedUnitSpec);
            JsonKit.put(out, "actual_purchase_number", item.portionCount);
            // The minor-unit total is converted with the actual value unit, falling back to the
            // item unit.
            JsonKit.put(out, "actual_value_sum", WeightUnits.fromMinor(item.weightTotalMinor(), first(item.actualValueUnit, item.unit)));
            JsonKit.put(out, "local_order_weight", item.orderWeight);
        } else {
            JsonKit.put(out, "actual_purchase_number", item.orderQty);
            // The original order quantity is used only when positive; otherwise it falls back to
            // the current quantity.
            JsonKit.put(out, "purchase_number", item.originalOrderQty > 0 ? item.originalOrderQty : item.orderQty);
        }
        JsonKit.put(out, "payment_price", item.unitPrice);
        if (item.actualTotalAmountAvailable) {
            JsonKit.put(out, "actual_total_amount", item.actualTotalAmount);
        }
        // Count items always get an empty unit symbol.
        JsonKit.put(out, "unit_symbol", item.isWeight() ? first(item.orderedUnitSymbol, item.unit) : "");
        JsonKit.put(out, "actual_value_unit", item.actualValueUnit);
        JsonKit.put(out, "unit_value", item.unitValue);
        JsonKit.put(out, "surcharge_amount", item.surchargeAmount);
        JsonKit.put(out, "surcharge_name", item.surchargeName);
        JsonKit.put(out, "surcharge_icon", item.surchargeIcon);
        JsonKit.put(out, "surcharge_trade_info_list", cachedSurchargeTrades(item.remoteTradeInfoList, item.raw));
        JsonKit.put(out, "direct_category_id", item.directCategoryId);
        JsonKit.put(out, "pick_group_sort", item.pickGroupSort);
        JsonKit.put(out, "pick_sequence", item.pickSequence);
        JsonKit.put(out, "pick_location", item.pickLocation);
        JsonKit.put(out, "category_source", item.categorySource);
        JSONArray path = new JSONArray();
        for (Models.CategoryNode node : item.categoryPath) {
            JSONObject category = new JSONObject();
            JsonKit.put(category, "category_id", node.categoryId);
            JsonKit.put(category, "parent_id", node.parentId);
            JsonKit.put(category, "name", node.name);
            JsonKit.put(category, "level", node.level);
            JsonKit.put(category, "sort", node.sort);
            path.put(category);
        }
        JsonKit.put(out, "category_path", path);
        JsonKit.put(out, "local_picked_qty", item.pickedQty);
        JsonKit.put(out, "local_picked_qty_explicit", item.pickedQtyExplicit);
        JsonKit.put(out, "local_shortage_qty", item.shortageQty);
        JsonKit.put(out, "local_original_order_qty", item.originalOrderQty);
        JsonKit.put(out, "local_partial_shortage_qty", item.partialShortageQty);
        JsonKit.put(out, "local_overpick_qty", item.overpickQty);
        JsonKit.put(out, "local_type", item.type);
        JSONArray barcodeCodes = new JSONArray();
        for (String code : item.barcodes) {
            // Empty barcodes are dropped. The types value depends only on whether the item is
            // weighed.
            if (Models.empty(code)) continue;
            JSONObject barcode = new JSONObject();
            JsonKit.put(barcode, "code", code);
            JsonKit.put(barcode, "types", item.isWeight() ? 3 : 0);
            barcodeCodes.put(barcode);
        }
        JsonKit.put(out, "bar_codes", barcodeCodes);
        JsonKit.put(out, "bar_code", item.barcode);
        JSONArray weights = new JSONArray();
        for (Models.WeightEntry entry : item.weightEntries) weights.put(weightEntryToLocal(entry));
        JsonKit.put(out, "local_weight_entries", weights);
        return out;
    }

    /**
     * Converts a base-unit value to the unit a user types in. Zero or negative input gives 0. If
     * the unit normalises to "g" or "ml" the value is multiplied by 1000, so 0.5 becomes 500. For
     * "cm" it is multiplied by 100, so 1.2 becomes 120. Any other unit is returned unchanged.
     */
    private static double baseValueToInput(double baseValue, String unit) {
        if (baseValue <= 0) return 0;
        String normalized = inputUnit(unit);
        if ("g".equals(normalized) || "ml".equals(normalized)) return baseValue * 1000.0;
        if ("cm".equals(normalized)) return baseValue * 100.0;
        return baseValue;
    }

    private static JSONObject weightEntryToLocal(Models.WeightEntry entry) {
        JSONObject out = new JSONObject();
        JsonKit.put(out, "local_id", entry.localId);
        JsonKit.put(out, "actual_value", entry.minorValue);
        JsonKit.put(out, "input_unit", entry.inputUnit);
        JsonKit.put(out, "source_barcode", entry.sourceBarcode);
        JsonKit.put(out, "remote_tid", entry.remoteTid);
        // Stored as 1 or 0 rather than a boolean.
        JsonKit.put(out, "synced", entry.synced ? 1 : 0);
        JsonKit.put(out, "request_key", entry.requestKey);
        JsonKit.put(out, "outcome_unknown", entry.outcomeUnknown);
        return out;
    }

    /**
     * Returns the latest "peihu_lock" log entry with status 1, or an empty object if there is
     * none. Ties go to the later entry because only strictly older timestamps are skipped. An
     * entry with a negative timestamp never counts.
     */
    private static JSONObject latestPeihuLockInfo(JSONObject order) {
        JSONArray logs = JsonKit.array(order, "operate_logs", "logs");
        JSONObject latest = new JSONObject();
        double latestTime = 0;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = JsonKit.arrayObject(logs, i);
            if (!"peihu_lock".equals(JsonKit.string(log, "category"))) continue;
            if (JsonKit.integer(log, 0, "status") != 1) continue;
            JSONObject extension = parseObject(log.opt("extension"));
            String action = JsonKit.string(extension, "action");
            JSONObject content = parseObject(extension.opt("content"));
            // The time comes from the log's create_time or operate_time, and falls back to
            // operate_time inside the parsed content.
            double timestamp = JsonKit.number(log, JsonKit.number(content, 0.0, "operate_time"), "create_time", "operate_time");
            if (timestamp < latestTime) continue;
            latestTime = timestamp;
            // An unlock clears the lock. A lock prefers its content and uses the whole extension
            // only when the content is empty. Any other action still advances latestTime without
            // changing the result.
            if ("unlock".equals(action)) latest = new JSONObject();
            else if ("lock".equals(action)) latest = content.length() > 0 ? content : extension;
        }
        return latest;
    }

    /**
     * Same scan as latestPeihuLockInfo but for "peihu_operator" entries, with no action filter.
     * The newest entry always replaces the previous one.
     */
    private static JSONObject latestPeihuOperatorInfo(JSONObject order) {
        JSONArray logs = JsonKit.array(order, "operate_logs", "logs");
        JSONObject latest = new JSONObject();
        double latestTime = 0;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = JsonKit.arrayObject(logs, i);
            if (!"peihu_operator".equals(JsonKit.string(log, "category"))) continue;
            if (JsonKit.integer(log, 0, "status") != 1) continue;
            JSONObject extension = parseObject(log.opt("extension"));
            JSONObject content = parseObject(extension.opt("content"));
            double timestamp = JsonKit.number(log, JsonKit.number(content, 0.0, "operate_time"), "create_time", "operate_time");
            if (timestamp < latestTime) continue;
            latestTime = timestamp;
            latest = content.length() > 0 ? content : extension;
        }
        return latest;
    }

    /**
     * Never returns null. A JSON string that fails to parse, or any other type, becomes an empty
     * object, so callers can keep calling opt on the result.
     */
    private static JSONObject parseObject(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) {
            try { return new JSONObject((String) value); }
            catch (Exception ignored) { return new JSONObject(); }
        }
        return new JSONObject();
    }

    /**
     * Deep copy made by a string round trip. A null source or a failed copy gives an empty object.
     */
    private static JSONObject copyObject(JSONObject source) {
        if (source == null) return new JSONObject();
        try { return new JSONObject(source.toString()); }
        catch (Exception ex) { return new JSONObject(); }
    }

    /**
     * Maps payment ids 1, 2 and 3/4 to the keys cash, card and online. The result has no
     * duplicates and keeps first-seen order. Null or other ids are skipped. For example, [3, 4, 1]
     * gives [online, cash].
     */
    private static List<String> paymentKeys(List<Integer> paymentIds) {
        List<String> out = new ArrayList<>();
        for (Integer id : paymentIds) {
            String key = null;
            if (id != null && id == 1) key = "cash";
            if (id != null && id == 2) key = "card";
            if (id != null && (id == 3 || id == 4)) key = "online";
            if (key != null && !out.contains(key)) out.add(key);
        }
        return out;
    }

    /**
     * No keys gives "store", one key is returned as is, and two or more give "mixed".
     */
    private static String paymentFromKeys(List<String> keys) {
        if (keys == null || keys.isEmpty()) return "store";
        return keys.size() == 1 ? keys.get(0) : "mixed";
    }

    /**
     * The first id in the range 1 to 4 decides the mode, with 4 folded into 3. Only when no id
     * matches does the payment string apply. The result is 0 when nothing matches.
     */
    private static int paymentMode(Models.Order order) {
        for (Integer id : order.paymentIds) {
            if (id != null && id == 4) return 3;
            if (id != null && id >= 1 && id <= 3) return id;
        }
        if ("cash".equals(order.payment)) return 1;
        if ("card".equals(order.payment)) return 2;
        if ("online".equals(order.payment) || "paymentLink".equals(order.payment)) return 3;
        return 0;
    }

    /**
     * A zero amount counts as unset, so the first non-zero source wins. Receivable 50 with refund
     * 5 gives 45. A genuinely zero receivable falls through to the later sources.
     */
    private static double paymentAmount(Models.Order order) {
        if (order.receivableAmount != 0) return order.receivableAmount - order.refundAmount;
        if (order.taxAfterAmount != 0) return order.taxAfterAmount;
        if (order.remoteAmount != 0) return order.remoteAmount;
        return order.paymentAmount;
    }

    /**
     * Only presence is checked; the id is returned without any format check.
     */
    private static String numericOrderId(Models.Order order) throws Exception {
        if (order == null || Models.empty(order.remoteOrderId)) throw new Exception("Missing order ID");
        return order.remoteOrderId;
    }

    private static String numericSkuId(Models.Item item) throws Exception {
        String sku = item == null ? "" : first(item.remoteSkuId, item.sku);
        // Accepts an optional leading minus and digits only, judged after trimming.
        if (!isIntegerText(sku)) throw new Exception("Missing SKU ID");
        return sku;
    }

    /**
     * For an order this is the first non-empty of remote id, remote number and local id. Any other
     * value is converted with String.valueOf, and null becomes "".
     */
    private static String remoteOrderId(Object value) {
        if (value instanceof Models.Order) {
            Models.Order order = (Models.Order) value;
            return first(order.remoteOrderId, order.remoteOrderNumber, order.id);
        }
        return String.valueOf(value == null ? "" : value);
    }

    /**
     * An empty value yields an empty list, never a list holding "".
     */
    private static List<String> singleton(String value) {
        List<String> out = new ArrayList<>();
        if (!Models.empty(value)) out.add(value);
        return out;
    }

    /**
     * The bare product code comes first, then the "weight" and "length" variants. The list is
     * empty when there is no product code.
     */
    private static List<String> measuredLookupCodes(Barcode.MeasuredBarcode measured) {
        List<String> out = new ArrayList<>();
        if (measured == null || Models.empty(measured.productCode)) return out;
        out.add(measured.productCode);
        out.add(measured.productCode + "weight");
        out.add(measured.productCode + "length");
        return out;
    }

    private static boolean isIntegerText(String value) {
        return value != null && value.trim().matches("-?\\d+");
    }

    /**
     * Returns the value of the first key that is non-empty, or "" when none is.
     */
    private static String firstField(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = JsonKit.string(json, key);
            if (!Models.empty(value)) return value;
        }
        return "";
    }

    /**
     * The composed address wins unless it is short while both single-field candidates are
     * full-length. Next come a full-length direct address and then full-length contact text.
     * Otherwise the first non-empty candidate is used, and the previous address is the last
     * resort.
     */
    private static String addressContact(JSONObject rawOrder, JSONArray trades, Models.Order previous) {
        List<JSONObject> sources = contactSources(rawOrder, trades);
        String composed = composeAddress(sources);
        String directAddress = firstAddressValue(sources,
                "full_address", "formatted_address", "delivery_address", "shipping_address",
                "receiver_address", "recipient_address", "customer_address", "billing_address",
                "invoice_address", "store_address", "pickup_address", "delivery_location");
        String contact = firstContactTextValue(sources, CONTACT_TEXT_KEYS);
        String simpleAddress = firstAddressValue(sources, "address", "address_line", "address1", "location");
        String previousAddress = previous == null ? "" : cleanText(previous.address);
        if (!Models.empty(composed) && (!isShortAddressPart(composed)
                || isShortAddressPart(directAddress) || isShortAddressPart(simpleAddress))) return composed;
        if (!Models.empty(directAddress) && !isShortAddressPart(directAddress)) return directAddress;
        if (!Models.empty(contact) && !isShortAddressPart(contact)) return contact;
        return first(composed, directAddress, contact, simpleAddress, previousAddress);
    }

}
