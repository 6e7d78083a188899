package com.calrenor.warehouse.picking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Maps webshop order JSON to Models objects and builds the payloads for goods and weight writes.
 * Timestamps here are epoch seconds and amounts are whole-forint doubles.
 */
final class WebshopApi {
    private final ApiClient api;

    private static final class GoodsSearchNotFoundException extends Exception {
        GoodsSearchNotFoundException() {
            super("No backend product found for this barcode");
        }
    }

    private static final class FeeInfo {
        final double amount;
        final String name;
        final String icon;
        FeeInfo(double amount, String name, String icon) {
            this.amount = amount;
            // Null name and icon become empty strings, so mapItem can fall back to them without
            // null checks.
            this.name = name == null ? "" : name;
            this.icon = icon == null ? "" : icon;
        }
    }

    /**
     * Returns the first key whose value parses to a positive epoch second. Missing, null,
     * unparseable and non-positive values are all skipped. 0 means nothing usable was found.
     */
    private static long timestamp(JSONObject source, String... keys) {
        if (source == null) {
            return 0L;
        }
        for (String key : keys) {
            if (!source.has(key) || source.isNull(key)) {
                continue;
            }
            long value = parseTimestamp(source.opt(key));
            if (value > 0L) {
                return value;
            }
        }
        return 0L;
    }

