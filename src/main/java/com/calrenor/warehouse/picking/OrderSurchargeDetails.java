/*
 * Builds the surcharge breakdown of an order from its raw JSON, turning trade entries of type 2
 * with a nonzero mark_amount into order-level or SKU-level fee rows. from() reads the order's
 * stored totals and scans order-level trade arrays under several fallback keys. Only if that pass
 * yields no SKU-level row does it scan each live item's own trade lists. One set of seen trade ids
 * is shared by both passes, and at the end each row list is summed against its stored total to
 * flag whether the breakdown is complete.
 */
package com.calrenor.warehouse.picking;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extracts order-level and SKU-level surcharge rows from order and goods traversal.
 */
final class OrderSurchargeDetails {
    final List<Fee> orderFees = new ArrayList<>();
    final List<Fee> goodsFees = new ArrayList<>();
    BigDecimal orderTotal = BigDecimal.ZERO;
    BigDecimal goodsTotal = BigDecimal.ZERO;
    /**
     * Set only at the end of from(): true when the summed order fees lie within 0.01 of
     * orderTotal.
     */
    boolean orderDetailsComplete;
    boolean goodsDetailsComplete;

    /**
     * Adds the stored totals, not the summed fee rows, so it holds even when a breakdown is
     * incomplete.
     */
    BigDecimal total() {
        return orderTotal.add(goodsTotal);
    }

    static OrderSurchargeDetails from(Models.Order order, String languageCode) {
        OrderSurchargeDetails details = new OrderSurchargeDetails();
        if (order == null) return details;
        details.orderTotal = decimal(order.surchargeAmount);
        details.goodsTotal = decimal(order.goodsSurchargeAmount);
        JSONArray orderTrades = JsonKit.array(order.raw, "trade_info");
        // The keys are tried in order and the first non-empty array wins; later keys are ignored.
        if (orderTrades.length() == 0) orderTrades = JsonKit.array(order.raw, "trade_info_list");
        if (orderTrades.length() == 0) {
            orderTrades = JsonKit.array(order.raw, "surcharge_trade_info_list");
        }
        Set<String> seenTrades = new HashSet<>();
        for (int index = 0; index < orderTrades.length(); index++) {
            JSONObject trade = JsonKit.arrayObject(orderTrades, index);
            if (JsonKit.integer(trade, 0, "trade_type") != 2) continue;
            JSONObject supplements = JsonKit.object(trade, "supplements");
            // A positive numeric sku_id marks the trade as goods-level; a missing or non-numeric
            // sku_id reads as 0.0, so the fee goes to orderFees.
            boolean goodsLevel = JsonKit.number(supplements, 0.0, "sku_id") > 0.0;
            Fee fee = fee(trade, languageCode);
            // fee() runs before newTrade, so a zero-amount trade never claims its tid in
            // seenTrades.
            if (fee == null || !newTrade(trade, seenTrades)) continue;
            if (goodsLevel) {
                String skuId = JsonKit.string(supplements, "sku_id");
                for (Models.Item item : order.items) {
                    if (skuId.equals(item.remoteSkuId)) {
                        fee.product = item.name;
                        break;
                    }
                }
                // Used when no item's remoteSkuId matches, e.g. sku_id 123 gives "SKU: 123".
                if (Models.empty(fee.product)) fee.product = "SKU: " + skuId;
                details.goodsFees.add(fee);
            } else {
                details.orderFees.add(fee);
            }
        }
        // Item lists are a fallback rather than an addition, and seenTrades still drops any tid
        // already taken from the order level.
        if (details.goodsFees.isEmpty()) {
            for (Models.Item item : order.items) {
                if (item.manualDeleted || item.remoteDeleted || item.remoteStatus == -99) continue;
                JSONArray itemTrades = item.remoteTradeInfoList;
                // The item's remoteTradeInfoList is kept only if it holds a type-2 entry;
                // otherwise the raw keys are tried.
                if (!hasSurcharge(itemTrades)) {
                    itemTrades = JsonKit.array(item.raw, "surcharge_trade_info_list");
                    if (itemTrades.length() == 0) {
                        itemTrades = JsonKit.array(item.raw, "trade_info", "trade_info_list");
                    }
                }
                for (int index = 0; index < itemTrades.length(); index++) {
                    JSONObject trade = JsonKit.arrayObject(itemTrades, index);
                    if (JsonKit.integer(trade, 0, "trade_type") != 2) continue;
                    Fee fee = fee(trade, languageCode);
                    if (fee == null || !newTrade(trade, seenTrades)) continue;
                    fee.product = item.name;
                    details.goodsFees.add(fee);
                }
            }
        }
        details.orderDetailsComplete = matches(details.orderFees, details.orderTotal);
        details.goodsDetailsComplete = matches(details.goodsFees, details.goodsTotal);
        return details;
    }

