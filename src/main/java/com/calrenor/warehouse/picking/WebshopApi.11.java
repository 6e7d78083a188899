package com.calrenor.warehouse.picking;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {
    static final class OrderPage {
        final List<Models.Order> orders = new ArrayList<>();
        /**
         * -1 until a total is assigned.
         */
        int total = -1;
        String serverToday = "";
    }
    static final class WorkbenchSummary {
        int pending;
        int active;
        int cancelled;
        int completed;
        boolean stale;
        String asOfTime = "";
        String scope = "";
        final Map<String, Integer> counts = new LinkedHashMap<>();
        final List<Models.Order> recent = new ArrayList<>();
    }

    static final class DailySummary {
        boolean aggregateComplete;
        long endExclusive;
        long generatedAt;
        int inferredTimeCount;
        int loadedCompletedCount;
        int missingTimeCount;
        boolean ordersTruncated;
        long startInclusive;
        boolean truncated;
        String businessDate = "";
        String dateFrom = "";
        String dateTo = "";
        String asOfTime = "";
        String timeZone = "Europe/Budapest";
        /**
         * -1 until a count is assigned.
         */
        int totalCompletedCount = -1;
        final DailyBucket total = new DailyBucket();
        final DailyBucket cash = new DailyBucket();
        final DailyBucket card = new DailyBucket();
        final DailyBucket online = new DailyBucket();
        final DailyBucket unclassified = new DailyBucket();
        final List<Models.Order> orders = new ArrayList<>();
    }

    private static final class LegacyDailySummaryException extends Exception {
    }

    static final class DailyBucket {
        double amount;
        int orderCount;
    }

    private static final class CompletionMoment {
        long epochSeconds;
        boolean inferred;
    }

    static final class DraftReadException extends Exception {
        final String problem;

        DraftReadException(String problem) {
            // The message carries a "PickingDraftRead:" prefix, while problem keeps the bare text.
            super("PickingDraftRead:" + problem);
            this.problem = problem;
        }
    }

    private static final class GoodsSearchNotFoundException extends Exception {
        GoodsSearchNotFoundException() {
            super("No backend product found for this barcode");
        }
    }

    static final class CalibrationResult {
        int logId;
        int beforeQuantity;
        int afterQuantity;
        int diff;
        boolean negativeWarning;
    }

    static final class CalibrationHistory {
        int total;
        final List<CalibrationRecord> records = new ArrayList<>();
    }

    static final class CalibrationRecord {
        int id;
        int warehouseId;
        int spuId;
        int skuId;
        int beforeQuantity;
        int afterQuantity;
        int diff;
        String remark = "";
        String createdAt = "";
        int platformUserId;
    }

    static final class AddGoodsQuote {
        final String barcode;
        final String orderId;
        final String apiIdentity;
        final String actorId;
        final String orderRevision;
        final String scope;
        private final int expectedStatus;
        private final boolean workflowContractAvailable;
        final boolean isExistingRevision;
        private final String existingLineTid;
        private final String existingLineRevision;
        private final String existingSkuId;
        private final int existingQuantity;
        private final String frozenGoodsJson;
        final boolean isWeight;
        final String unitSymbol;
        final double defaultUnitSpec;
        private final Map<Double, String> unitDecimals;
        final List<Double> allowedUnitSpecs;

        private AddGoodsQuote(String barcode, String orderId, String scope, String actorId, String orderRevision,
                              int expectedStatus, boolean workflowContractAvailable,
                              JSONObject goods, Models.Item existing) throws Exception {
            this.barcode = barcode;
            this.orderId = orderId;
            this.scope = scope;
            // apiIdentity always equals scope.
            this.apiIdentity = scope;
            this.actorId = actorId;
            this.orderRevision = orderRevision;
            this.expectedStatus = expectedStatus;
            this.workflowContractAvailable = workflowContractAvailable;
            this.isExistingRevision = existing != null;
            // Without an existing line these fields default to "" and 0.
            this.existingLineTid = existing == null ? "" : existing.remoteGoodsTid;
            this.existingLineRevision = existing == null ? "" : existing.lineRevision;
            this.existingSkuId = existing == null ? "" : existing.remoteSkuId;
            this.existingQuantity = existing == null ? 0 : existing.orderQty;
            this.frozenGoodsJson = goods == null ? "" : goods.toString();
            // The product is re-parsed from the frozen JSON string, so later changes to the
            // caller's goods object cannot alter this quote.
            JSONObject product = goods == null ? new JSONObject() : new JSONObject(frozenGoodsJson);
            // Weighing applies only to new lines; a quote for an existing line is never treated as
            // weighed, even if the product has "is_weigh" set to 1.
            this.isWeight = !isExistingRevision && JsonKit.integer(product, 0, "is_weigh") == 1;
            // Keeps the unit options in insertion order.
            Map<Double, String> decimals = new LinkedHashMap<>();
            if (isWeight) {
                Object symbol = product.opt("unit_symbol");
                if (!(symbol instanceof String) || Models.empty((String) symbol)) {
                    throw new Exception("PickingUnitInvalid");
                }
                this.unitSymbol = (String) symbol;
                // The default unit spec is inserted first, so it always leads allowedUnitSpecs; a
                // missing or unreadable default rejects the quote.
                BigDecimal defaultSpec = addUnitDecimal(product.opt("unit_value"));
                if (defaultSpec == null) throw new Exception("PickingUnitInvalid");
                this.defaultUnitSpec = defaultSpec.doubleValue();
                putAddUnitOption(decimals, defaultSpec);
                JSONObject extension = JsonKit.object(product, "extension");
                JSONArray units = JsonKit.array(extension, "unit_options");
                for (int index = 0; index < units.length(); index++) {
                    BigDecimal spec = addUnitDecimal(units.opt(index));
                    // Unreadable entries in "unit_options" are skipped silently instead of failing
                    // the quote.
                    if (spec != null) putAddUnitOption(decimals, spec);
                }
            } else {
                this.unitSymbol = "";
                // Non-weighed and existing lines have no unit options.
                this.defaultUnitSpec = 0d;
            }
            this.unitDecimals = Collections.unmodifiableMap(decimals);
            this.allowedUnitSpecs = Collections.unmodifiableList(new ArrayList<>(decimals.keySet()));
        }
    }

    static final class WarehouseStock {
        int warehouseId;
        String warehouseName = "";
        int warehouseState;
        int skuId;
        int spuId;
        int quantity;
        long modifiedTime;

        boolean isSummary() {
            // Warehouse id 0 marks the summary row rather than a real warehouse.
            return warehouseId == 0;
        }

        boolean isEnabled() {
            // Needs state 1 and a real warehouse; the summary row is never enabled.
            return warehouseState == 1 && !isSummary();
        }
    }

    static final class DeliveryNotification {
        boolean requested;
        boolean emailSent;
        boolean emailSkipped;
        boolean present;
        String status = "";
        String failureReason = "";
    }

    private static final String[] CONTACT_TEXT_KEYS = {
            "fee_name", "title", "label", "content", "text", "value", "order_mode", "order_modes",
            "order_mode_name", "order_modes_name", "settlement_info", "settlement_text",
            "settlement_label", "delivery_info", "shipping_info", "appellation",
            "contact", "customer", "buyer", "member", "user"
    };

    private static String phoneContact(JSONObject goodsOrder, JSONArray trades, Models.Order existing) {
        // When "modes" is missing the order takes the non-pickup path (default 1); only mode 2 is
        // read from pickup trades alone.
        int mode = JsonKit.integer(goodsOrder, 1, "modes");
        if (mode == 2) {
            String pickup = null;
            JSONArray pickupTrades = pickupContactTrades(trades);
            // Pickup orders only use the pickup trades' phone; conflicting
            // phones yield no phone at all.
            for (int i = 0; i < pickupTrades.length(); i++) {
                JSONObject supplement = JsonKit.object(
                        JsonKit.arrayObject(pickupTrades, i), "supplements");
                String value = JsonKit.string(supplement, "telephone");
                // A pickup trade with an empty or missing telephone also counts as a conflicting
                // value, so one such trade next to a trade with a phone yields "".
                if (pickup != null && !pickup.equals(value)) return "";
                pickup = value;
            }
            return pickup == null ? "" : pickup;
        }
        List<JSONObject> sources = contactSources(goodsOrder, trades);
        // "user_name" and "name" are listed last and only win when their value passes
        // looksLikePhone.
        String stored = firstPhoneValue(sources,
                "customer", "telephone", "phone", "mobile", "tel", "user_phone",
                "customer_phone", "member_phone", "buyer_phone", "client_phone",
                "principal_phone", "contact_phone",
                "receiver_phone", "recipient_phone", "consignee_phone", "pickup_phone",
                "shipping_phone", "delivery_phone", "billing_phone", "invoice_phone",
                "recipient_telephone", "receiver_telephone", "pickup_telephone",
                "user_name", "name");
        String textContact = firstContactPhoneValue(sources, CONTACT_TEXT_KEYS);
        String preserved = existing == null ? "" : cleanText(existing.phone);
        // Priority is a phone-like value under the listed keys, then a phone found inside
        // "/"-separated text, then the phone already stored on the existing order.
        return first(stored, textContact, preserved);
    }

    /**
     * Copies only the self-pickup sign and telephone of the self-pickup trades.
     */
    private static JSONArray pickupContactTrades(JSONArray rawTrades) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rawTrades.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(rawTrades, i);
            JSONObject supplements = JsonKit.object(trade, "supplements");
            // Both trade_type 2 and the "self_pickup" sign are required; every other trade is
            // dropped.
            if (JsonKit.integer(trade, 0, "trade_type") != 2
                    || !"self_pickup".equals(JsonKit.string(supplements, "sign"))) continue;
            // Fresh objects are built so that only the sign and telephone reach the phone lookup.
            JSONObject safeSupplements = new JSONObject();
            JsonKit.put(safeSupplements, "sign", "self_pickup");
            JsonKit.put(safeSupplements, "telephone", JsonKit.string(supplements, "telephone"));
            JSONObject safe = new JSONObject();
            JsonKit.put(safe, "trade_type", 2);
            JsonKit.put(safe, "supplements", safeSupplements);
            out.put(safe);
        }
        return out;
    }

    private static String customerOrderNote(JSONObject goodsOrder) {
        return firstField(goodsOrder,
                // Only customer-side remark fields are read.
                "remarks",
                "customer_remarks", "customer_remark", "customer_note", "customer_message",
                "buyer_remarks", "buyer_remark", "buyer_note", "buyer_message",
                "member_remarks", "member_remark", "user_remarks", "user_remark",
                "client_remarks", "client_remark", "order_remarks", "order_remark");
    }

    private static List<JSONObject> contactSources(JSONObject goodsOrder, JSONArray trades) {
        List<JSONObject> result = new ArrayList<>();
        pushContactSource(result, goodsOrder);
        if (trades != null) for (int i = 0; i < trades.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(trades, i);
            // Order matters: the order comes first and each trade before its supplements, so
            // earlier sources win in every first*Value lookup.
            pushContactSource(result, trade);
            pushContactSource(result, trade.opt("supplements"));
        }
        // Sources added here are scanned as well, so nested objects under the
        // address keys are collected too.
        for (int index = 0; index < result.size(); index++) {
            JSONObject source = result.get(index);
            for (String key : ADDRESS_NESTED_KEYS) {
                if (source.has(key)) pushContactSource(result, source.opt(key));
            }
        }
        return result;
    }

    private static void pushContactSource(List<JSONObject> result, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            // Empty objects are skipped, and an object equal to one already collected (same
            // instance or same JSON text) is added only once.
            if (object.length() > 0 && !containsObject(result, object)) result.add(object);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) pushContactSource(result, array.opt(i));
        } else {
            String text = cleanText(value);
            // Text holding JSON is parsed and collected; text that fails to parse is ignored.
            if (text.startsWith("{")) try {
                pushContactSource(result, new JSONObject(text));
            } catch (Exception ignored) {
            }
            else if (text.startsWith("[")) try {
                pushContactSource(result, new JSONArray(text));
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean containsObject(List<JSONObject> values, JSONObject value) {
        String json = value.toString();
        for (JSONObject item : values)
            if (item == value || item.toString().equals(json)) return true;
        return false;
    }

    private static String composeAddress(List<JSONObject> sources) {
        String postalCode = firstAddressValue(sources, "zip_code", "postal_code", "postcode", "zip");
        String city = firstAddressValue(sources, "city_name", "city", "town", "settlement");
        String streetName = firstAddressValue(sources, "street_name", "street", "road_name", "road", "public_place", "public_place_name", "place_name", "street_line", "address_line1", "line1");
        String addressText = firstAddressValue(sources, "address", "address_line", "address1", "line", "location");
        String streetNumber = firstAddressValue(sources, "house_number", "house_no", "street_number", "address_number", "door_number", "door_no", "number");
        // Without a street name the whole address text is used; with one, the house number is
        // preferred over the address text.
        String streetLine = !Models.empty(streetName) ? joinUnique(new String[]{streetName, first(streetNumber, addressText)}, ", ") : addressText;
        // Example: postal code "1051", city "Budapest", street "Fő utca", number "5" give "1051 -
        // Budapest, Fő utca, 5".
        return joinUnique(new String[]{joinUnique(new String[]{postalCode, city}, " - "), streetLine}, ", ");
    }

    private static String firstAddressValue(List<JSONObject> sources, String... keys) {
        for (JSONObject source : sources) {
            for (String key : keys) {
                // Source order outranks key order: any listed key in an earlier source beats every
                // key in a later one.
                String value = cleanText(JsonKit.string(source, key));
                if (!Models.empty(value) && isAddressText(value)) return value;
            }
        }
        return "";
    }

    private static String firstPhoneValue(List<JSONObject> sources, String... keys) {
        for (JSONObject source : sources) {
            for (String key : keys) {
                String value = cleanText(JsonKit.string(source, key));
                if (!Models.empty(value) && looksLikePhone(value)) return value;
            }
        }
        return "";
    }

    private static String firstContactTextValue(List<JSONObject> sources, String... keys) {
        for (JSONObject source : sources) {
            for (String key : keys) {
                String value = cleanText(JsonKit.string(source, key));
                // Only values with at least two "/"-separated parts are parsed.
                if (Models.empty(value) || splitContactParts(value).size() < 2) continue;
                String address = addressFromContactText(value);
                if (!Models.empty(address)) return address;
            }
        }
        return "";
    }

    private static String firstContactPhoneValue(List<JSONObject> sources, String... keys) {
        for (JSONObject source : sources) {
            for (String key : keys) {
                String value = cleanText(JsonKit.string(source, key));
                if (Models.empty(value) || splitContactParts(value).size() < 2) continue;
                String phone = phoneFromContactText(value);
                if (!Models.empty(phone)) return phone;
            }
        }
        return "";
    }

    private static String addressFromContactText(String value) {
        List<String> parts = splitContactParts(value);
        // The first part is never taken as an address, e.g. "Name / 0612345678 / Main street 5"
        // yields "Main street 5".
        for (int index = 0; index < parts.size(); index++) {
            String part = parts.get(index);
            if (looksLikeEmail(part) || looksLikePhone(part) || looksLikeUid(part)
                    || looksLikeFulfillmentLabel(part) || index < 1
                    || !isAddressText(part)) continue;
            return part;
        }
        return "";
    }

    private static String phoneFromContactText(String value) {
        for (String part : splitContactParts(value)) {
            if (looksLikePhone(part)) return part;
        }
        return "";
    }

    private static List<String> splitContactParts(String value) {
        List<String> result = new ArrayList<>();
        // The spaces around "/" are optional, so "12/A" also splits into "12" and "A"; empty parts
        // are dropped.
        String[] parts = cleanText(value).split("\\s*/\\s*");
        for (String part : parts) {
            String clean = cleanText(part);
            if (!Models.empty(clean)) result.add(clean);
        }
        return result;
    }

    private static boolean isAddressText(String value) {
        String text = cleanText(value);
        return !Models.empty(text) && !text.startsWith("{") && !text.startsWith("[")
                && !looksLikeEmail(text) && !looksLikePhone(text) && !looksLikeUid(text)
                && !looksLikeFulfillmentLabel(text);
    }

    private static boolean isShortAddressPart(String value) {
        return cleanText(value).matches("[\\p{L}\\p{N}/-]{1,8}");
    }

    private static boolean looksLikeEmail(String value) {
        return cleanText(value).matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    }

    private static boolean looksLikePhone(String value) {
        String text = cleanText(value);
        String digits = text.replaceAll("\\D", "");
        // Needs at least six digits and only digits, spaces, parentheses, dots and hyphens after a
        // leading "+" or digit: "+36 (30) 123-4567" passes, while a four-digit postal code or
        // "12-14" does not.
        return digits.length() >= 6 && text.matches("[+\\d][\\d\\s().-]*");
    }

    private static boolean looksLikeUid(String value) {
        // Matches "uid 123" and "UID123", case-insensitively.
        return cleanText(value).toLowerCase(Locale.US).matches("uid\\s*\\d+");
    }

    /**
     * Fulfillment labels are not customer contact data, so they are kept out of
     * both phone and address detection.
     */
    private static boolean looksLikeFulfillmentLabel(String value) {
        String normalized = normalizeContactWord(value);
        if (Models.empty(normalized)) return false;
        String[] terms = {
                // Hungarian labels, without accents.
                "kiszallitas", "kiszallitas legyen",
                "atvetel az uzletben", "szemelyes atvetel",
                "delivery", "pickup", "self pickup", "store pickup",
                "express", "shipping", "courier"
        };
        for (String term : terms)
            if (normalized.equals(term)
                    || normalized.startsWith(term + " ")
                    || normalized.startsWith(term + " /")) return true;
        return false;
    }

    private static String normalizeContactWord(String value) {
        // NFD splits accented letters into base letter plus mark and the marks are then removed,
        // so "Kiszállítás" becomes "kiszallitas".
        return Normalizer.normalize(cleanText(value).toLowerCase(Locale.US),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static String cleanText(Object value) {
        // Both Java null and JSONObject.NULL read as "", so JSON nulls never appear as the text
        // "null".
        return value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value).trim();
    }

    private static String joinUnique(String[] values, String separator) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            String clean = cleanText(value);
            // Blank parts and exact repeats (after trimming) are dropped; first-seen order is
            // kept.
            if (!Models.empty(clean) && !out.contains(clean)) out.add(clean);
        }
        return join(out, separator);
    }

    private static String first(String... values) {
        for (String value : values) if (!Models.empty(value)) return value;
        return "";
    }

    private static String timeText(double seconds) {
        // Zero and negative times give "".
        if (seconds <= 0) return "";
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; it uses
        // the JVM default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // The cast truncates before multiplying, e.g. 90.9 seconds becomes 90000 ms.
        return format.format(new Date((long) seconds * 1000L));
    }

    private static String join(List<String> values, String separator) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(separator);
            result.append(value);
        }
        return result.toString();
    }

    private interface JsonMutation {
        JSONObject run() throws Exception;
    }

    private static final class FeeInfo {
        final double amount;
        final String name;
        final String icon;

        FeeInfo(double amount, String name, String icon) {
            this.amount = amount;
            // Null name and icon are stored as "".
            this.name = name == null ? "" : name;
            this.icon = icon == null ? "" : icon;
        }
    }
}
