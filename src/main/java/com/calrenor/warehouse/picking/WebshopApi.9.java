package com.calrenor.warehouse.picking;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {

    /**
     * Null name and icon become "", so the emptiness checks in orderSurchargeInfo hold.
     */
    private static final class FeeInfo {
        final double amount;
        final String name;
        final String icon;

        FeeInfo(double amount, String name, String icon) {
            this.amount = amount;
            this.name = name == null ? "" : name;
            this.icon = icon == null ? "" : icon;
        }
    }

    /**
     * A line with a remote goods tid is matched only by that tid. Otherwise the first previous
     * line without a tid that shares a sku id, sku, barcode or any listed barcode wins.
     */
    private static Models.Item findPreviousItem(Models.Order previous, Models.Item next) {
        if (previous == null || next == null) {
            return null;
        }
        if (!Models.empty(next.remoteGoodsTid)) {
            return PickingDrafts.findLine(previous, next.remoteGoodsTid);
        }
        for (Models.Item item : previous.items) {
            if (!Models.empty(item.remoteGoodsTid)) {
                continue;
            }
            if (same(item.remoteSkuId, next.remoteSkuId)
                    || same(item.sku, next.sku)
                    || same(item.barcode, next.barcode)) {
                return item;
            }
            for (String barcode : item.barcodes) {
                if (same(barcode, next.barcode)
                        || next.barcodes.contains(barcode)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * item is the freshly parsed line and previous is the one kept from before. Fields the new
     * payload does not set are carried over from previous.
     */
    private static void mergePickingState(Models.Item item, Models.Item previous) {
        if (item == null || previous == null) {
            return;
        }
        // A picked quantity set explicitly on the new item wins. Otherwise the remembered one and
        // its flag are kept.
        if (!item.pickedQtyExplicit) {
            item.pickedQty = previous.pickedQty;
            item.pickedQtyExplicit = previous.pickedQtyExplicit;
        }
        // shortage_qty is carried over only when the raw payload omits the key. An explicit value,
        // even 0, replaces it.
        if (!item.raw.has("shortage_qty")) {
            item.shortageQty = previous.shortageQty;
        }
        item.shortageReason = previous.shortageReason;
        // The first known original quantity is kept, so a later lowered orderQty still shows as a
        // shortage.
        int rememberedOriginal = previous.originalOrderQty > 0 ? previous.originalOrderQty : item.originalOrderQty;
        if (rememberedOriginal > 0) {
            item.originalOrderQty = rememberedOriginal;
        }
        // Example: original 5 and orderQty 3 give partialShortageQty 2 and overpickQty 0. Original
        // 3 and orderQty 5 give 0 and 2.
        if (item.originalOrderQty > 0 && item.orderQty > 0 && item.originalOrderQty != item.orderQty) {
            item.partialShortageQty = Math.max(0, item.originalOrderQty - item.orderQty);
            item.overpickQty = Math.max(0, item.orderQty - item.originalOrderQty);
        } else {
            item.partialShortageQty = previous.partialShortageQty;
            item.overpickQty = previous.overpickQty;
        }
        if (Models.empty(item.imageUrl)) {
            item.imageUrl = previous.imageUrl;
        }
        if (item.barcodes.isEmpty()) {
            item.barcodes.addAll(previous.barcodes);
        }
        if (Models.empty(item.barcode) && !item.barcodes.isEmpty()) {
            item.barcode = item.barcodes.get(0);
        }
        // The category fields are copied as one block, and only when the new item has no path.
        // This keeps sort, sequence and location consistent with that path.
        if (item.categoryPath.isEmpty() && !previous.categoryPath.isEmpty()) {
            item.directCategoryId = previous.directCategoryId;
            item.pickGroupSort = previous.pickGroupSort;
            item.pickSequence = previous.pickSequence;
            item.pickLocation = previous.pickLocation;
            item.categorySource = previous.categorySource;
            item.categoryPath.addAll(previous.categoryPath);
        }
        if (item.isWeight()) {
            // Only unsynced weighings are carried over, and each is skipped if the new item
            // already holds it by local id, remote tid or request key. This keeps them from being
            // lost or added twice.
            for (Models.WeightEntry entry : previous.weightEntries) {
                if (!entry.synced && !PickingDrafts.containsWeight(
                        item, entry.localId, entry.remoteTid, entry.requestKey)) {
                    item.weightEntries.add(copyWeightEntry(entry));
                }
            }
            item.weightInputUnit = first(item.weightInputUnit, previous.weightInputUnit);
        }
    }

    /**
     * A null source yields a blank entry rather than null.
     */
    private static Models.WeightEntry copyWeightEntry(Models.WeightEntry source) {
        Models.WeightEntry next = new Models.WeightEntry();
        if (source == null) {
            return next;
        }
        next.localId = source.localId;
        next.minorValue = source.minorValue;
        next.inputUnit = source.inputUnit;
        next.sourceBarcode = source.sourceBarcode;
        next.remoteTid = source.remoteTid;
        next.synced = source.synced;
        next.outcomeUnknown = source.outcomeUnknown;
        next.requestKey = source.requestKey;
        return next;
    }

    /**
     * Keeps trades of type 11 or 2 whose supplements match the goods by sku_id or by spu_id. An
     * empty supplement id never matches.
     */
    private static JSONArray goodsTradeInfoList(JSONArray source, JSONObject goods) {
        JSONArray result = new JSONArray();
        String skuId = JsonKit.string(goods, "sku_id");
        String spuId = JsonKit.string(goods, "spu_id");
        for (int i = 0; i < source.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(source, i);
            int type = JsonKit.integer(trade, 0, "trade_type");
            if (type != 11 && type != 2) {
                continue;
            }
            JSONObject supplements = JsonKit.object(trade, "supplements");
            String supplementSkuId = JsonKit.string(supplements, "sku_id");
            String supplementSpuId = JsonKit.string(supplements, "spu_id");
            if ((!Models.empty(supplementSkuId) && supplementSkuId.equals(skuId))
                    || (!Models.empty(supplementSpuId) && supplementSpuId.equals(spuId))) {
                // Writes the supplements object read above back onto the trade, so later readers
                // of this trade get that object.
                JsonKit.put(trade, "supplements", supplements);
                result.put(trade);
            }
        }
        return result;
    }

    /**
     * actual_value arrives in the unit named by actual_value_unit or unit and is converted to
     * minor units. Zero or negative results give null. Entries read here are marked as already
     * synced.
     */
    private static Models.WeightEntry weightEntryFromDetail(JSONObject detail, String fallbackInputUnit) {
        long minor = WeightUnits.toMinor(
                JsonKit.number(detail, 0.0, "actual_value"),
                firstField(detail, "actual_value_unit", "unit"),
                fallbackInputUnit);
        if (minor <= 0L) {
            return null;
        }
        Models.WeightEntry entry = new Models.WeightEntry();
        entry.remoteTid = JsonKit.string(detail, "tid");
        entry.minorValue = minor;
        entry.inputUnit = inputUnit(fallbackInputUnit);
        entry.synced = true;
        entry.requestKey = firstField(detail, "request_key", "operation_id");
        return entry;
    }

    /**
     * actual_value is stored in minor units already and is only rounded. synced is true only for
     * the integer 1.
     */
    private static Models.WeightEntry weightEntryFromLocal(JSONObject source, String fallbackUnit) {
        long minor = Math.round(JsonKit.number(source, 0.0, "actual_value"));
        if (minor <= 0L) {
            return null;
        }
        Models.WeightEntry entry = new Models.WeightEntry();
        entry.localId = firstField(source, "local_id", "localId");
        entry.remoteTid = firstField(source, "remote_tid", "tid");
        entry.minorValue = minor;
        entry.inputUnit = first(
                firstField(source, "input_unit", "inputUnit"),
                inputUnit(fallbackUnit));
        entry.sourceBarcode = firstField(source, "source_barcode", "sourceBarcode");
        entry.synced = JsonKit.integer(source, 0, "synced") == 1;
        entry.requestKey = firstField(source, "request_key", "idempotency_key");
        entry.outcomeUnknown = source.optBoolean("outcome_unknown", false);
        return entry;
    }

    private static double backendActualValue(Models.Item item, Models.WeightEntry entry) {
        return entry == null ? 0.0 : minorToBaseValue(entry.minorValue, item == null ? "" : item.unit);
    }

    /**
     * Minor units are hundredths when the input unit is cm and thousandths otherwise. Example:
     * 1250 gives 1.25.
     */
    private static double minorToBaseValue(long minor, String itemUnit) {
        if (minor <= 0L) {
            return 0.0;
        }
        String inputUnit = inputUnit(itemUnit);
        if ("cm".equals(inputUnit)) {
            return minor / 100.0;
        }
        return minor / 1000.0;
    }

    /**
     * The source unit is left empty, so the item unit alone decides the conversion.
     */
    private static long backendValueToMinor(String unit, double baseValue) {
        return WeightUnits.toMinor(baseValue, "", unit);
    }

    /**
     * trade_info is preferred; trade_info_list is used only when trade_info is empty.
     */
    private static JSONArray orderTradeList(JSONObject order) {
        JSONArray tradeInfo = JsonKit.array(order, "trade_info");
        return tradeInfo.length() > 0 ? tradeInfo : JsonKit.array(order, "trade_info_list");
    }

    /**
     * Entries with types -1 are skipped and duplicates are dropped. The primary barcode is added
     * last, so the first listed bar_codes entry becomes the fallback barcode in mergePickingState.
     */
    private static List<String> itemBarcodes(JSONObject goods) {
        List<String> values = new ArrayList<>();
        JSONArray barCodes = JsonKit.array(goods, "bar_codes");
        for (int i = 0; i < barCodes.length(); i++) {
            JSONObject entry = JsonKit.arrayObject(barCodes, i);
            if (JsonKit.integer(entry, 0, "types") == -1) {
                continue;
            }
            String code = JsonKit.string(entry, "code");
            if (!Models.empty(code) && !values.contains(code)) {
                values.add(code);
            }
        }
        String primary = JsonKit.first(goods, "", "bar_code", "barcode", "code");
        if (!Models.empty(primary) && !values.contains(primary)) {
            values.add(primary);
        }
        return values;
    }

    private static boolean hasScaleBarcode(JSONObject goods) {
        JSONArray barCodes = JsonKit.array(goods, "bar_codes");
        for (int i = 0; i < barCodes.length(); i++) {
            if (JsonKit.integer(JsonKit.arrayObject(barCodes, i), 0, "types") == 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * m and cm map to m, l and ml map to l, and everything else, including null, maps to kg.
     */
    private static String measurementBaseUnit(String value) {
        String unit = value == null ? "" : value.toLowerCase();
        return "m".equals(unit) || "cm".equals(unit) ? "m" : "l".equals(unit) || "ml".equals(unit) ? "l" : "kg";
    }

    /**
     * Only kg, g, l, ml, m and cm are accepted. Any other symbol, a non-positive input or a
     * non-finite product gives 0. Example: 3 × 500 g gives 1.5.
     */
    private static double orderedWeight(JSONObject goods, double quantity, double unitSpec) {
        String symbol = JsonKit.string(goods, "unit_symbol").trim().toLowerCase(Locale.ROOT);
        double value = quantity * unitSpec;
        if (quantity <= 0 || unitSpec <= 0 || Double.isNaN(value) || Double.isInfinite(value)
                || (!"kg".equals(symbol)
                && !"g".equals(symbol)
                && !"l".equals(symbol)
                && !"ml".equals(symbol)
                && !"m".equals(symbol)
                && !"cm".equals(symbol))) {
            return 0;
        }
        return weightValue(value, symbol);
    }

    private static double positiveNumber(JSONObject source, String key) {
        double value = JsonKit.number(source, 0.0, key);
        return value > 0 && !Double.isNaN(value) && !Double.isInfinite(value) ? value : 0;
    }

    /**
     * g and ml are divided by 1000 and cm by 100; any other unit is returned unchanged.
     */
    private static double weightValue(double value, String unit) {
        if (value <= 0) {
            return 0;
        }
        String normalized = unit == null ? "" : unit.toLowerCase();
        if ("g".equals(normalized) || "ml".equals(normalized)) {
            return value / 1000.0;
        }
        if ("cm".equals(normalized)) {
            return value / 100.0;
        }
        return value;
    }

    /**
     * When the product and sku titles differ, both are shown, as in "Tea / Green". The last resort
     * is "SKU " plus the sku id, the tid, or "-".
     */
    private static String itemTitle(JSONObject item) {
        String title = firstField(item, "spu_title", "spu_name", "goods_name", "name", "title");
        String skuTitle = firstField(item, "sku_title", "sku_name");
        if (!Models.empty(title) && !Models.empty(skuTitle) && !title.equals(skuTitle)) {
            return title + " / " + skuTitle;
        }
        String fallbackTitle = first(
                title,
                skuTitle,
                firstField(item, "goods_title", "product_title", "product_name"));
        return !Models.empty(fallbackTitle)
                ? fallbackTitle
                : "SKU " + first(JsonKit.string(item, "sku_id"), JsonKit.string(item, "tid"), "-");
    }

    /**
     * Top-level keys are checked first, then the nested objects in the listed order. The first
     * non-empty value wins.
     */
    private static String goodsImageUrl(JSONObject item) {
        String direct = firstField(item,
                "image_url", "imageUrl", "cover_photo", "coverPhoto", "photo",
                "image", "pic", "picture", "thumbnail", "sku_cover_photo", "goods_cover_photo",
                "sku_photo", "goods_photo", "cover", "sku_cover", "spu_cover", "goods_cover",
                "sku_image", "spu_image", "goods_image");
        if (!Models.empty(direct)) {
            return direct;
        }
        String[] nestedKeys = new String[]{"sku", "sku_info", "goods_sku", "goods", "spu", "spu_info"};
        for (String key : nestedKeys) {
            JSONObject nested = JsonKit.object(item, key);
            String url = firstField(nested,
                    "image_url", "imageUrl", "cover_photo", "coverPhoto", "photo",
                    "image", "pic", "picture", "thumbnail", "cover", "sku_cover", "spu_cover",
                    "goods_cover", "sku_image", "spu_image", "goods_image");
            if (!Models.empty(url)) {
                return url;
            }
        }
        return "";
    }

    /**
     * Sums mark_amount over type-2 trades and takes the first non-empty name and icon. The item's
     * own surcharge_amount takes precedence over the sum, which is only its default.
     */
    private static FeeInfo goodsSurchargeInfo(JSONObject item, JSONArray goodsTradeInfo) {
        double amount = 0;
        String name = "";
        String iconUrl = "";
        for (int i = 0; i < goodsTradeInfo.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(goodsTradeInfo, i);
            if (JsonKit.integer(trade, 0, "trade_type") != 2) {
                continue;
            }
            amount += JsonKit.number(trade, 0.0, "mark_amount");
            if (Models.empty(name)) {
                name = surchargeNameFromTrade(trade);
            }
            if (Models.empty(iconUrl)) {
                iconUrl = surchargeIconFromTrade(trade);
            }
        }
        amount = JsonKit.number(item, amount, "surcharge_amount");
        return new FeeInfo(amount, name, iconUrl);
    }

    /**
     * Considers only order-level type-2 trades, meaning those with no sku_id or spu_id. The first
     * trade whose sign matches the serve type is returned with its own amount. Failing that, the
     * first such trade is used, with the order's surcharge_amount taking precedence over its
     * amount.
     */
    private static FeeInfo orderSurchargeInfo(JSONObject order, JSONArray source, String serveType) {
        String expectedSign = "pickup".equals(serveType) ? "self_pickup" : "express";
        FeeInfo sameTypeWithoutAmount = new FeeInfo(0, "", "");
        for (int i = 0; i < source.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(source, i);
            if (JsonKit.integer(trade, 0, "trade_type") != 2) {
                continue;
            }
            JSONObject supplements = JsonKit.object(trade, "supplements");
            if (!Models.empty(JsonKit.string(supplements, "sku_id"))
                    || !Models.empty(JsonKit.string(supplements, "spu_id"))) {
                continue;
            }
            FeeInfo info = new FeeInfo(
                    JsonKit.number(trade, 0.0, "mark_amount"),
                    surchargeNameFromTrade(trade),
                    surchargeIconFromTrade(trade));
            String sign = firstField(supplements, "sign", "types", "serve_sign");
            if (!Models.empty(expectedSign) && expectedSign.equals(sign)) {
                return info;
            }
            // The fallback slot stays open while it holds no amount, name or icon. A trade with
            // all three empty can therefore be replaced by a later one.
            if (sameTypeWithoutAmount.amount == 0 && Models.empty(sameTypeWithoutAmount.name)
                    && Models.empty(sameTypeWithoutAmount.icon)) {
                sameTypeWithoutAmount = info;
            }
        }
        return new FeeInfo(
                JsonKit.number(order, sameTypeWithoutAmount.amount, "surcharge_amount"),
                sameTypeWithoutAmount.name,
                sameTypeWithoutAmount.icon);
    }

    /**
     * Rebuilds each stored trade for the picked quantity. purchase_number is overwritten with
     * actualQty, and mark_amount is scaled from the stored purchase_number. That stored number
     * falls back to orderQty, or to at least 1, only when the supplement lacks it.
     */
    private static JSONArray buildExistingTradeInfoList(Models.Item item, String orderTid, int actualQty) {
        JSONArray existing = item != null && item.remoteTradeInfoList != null
                ? item.remoteTradeInfoList
                : new JSONArray();
        JSONArray next = new JSONArray();

        for (int i = 0; i < existing.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(existing, i);
            JSONObject supplement = parseObject(trade.opt("supplements"));
            double sourceQty = JsonKit.number(
                    supplement,
                    item != null && item.orderQty > 0 ? item.orderQty : Math.max(1, actualQty),
                    "purchase_number");
            JSONObject nextSupplement = copyObject(supplement);
            JsonKit.put(nextSupplement, "purchase_number", actualQty);
            JsonKit.put(nextSupplement, "sku_id", payloadNumber(first(JsonKit.string(supplement, "sku_id"), item == null ? "" : item.remoteSkuId, "0")));
            JsonKit.put(nextSupplement, "spu_id", payloadNumber(first(JsonKit.string(supplement, "spu_id"), item == null ? "" : item.remoteSpuId, "0")));
            if (!Models.empty(JsonKit.string(trade, "tid"))) {
                JsonKit.put(nextSupplement, "tid", payloadNumber(JsonKit.string(trade, "tid")));
            }
            if (!Models.empty(JsonKit.string(trade, "trade_type"))) {
                JsonKit.put(nextSupplement, "trade_type", payloadNumber(JsonKit.string(trade, "trade_type")));
            }

            JSONObject payload = new JSONObject();
            // A missing tid is sent as 0 and a missing trade_type as 11.
            JsonKit.put(payload, "tid", payloadNumber(JsonKit.first(trade, "0", "tid")));
            JsonKit.put(payload, "order_id", payloadNumber(orderTid));
            JsonKit.put(payload, "trade_type", payloadNumber(JsonKit.first(trade, "11", "trade_type")));
            JsonKit.put(payload, "linkage_id", payloadNumber(JsonKit.first(trade, "0", "linkage_id")));
            JsonKit.put(payload, "mark_amount", scaledMarkAmount(trade.opt("mark_amount"), sourceQty, actualQty));
            JsonKit.put(payload, "supplements", nextSupplement);
            next.put(payload);
        }

        return next;
    }

    /**
     * Builds at most one discount trade (type 11), using only the first entry of discount_list. It
     * returns an empty array when there is no discount, when no_discount is "on", or when the unit
     * discount works out to 0.
     */
    private static JSONArray buildSearchedGoodsTradeInfoList(JSONObject item, String orderTid, int actualQty) {
        JSONArray discountList = JsonKit.array(item, "discount_list");
        JSONObject discount = discountList.length() > 0
                ? JsonKit.arrayObject(discountList, 0)
                : new JSONObject();
        if (discount.length() == 0
                || "on".equals(JsonKit.string(item, "no_discount"))) {
            return new JSONArray();
        }

        double lineUnitDiscount = discountUnitAmount(item, discount);
        if (lineUnitDiscount == 0) {
            return new JSONArray();
        }

        JSONObject discountSigns = parseObject(discount.opt("signs"));
        if (discountSigns.length() == 0) {
            // Default signs for a simple discount without rules
            discountSigns = new JSONObject();
            JsonKit.put(discountSigns, "types", 0);
            JsonKit.put(discountSigns, "condition", 0);
            JsonKit.put(discountSigns, "items", new JSONArray());
            JsonKit.put(discountSigns, "resultant", new JSONArray());
            JsonKit.put(discountSigns, "exclude", new JSONArray());
        }
        JSONObject supplements = new JSONObject();
        JsonKit.put(supplements, "modes", 0);
        JsonKit.put(supplements, "types", payloadNumber(JsonKit.first(discount, "0", "types")));
        JsonKit.put(supplements, "signs", discountSigns);
        JsonKit.put(supplements, "effect", JsonKit.string(discount, "effect"));
        JsonKit.put(supplements, "sku_id", payloadNumber(JsonKit.first(item, "0", "sku_id")));
        JsonKit.put(supplements, "spu_id", payloadNumber(JsonKit.first(item, "0", "spu_id")));
        JsonKit.put(supplements, "plan_name", JsonKit.string(discount, "plan_name"));
        JsonKit.put(supplements, "discount_mode", payloadNumber(JsonKit.first(discount, "0", "discount_mode")));
        JsonKit.put(supplements, "discount_value", JsonKit.string(discount, "discount_value"));
        JsonKit.put(supplements, "activity_time", payloadNumber(JsonKit.first(discount, "0", "activity_time")));
        JsonKit.put(supplements, "validity_time", payloadNumber(JsonKit.first(discount, "0", "validity_time")));
        JsonKit.put(supplements, "purchase_number", actualQty);

        JSONObject trade = new JSONObject();
        JsonKit.put(trade, "tid", 0);
        JsonKit.put(trade, "order_id", payloadNumber(orderTid));
        JsonKit.put(trade, "trade_type", 11);
        JsonKit.put(trade, "linkage_id", payloadNumber(JsonKit.first(item, "0", "currency_id")));
        // Example: 3 units at a unit discount of 2.5 give a mark_amount of 7.5, rounded to
        // currency_digit places.
        JsonKit.put(trade, "mark_amount", roundGoodsAmount(actualQty * lineUnitDiscount, item));
        JsonKit.put(trade, "supplements", supplements);

        JSONArray output = new JSONArray();
        output.put(trade);
        return output;
    }

    /**
     * Numbers pass through unchanged. A text of digits becomes a Long, other finite decimals
     * become a Double, and anything else is returned as it came. Examples: "12" gives 12L and
     * "1.50" gives 1.5. "NaN", "abc" and a digit string too long for a long stay as the original
     * text.
     */
    private static Object payloadNumber(Object value) {
        if (value instanceof Number) {
            return value;
        }
        String text = value == null ? "" : String.valueOf(value).trim();
        if (text.length() == 0) {
            return value;
        }
        try {
            if (text.matches("-?\\d+")) {
                return Long.parseLong(text);
            }
            double parsed = Double.parseDouble(text);
            return Double.isFinite(parsed) ? parsed : value;
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Scales the amount by actualQty / sourceQty. If the original amount is whole, the result is
     * rounded to a whole number; otherwise it is rounded to 4 decimals. Example: 300 for 4 units,
     * picked 3, gives 225; 2.5 for 3 units, picked 2, gives 1.6667. An amount that cannot be
     * parsed, or a sourceQty of zero or less, is returned unscaled through payloadNumber.
     */
    private static Object scaledMarkAmount(Object original, double sourceQty, int actualQty) {
        double amount;
        try {
            amount = Double.parseDouble(String.valueOf(original));
        } catch (Exception ignored) {
            return payloadNumber(original);
        }
        if (!Double.isFinite(amount) || sourceQty <= 0) {
            return payloadNumber(original);
        }
        double value = amount / sourceQty * actualQty;
        if (isWholeNumber(amount)) {
            return Math.round(value);
        }
        return Math.round(value * 10000.0) / 10000.0;
    }

    /**
     * Mode 1 treats discount_value as a percent of tax_after_price; mode 2 treats it as a fixed
     * amount per unit. Example: price 12.50 with 20 in mode 1 gives 2.5. Any other mode gives 0,
     * which suppresses the trade.
     */
    private static double discountUnitAmount(JSONObject item, JSONObject discount) {
        double salePrice = JsonKit.number(item, 0.0, "tax_after_price");
        double discountValue = JsonKit.number(discount, 0.0, "discount_value");
        int discountMode = JsonKit.integer(discount, 0, "discount_mode");
        if (discountMode == 1) {
            return roundGoodsAmount(salePrice * discountValue / 100.0, item);
        }
        if (discountMode == 2) {
            return roundGoodsAmount(discountValue, item);
        }
        return 0;
    }

    /**
     * A negative currency_digit counts as 0. Example: 3.14159 with 2 digits gives 3.14.
     */
    private static double roundGoodsAmount(double value, JSONObject item) {
        int digits = Math.max(0, JsonKit.integer(item, 0, "currency_digit"));
        double factor = Math.pow(10, digits);
        return Math.round(value * factor) / factor;
    }

    /**
     * A tolerance of 1e-7 absorbs floating-point error from parsing.
     */
    private static boolean isWholeNumber(double value) {
        return Math.abs(value - Math.rint(value)) < 0.0000001;
    }

    private static String surchargeNameFromTrade(JSONObject trade) {
        JSONObject supplements = JsonKit.object(trade, "supplements");
        return firstField(supplements,
                "plan_name", "fee_name", "name", "title", "label", "serve_name");
    }

    private static String surchargeIconFromTrade(JSONObject trade) {
        JSONObject supplements = JsonKit.object(trade, "supplements");
        return firstField(supplements,
                "icon", "service_icon", "surcharge_icon", "image");
    }

    /**
     * Sources are tried in order: the line's own trades, the order's surcharge_trade_info_list,
     * then the order's trade list. The first one with any type-2 trade is used.
     */
    private static JSONArray cachedSurchargeTrades(JSONArray sourceTradeInfoList, JSONObject order) {
        JSONArray direct = onlySurchargeTrades(sourceTradeInfoList);
        if (direct.length() > 0) {
            return direct;
        }
        direct = onlySurchargeTrades(JsonKit.array(order, "surcharge_trade_info_list"));
        if (direct.length() > 0) {
            return direct;
        }
        return onlySurchargeTrades(orderTradeList(order));
    }

    private static JSONArray onlySurchargeTrades(JSONArray source) {
        JSONArray surcharge = new JSONArray();
        if (source == null) {
            return surcharge;
        }
        for (int i = 0; i < source.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(source, i);
            if (JsonKit.integer(trade, 0, "trade_type") == 2) {
                surcharge.put(trade);
            }
        }
        return surcharge;
    }
}