    private static long parseTimestamp(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return normalizeEpoch(((Number) value).doubleValue());
        }
        String text = String.valueOf(value).trim();
        if (text.length() == 0) {
            return 0L;
        }
        // Numbers are tried before the date patterns, so "1700000000" is read as an epoch value.
        try {
            return normalizeEpoch(Double.parseDouble(text));
        } catch (Exception ignored) {
        }
        // SimpleDateFormat.parse does not have to consume the whole text. The pattern with seconds
        // must stay ahead of the one without, or the seconds would be silently dropped.
        String[] patterns = new String[] {
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX"
        };
        for (String pattern : patterns) {
            try {
                // A new formatter is made on each pass because SimpleDateFormat is not
                // thread-safe. Non-lenient parsing rejects values such as month 13 instead of
                // rolling them over.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                // A literal 'Z' means UTC. Text without a zone is read as Budapest local time. For
                // XXX, the offset in the text decides.
                format.setTimeZone(pattern.endsWith("'Z'")
                        ? TimeZone.getTimeZone("UTC")
                        : TimeZone.getTimeZone("Europe/Budapest"));
                Date parsed = format.parse(text);
                if (parsed != null) {
                    // Milliseconds are truncated to whole seconds.
                    return parsed.getTime() / 1000L;
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    // Values that look like milliseconds are reduced to seconds.
    private static long normalizeEpoch(double value) {
        if (value <= 0.0) {
            return 0L;
        }
        // Anything above 100000000000 is taken as milliseconds. For example, 1700000000123 becomes
        // 1700000000, while 1700000000 stays as it is. Zero and negative values give 0.
        long epoch = Math.round(value);
        return epoch > 100000000000L ? epoch / 1000L : epoch;
    }

    /**
     * Takes milliseconds, unlike the epoch seconds returned by timestamp, so seconds must be
     * multiplied by 1000 first.
     */
    private static String formatTime(long millis, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    /**
     * Any code not listed shows as "Unknown".
     */
    static String statusText(int status) {
        switch (status) {
            case -9: return "Cancelled";
            case -1: return "Online payment pending";
            case 1: return "Pending confirmation";
            case 2: return "Confirmed";
            case 3: return "Picking";
            case 4: return "Ready to dispatch";
            case 9: return "In transit";
            case 99: return "Completed";
            default: return "Unknown";
        }
    }

    /**
     * With no payment keys, this shows "Pay at store". Unrecognised keys are dropped. If none are
     * recognised, the raw order.payment text is returned.
     */
    static String paymentText(Models.Order order) {
        if (order == null || order.paymentKeys.isEmpty()) {
            return "Pay at store";
        }
        List<String> labels = new ArrayList<>();
        for (String key : order.paymentKeys) {
            if ("cash".equals(key)) {
                labels.add("Cash");
            } else if ("card".equals(key)) {
                labels.add("Card");
            } else if ("online".equals(key) || "paymentLink".equals(key)) {
                labels.add("Online payment");
            }
        }
        return labels.isEmpty() ? order.payment : join(labels, " / ");
    }

    static String fulfillmentText(Models.Order order) {
        // Anything other than exactly "pickup", including a null order, shows as Delivery.
        return order != null && "pickup".equals(order.fulfillment) ? "Pickup" : "Delivery";
    }

    static String money(double amount) {
        // %.0f rounds half up to whole forints, so 1234.5 becomes "1235 Ft".
        return String.format(Locale.US, "%.0f Ft", amount);
    }

    static String unitText(String unit) {
        // "piece", null and empty all show as "pcs". Other units are returned unchanged.
        return "piece".equals(unit) ? "pcs" : Models.empty(unit) ? "pcs" : unit;
    }

    static long inputToMinor(String unit, double input) {
        // The entry unit comes from the base unit, so a "kg" item is entered in g.
        return inputToMinor(unit, inputUnit(unit), input);
    }

    static long inputToMinor(String baseUnit, String enteredUnit, double input) {
        // WeightUnits.toMinor takes (input, entered, base), which is not this method's parameter
        // order.
        return WeightUnits.toMinor(input, enteredUnit, baseUnit);
    }

    static String inputUnit(String unit) {
        // Metres are entered in cm and litres in ml. Everything else, including kg and null, is
        // entered in g.
        String lower = (unit == null ? "" : unit.toLowerCase());
        if ("m".equals(lower) || "cm".equals(lower)) {
            return "cm";
        }
        if ("l".equals(lower) || "ml".equals(lower)) {
            return "ml";
        }
        return "g";
    }

    static String weightEntryText(Models.Item item, Models.WeightEntry entry) {
        String unit = inputUnit(item.unit);
        return entry.minorValue + " " + unit;
    }

    static String weightEntryAmountText(Models.Item item, Models.WeightEntry entry) {
        return money(weightAmount(item, entry == null ? 0 : entry.minorValue));
    }

    /**
     * When unitValue and actualValueUnit are both set, unitPrice is the price of unitValue units.
     * For example, if unitPrice is 500, unitValue is "100" and fromMinor gives 250, the amount is
     * 500 / 100 * 250 = 1250. A non-numeric or non-positive unitValue gives 0 and does not use the
     * base-unit path.
     */
    static double weightAmount(Models.Item item, long minorValue) {
        if (item == null || minorValue <= 0) {
            return 0.0;
        }
        if (!Models.empty(item.unitValue) && !Models.empty(item.actualValueUnit)) {
            try {
                double priceUnit = Double.parseDouble(item.unitValue);
                return priceUnit > 0.0
                        ? item.unitPrice / priceUnit
                        * WeightUnits.fromMinor(minorValue, item.actualValueUnit) : 0.0;
            } catch (NumberFormatException ignored) {
                return 0.0;
            }
        }
        return minorToBaseValue(minorValue, item.unit) * item.unitPrice;
    }

    static double weightTotalAmount(Models.Item item) {
        if (item == null || item.weightTotalMinor() <= 0) {
            return 0.0;
        }
        // The server's actual_total_amount is used only while every entry is synced with a known
        // outcome. Otherwise the total is recomputed from the local weight sum, since the server
        // figure may not include pending entries.
        boolean allSynced = true;
        for (Models.WeightEntry entry : item.weightEntries) {
            if (!entry.synced || entry.outcomeUnknown) {
                allSynced = false;
            }
        }
        return item.actualTotalAmountAvailable && allSynced
                ? item.actualTotalAmount
                : weightAmount(item, item.weightTotalMinor());
    }

    boolean scanMatches(Models.Item item, String code) {
        if (item == null) {
            return false;
        }
        if (Barcode.matches(item.barcode, code)) {
            return true;
        }
        for (String value : item.barcodes) {
            if (Barcode.matches(value, code)) {
                return true;
            }
        }
        return false;
    }

    // Tries each known endpoint variant until one exists.
    private JSONObject putWeightDetailWithFallback(JSONObject payload) throws Exception {
        Exception last = null;
        for (String path : weightAddPaths()) {
            try {
                return api.putJson(path, payload);
            } catch (Exception error) {
                last = error;
                if (!shouldTryNextPath(error)) {
                    break;
                }
            }
        }
        if (last != null) {
            throw last;
        }
        // Reached only if the path list is empty.
        throw new Exception("Weight API is unavailable");
    }

    private boolean shouldTryNextPath(Exception error) {
        String message = error == null || error.getMessage() == null
                ? ""
                : error.getMessage().toLowerCase();
        return message.contains("auth url not found") || message.contains("not found");
    }

    private String[] weightAddPaths() {
        return new String[] {
                "/retailer-peihu/v1/webshop/order/goods-detail/add",
                "/retailer-peihu/v1/webshop/order-goods-detail/add",
                "/retailer-peihu/v1/webshop/order_goods_detail/add"
        };
    }

    private String[] weightDeletePaths(String tid) {
        // The tid is encoded once and shared by every variant. The order matches weightAddPaths.
        String encoded = ApiClient.url(tid);
        return new String[] {
                "/retailer-peihu/v1/webshop/order/goods-detail/delete/" + encoded,
                "/retailer-peihu/v1/webshop/order-goods-detail/delete/" + encoded,
                "/retailer-peihu/v1/webshop/order_goods_detail/delete/" + encoded
        };
    }

    /**
     * Checks the top level first, then data, content and result. Within each, the listed keys are
     * tried in order. Returns "" when no ID is found, so callers must check for it.
     */
    private String responseTid(JSONObject data) {
        JSONObject dataObject = JsonKit.object(data, "data");
        JSONObject contentObject = JsonKit.object(data, "content");
        JSONObject resultObject = JsonKit.object(data, "result");
        for (JSONObject source : new JSONObject[] {data, dataObject, contentObject, resultObject}) {
            String tid = JsonKit.first(source, "", "tid", "id", "detail_id", "weight_detail_id",
                    "insert_id", "last_insert_id");
            if (!Models.empty(tid)) {
                return tid;
            }
        }
        return "";
    }

    private Map<String, String> goodsStatusPayload(Models.Order order, Models.Item item,
                                                   Models.User user) throws Exception {
        // Throws before any request is built when the line has no remote tid.
        if (item == null || Models.empty(item.remoteGoodsTid)) {
            throw new Exception("Missing remote item ID");
        }
        // LinkedHashMap keeps the form fields in insertion order. uid is empty when there is no
        // user.
        Map<String, String> form = new LinkedHashMap<>();
        form.put("order_id", numericOrderId(order));
        form.put("tid", item.remoteGoodsTid);
        form.put("line_revision", item.lineRevision);
        form.put("uid", user == null ? "" : user.userId);
        addWritePreconditions(order, form);
        return form;
    }

    private JSONObject revisePayload(Models.Order order, Models.Item item, int quantity,
                                     Models.User user) throws Exception {
        String remoteId = numericOrderId(order);
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "order_id", payloadNumber(remoteId));
        JsonKit.put(payload, "opr_user_id", payloadNumber(user == null ? "" : user.userId));
        JsonKit.put(payload, "tid", payloadNumber(first(item.remoteGoodsTid, "0")));
        JsonKit.put(payload, "line_revision", item.lineRevision);
        JsonKit.put(payload, "sku_id", payloadNumber(item.remoteSkuId));
        JsonKit.put(payload, "purchase_number", quantity);
        JsonKit.put(payload, "trade_info_list", buildExistingTradeInfoList(item, remoteId, quantity));
        // A fresh random UUID is generated every time this payload is built.
        addWritePreconditions(order, payload, UUID.randomUUID().toString());
        return payload;
    }

    private JSONObject searchedGoodsPayload(Models.Order order, JSONObject goods, int quantity,
                                            Models.User user) throws Exception {
        double taxRate = JsonKit.number(goods, 0.0, "tax_ratio", "tax_rate");
        double taxAfter = JsonKit.number(goods, 0.0, "tax_after_price");
        String taxBeforeKey = "tax_before_price";
        double taxBefore = JsonKit.number(goods, 0.0, taxBeforeKey);
        double cost = JsonKit.number(goods, 0.0, "cost_price");
        String remoteId = numericOrderId(order);
        // Adds up mark_amount for trade_type 11 entries and spreads it per unit. For example,
        // taxAfter 1000, quantity 4 and discount 200 give a paymentPrice of 950 before rounding
        // and a total of 3800. Quantity 0 skips the division.
        JSONArray trades = buildSearchedGoodsTradeInfoList(goods, remoteId, quantity);
        double discountAmount = 0.0;
        for (int index = 0; index < trades.length(); index++) {
            JSONObject trade = JsonKit.arrayObject(trades, index);
            if (JsonKit.integer(trade, 0, "trade_type") == 11) {
                discountAmount += JsonKit.number(trade, 0.0, "mark_amount");
            }
        }
        double paymentPrice = roundGoodsAmount(taxAfter - (quantity > 0 ? discountAmount / quantity : 0.0), goods);
        // With cost 700 and taxRate 27, taxCostPrice is 889. Against a paymentPrice of 950, the
        // profit is 61 and the rate about 6.42%. A paymentPrice of 0 sends a rate of 0.
        double taxCostPrice = taxRate / 100.0 * cost + cost;
        double profitAmount = paymentPrice - taxCostPrice;
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "order_id", payloadNumber(remoteId));
        JsonKit.put(payload, "opr_user_id", payloadNumber(user == null ? "" : user.userId));
        // A tid of 0 makes this a new order line rather than a revision of an existing one.
        JsonKit.put(payload, "tid", 0);
        JsonKit.put(payload, "sku_id", payloadNumber(JsonKit.string(goods, "sku_id")));
        JsonKit.put(payload, "spu_id", payloadNumber(JsonKit.first(goods, "0", "spu_id")));
        // tax_rate and tax_after_price send the server's raw field text when present.
        // tax_after_price falls back to the parsed number.
        JsonKit.put(payload, "tax_rate", firstField(goods, "tax_ratio", "tax_rate"));
        JsonKit.put(payload, "tax_price", roundGoodsAmount(taxAfter * taxRate / 100.0, goods));
        JsonKit.put(payload, "cost_price", cost);
        JsonKit.put(payload, taxBeforeKey, taxBefore);
        JsonKit.put(payload, "tax_after_price",
                first(firstField(goods, "tax_after_price"), String.valueOf(taxAfter)));
        JsonKit.put(payload, "discount_amount", roundGoodsAmount(discountAmount, goods));
        JsonKit.put(payload, "surcharge_amount", 0);
        JsonKit.put(payload, "payment_price", paymentPrice);
        JsonKit.put(payload, "purchase_number", quantity);
        JsonKit.put(payload, "total_amount", roundGoodsAmount(quantity * paymentPrice, goods));
        JsonKit.put(payload, "profit_rate_with_tax",
                paymentPrice == 0.0 ? 0.0 : profitAmount / paymentPrice * 100.0);
        JsonKit.put(payload, "profit_amount_with_tax", profitAmount);
        JsonKit.put(payload, "trade_info_list", trades);
        addWritePreconditions(order, payload, UUID.randomUUID().toString());
        return payload;
    }

    private JSONObject searchGoodsByCodes(List<String> codes, Models.Order order) throws Exception {
        return searchGoodsByCodes(codes, order, null);
    }

    /**
     * Codes are tried in order. A result whose bar_codes match the code is preferred, otherwise
     * the first result is used. Only an empty list moves on to the next code. A failed request
     * throws at once, and an empty code list ends in the not-found exception.
     */
    private JSONObject searchGoodsByCodes(List<String> codes, Models.Order order, String scope)
            throws Exception {
        GoodsSearchNotFoundException lastNotFound = null;
        for (String code : codes) {
            Map<String, String> params = ApiClient.map();
            if (order != null) {
                params.put("uid", first(order.remoteUid, order.uid));
            }
            params.put("key", code);
            params.put("rm", "barcode");
            String route = "/retailer-peihu/v1/assist/search-goods-list" + ApiClient.query(params);
            JSONObject data = scope == null ? api.get(route) : api.requestForScope("GET", route, null, null, scope);
            ApiClient.ensureSuccess(data, "Goods search failed");
            JSONArray list = JsonKit.array(data, "list");
            for (int index = 0; index < list.length(); index++) {
                JSONObject goods = JsonKit.arrayObject(list, index);
                if (goodsMatches(goods, code)) {
                    return goods;
                }
            }
            if (list.length() > 0) {
                return JsonKit.arrayObject(list, 0);
            }
            lastNotFound = new GoodsSearchNotFoundException();
        }
        if (lastNotFound != null) {
            throw lastNotFound;
        }
        throw new GoodsSearchNotFoundException();
    }

    private boolean goodsMatches(JSONObject goods, String code) {
        JSONArray barcodes = JsonKit.array(goods, "bar_codes");
        for (int index = 0; index < barcodes.length(); index++) {
            JSONObject bar = JsonKit.arrayObject(barcodes, index);
            if (Barcode.matches(JsonKit.string(bar, "code"), code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Item order outranks code order: the first non-deleted item matching any code wins.
     */
    private Models.Item findOrderItem(Models.Order order, List<String> codes) {
        if (order == null) {
            return null;
        }
        for (Models.Item item : order.items) {
            if (item.manualDeleted) {
                continue;
            }
            for (String code : codes) {
                if (scanMatches(item, code)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static Models.Item mapItem(JSONObject goods, int index, JSONArray tradeInfo,
                                       Models.Order previous) {
        Models.Item item = new Models.Item();
        item.raw = goods == null ? new JSONObject() : goods;
        item.sku = first(JsonKit.string(goods, "sku_id"), JsonKit.string(goods, "tid"),
                String.valueOf(index + 1));
        item.remoteGoodsTid = JsonKit.string(goods, "tid");
        item.lineRevision = JsonKit.string(goods, "line_revision");
        item.remoteSkuId = JsonKit.string(goods, "sku_id");
        item.remoteSpuId = JsonKit.string(goods, "spu_id");
        item.remoteStatus = JsonKit.integer(goods, 0, "status");
        // A status of -99 marks the line as deleted. A saved local_base_deleted record overrides
        // all three flags.
        item.remoteDeleted = item.remoteStatus == -99;
        item.manualDeleted = item.remoteDeleted;
        if (goods.has("local_base_deleted")) {
            item.localBaseDeleted = goods.optBoolean("local_base_deleted");
            item.remoteDeleted = goods.optBoolean("local_remote_deleted", item.remoteDeleted);
            item.manualDeleted = goods.optBoolean("local_deleted");
        }
        JSONArray removedWeights = JsonKit.array(goods, "local_removed_weights");
        for (int i = 0; i < removedWeights.length(); i++) {
            // Non-numeric entries are stored as 0.
            item.removedWeightTids.add(removedWeights.optLong(i));
        }
        item.name = itemTitle(goods);
        item.imageUrl = goodsImageUrl(goods);
        item.barcodes = itemBarcodes(goods);
        item.barcode = item.barcodes.isEmpty() ? "" : item.barcodes.get(0);
        item.remoteTradeInfoList = goodsTradeInfoList(tradeInfo, goods);
        FeeInfo goodsFee = goodsSurchargeInfo(goods, item.remoteTradeInfoList);
        // Any one of these four signals makes the line a weight item.
        boolean isWeight = "weight".equals(JsonKit.string(goods, "local_type"))
                || "metrological_revision".equals(JsonKit.string(goods, "revise_type"))
                || JsonKit.array(goods, "detail_list").length() > 0
                || hasScaleBarcode(goods);
        item.type = isWeight ? "weight" : "normal";
        item.unit = isWeight ? measurementBaseUnit(JsonKit.string(goods, "unit_symbol")) : "piece";
        item.weightInputUnit = isWeight ? inputUnit(item.unit) : "";
        item.actualValueUnit = first(firstField(goods, "actual_value_unit",
                        "measurement_unit"),
                isWeight ? JsonKit.string(goods, "unit_symbol") : "");
        item.unitValue = JsonKit.string(goods, "unit_value");
        item.actualRecordCount = JsonKit.integer(goods, -1, "actual_record_count");
        // payment_price is preferred, then tax_after_price, then 0.
        item.unitPrice = JsonKit.number(goods, JsonKit.number(goods, 0.0, "tax_after_price"), "payment_price");
        item.actualTotalAmountAvailable = goods.has("actual_total_amount")
                && !goods.isNull("actual_total_amount");
        item.actualTotalAmount = JsonKit.number(goods, 0.0, "actual_total_amount");
        item.surchargeAmount = JsonKit.number(goods, goodsFee.amount, "surcharge_amount");
        item.surchargeName = first(firstField(goods, "surcharge_name", "fee_name", "serve_name"),
                goodsFee.name);
        item.surchargeIcon = first(firstField(goods, "surcharge_icon", "service_icon",
                "icon", "image"), goodsFee.icon);
        item.directCategoryId = JsonKit.integer(goods, 0, "direct_category_id");
        item.pickGroupSort = JsonKit.integer(goods, 0, "pick_group_sort");
        item.pickSequence = JsonKit.integer(goods, 0, "pick_sequence");
        item.pickLocation = JsonKit.string(goods, "pick_location");
        item.categorySource = JsonKit.string(goods, "category_source");
        JSONArray categoryPath = JsonKit.array(goods, "category_path");
        for (int i = 0; i < categoryPath.length(); i++) {
            JSONObject source = JsonKit.arrayObject(categoryPath, i);
            Models.CategoryNode node = new Models.CategoryNode();
            node.categoryId = JsonKit.integer(source, 0, "category_id");
            node.parentId = JsonKit.integer(source, 0, "parent_id");
            node.name = first(JsonKit.string(source, "name"), JsonKit.string(source, "category_name"));
            node.level = JsonKit.integer(source, i + 1, "level");
            // Nodes without a positive category_id are dropped. When no level is given, it is the
            // 1-based position in the path.
            node.sort = JsonKit.integer(source, 0, "sort", "ranking");
            if (node.categoryId > 0) {
                item.categoryPath.add(node);
            }
        }
        if (item.directCategoryId == 0 && !item.categoryPath.isEmpty()) {
            // Falls back to the deepest node of the path.
            item.directCategoryId = item.categoryPath.get(item.categoryPath.size() - 1).categoryId;
        }

        if (isWeight) {
            item.orderedQuantity = JsonKit.number(goods, 0.0, "purchase_number");
            item.orderedUnitSpec = positiveNumber(goods, "unit_spec");
            if (item.orderedUnitSpec <= 0.0) {
                // unit_value is used when unit_spec is missing or not positive.
                item.orderedUnitSpec = positiveNumber(goods, "unit_value");
            }
            item.orderedUnitSymbol = JsonKit.string(goods, "unit_symbol");
            item.orderWeight = orderedWeight(goods, item.orderedQuantity, item.orderedUnitSpec);
            JSONArray details = JsonKit.array(goods, "detail_list");
            for (int i = 0; i < details.length(); i++) {
                Models.WeightEntry entry = weightEntryFromDetail(JsonKit.arrayObject(details, i),
                        Models.empty(item.actualValueUnit) ? item.unit : item.actualValueUnit);
                if (entry != null) {
                    item.weightEntries.add(entry);
                }
            }
            // A weight line counts as one pick. The ordered amount is held in orderWeight.
            item.orderQty = 1;
        } else {
            item.orderQty = JsonKit.integer(goods, 0, "actual_purchase_number", "purchase_number");
            item.originalOrderQty = item.orderQty;
        }
        // For each field, the local_ key is named first, then the server key, with the current
        // value as the default.
        item.pickedQty = JsonKit.integer(goods, item.pickedQty, "local_picked_qty", "picked_qty");
        item.pickedQtyExplicit = goods != null && (goods.has("picked_qty")
                || goods.optBoolean("local_picked_qty_explicit", false));
        item.shortageQty = JsonKit.integer(goods, item.shortageQty, "local_shortage_qty", "shortage_qty");
        item.originalOrderQty = JsonKit.integer(goods, item.originalOrderQty, "local_original_order_qty", "original_order_qty");
        item.partialShortageQty = JsonKit.integer(goods, item.partialShortageQty, "local_partial_shortage_qty", "partial_shortage_qty");
        item.overpickQty = JsonKit.integer(goods, item.overpickQty, "local_overpick_qty", "overpick_qty");
        JSONArray localWeights = JsonKit.array(goods, "local_weight_entries");
        // Saved local entries replace the server detail_list entries entirely, never merging with
        // them.
        if (localWeights.length() > 0) {
            item.weightEntries.clear();
            for (int i = 0; i < localWeights.length(); i++) {
                Models.WeightEntry entry = weightEntryFromLocal(JsonKit.arrayObject(localWeights, i), item.unit);
                if (entry != null) {
                    item.weightEntries.add(entry);
                }
            }
        }
        mergePickingState(item, findPreviousItem(previous, item));
        // This is set again after mergePickingState, so the final flag comes from local_deleted or
        // the server deletion state, not from whatever the merge carried over.
        item.manualDeleted = goods.has("local_deleted")
                ? goods.optBoolean("local_deleted")
                : item.remoteDeleted;
        return item;
    }

}