    private static boolean hasSurcharge(JSONArray trades) {
        if (trades == null) return false;
        for (int index = 0; index < trades.length(); index++) {
            if (JsonKit.integer(JsonKit.arrayObject(trades, index), 0, "trade_type") == 2) return true;
        }
        return false;
    }

    private static boolean newTrade(JSONObject trade, Set<String> seenTrades) {
        String tradeId = JsonKit.string(trade, "tid");
        // Trades with no tid or tid "0" always count as new and are never deduplicated; for other
        // ids Set.add returns false on a repeat.
        return Models.empty(tradeId) || "0".equals(tradeId) || seenTrades.add(tradeId);
    }

    private static Fee fee(JSONObject trade, String languageCode) {
        BigDecimal amount = decimal(trade.opt("mark_amount"));
        // A missing or unparsable mark_amount becomes zero through decimal(), and the trade is
        // dropped.
        if (amount.signum() == 0) return null;
        JSONObject supplements = JsonKit.object(trade, "supplements");
        Fee fee = new Fee();
        fee.amount = amount;
        // The first key whose localized value is non-empty names the fee; if none is, the name
        // stays empty.
        for (String key : new String[]{"plan_name", "fee_name", "name", "title", "serve_name", "serve_sign"}) {
            fee.name = localized(supplements.opt(key), languageCode);
            if (!Models.empty(fee.name)) break;
        }
        fee.icon = JsonKit.first(supplements, "", "icon", "service_icon", "surcharge_icon", "image");
        if (supplements.has("purchase_number") && !supplements.isNull("purchase_number")) {
            // For example, 10.0 strips to 1E+1 and prints as "10", while "2.50" prints as "2.5".
            fee.quantity = decimal(supplements.opt("purchase_number")).stripTrailingZeros().toPlainString();
        }
        if (supplements.has("unit_price") && !supplements.isNull("unit_price")) {
            fee.unitPrice = decimal(supplements.opt("unit_price")).stripTrailingZeros().toPlainString();
        }
        return fee;
    }

    /**
     * Plain values come back trimmed. JSON objects, and strings that parse as JSON, are read as
     * language maps, and a string starting with "{" that fails to parse gives "".
     */
    private static String localized(Object value, String languageCode) {
        if (value == null || value == JSONObject.NULL) return "";
        JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
        String text = String.valueOf(value).trim();
        if (object == null && text.startsWith("{")) {
            try {
                object = new JSONObject(text);
            } catch (Exception ignored) {
                return "";
            }
        }
        if (object == null) return text;
        // "zh-CN" reduces to "zh" and null defaults to "zh"; the full code is looked up before the
        // base language.
        String language = languageCode == null ? "zh" : languageCode.split("[-_]")[0];
        String localizedText = JsonKit.first(object, "", languageCode, language);
        if (Models.empty(localizedText) && "zh".equals(language)) {
            localizedText = JsonKit.first(object, "", "zh-cn", "zh-CN", "zh-Hans");
        }
        // After the fixed fallback keys, the first non-empty value of any key is taken in
        // iteration order.
        if (Models.empty(localizedText)) localizedText = JsonKit.first(object, "", "default", "hu", "zh", "zh-cn", "en");
        if (!Models.empty(localizedText)) return localizedText;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            localizedText = JsonKit.string(object, keys.next());
            if (!Models.empty(localizedText)) return localizedText;
        }
        return "";
    }

    private static boolean matches(List<Fee> fees, BigDecimal expectedTotal) {
        BigDecimal total = BigDecimal.ZERO;
        for (Fee fee : fees) total = total.add(fee.amount);
        // The tolerance applies in either direction: fees 3.00 and 2.00 against a total of 5.01
        // differ by 0.01 and count as complete, and an empty list matches a zero total.
        return total.subtract(expectedTotal).abs().compareTo(new BigDecimal("0.01")) <= 0;
    }

    private static BigDecimal decimal(Object value) {
        try {
            // A null value becomes the text "null", which fails to parse and yields zero.
            return new BigDecimal(String.valueOf(value));
        } catch (Exception ignored) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * One display row, whose text fields default to "" so readers need no null checks.
     */
    static final class Fee {
        String name = "";
        String icon = "";
        String product = "";
        String quantity = "";
        String unitPrice = "";
        BigDecimal amount = BigDecimal.ZERO;
    }
}
