package com.calrenor.warehouse.picking;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {
    private final Store store;
    private final ApiClient api;
    /**
     * Thrown when a search finds no product. findInventoryItem catches it to try the SKU fallback.
     */
    private static final class GoodsSearchNotFoundException extends Exception {
        GoodsSearchNotFoundException() { super("No backend product found for this barcode"); }
    }

    static final class WarehouseStock {
        int skuId;
        int spuId;
        int warehouseId;
        String warehouseName = "";
        int warehouseState;
        int quantity;
        long modifiedTime;

        /**
         * A warehouse id of 0 marks the summary row. The summary row is never enabled, and any
         * other row is enabled only when its state is 1.
         */
        boolean isSummary() { return warehouseId == 0; }
        boolean isEnabled() { return warehouseState == 1 && !isSummary(); }
    }

    static final class CalibrationResult {
        int beforeQuantity;
        int afterQuantity;
        int diff;
        boolean negativeWarning;
        int logId;
    }

    static final class CalibrationHistory {
        final List<CalibrationRecord> records = new ArrayList<>();
        int total;
    }

    static final class CalibrationRecord {
        int id;
        int skuId;
        int spuId;
        int warehouseId;
        int beforeQuantity;
        int afterQuantity;
        int diff;
        int platformUserId;
        String remark = "";
        String createdAt = "";
    }

    Models.Order verifyPendingAdd(Models.Order order) throws Exception {
        String scope;
        Models.User actor;
        String orderId;
        JSONObject pending;
        // Scope, actor, order id and pending entry are read under both locks, so all four come
        // from the same request scope.
        synchronized (store) { synchronized (store.requestScopeLock()) {
            scope = store.cacheScope(); actor = store.user(); orderId = numericOrderId(order);
            pending = store.pendingWrite(order);
        } }
        // Unless legacyEmptyUnknown accepts the entry, it must have outcome "unknown" and be a
        // frozen add for this scope and order id. Anything else refuses verification.
        if (!WorkflowWriteJournal.legacyEmptyUnknown(pending) && (!"unknown".equals(JsonKit.string(pending, "outcome")) || !WorkflowWriteJournal.frozenAddForScope(pending, scope, orderId))) throw new Exception("write_outcome_unknown");
        String lineTid = "";
        // Any failure of the evidence lookup leaves lineTid empty. The readback check below then
        // decides the outcome.
        try {
            JSONObject evidence = api.requestForScope("GET", "/retailer-peihu/v1/webshop/order/details/" + ApiClient.url(orderId) + "?workflow=1&lang=" + ApiClient.url(store.settings().locale) + "&pending_request_key=" + ApiClient.url(JsonKit.string(pending, "request_key")), null, null, scope);
            lineTid = WorkflowWriteJournal.committedAddLine(evidence, orderId, JsonKit.string(pending, "request_key"), actor == null ? "" : actor.userId);
        } catch (Exception ignored) {}
        if (!orderId.equals(remoteOrderId(order))) throw new Exception("write_outcome_unknown");
        Models.Order result = fetchDetail(order, false, scope, true);
        // The checks short-circuit in order, so the pending entry is cleared only when the scope
        // is unchanged and the readback matches. Otherwise the entry stays and the result keeps
        // writeOutcomeUnknown set.
        result.writeOutcomeUnknown = !scope.equals(store.cacheScope())
            || !WorkflowWriteJournal.matchingAddReadback(result, orderId, lineTid)
            || !store.clearPendingWriteIfSame(result, pending, scope);
        return result;
    }

    private static boolean same(String left, String right) {
        // Two empty strings never count as the same.
        return !Models.empty(left) && !Models.empty(right) && left.equals(right);
    }

    /**
     * Returns "" when the readback is usable. Otherwise it returns the path of the first failing
     * field, for example "goods_list[2].detail_list[0].unit". The recovery flag only relaxes the
     * trade_info and detail_list rules.
     */
    private static String detailReadbackProblem(JSONObject json, String orderId, String storeId, boolean recovery) {
        if (json == null || !"success".equals(json.opt("respond")) || !(json.opt("data") instanceof JSONObject)) return "response.data";
        JSONObject data = (JSONObject) json.opt("data");
        // Because && binds tighter than ||, trade_info fails only when it is not an array and is
        // not simply absent during recovery.
        if (!exactPositiveJsonId(data.opt("order_id"), orderId) || !exactPositiveJsonId(data.opt("store_id"), storeId)
                || !positiveJsonId(data.opt("uid")) || !jsonInteger(data.opt("status"), Byte.MIN_VALUE, Byte.MAX_VALUE)
                || !jsonInteger(data.opt("modes"), 1, Byte.MAX_VALUE)
                || !(data.opt("goods_list") instanceof JSONArray)
                || !(data.opt("trade_info") instanceof JSONArray) && !(recovery && !data.has("trade_info"))
                || !(data.opt("workflow") instanceof JSONObject)) {
            return "order_identity_or_required_fields";
        }
        JSONObject workflow = (JSONObject) data.opt("workflow");
        // The workflow status must be the same integer as data.status, compared as text.
        if (!exactPositiveJsonId(workflow.opt("order_id"), orderId) || !exactPositiveJsonId(workflow.opt("store_id"), storeId)
                || !data.opt("status").toString().equals(String.valueOf(workflow.opt("status")))
                || !jsonInteger(workflow.opt("status"), Byte.MIN_VALUE, Byte.MAX_VALUE)
                || !(workflow.opt("order_revision") instanceof String) || !((String) workflow.opt("order_revision")).matches("pw1:[a-f0-9]{64}")
                || !(workflow.opt("lines") instanceof JSONArray) || !(workflow.opt("allowed_actions") instanceof JSONArray)
                || !(workflow.opt("capabilities") instanceof JSONObject)) return "workflow.identity_or_required_fields";
        JSONObject capabilities = (JSONObject) workflow.opt("capabilities");
        if (!(capabilities.opt("edit_items") instanceof Boolean) || !(capabilities.opt("edit_weights") instanceof Boolean)) return "workflow.capabilities";
        JSONArray actions = (JSONArray) workflow.opt("allowed_actions");
        for (int i = 0; i < actions.length(); i++) if (!(actions.opt(i) instanceof String)) return "workflow.allowed_actions[" + i + "]";
        Set<String> lines = new HashSet<>();
        Set<String> allLineIds = new HashSet<>();
        Set<String> weightIds = new HashSet<>();
        Map<String, JSONObject> current = new HashMap<>();
        JSONArray goods = (JSONArray) data.opt("goods_list");
        Set<String> activeCurrent = new HashSet<>();
        for (int i = 0; i < goods.length(); i++) {
            if (!(goods.opt(i) instanceof JSONObject)) return "goods_list[" + i + "]";
            JSONObject row = (JSONObject) goods.opt(i);
            // A repeated tid fails because the set add returns false. line_revision must be "pw1:"
            // followed by exactly 64 lowercase hex digits.
            if (!positiveJsonId(row.opt("tid")) || !allLineIds.add(row.opt("tid").toString())
                    || !exactPositiveJsonId(row.opt("order_id"), orderId) || !positiveJsonId(row.opt("sku_id"))
                    || !jsonInteger(row.opt("status"), Byte.MIN_VALUE, Byte.MAX_VALUE) || !jsonInteger(row.opt("purchase_number"), 0, Integer.MAX_VALUE)
                    || !(row.opt("line_revision") instanceof String) || !((String) row.opt("line_revision")).matches("pw1:[a-f0-9]{64}")
                    || !(row.opt("detail_list") instanceof JSONArray) && !(recovery && row.has("detail_list") && row.isNull("detail_list") && jsonInteger(row.opt("actual_record_count"), 0, 0))) return "goods_list[" + i + "].identity_or_details";
            current.put(row.opt("tid").toString(), row);
            JSONArray details = JsonKit.array(row, "detail_list");
            for (int detailIndex = 0; detailIndex < details.length(); detailIndex++) {
                if (!(details.opt(detailIndex) instanceof JSONObject)) return "goods_list[" + i + "].detail_list[" + detailIndex + "]";
                JSONObject detail = (JSONObject) details.opt(detailIndex);
                // Detail tids must be unique across the whole order, not just within one line.
                // gl_tid must name the row that contains the detail.
                if (!positiveJsonId(detail.opt("tid")) || !weightIds.add(detail.opt("tid").toString())
                        || !exactPositiveJsonId(detail.opt("order_id"), orderId)
                        || !exactPositiveJsonId(detail.opt("gl_tid"), row.opt("tid").toString())
                        || !finiteJsonDecimal(detail.opt("actual_value")) || Double.parseDouble(detail.opt("actual_value").toString()) <= 0)
                    return "goods_list[" + i + "].detail_list[" + detailIndex + "].identity_or_value";
                // The pattern has an empty alternative, so "" is accepted. Otherwise a present
                // unit must be exactly kg, g, l, ml, m or cm. An absent key is not checked.
                for (String unit : new String[] {"actual_value_unit", "unit"})
                    if (detail.has(unit) && (!(detail.opt(unit) instanceof String) || !((String) detail.opt(unit)).matches("|kg|g|l|ml|m|cm"))) return "goods_list[" + i + "].detail_list[" + detailIndex + "]." + unit;
            }
            // These fields are optional. Each one is checked only when its key is present.
            for (String unit : new String[] {"actual_purchase_number", "unit_spec", "unit_value", "actual_value_sum", "payment_price", "tax_after_price", "tax_before_price", "total_amount", "actual_total_amount"})
                if (row.has(unit) && !finiteJsonDecimal(row.opt(unit)))
                    return "goods_list[" + i + "]." + unit;
            // The cast cannot fail here, because status already passed jsonInteger above.
            if (((Number) row.opt("status")).intValue() != -99) activeCurrent.add(row.opt("tid").toString());
        }
        Set<String> rowIds = new HashSet<>(activeCurrent);
        JSONArray rows = (JSONArray) workflow.opt("lines");
        for (int i = 0; i < rows.length(); i++) {
            if (!(rows.opt(i) instanceof JSONObject)) return "workflow.lines[" + i + "]";
            JSONObject row = (JSONObject) rows.opt(i);
            // line_tid must be unique within workflow.lines and must name a goods row whose status
            // is not -99.
            if (!positiveJsonId(row.opt("line_tid")) || !lines.add(row.opt("line_tid").toString()) || !rowIds.contains(row.opt("line_tid").toString())
                    || !positiveJsonId(row.opt("sku_id")) || !jsonInteger(row.opt("purchase_number"), 0, Integer.MAX_VALUE)
                    || !(row.opt("line_revision") instanceof String) || !((String) row.opt("line_revision")).matches("pw1:[a-f0-9]{64}"))
                return "workflow.lines[" + i + "].identity_or_revision";
            JSONObject source = current.get(row.opt("line_tid").toString());
            // source is never null here, because rowIds only holds tids that were put into
            // current.
            for (String field : new String[] {"sku_id", "purchase_number", "line_revision"})
                if (!source.opt(field).toString().equals(row.opt(field).toString())) return "workflow.lines[" + i + "]." + field;
        }
        JSONArray trades = JsonKit.array(data, "trade_info");
        for (int i = 0; i < trades.length(); i++) {
            if (!(trades.opt(i) instanceof JSONObject)) return "trade_info[" + i + "]";
            JSONObject trade = (JSONObject) trades.opt(i);
            if (!positiveJsonId(trade.opt("tid"))
                    || !exactPositiveJsonId(trade.opt("order_id"), orderId)
                    || !jsonInteger(trade.opt("trade_type"), 0, 255)
                    || !finiteJsonDecimal(trade.opt("mark_amount"))
                    || trade.has("supplements") && !(trade.opt("supplements") instanceof JSONObject))
                return "trade_info[" + i + "].identity_or_amount";
        }
        for (String field : new String[]{"payment_amount", "tax_after_amount", "tax_before_amount", "tax_amount", "receivable_amount", "refund_amount", "surcharge_amount", "goods_surcharge_amount"})
            if (data.has(field) && !finiteJsonDecimal(data.opt(field))) return "order." + field;
        // Every active goods row must have exactly one workflow line, and the reverse. Rows with
        // status -99 are the only ones left out of both sides.
        return activeCurrent.equals(lines) ? "" : "workflow.active_line_set";
    }

    private static boolean exactPositiveJsonId(Object raw, String exact) {
        return positiveJsonId(raw) && raw.toString().equals(exact);
    }

    private static boolean finiteJsonDecimal(Object raw) {
        if (!(raw instanceof Number) && !(raw instanceof String)) return false;
        // This accepts JSON number syntax, given as a number or as a string. It rejects "01", "+1"
        // and ".5". A value such as "1e400" matches the pattern but parses to infinity, so it is
        // rejected too.
        String value = raw.toString(); if (!value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return false;
        try { return !Double.isNaN(Double.parseDouble(value)) && !Double.isInfinite(Double.parseDouble(value)); }
        catch (NumberFormatException ignored) { return false; }
    }

    private static boolean jsonInteger(Object raw, long minimum, long maximum) {
        // Only integral boxed types pass. A Double such as 3.0, a numeric string or a BigInteger
        // is rejected, whatever its value.
        return (raw instanceof Byte || raw instanceof Short || raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= minimum && ((Number) raw).longValue() <= maximum;
    }

    /**
     * Valid ids run from 1 to Long.MAX_VALUE.
     */
    private static boolean positiveJsonId(Object raw) { return jsonInteger(raw, 1, Long.MAX_VALUE); }

    JSONObject switchDelivery(Models.Order order, JSONObject data) throws Exception {
        // A future reservation is checked before editability, so its more specific error wins.
        if (order != null && order.isFutureReservation()) {
            throw new Exception("DeliveryReservationNotDue");
        }
        if (order == null || !order.canEditOrder() || order.writeOutcomeUnknown) throw new Exception("order_read_only");
        // Each call makes a new request key, so repeating the call counts as a separate write.
        String requestKey = UUID.randomUUID().toString();
        addWritePreconditions(order, data, requestKey);
        JSONObject response = api.postJson("/retailer-peihu/v1/webshop/order/modes-switch/" + ApiClient.url(numericOrderId(order)), data);
        ApiClient.ensureSuccess(response, "Delivery mode change failed");
        updateOrderFromWrite(order, response);
        // Read caches are cleared only after the server reports success.
        invalidateReadCaches();
        return response;
    }

    JSONObject switchPayment(Models.Order order, int target, boolean notify) throws Exception {
        if (order == null || !order.canSwitchPayment() || order.writeOutcomeUnknown) throw new Exception("order_read_only");
        // The notification flag is sent as 1 or -1, never 0.
        JSONObject data = new JSONObject(); JsonKit.put(data, "target_payment_id", target); JsonKit.put(data, "notify_mail", notify ? 1 : -1);
        String requestKey = UUID.randomUUID().toString();
        addWritePreconditions(order, data, requestKey);
        JSONObject response = api.postJson("/retailer-peihu/v1/webshop/order/payment-switch/" + ApiClient.url(numericOrderId(order)), data);
        ApiClient.ensureSuccess(response, "Payment mode change failed");
        updateOrderFromWrite(order, response);
        invalidateReadCaches();
        return response;
    }

    boolean onlinePaymentAvailable(Models.Order order) throws Exception {
        if (order == null || !order.canSwitchPayment()) return false;
        JSONObject response = api.get("/retailer-peihu/v1/webshop/order/payment-options/" + ApiClient.url(numericOrderId(order)));
        ApiClient.ensureSuccess(response, "Payment options read failed");
        // A missing data object or a missing flag reads as false.
        return JsonKit.object(response, "data").optBoolean("online_payment_available", false);
    }

    JSONObject lock(Models.Order order) throws Exception {
        // Orders with a workflow contract are locked through the "start" action instead of the
        // form endpoint.
        if (order != null && order.workflowContractAvailable) {
            return workflowAction(order, "start", new JSONObject());
        }
        // Legacy path for orders without a workflow contract.
        requireItemEdit(order, null);
        Map<String, String> fields = new LinkedHashMap<>(); fields.put("order_id", numericOrderId(order)); addWritePreconditions(order, fields);
        JSONObject data = api.postForm("/retailer-peihu/v1/webshop/order/lock", fields);
        ApiClient.ensureSuccess(data, "Order lock failed");
        updateOrderFromWrite(order, data);
        invalidateReadCaches(); return data;
    }

    /**
     * Unlike lock, this leaves the local order and the read caches unchanged.
     */
    JSONObject unlock(Models.Order order) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>(); fields.put("order_id", numericOrderId(order)); addWritePreconditions(order, fields);
        JSONObject data = api.postForm("/retailer-peihu/v1/webshop/order/unlock", fields);
        ApiClient.ensureSuccess(data, "Order unlock failed");
        return data;
    }

    JSONObject deleteItem(Models.Order order, Models.Item item, Models.User user) throws Exception {
        // Deleting or restoring a line is refused while local work is waiting for review.
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        requireItemEdit(order, item);
        Map<String, String> fields = goodsStatusPayload(order, item, user);
        JSONObject newState = lineEffect(item); JsonKit.put(newState, "deleted", true);
        // The request key sent in the form is the same key handed to executeMutation.
        return executeMutation(order, fields.get("request_key"), newState, () -> api.postForm("/retailer-peihu/v1/webshop/order/goods-delete", fields));
    }

    JSONObject restoreItem(Models.Order order, Models.Item item, Models.User user) throws Exception {
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        requireItemEdit(order, item);
        Map<String, String> fields = goodsStatusPayload(order, item, user);
        JSONObject newState = lineEffect(item); JsonKit.put(newState, "deleted", false);
        return executeMutation(order, fields.get("request_key"), newState, () -> api.postForm("/retailer-peihu/v1/webshop/order/goods-restore", fields));
    }

    Models.Item findInventoryItem(String rawInput) throws Exception {
        String input = Barcode.normalize(rawInput);
        if (Models.empty(input)) throw new Exception("Missing barcode or SKU");
        List<String> searchKeys; Barcode.MeasuredBarcode measured = Barcode.parseMeasured(input);
        // A measured barcode is searched by its derived codes. Any other input is searched as
        // entered.
        if (measured != null) searchKeys = measuredLookupCodes(measured); else searchKeys = singleton(input);
        try {
            JSONObject data = searchGoodsByCodes(searchKeys, null);
            return mapItem(data, 0, new JSONArray(), null);
        } catch (GoodsSearchNotFoundException notFound) {
            String sku = measured != null ? measured.productCode : input;
            if (!isIntegerText(sku)) throw notFound;
            // This is a minimal item that uses the SKU as its remote id and its name.
            Models.Item fallback = new Models.Item(); fallback.sku = sku; fallback.remoteSkuId = sku; fallback.name = sku;
            return fallback;
        }
    }

    List<WarehouseStock> fetchWarehouseStocks(Models.Item item) throws Exception {
        String skuId = numericSkuId(item);
        JSONObject data = api.get("/retailer-peihu/v1/inventory/goods/all-warehouse-stock?sku_id=" + ApiClient.url(skuId));
        ApiClient.ensureSuccess(data, "Warehouse stock loading failed");
        JSONArray rows = JsonKit.array(data, "list");
        // The list may appear at the top level or under data.list.
        if (rows.length() == 0) rows = JsonKit.array(JsonKit.object(data, "data"), "list");
        List<WarehouseStock> result = new ArrayList<>();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject source = JsonKit.arrayObject(rows, index);
            WarehouseStock stock = new WarehouseStock();
            stock.skuId = JsonKit.integer(source, 0, "sku_id");
            stock.spuId = JsonKit.integer(source, 0, "spu_id");
            stock.warehouseId = JsonKit.integer(source, 0, "warehouse_id");
            stock.warehouseState = JsonKit.integer(source, 0, "warehouse_state");
            stock.quantity = JsonKit.integer(source, 0, "quantity");
            stock.warehouseName = JsonKit.first(source, "", "warehouse_name", "name", "title");
            // Fractional seconds are truncated by the cast to long.
            stock.modifiedTime = (long) JsonKit.number(source, 0.0, "modified_time");
            result.add(stock);
        }
        return result;
    }

    CalibrationResult calibrateWarehouseStock(Models.Item item, int warehouseId, int focusedQuantity, String remark) throws Exception {
        String skuId = numericSkuId(item);
        // Only real warehouses can be calibrated, so the id-0 summary row is refused here.
        if (warehouseId <= 0) throw new Exception("Invalid warehouse");
        JSONObject data = new JSONObject();
        JsonKit.put(data, "sku_id", payloadNumber(skuId));
        JsonKit.put(data, "warehouse_id", warehouseId);
        JsonKit.put(data, "quantity", focusedQuantity);
        JsonKit.put(data, "remark", remark == null ? "" : remark.trim());
        JSONObject response = api.postJson("/retailer-peihu/v1/inventory/goods/calibration", data);
        ApiClient.ensureSuccess(response, "Warehouse stock calibration failed");
        JSONObject source = JsonKit.object(response, "data");
        // Some responses carry the fields at the top level instead of under "data".
        if (source.length() == 0) source = response;
        CalibrationResult result = new CalibrationResult();
        result.beforeQuantity = JsonKit.integer(source, 0, "before_quantity");
        // after_quantity falls back to the requested quantity. diff falls back to after minus
        // before: before 12 and after 9 give -3.
        result.afterQuantity = JsonKit.integer(source, focusedQuantity, "after_quantity");
        result.diff = JsonKit.integer(source, result.afterQuantity - result.beforeQuantity, "diff");
        // Either the integer 1 or boolean true raises the warning.
        result.negativeWarning = JsonKit.integer(source, 0, "negative_warning") == 1 || source.optBoolean("negative_warning", false);
        result.logId = JsonKit.integer(source, 0, "log_id", "id");
        return result;
    }

    CalibrationHistory fetchCalibrationRecords(Models.Item item, int page, int pageSize) throws Exception {
        String skuId = numericSkuId(item);
        Map<String, String> query = ApiClient.map();
        query.put("sku_id", skuId);
        // The page is at least 1. The limit is clamped to 1..1000, so 0 becomes 1 and 5000 becomes
        // 1000.
        query.put("page", String.valueOf(Math.max(1, page)));
        query.put("limit", String.valueOf(Math.max(1, Math.min(1000, pageSize))));
        JSONObject response = api.get("/retailer-peihu/v1/inventory/goods/calibration/records" + ApiClient.query(query));
        ApiClient.ensureSuccess(response, "Calibration records loading failed");
        JSONObject source = JsonKit.object(response, "data");
        if (source.length() == 0) source = response;
        JSONArray rows = JsonKit.array(source, "list");
        CalibrationHistory history = new CalibrationHistory();
        // Without list_count, the total is only the size of this page.
        history.total = JsonKit.integer(source, rows.length(), "list_count");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject raw = JsonKit.arrayObject(rows, index);
            CalibrationRecord row = new CalibrationRecord();
            row.id = JsonKit.integer(raw, 0, "id");
            row.skuId = JsonKit.integer(raw, 0, "sku_id");
            row.spuId = JsonKit.integer(raw, 0, "spu_id");
            row.warehouseId = JsonKit.integer(raw, 0, "warehouse_id");
            row.beforeQuantity = JsonKit.integer(raw, 0, "before_quantity");
            row.afterQuantity = JsonKit.integer(raw, 0, "after_quantity");
            row.diff = JsonKit.integer(raw, row.afterQuantity - row.beforeQuantity, "diff");
            row.platformUserId = JsonKit.integer(raw, 0, "platform_user_id");
            row.remark = JsonKit.string(raw, "remark");
            row.createdAt = timeText(JsonKit.number(raw, 0.0, "create_time"));
            history.records.add(row);
        }
        return history;
    }

}
