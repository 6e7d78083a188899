/*
 * Talks to the retailer web API for the picking app: it reads order lists, status counts,
 * workbench and daily summaries, order details, goods and stock data, and sends status changes,
 * line edits, weight entries, workflow actions and local picking batches. Reads go through
 * short-lived caches tied to the store's cache scope, and read-model endpoints fall back to legacy
 * list-based calls when the server reports the route missing. Every guarded write first records a
 * pending-write journal in Store, then marks it accepted or clears it, and sets
 * writeOutcomeUnknown on network failure so that a later detail read can reconcile it. Server JSON
 * is mapped into Models.Order and Models.Item, and toCacheJson writes orders back into a JSON form
 * that mapOrder reads again.
 */
package com.calrenor.warehouse.picking;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {

    /**
     * Dashboard snapshot of order totals, the raw status:mode count map and the most recent
     * orders. stale is set only by the legacy fallback, when the cached counts are empty or older
     * than the snapshot TTL.
     */
    static final class WorkbenchSummary {
        int pending, active, completed, cancelled;
        boolean stale;
        String asOfTime = "";
        String scope = "";
        /**
         * Keys have the form produced by parseCounts, such as "1:0" or "4:1", plus any mode_counts
         * keys and FUTURE_COUNT_KEY when the server sent it.
         */
        final Map<String, Integer> counts = new LinkedHashMap<>();
        final List<Models.Order> recent = new ArrayList<>();
    }

    /**
     * total stays -1 when the response has none of list_count, total or count. serverToday holds
     * the calendar day most recently observed by this client when the page was parsed.
     */
    static final class OrderPage { final List<Models.Order> orders = new ArrayList<>(); int total = -1; String serverToday = ""; }

    /**
     * Sales totals for one business day or a date range, split into payment buckets, with flags
     * that tell the screen whether the figures or the order list are incomplete.
     */
    static final class DailySummary {
        String businessDate = "";
        String dateFrom = "";
        String dateTo = "";
        String asOfTime = "";
        /**
         * Legacy summaries keep this default; server summaries overwrite it with time_zone when
         * that field is present.
         */
        String timeZone = DAILY_TIME_ZONE;
        long generatedAt;
        long startInclusive;
        long endExclusive;
        final DailyBucket total = new DailyBucket();
        final DailyBucket cash = new DailyBucket();
        final DailyBucket card = new DailyBucket();
        final DailyBucket online = new DailyBucket();
        final DailyBucket unclassified = new DailyBucket();
        final List<Models.Order> orders = new ArrayList<>();
        /**
         * Number of orders actually held in the orders list, which can be lower than
         * totalCompletedCount when the server capped the list.
         */
        int loadedCompletedCount;
        /**
         * Stays -1 when the legacy path stopped at the page limit before the end of the data, so
         * the true total is unknown.
         */
        int totalCompletedCount = -1;
        int inferredTimeCount;
        /**
         * Counts completed orders that the legacy path left out of every bucket because their
         * completion time was missing or only inferred from a modification time.
         */
        int missingTimeCount;
        /**
         * ordersTruncated covers only the order list, aggregateComplete covers the bucket totals,
         * and truncated is set when either is incomplete.
         */
        boolean ordersTruncated;
        boolean aggregateComplete;
        boolean truncated;
    }

    /**
     * Thrown when a daily-summary response has no range fields and does not match the requested
     * day; fetchDailySummary catches it and switches to the legacy order-list summary.
     */
    private static final class LegacyDailySummaryException extends Exception {
    }

    /**
     * One payment class inside a daily summary: how many orders fell into it and the sum of their
     * amounts.
     */
    static final class DailyBucket {
        int orderCount;
        double amount;
    }

    /**
     * Completion time of an order in epoch seconds; inferred is true when the value came only from
     * a modification or update timestamp.
     */
    private static final class CompletionMoment {
        long epochSeconds;
        boolean inferred;
    }

    /**
     * Carries a short problem code from draft readback checks; draftReadProblem returns that code,
     * while the message gets the "PickingDraftRead:" prefix.
     */
    static final class DraftReadException extends Exception {
        final String problem;

        DraftReadException(String problem) {
            super("PickingDraftRead:" + problem);
            this.problem = problem;
        }
    }

    /**
     * Raised by searchGoodsByCodes when every lookup code returned an empty list;
     * findInventoryItem catches it to build a SKU-only fallback item.
     */
    private static final class GoodsSearchNotFoundException extends Exception {
        GoodsSearchNotFoundException() { super("No backend product found for this barcode"); }
    }

    /**
     * One row of the all-warehouse stock response. A warehouseId of 0 marks the summary row, which
     * isEnabled excludes even when its state is 1.
     */
    static final class WarehouseStock {
        int skuId;
        int spuId;
        int warehouseId;
        String warehouseName = "";
        int warehouseState;
        int quantity;
        long modifiedTime;

        boolean isSummary() { return warehouseId == 0; }
        boolean isEnabled() { return warehouseState == 1 && !isSummary(); }
    }

    /**
     * Parsed calibration response; missing after and diff values are filled from the requested
     * quantity by calibrateWarehouseStock.
     */
    static final class CalibrationResult {
        int beforeQuantity;
        int afterQuantity;
        int diff;
        boolean negativeWarning;
        int logId;
    }

    /**
     * total comes from list_count and falls back to the number of rows in the page.
     */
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

    /**
     * The network call that executeMutation runs only after the pending-write journal is saved.
     */
    private interface JsonMutation {
        JSONObject run() throws Exception;
    }

    /**
     * present is false when the response had neither a notification object nor a mail_status
     * field; the other fields then keep their defaults.
     */
    static final class DeliveryNotification {
        boolean present;
        boolean requested;
        String status = "";
        boolean emailSent;
        boolean emailSkipped;
        String failureReason = "";
    }

    /**
     * Null names and icons become empty strings, so callers can pass the fields to first() without
     * null checks.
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
     * Frozen snapshot of an add-by-barcode decision, taken when the code was scanned.
     * addItemFromQuote and localAddItem check it again against the live order, actor and scope, so
     * any change between scan and confirmation fails with write_needs_refresh instead of writing
     * stale data.
     */
    static final class AddGoodsQuote {
        final String barcode;
        final String orderId;
        final String apiIdentity;
        final String actorId;
        final String orderRevision;
        final String scope;
        private final int expectedStatus;
        private final boolean workflowContractAvailable;
        /**
         * True when the quote only raises the quantity of an existing non-weight line rather than
         * adding a new line; the existing* fields then hold that line's identity and quantity at
         * quote time.
         */
        final boolean isExistingRevision;
        private final String existingLineTid;
        private final String existingLineRevision;
        private final String existingSkuId;
        private final int existingQuantity;
        /**
         * The searched goods object kept as JSON text, so the add payload is later built from
         * exactly the data the user saw.
         */
        private final String frozenGoodsJson;
        final boolean isWeight;
        final String unitSymbol;
        final double defaultUnitSpec;
        /**
         * Maps the double shown for each allowed unit spec to its exact decimal text, so the spec
         * the user picks as a double is sent back as the original decimal string.
         */
        private final Map<Double, String> unitDecimals;
        final List<Double> allowedUnitSpecs;

        /**
         * Only one of goods and existing is non-null at the call site: goods for a new line,
         * existing for a quantity bump.
         */
        private AddGoodsQuote(String barcode, String orderId, String scope, String actorId, String orderRevision,
                              int expectedStatus, boolean workflowContractAvailable,
                              JSONObject goods, Models.Item existing) throws Exception {
            this.barcode = barcode;
            this.orderId = orderId;
            this.scope = scope;
            this.apiIdentity = scope;
            this.actorId = actorId;
            this.orderRevision = orderRevision;
            this.expectedStatus = expectedStatus;
            this.workflowContractAvailable = workflowContractAvailable;
            this.isExistingRevision = existing != null;
            this.existingLineTid = existing == null ? "" : existing.remoteGoodsTid;
            this.existingLineRevision = existing == null ? "" : existing.lineRevision;
            this.existingSkuId = existing == null ? "" : existing.remoteSkuId;
            this.existingQuantity = existing == null ? 0 : existing.orderQty;
            this.frozenGoodsJson = goods == null ? "" : goods.toString();
            // The product is parsed from the frozen text, so later changes to the caller's goods
            // object cannot change the quote.
            JSONObject product = goods == null ? new JSONObject() : new JSONObject(frozenGoodsJson);
            // A revision quote is never weighed; the constructor receives no goods for it, so the
            // product object is empty anyway.
            this.isWeight = !isExistingRevision && JsonKit.integer(product, 0, "is_weigh") == 1;
            // Keeps the unit options in insertion order.
            Map<Double, String> decimals = new LinkedHashMap<>();
            if (isWeight) {
                Object symbol = product.opt("unit_symbol");
                // A weighed product without a non-empty string unit_symbol is rejected, because
                // the unit label is needed to show and send the spec.
                if (!(symbol instanceof String) || Models.empty((String) symbol)) {
                    throw new Exception("PickingUnitInvalid");
                }
                this.unitSymbol = (String) symbol;
                // The default spec comes from unit_value and must be a positive finite decimal;
                // otherwise the whole quote is refused.
                BigDecimal defaultSpec = addUnitDecimal(product.opt("unit_value"));
                if (defaultSpec == null) throw new Exception("PickingUnitInvalid");
                this.defaultUnitSpec = defaultSpec.doubleValue();
                // Inserting the default first makes it the first entry of allowedUnitSpecs, since
                // the map keeps insertion order.
                putAddUnitOption(decimals, defaultSpec);
                JSONObject extension = JsonKit.object(product, "extension");
                JSONArray units = JsonKit.array(extension, "unit_options");
                // Invalid extra options are skipped silently, but an option that displays like an
                // existing one with a different exact value throws PickingUnitInvalid.
                for (int index = 0; index < units.length(); index++) {
                    BigDecimal spec = addUnitDecimal(units.opt(index));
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

    /**
     * How long a cached workbench or count snapshot is served without a new request.
     */
    private static final long SNAPSHOT_TTL_MS = 15_000L;
    /**
     * Five minutes: how long a missing read-model endpoint is skipped, and how long legacy counts
     * or a legacy failure are reused.
     */
    private static final long CAPABILITY_TTL_MS = 5 * 60_000L;
    /**
     * The legacy daily summary reads at most 25 pages of 80, that is 2000 completed orders, before
     * it marks the result truncated.
     */
    private static final int DAILY_MAX_PAGES = 25;
    private static final int DAILY_PAGE_SIZE = 80;
    /**
     * Business-day boundaries and calendar observations are accepted only in this zone.
     */
    private static final String DAILY_TIME_ZONE = "Europe/Budapest";
    private static final String PEIHU_BASE = "/retailer-peihu/v1";
    static final String FUTURE_COUNT_KEY = "future_reservation_count";
    /**
     * Keys under which contactSources looks for nested customer, delivery or billing objects that
     * may hold phone and address fields.
     */
    private static final String[] ADDRESS_NESTED_KEYS = {"user", "user_info", "member", "member_info", "customer",
            "customer_info", "buyer", "buyer_info", "receiver", "receiver_info", "recipient", "recipient_info",
            "consignee", "consignee_info", "contact", "contact_info", "address", "address_info", "address_book",
            "address_book_info", "delivery", "delivery_info", "shipping", "shipping_info", "express", "pickup",
            "self_pickup", "settlement", "settlement_info", "billing", "billing_info", "invoice", "invoice_info"};

    /**
     * Fields that may hold a combined "name / phone / address" text, which is split on slashes to
     * find a phone or an address.
     */
    private static final String[] CONTACT_TEXT_KEYS = {
            "fee_name", "title", "label", "content", "text", "value",
            "order_mode", "order_modes", "order_mode_name", "order_modes_name",
            "settlement_info", "settlement_text", "settlement_label",
            "delivery_info", "shipping_info", "appellation", "contact", "customer", "buyer",
            "member", "user"
    };
    /**
     * The cached counts and workbench are swapped as whole references and read outside the locks
     * by cachedStatusCounts and cachedWorkbenchSummary, hence volatile.
     */
    private volatile long cachedCountsAt;
    private volatile Map<String, Integer> cachedCounts;
    /**
     * Endpoint name mapped to the time it was found missing; readModelEnabled skips it until
     * CAPABILITY_TTL_MS has passed.
     */
    private final Map<String, Long> unavailableReadModels = new ConcurrentHashMap<>();
    private volatile long cachedWorkbenchAt;
    private volatile WorkbenchSummary cachedWorkbench;
    /**
     * The store cache scope the cached data belongs to; ensureReadCacheScope resets every cache
     * when Store reports a different scope.
     */
    private volatile String readCacheScope = "";
    /**
     * Last legacy count failure, rethrown without a new request while it is younger than
     * CAPABILITY_TTL_MS.
     */
    private Exception legacyCountsFailure;
    private long legacyCountsLastAttempt;
    /**
     * Workbench and count reads each have their own lock, so one can proceed while the other waits
     * on the network.
     */
    private final Object workbenchReadLock = new Object();
    private final Object countsReadLock = new Object();
    /**
     * Calendar values published by observeCalendar from any response that carries a valid server
     * day.
     */
    private volatile String serverToday = "";
    private volatile long nextDayAt;
    /**
     * Server snapshot time of the cached counts; empty when the counts came from the legacy path.
     */
    private String countsAsOfTime = "";

    private final Store store;
    private final ApiClient api;

    WebshopApi(Store store, ApiClient api) {
        this.store = store;
        this.api = api;
    }

    /**
     * Accepts only JSON strings or numbers and returns null for text that is not a number, for
     * zero or negative values, and for values whose double is infinite or underflows to zero. For
     * example "0.5" yields 0.5, while "1e-400" is positive as a BigDecimal but displays as 0.0, so
     * it is refused.
     */
    private static BigDecimal addUnitDecimal(Object value) {
        if (!(value instanceof String) && !(value instanceof Number)) return null;
        try {
            BigDecimal decimal = new BigDecimal(value.toString());
            double displayed = decimal.doubleValue();
            return decimal.signum() > 0 && Double.isFinite(displayed) && displayed > 0.0 ? decimal : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Two distinct decimals that display as the same double are rejected as ambiguous.
    private static void putAddUnitOption(Map<Double, String> options, BigDecimal decimal) throws Exception {
        // The map key is the displayed double and the value the exact decimal text. "1.0" followed
        // by "1.00" compares equal, so the first text is kept; two decimals that differ but round
        // to the same double throw PickingUnitInvalid.
        double displayed = decimal.doubleValue();
        String prior = options.get(displayed);
        if (prior != null && new BigDecimal(prior).compareTo(decimal) != 0) throw new Exception("PickingUnitInvalid");
        if (prior == null) options.put(displayed, decimal.toPlainString());
    }

    /**
     * Serial searches cover every reservation group so a future order can be found by number;
     * plain listing shows only normal orders. No mode filter is applied.
     */
    List<Models.Order> fetchOrders(Integer status, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false,
            reservationFilters(0, Models.empty(serial) ? "normal" : "all")).orders;
    }

    /**
     * Passes no extra filters, so the request keeps the default normal reservation group set in
     * fetchOrdersPage.
     */
    OrderPage fetchOrdersPage(Integer status, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false);
    }

    /**
     * Sends the same request as fetchOrdersPage with the same arguments.
     */
    OrderPage fetchOrdersPageLite(Integer status, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false);
    }

    OrderPage fetchOrdersPageLite(Integer status, Integer orderMode, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPageLite(status, orderMode, serial, page, pageSize, "normal");
    }

    /**
     * A null or non-positive order mode adds no modes filter; reservationFilters rejects any group
     * other than normal, future or all.
     */
    OrderPage fetchOrdersPageLite(Integer status, Integer orderMode, String serial, int page, int pageSize, String reservationGroup) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false, reservationFilters(orderMode == null ? 0 : orderMode, reservationGroup));
    }

    /**
     * Builds the extra query for fetchOrdersPage. An unknown group throws IllegalArgumentException
     * before any request; modes is added only for a positive mode, for example (2, "future") gives
     * reservation_group=future and modes=2.
     */
    static Map<String, String> reservationFilters(int orderMode, String reservationGroup) {
        if (!"normal".equals(reservationGroup) && !"future".equals(reservationGroup) && !"all".equals(reservationGroup))
            throw new IllegalArgumentException("reservation_group_invalid");
        Map<String, String> filters = new LinkedHashMap<>();
        filters.put("reservation_group", reservationGroup);
        if (orderMode > 0) filters.put("modes", String.valueOf(orderMode));
        return filters;
    }

    /**
     * The status is fixed to completed and the normal reservation group from fetchOrdersPage's
     * defaults applies.
     */
    OrderPage fetchCompletedOrdersPageLite(int page, int pageSize) throws Exception {
        Map<String, String> filters = new LinkedHashMap<>();
        filters.put("summary", "1");
        return fetchOrdersPage(Models.Status.COMPLETED, "", page, pageSize, false, filters);
    }

    /**
     * Counts orders of one status over all modes.
     */
    int fetchOrderCount(int status) throws Exception {
        return fetchOrderCount(status, 0);
    }

    /**
     * Asks for a single row with include_count=1 and reads the server total. When the server sends
     * no total, the number of returned rows (0 or 1) is used instead, and the result is clamped at
     * zero.
     */
    int fetchOrderCount(int status, int orderMode) throws Exception {
        Map<String, String> filters = new LinkedHashMap<>();
        if (orderMode > 0) filters.put("modes", String.valueOf(orderMode));
        OrderPage page = fetchOrdersPage(status, "", 1, 1, true, filters);
        return Math.max(0, page.total >= 0 ? page.total : page.orders.size());
    }

    /**
     * A null status sends no status filter, so the snapshot mixes all statuses of the normal
     * reservation group.
     */
    List<Models.Order> fetchOrderSnapshot(int maxOrders) throws Exception {
        return fetchOrdersPage(null, "", 1, maxOrders, false).orders;
    }

    /**
     * Serialized on workbenchReadLock so concurrent callers wait and then reuse the snapshot the
     * first caller cached.
     */
    WorkbenchSummary fetchWorkbenchSummary(int recentLimit) throws Exception {
        synchronized (workbenchReadLock) { return fetchWorkbenchSummaryLocked(recentLimit); }
    }

    private WorkbenchSummary fetchWorkbenchSummaryLocked(int recentLimit) throws Exception {
        // Resets the caches before the freshness check when the store switched scope, so a
        // snapshot from another scope is never returned.
        ensureReadCacheScope();
        // The scope at the start of the request; requireCurrentReadScope compares against it
        // before the result is cached.
        String requestScope = readCacheScope;
        // Returns the cached object itself, not a copy, while it is younger than 15 seconds.
        if (cachedWorkbench != null && System.currentTimeMillis() - cachedWorkbenchAt < SNAPSHOT_TTL_MS) return cachedWorkbench;
        // A workbench endpoint marked missing within the last five minutes is not called; the
        // legacy path is used directly.
        if (!readModelEnabled("workbench-summary")) return cachedOrFetchLegacyWorkbench(recentLimit);
        try {
            Map<String, String> q = ApiClient.map();
            // The recent list size is clamped to 4..20, so 50 becomes 20 and 0 becomes 4.
            q.put("recent_limit", String.valueOf(Math.max(4, Math.min(20, recentLimit))));
            q.put("workflow", "1");
            q.put("reservation_group", "normal");
            JSONObject raw = api.get(PEIHU_BASE + "/webshop/order/workbench-summary" + ApiClient.query(q));
            ApiClient.ensureSuccess(raw, "Workbench loading failed");
            JSONObject data = responseContent(raw);
            // The calendar fields may come at the root or under data, so both are observed.
            observeCalendar(raw);
            observeCalendar(data);
            WorkbenchSummary summary = new WorkbenchSummary();
            JSONObject totals = JsonKit.object(data, "counts");
            summary.counts.putAll(parseCounts(data));
            // Each total prefers a top-level field, then counts.<name>, then a value derived from
            // the status:mode map. For example, with no pending field and counts {"1:0": 7},
            // pending is 7; active sums the "2:0" and "3:0" entries.
            summary.pending = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "1:0"), "pending"), "pending");
            summary.active = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "2:0") + countOf(summary.counts, "3:0"), "active"), "active");
            summary.cancelled = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "-9:0"), "cancelled"), "cancelled");
            summary.completed = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "99:0"), "completed"), "completed");
            summary.asOfTime = firstField(data, "snapshot_id", "generated_at", "as_of_time", "as_of");
            summary.scope = firstField(data, "permission_scope", "scope");
            JSONArray recent = JsonKit.array(data, "recent_orders", "recent");
            for (int i = 0; i < recent.length(); i++) summary.recent.add(mapOrder(JsonKit.arrayObject(recent, i), null));
            // Throws read_scope_changed, or the cancellation error, before anything is cached, so
            // a response for an old scope is never stored.
            requireCurrentReadScope(requestScope);
            cachedWorkbench = summary;
            cachedWorkbenchAt = System.currentTimeMillis();
            // A workbench response with counts also refreshes the count cache and its timestamp,
            // saving a separate counts request within the TTL.
            if (!summary.counts.isEmpty()) { cachedCounts = new LinkedHashMap<>(summary.counts); cachedCountsAt = cachedWorkbenchAt; countsAsOfTime = summary.asOfTime; }
            return summary;
        } catch (Exception error) {
            // Only a missing-route error leads to the fallback; any other failure, such as a
            // server error or a timeout, reaches the caller.
            if (!readModelUnavailable(error)) throw error;
            markReadModelUnavailable("workbench-summary");
            return cachedOrFetchLegacyWorkbench(recentLimit);
        }
    }

    Map<String, Integer> fetchOrderStatusCounts() throws Exception {
        // Serialized on countsReadLock, separate from the workbench lock.
        synchronized (countsReadLock) { return fetchOrderStatusCountsLocked(); }
    }

    private Map<String, Integer> fetchOrderStatusCountsLocked() throws Exception {
        ensureReadCacheScope();
        String requestScope = readCacheScope;
        // Returns a copy so callers cannot change the cached map.
        if (cachedCounts != null && System.currentTimeMillis() - cachedCountsAt < SNAPSHOT_TTL_MS) {
            return new LinkedHashMap<>(cachedCounts);
        }
        // A counts endpoint marked missing within the last five minutes is not called; cached or
        // legacy counts are used instead.
        if (!readModelEnabled("status-counts")) return cachedOrFetchLegacyCounts();
        try {
            JSONObject raw = api.get(PEIHU_BASE + "/webshop/order/status-counts?reservation_group=normal");
            ApiClient.ensureSuccess(raw, "Order count loading failed");
            JSONObject data = responseContent(raw);
            observeCalendar(raw);
            observeCalendar(data);
            Map<String, Integer> counts = parseCounts(data);
            // The response is dropped, and an exception thrown, if the store scope changed or the
            // read was cancelled while the request ran.
            requireCurrentReadScope(requestScope);
            cachedCounts = counts;
            cachedCountsAt = System.currentTimeMillis();
            // Unlike the workbench path, this timestamp takes only as_of_time or as_of.
            countsAsOfTime = firstField(data, "as_of_time", "as_of");
            return new LinkedHashMap<>(cachedCounts);
        } catch (Exception error) {
            if (!readModelUnavailable(error)) throw error;
            markReadModelUnavailable("status-counts");
            return cachedOrFetchLegacyCounts();
        }
    }

    /**
     * Synchronized on the instance so two readers cannot reset the caches at the same time.
     * Missing-endpoint marks, legacy failures and the observed calendar are cleared too, so
     * nothing learned under one scope carries over to another.
     */
    private synchronized void ensureReadCacheScope() {
        String scope = store.cacheScope();
        if (scope.equals(readCacheScope)) return;
        unavailableReadModels.clear();
        cachedWorkbench = null;
        cachedCounts = null;
        cachedCountsAt = 0L;
        cachedWorkbenchAt = 0L;
        legacyCountsLastAttempt = 0L;
        legacyCountsFailure = null;
        readCacheScope = scope;
        serverToday = "";
        nextDayAt = 0L;
    }

    /**
     * Fails when either the cached scope field or the live store scope differs from the scope the
     * request began with. If a ReadCancellation is current, its check runs as well.
     */
    private void requireCurrentReadScope(String requestScope) throws Exception {
        if (!requestScope.equals(readCacheScope) || !requestScope.equals(store.cacheScope()))
            throw new Exception("read_scope_changed");
        if (ReadCancellation.current() != null) ReadCancellation.current().check();
    }

    /**
     * Zeroing only the timestamps makes the next read fetch again, while cachedStatusCounts still
     * returns the last values in the meantime.
     */
    void invalidateReadCaches() { cachedCountsAt = 0L; cachedWorkbenchAt = 0L; }

    void invalidateWorkbenchCache() { cachedWorkbenchAt = 0L; }

    /**
     * Returns an empty map rather than counts belonging to another scope.
     */
    Map<String, Integer> cachedStatusCounts() {
        if (!store.cacheScope().equals(readCacheScope)) return new LinkedHashMap<>();
        Map<String, Integer> cached = cachedCounts;
        return cached == null ? new LinkedHashMap<>() : new LinkedHashMap<>(cached);
    }

    WorkbenchSummary cachedWorkbenchSummary() {
        return store.cacheScope().equals(readCacheScope) ? cachedWorkbench : null;
    }

    String statusCountsAsOfTime() { return countsAsOfTime; }
    String serverToday() { return serverToday; }
    long nextDayAt() { return nextDayAt; }

    /**
     * Accepts the server day only as yyyy-MM-dd together with timezone Europe/Budapest; anything
     * else leaves the previous values. A missing next_day_at becomes 0.
     */
    private void observeCalendar(JSONObject data) {
        String date = firstField(data, "server_today");
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !"Europe/Budapest".equals(firstField(data, "timezone"))) return;
        serverToday = date;
        nextDayAt = (long) JsonKit.number(data, 0.0, "next_day_at");
    }

    /**
     * A model marked at time t is tried again from t + 300000 ms onwards.
     */
    private boolean readModelEnabled(String name) {
        Long unavailableAt = unavailableReadModels.get(name);
        return unavailableAt == null || System.currentTimeMillis() - unavailableAt >= CAPABILITY_TTL_MS;
    }

    private void markReadModelUnavailable(String name) { unavailableReadModels.put(name, System.currentTimeMillis()); }

    /**
     * Legacy counts cost ten count requests, so a result is reused for five minutes instead of the
     * usual fifteen seconds, and a failure is rethrown for five minutes without retrying.
     */
    private Map<String, Integer> cachedOrFetchLegacyCounts() throws Exception {
        if (cachedCounts != null && System.currentTimeMillis() - cachedCountsAt < CAPABILITY_TTL_MS)
            return new LinkedHashMap<>(cachedCounts);
        if (legacyCountsFailure != null && System.currentTimeMillis() - legacyCountsLastAttempt < CAPABILITY_TTL_MS)
            throw legacyCountsFailure;
        legacyCountsLastAttempt = System.currentTimeMillis();
        // Captured so a result fetched for an old scope is neither cached nor remembered as a
        // failure.
        String requestScope = readCacheScope;
        try {
            Map<String, Integer> counts = fetchOrderStatusCountsLegacy();
            requireCurrentReadScope(requestScope);
            cachedCounts = counts;
            legacyCountsFailure = null;
        } catch (Exception error) {
            // A failure caused by a scope change or cancellation is not remembered, so the next
            // call tries again at once.
            if (!requestScope.equals(readCacheScope) || !requestScope.equals(store.cacheScope())
                || ReadCancellation.current() != null && ReadCancellation.current().isCancelled()) {
                legacyCountsFailure = null;
                legacyCountsLastAttempt = 0L;
            } else {
                legacyCountsFailure = error;
            }
            throw error;
        }
        cachedCountsAt = System.currentTimeMillis();
        // Legacy counts have no server snapshot time, so any earlier time is cleared.
        countsAsOfTime = "";
        return new LinkedHashMap<>(cachedCounts);
    }

    /**
     * Builds the summary from already cached counts without fetching them; only the recent list is
     * requested. The summary is marked stale when those counts are empty or older than the
     * snapshot TTL.
     */
    private WorkbenchSummary cachedOrFetchLegacyWorkbench(int recentLimit) throws Exception {
        Map<String, Integer> counts = cachedStatusCounts();
        String requestScope = readCacheScope;
        WorkbenchSummary summary = new WorkbenchSummary();
        summary.stale = counts.isEmpty() || System.currentTimeMillis() - cachedCountsAt >= SNAPSHOT_TTL_MS;
        summary.counts.putAll(counts);
        summary.pending = countOf(counts, "1:0");
        summary.active = countOf(counts, "2:0") + countOf(counts, "3:0");
        summary.cancelled = countOf(counts, "-9:0");
        summary.completed = countOf(counts, "99:0");
        // The recent list uses the same 4..20 clamp as the read-model request.
        summary.recent.addAll(fetchOrderSnapshot(Math.max(4, Math.min(20, recentLimit))));
        requireCurrentReadScope(requestScope);
        cachedWorkbench = summary;
        cachedWorkbenchAt = System.currentTimeMillis();
        return summary;
    }

    /**
     * A missing key counts as 0.
     */
    private static int countOf(Map<String, Integer> counts, String key) {
        Integer value = counts.get(key);
        return value == null ? 0 : value.intValue();
    }

    /**
     * Normalizes server counts into status:mode keys. Status keys must be an integer optionally
     * followed by :0, :1 or :2, and a bare status gets ":0"; for example {"99": 3, "4:1": 2, "x":
     * 1} gives {"99:0": 3, "4:1": 2}. mode_counts keys are copied unchecked, and the future count
     * is added only when present, clamped at zero.
     */
    static Map<String, Integer> parseCounts(JSONObject data) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        JSONObject statusCounts = JsonKit.object(data, "status_counts", "counts");
        Iterator<String> keys = statusCounts.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!key.matches("-?\\d+(:[012])?")) continue;
            counts.put(key.contains(":") ? key : key + ":0", JsonKit.integer(statusCounts, 0, key));
        }
        JSONObject modeCounts = JsonKit.object(data, "mode_counts");
        keys = modeCounts.keys();
        while (keys.hasNext()) { String key = keys.next(); counts.put(key, JsonKit.integer(modeCounts, 0, key)); }
        if (data.has(FUTURE_COUNT_KEY))
            counts.put(FUTURE_COUNT_KEY, Math.max(0, JsonKit.integer(data, 0, FUTURE_COUNT_KEY)));
        return counts;
    }

    /**
     * Needs five count requests plus one list request.
     */
    private WorkbenchSummary fetchWorkbenchSummaryLegacy(int recentLimit) throws Exception {
        WorkbenchSummary summary = new WorkbenchSummary();
        summary.pending = fetchOrderCount(1);
        summary.active = fetchOrderCount(2) + fetchOrderCount(3);
        summary.cancelled = fetchOrderCount(-9);
        summary.completed = fetchOrderCount(99);
        summary.recent.addAll(fetchOrderSnapshot(Math.max(4, Math.min(20, recentLimit))));
        return summary;
    }

    /**
     * Ten sequential count requests whose keys match the parseCounts form, with statuses 4 and 9
     * split by mode 1 and 2.
     */
    private Map<String, Integer> fetchOrderStatusCountsLegacy() throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int status : new int[]{1, -1, 2, 3, -9}) counts.put(status + ":0", fetchOrderCount(status));
        counts.put("4:1", fetchOrderCount(4, 1));
        counts.put("4:2", fetchOrderCount(4, 2));
        counts.put("9:1", fetchOrderCount(9, 1));
        counts.put("9:2", fetchOrderCount(9, 2));
        counts.put("99:0", fetchOrderCount(99));
        return counts;
    }

    /**
     * Reads the list at the root or under data. Entries without a positive category id are
     * dropped, and the name falls back from category_name to name.
     */
    List<Models.GoodsCategory> fetchGoodsCategories() throws Exception {
        JSONObject raw = api.get(PEIHU_BASE + "/assist/goods-category-list?types=0");
        ApiClient.ensureSuccess(raw, "Goods category loading failed");
        JSONArray list = JsonKit.array(raw, "list");
        if (list.length() == 0) list = JsonKit.array(JsonKit.object(raw, "data"), "list");
        List<Models.GoodsCategory> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject source = JsonKit.arrayObject(list, i);
            Models.GoodsCategory category = new Models.GoodsCategory();
            category.categoryId = JsonKit.integer(source, 0, "category_id", "id");
            category.parentId = JsonKit.integer(source, 0, "parent_id");
            category.name = first(JsonKit.string(source, "category_name"), JsonKit.string(source, "name"));
            if (category.categoryId > 0) result.add(category);
        }
        return result;
    }

    /**
     * payloadNumber sends numeric ids as JSON numbers. The call has no journal, so it neither
     * records nor confirms its outcome.
     */
    void reviseGoodsCategory(Models.Order order, Models.Item item, int categoryId) throws Exception {
        if (categoryId <= 0) throw new Exception("Missing category ID");
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "order_id", payloadNumber(numericOrderId(order)));
        JsonKit.put(payload, "sku_id", payloadNumber(numericSkuId(item)));
        JsonKit.put(payload, "category_id", categoryId);
        JSONObject response = api.postJson(PEIHU_BASE + "/webshop/order/goods-category-revise", payload);
        ApiClient.ensureSuccess(response, "Goods category update failed");
    }

    /**
     * Although the server is asked for enabled drivers, rows without a positive id or with a
     * non-positive enabled, state or status value are dropped here too. A row with none of those
     * flags counts as enabled.
     */
    List<Models.DeliveryDriver> fetchDeliveryDrivers() throws Exception {
        Map<String, String> q = ApiClient.map();
        q.put("enabled", "1");
        q.put("limit", "200");
        JSONObject raw = api.get(PEIHU_BASE + "/webshop/delivery-driver/list" + ApiClient.query(q));
        ApiClient.ensureSuccess(raw, "Delivery driver loading failed");
        JSONArray list = JsonKit.array(raw, "list");
        if (list.length() == 0) list = JsonKit.array(JsonKit.object(raw, "data"), "list");
        List<Models.DeliveryDriver> result = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject source = JsonKit.arrayObject(list, i);
            Models.DeliveryDriver driver = new Models.DeliveryDriver();
            driver.driverId = JsonKit.integer(source, 0, "driver_id", "id", "platform_user_id", "user_id");
            driver.name = firstField(source, "driver_name", "name", "user_name", "display_name", "appellation");
            driver.phone = firstField(source, "driver_phone", "phone", "mobile", "telephone");
            driver.email = firstField(source, "driver_email", "email", "mail");
            driver.enabled = JsonKit.integer(source, 1, "enabled", "state", "status") > 0;
            if (driver.driverId > 0 && driver.enabled) result.add(driver);
        }
        return result;
    }

    /**
     * The range is sent as "from,to" with from clamped at 0 and to at least from: (-2, 10) gives
     * "0,10" and (5, 3) gives "5,5". The legacy path runs only when the endpoint is missing.
     */
    List<Models.Order> fetchCompletionAlertCandidates(long fromQuantum, long toQuantumInclusive) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        q.put("finish_quantum", Math.max(0L, fromQuantum) + "," + Math.max(fromQuantum, toQuantumInclusive));
        q.put("limit", "500");
        try {
            JSONObject raw = api.get(PEIHU_BASE + "/webshop/order/completion-alerts" + ApiClient.query(q));
            ApiClient.ensureSuccess(raw, "Completion alert loading failed");
            JSONObject data = responseContent(raw);
            JSONArray list = JsonKit.array(data, "list");
            List<Models.Order> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) result.add(mapOrder(JsonKit.arrayObject(list, i), null));
            return result;
        } catch (Exception error) {
            if (!readModelUnavailable(error)) throw error;
            return fetchCompletionAlertCandidatesLegacy(fromQuantum, toQuantumInclusive);
        }
    }

    /**
     * Reads at most three pages of 100 completed orders and fetches full details for each row, one
     * request per order, which also reconciles any pending journal.
     */
    private List<Models.Order> fetchCompletionAlertCandidatesLegacy(
            long startInclusive, long endInclusive) throws Exception {
        List<Models.Order> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, String> filters = new LinkedHashMap<>();
        filters.put("finish_quantum", Math.max(0, startInclusive) + ","
                + Math.max(startInclusive, endInclusive));
        for (int page = 1; page <= 3; page++) {
            // Status 99: completed orders.
            OrderPage pageResult = fetchOrdersPage(Models.Status.COMPLETED,
                    "", page, 100, false, filters);
            for (Models.Order row : pageResult.orders) {
                String key = first(row.remoteOrderId, row.remoteOrderNumber, row.id);
                // Rows with no usable identifier cannot be deduplicated and are always kept.
                if (!Models.empty(key) && !seen.add(key)) continue;
                result.add(fetchDetail(row));
            }
            // A short page means the server has no more rows.
            if (pageResult.orders.size() < 100) break;
        }
        return result;
    }

    /**
     * Sends no extra filters.
     */
    private OrderPage fetchOrdersPage(
            Integer status, String search, int page, int pageSize, boolean includeCount)
            throws Exception {
        return fetchOrdersPage(status, search, page, pageSize, includeCount,
                Collections.<String, String>emptyMap());
    }

    /**
     * Builds the order-list query, parses rows without merging a previous order, and records
     * calendar data seen in the response.
     */
    private OrderPage fetchOrdersPage(Integer status, String search, int page,
            int pageSize, boolean includeCount, Map<String, String> extraParams)
            throws Exception {
        Map<String, String> params = ApiClient.map();
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(pageSize));
        // Future reservation queries leave out the status, so future orders of any status are
        // listed.
        if (status != null && (extraParams == null
                || !"future".equals(extraParams.get("reservation_group")))) {
            params.put("status", String.valueOf(status));
        }
        // order_number is sent even when empty.
        params.put("order_number", search);
        params.put("include_statistics", "0");
        params.put("include_count", includeCount ? "1" : "0");
        params.put("summary", "1");
        params.put("workflow", "1");
        // Default group; putAll below runs afterwards, so a reservation_group in extraParams
        // replaces it.
        params.put("reservation_group", "normal");
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        JSONObject root = api.get(PEIHU_BASE + "/webshop/order/list" + ApiClient.query(params));
        ApiClient.ensureSuccess(root, "Order list loading failed");
        JSONArray list = JsonKit.array(root, "list");
        JSONObject body = JsonKit.object(root, "data");
        observeCalendar(root);
        // Calendar fields may be at the root or under data; when data is empty the root is
        // observed a second time.
        observeCalendar(body.length() == 0 ? root : body);
        // Rows are read at the root first and under data only when the root list is empty.
        if (list.length() == 0) list = JsonKit.array(body, "list");
        OrderPage result = new OrderPage();
        result.serverToday = serverToday;
        // The total is taken from the root, then from data, and stays -1 when neither has it.
        result.total = JsonKit.integer(root, -1, "list_count", "total", "count");
        if (result.total < 0) {
            result.total = JsonKit.integer(body, -1, "list_count", "total", "count");
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = JsonKit.arrayObject(list, i);
            result.orders.add(mapOrder(row, null));
        }
        return result;
    }

    DailySummary fetchDailySummary() throws Exception {
        return fetchDailySummary("", "");
    }

    DailySummary fetchDailySummary(String requestedDate) throws Exception {
        return fetchDailySummary(requestedDate, requestedDate);
    }

    /**
     * Single-day and range reads are separate capabilities, so a missing range endpoint does not
     * disable single-day summaries.
     */
    DailySummary fetchDailySummary(String requestedStart, String requestedEnd)
            throws Exception {
        DailyDateRange range = DailyDateRange.parse(requestedStart, requestedEnd,
                System.currentTimeMillis());
        // Resets the caches when the scope changed, which also clears stale missing-endpoint
        // marks.
        ensureReadCacheScope();
        String capability = range.singleDay() ? "daily-summary" : "daily-summary-range";
        if (!readModelEnabled(capability)) {
            return fetchDailySummaryLegacy(range);
        }
        Map<String, String> params = dailySummaryQuery(range, 50);
        try {
            JSONObject body = api.get(PEIHU_BASE + "/webshop/order/daily-summary" + ApiClient.query(params));
            return parseDailySummaryResponse(body, range);
        } catch (Exception error) {
            // Both a legacy-shaped response and a missing endpoint mark the capability, so the
            // next five minutes go straight to the legacy path. A range-contract mismatch is
            // rethrown instead.
            if (error instanceof LegacyDailySummaryException
                    || readModelUnavailable(error)) {
                markReadModelUnavailable(capability);
                return fetchDailySummaryLegacy(range);
            }
            throw error;
        }
    }

    /**
     * A non-positive limit becomes 50 and larger limits are capped at 100, so 250 sends 100 and 30
     * sends 30.
     */
    static Map<String, String> dailySummaryQuery(DailyDateRange range, int orderLimit) {
        Map<String, String> params = ApiClient.map();
        params.put("date_from", range.dateFrom);
        params.put("date_to", range.dateTo);
        params.put("order_limit", String.valueOf(
                orderLimit <= 0 ? 50 : Math.min(100, orderLimit)));
        return params;
    }

    /**
     * A response that has date_from or date_to must meet the full range contract: matching dates,
     * the Budapest zone, the exact start and end seconds, boolean flags, an orders array and all
     * five buckets with order_count and amount. Failing that throws an error rather than falling
     * back. A response without range fields is accepted only for a single matching day.
     */
    static DailySummary parseDailySummaryResponse(JSONObject body, DailyDateRange range)
            throws Exception {
        ApiClient.ensureSuccess(body, "Daily summary loading failed");
        JSONObject data = responseContent(body);
        boolean rangeContract = data.has("date_from") || data.has("date_to");
        if (rangeContract) {
            if (!dailyResponseMatches(data, range)
                    || !DAILY_TIME_ZONE.equals(JsonKit.string(data, "time_zone"))
                    || data.optLong("start_inclusive", -1) != range.startInclusive
                    || data.optLong("end_exclusive", -1) != range.endExclusive
                    || !(data.opt("aggregate_complete") instanceof Boolean)
                    || !(data.opt("orders_truncated") instanceof Boolean)
                    || !(data.opt("orders") instanceof JSONArray)) {
                throw new Exception("Daily summary range contract mismatch");
            }
            String[] buckets = {"total", "cash", "card", "online", "unclassified"};
            for (String bucket : buckets) {
                JSONObject value = JsonKit.object(data, bucket);
                if (!value.has("order_count") || !value.has("amount")) {
                    throw new Exception("Daily summary bucket contract mismatch");
                }
            }
        } else if (!dailyResponseMatches(data, range)) {
            // Caller falls back to the legacy order-list summary.
            throw new LegacyDailySummaryException();
        }
        DailySummary summary = mapDailySummary(data);
        // The requested range overwrites the server's dates and bounds, so the summary always
        // reports what was asked for.
        applyDailyRange(summary, range);
        return summary;
    }

    /**
     * Without date_from and date_to, only a single-day request whose day equals business_date
     * matches; otherwise both range ends must be equal as text.
     */
    static boolean dailyResponseMatches(JSONObject data, DailyDateRange range) {
        String from = JsonKit.string(data, "date_from");
        String to = JsonKit.string(data, "date_to");
        if (Models.empty(from) && Models.empty(to)) {
            return range.singleDay()
                    && range.dateFrom.equals(JsonKit.string(data, "business_date"));
        }
        return range.dateFrom.equals(from) && range.dateTo.equals(to);
    }

    private static void applyDailyRange(DailySummary summary, DailyDateRange range) {
        summary.dateFrom = range.dateFrom;
        summary.dateTo = range.dateTo;
        summary.startInclusive = range.startInclusive;
        summary.endExclusive = range.endExclusive;
        // Multi-day ranges are labelled "from ~ to".
        summary.businessDate = range.singleDay() ? range.dateFrom
                : range.dateFrom + " ~ " + range.dateTo;
    }

    private DailySummary fetchDailySummaryLegacy(DailyDateRange range) throws Exception {
        TimeZone tz = TimeZone.getTimeZone(DAILY_TIME_ZONE);
        long now = System.currentTimeMillis();
        DailySummary summary = new DailySummary();
        applyDailyRange(summary, range);
        summary.generatedAt = now / 1000L;
        // asOfTime is the current Budapest HH:mm when the range ends today, and 23:59 for a past
        // range.
        summary.asOfTime = range.dateTo.equals(formatTime(now, "yyyy-MM-dd", tz))
                ? formatTime(now, "HH:mm", tz) : "23:59";

        Set<String> seen = new HashSet<>();
        boolean reachedEnd = false;
        Map<String, String> filters = new LinkedHashMap<>();
        // The end bound is made inclusive by subtracting one second from the exclusive end.
        filters.put("finish_quantum",
                range.startInclusive + "," + (range.endExclusive - 1));
        for (int page = 1; page <= DAILY_MAX_PAGES; page++) {
            OrderPage pageResult = fetchOrdersPage(Models.Status.COMPLETED,
                    "", page, DAILY_PAGE_SIZE, false, filters);
            // Paging stops at an empty or short page, which marks the end of the data; 25 full
            // pages end the loop without reaching it.
            if (pageResult.orders.isEmpty()) { reachedEnd = true; break; }
            addDailyPage(summary, pageResult.orders, range, seen);
            if (pageResult.orders.size() < DAILY_PAGE_SIZE) { reachedEnd = true; break; }
        }
        summary.loadedCompletedCount = summary.orders.size();
        // The total is known only when the end was reached; otherwise -1 tells the screen it is
        // unknown.
        summary.totalCompletedCount = reachedEnd ? summary.total.orderCount : -1;
        summary.truncated = !reachedEnd;
        summary.ordersTruncated = !reachedEnd;
        // Totals are complete only if every page was read and no order was skipped for a missing
        // or inferred time.
        summary.aggregateComplete = reachedEnd && summary.missingTimeCount == 0;
        // Newest completion first.
        Collections.sort(summary.orders,
                (left, right) -> Long.compare(right.completedAt, left.completedAt));
        return summary;
    }

    /**
     * Adds one page of legacy rows to the summary. Rows that are not completed or were already
     * seen are skipped; a missing or only inferred completion time counts toward missingTimeCount
     * and keeps the row out of all buckets; rows outside the range are skipped without counting.
     */
    static void addDailyPage(DailySummary summary, List<Models.Order> pageOrders,
            DailyDateRange range, Set<String> seen) {
        for (Models.Order row : pageOrders) {
            if (row.remoteStatus != Models.Status.COMPLETED) continue;
            String key = first(row.remoteOrderId, row.remoteOrderNumber, row.id);
            if (!Models.empty(key) && !seen.add(key)) continue;
            CompletionMoment moment = completionMoment(row.raw);
            // The derived completion time is written back onto the order so the list can show it.
            row.completedAt = moment.epochSeconds;
            row.completionTimeInferred = moment.inferred;
            if (moment.epochSeconds <= 0 || moment.inferred) {
                summary.missingTimeCount++;
                continue;
            }
            if (!range.contains(moment.epochSeconds)) continue;
            addDailyOrder(summary, row);
        }
    }

    /**
     * Maps a server daily summary. aggregate_complete defaults to true, and orders_truncated
     * defaults to whether fewer orders came than the total count: 50 orders against an order_count
     * of 120 gives true.
     */
    static DailySummary mapDailySummary(JSONObject data) {
        DailySummary summary = new DailySummary();
        summary.businessDate = JsonKit.string(data, "business_date");
        summary.asOfTime = JsonKit.string(data, "as_of_time");
        summary.generatedAt = (long) JsonKit.number(data, 0.0, "generated_at");
        summary.dateFrom = firstField(data, "date_from", "business_date");
        summary.dateTo = firstField(data, "date_to", "business_date");
        summary.timeZone = JsonKit.first(data, DAILY_TIME_ZONE, "time_zone");
        summary.startInclusive = (long) JsonKit.number(data, 0.0, "start_inclusive");
        summary.endExclusive = (long) JsonKit.number(data, 0.0, "end_exclusive");
        copyDailyBucket(summary.total, JsonKit.object(data, "total"));
        copyDailyBucket(summary.cash, JsonKit.object(data, "cash"));
        copyDailyBucket(summary.card, JsonKit.object(data, "card"));
        copyDailyBucket(summary.online, JsonKit.object(data, "online"));
        copyDailyBucket(summary.unclassified, JsonKit.object(data, "unclassified"));
        JSONArray orders = JsonKit.array(data, "orders");
        for (int i = 0; i < orders.length(); i++) {
            Models.Order row = mapOrder(JsonKit.arrayObject(orders, i), null);
            summary.orders.add(row);
        }
        summary.loadedCompletedCount = summary.orders.size();
        summary.totalCompletedCount = summary.total.orderCount;
        summary.aggregateComplete = data.optBoolean("aggregate_complete", true);
        summary.ordersTruncated = data.optBoolean("orders_truncated",
                summary.orders.size() < summary.total.orderCount);
        summary.truncated = summary.ordersTruncated || !summary.aggregateComplete;
        return summary;
    }

    private static void copyDailyBucket(DailyBucket target, JSONObject source) {
        target.orderCount = JsonKit.integer(source, 0, "order_count");
        target.amount = JsonKit.number(source, 0.0, "amount");
    }

    /**
     * A missing or empty data object means the payload sits at the root.
     */
    private static JSONObject responseContent(JSONObject body) {
        JSONObject data = JsonKit.object(body, "data");
        return data.length() > 0 ? data : body;
    }

    /**
     * Decides whether an error means the endpoint does not exist, which allows the legacy
     * fallback: HTTP 404, 405 or 501, or a message naming a missing or unknown route or a
     * disallowed method. Any other failure is treated as a real error.
     */
    private static boolean readModelUnavailable(Exception error) {
        if (error instanceof ApiClient.ApiException) {
            ApiClient.ApiException apiError = (ApiClient.ApiException) error;
            if (apiError.statusCode == 404 || apiError.statusCode == 405 || apiError.statusCode == 501)
                return true;
        }
        String message = error == null || error.getMessage() == null
                ? "" : error.getMessage().toLowerCase(Locale.US);
        return message.contains("auth url not found")
                || message.contains("auth_url_not_found")
                || message.contains("route not found")
                || message.contains("unknown route")
                || message.contains("method not allowed");
    }

    /**
     * Public detail read that also reconciles any pending write journal for the order.
     */
    Models.Order fetchDetail(Object orderOrId) throws Exception {
        return fetchDetail(orderOrId, true);
    }

    /**
     * Recovery read: the scope must still match, the readback is strictly validated, the draft
     * snapshot must be complete, no journal is reconciled and no local state is merged.
     */
    Models.Order fetchDraftRecoveryDetail(Models.Order order, String expectedScope)
            throws Exception {
        Models.Order recovered = fetchDetail(order, false,
                expectedScope, true, true);
        recovered.recoverySnapshotComplete = true;
        return recovered;
    }

    /**
     * Turns a draft read failure into a short code: the DraftReadException problem, http_<status>,
     * read_timeout, network_read_failed or details_read_failed. SocketTimeoutException is checked
     * before IOException because it is a subclass of it.
     */
    static String draftReadProblem(Exception error) {
        if (error instanceof DraftReadException) {
            return ((DraftReadException) error).problem;
        }
        if (error instanceof ApiClient.ApiException) {
            return "http_" + ((ApiClient.ApiException) error).statusCode;
        }
        if (error instanceof SocketTimeoutException) return "read_timeout";
        if (error instanceof IOException) return "network_read_failed";
        return "details_read_failed";
    }

    private Models.Order fetchDetail(Object orderOrId, boolean reconcileJournal)
            throws Exception {
        return fetchDetail(orderOrId, reconcileJournal, null, false);
    }

    private Models.Order fetchDetail(Object orderOrId, boolean reconcileJournal,
            String expectedScope, boolean snapshotSafe) throws Exception {
        return fetchDetail(orderOrId, reconcileJournal, expectedScope,
                snapshotSafe, false);
    }

    /**
     * Reads one order's details and reconciles the pending-write journal. reconcileJournal allows
     * the journal to be cleared, expectedScope refuses a read under another scope, snapshotSafe
     * forces strict readback checks, and requireCompleteDraftSnapshot also checks draft lines and
     * turns problems into DraftReadException.
     */
    private Models.Order fetchDetail(Object orderOrId, boolean reconcileJournal,
            String expectedScope, boolean snapshotSafe,
            boolean requireCompleteDraftSnapshot) throws Exception {
        String remoteId = remoteOrderId(orderOrId);
        // Orders are looked up by remote id, then order number, then local id.
        if (Models.empty(remoteId)) throw new Exception("Missing order ID");
        Models.Order identity = new Models.Order();
        identity.remoteOrderId = remoteId;
        JSONObject journal;
        String cacheScope;
        String locale;
        String storeId;
        // Capture scope, journal and user state together; the request runs outside the locks.
        synchronized (store) {
            synchronized (store.requestScopeLock()) {
                cacheScope = store.cacheScope();
                // A scope change since the caller took its snapshot stops the read before any
                // request.
                if (expectedScope != null && !expectedScope.equals(cacheScope)) {
                    throw new Exception("write_needs_refresh");
                }
                // The journal is taken before the request, so reconciliation compares the server
                // state against the write that was pending when the read began.
                journal = store.pendingWrite(identity);
                locale = store.settings().locale;
                Models.User actor = store.user();
                storeId = actor == null ? "" : actor.storeId;
            }
        }
        // The request is bound to the captured scope rather than whatever scope is current when it
        // runs.
        JSONObject root = api.requestForScope("GET",
                PEIHU_BASE + "/webshop/order/details/" + ApiClient.url(remoteId)
                        + "?workflow=1&lang="
                        + ApiClient.url(locale), null, null,
                cacheScope);
        ApiClient.ensureSuccess(root, "Order detail loading failed");
        JSONObject details = JsonKit.object(root, "data");
        if (details.length() == 0) details = root;
        // Strict checks run when the caller asks for them or when a pending add is being
        // reconciled; a failed check becomes DraftReadException in recovery mode and
        // write_outcome_unknown otherwise.
        if (snapshotSafe || addJournal(journal)) {
            String problem = detailReadbackProblem(root, remoteId, storeId,
                    requireCompleteDraftSnapshot);
            if (!Models.empty(problem)) {
                if (requireCompleteDraftSnapshot) {
                    throw new DraftReadException(problem);
                }
                throw new Exception("write_outcome_unknown");
            }
        }
        if (requireCompleteDraftSnapshot) {
            String problem = draftReadbackProblem(details);
            if (!Models.empty(problem)) throw new DraftReadException(problem);
        }
        // Recovery maps purely from server data; other reads merge local picking state from the
        // caller's order.
        Models.Order result = mapOrder(details,
                requireCompleteDraftSnapshot ? null
                        : (orderOrId instanceof Models.Order
                                ? (Models.Order) orderOrId : null));
        observeCalendar(root);
        observeCalendar(details);
        observeCalendar(JsonKit.object(details, "workflow"));
        Models.User actor = store.user();
        result.notesActorId = actor == null ? "" : actor.userId;
        // Read again after the request to detect a journal that appeared while it ran.
        JSONObject currentJournal = store.pendingWrite(result);
        // A local picking batch is never reconciled here; the order stays unknown until
        // verifyLocalBatch or retryLocalBatch settles it.
        if (isLocalBatch(journal)) {
            result.writeOutcomeUnknown = true;
        } else if (journal.length() > 0) {
            // Add journals are confirmed only by an accepted outcome frozen for this scope and
            // order. Any other journal is confirmed when the server status equals target_status,
            // when the journal is already accepted, or when its expected effect is visible; for
            // example target_status 3 with a fetched status of 3 confirms it even though the
            // outcome is still unknown.
            int expectedStatus = JsonKit.integer(journal, Integer.MIN_VALUE, "target_status");
            boolean pendingAdd = addJournal(journal);
            boolean confirmed = pendingAdd
                    ? "accepted".equals(JsonKit.string(journal, "outcome"))
                            && WorkflowWriteJournal.frozenAddForScope(
                                    journal, cacheScope, remoteId)
                    : expectedStatus != Integer.MIN_VALUE && result.remoteStatus == expectedStatus
                            || "accepted".equals(JsonKit.string(journal, "outcome"))
                            || writeEffectMatches(result,
                                    JsonKit.object(journal, "expected_effect"));
            // clearPendingWriteIfSame is reached only when every earlier test passed, so the
            // journal is cleared only for a confirmed write and only if nobody replaced it during
            // the read.
            result.writeOutcomeUnknown = !reconcileJournal
                    || !same(result.remoteOrderId, remoteId)
                    || !confirmed || !store.clearPendingWriteIfSame(
                            result, journal, cacheScope);
        } else if (currentJournal.length() > 0
                || !cacheScope.equals(store.cacheScope())) {
            result.writeOutcomeUnknown = true;
        }
        return result;
    }

    /**
     * Checks that a recovery snapshot describes every draft line fully and returns
     * "<check>:<line_tid>" for the first failure or "" when all pass. Each line needs a
     * picked_quantity key, null or a non-negative integer; a count or measure kind; a goods row
     * with the same tid whose detail_list length, actual_record_count and the line's portion_count
     * agree; and, for measure lines, a boolean measurement_complete.
     */
    private static String draftReadbackProblem(JSONObject details) {
        JSONArray lines = JsonKit.array(JsonKit.object(details, "workflow"), "lines");
        JSONArray goods = JsonKit.array(details, "goods_list");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = JsonKit.arrayObject(lines, i);
            if (!line.has("picked_quantity")
                    || !line.isNull("picked_quantity")
                            && !jsonInteger(line.opt("picked_quantity"), 0, Integer.MAX_VALUE)) {
                return "picked_quantity:" + line.opt("line_tid");
            }
            if (!"count".equals(line.opt("quantity_kind"))
                    && !"measure".equals(line.opt("quantity_kind"))) {
                return "quantity_kind:" + line.opt("line_tid");
            }
            JSONObject goodsLine = null;
            // The search does not stop at the first match, so with duplicate tids the last goods
            // row wins.
            for (int g = 0; g < goods.length(); g++) {
                JSONObject candidate = JsonKit.arrayObject(goods, g);
                if (candidate.opt("tid").toString()
                        .equals(line.opt("line_tid").toString())) {
                    goodsLine = candidate;
                }
            }
            if (goodsLine == null
                    || !jsonInteger(goodsLine.opt("actual_record_count"), 0, Integer.MAX_VALUE)
                    || !jsonInteger(line.opt("portion_count"), 0, Integer.MAX_VALUE)
                    || JsonKit.array(goodsLine, "detail_list").length()
                            != goodsLine.optInt("actual_record_count")
                    || line.optInt("portion_count") != goodsLine.optInt("actual_record_count")) {
                return "measurement_count:" + line.opt("line_tid");
            }
            if ("measure".equals(line.opt("quantity_kind"))
                    && !(line.opt("measurement_complete") instanceof Boolean)) {
                return "measurement_complete:" + line.opt("line_tid");
            }
        }
        return "";
    }

    /**
     * A journal counts as an add when its operation is add or when it records the add-goods
     * request path.
     */
    private static boolean addJournal(JSONObject journal) {
        return "add".equals(JsonKit.string(journal, "operation"))
                || (PEIHU_BASE + "/webshop/order/add-goods")
                        .equals(JsonKit.string(journal, "request_path"));
    }

    /**
     * Also accepts legacy journals that WorkflowWriteJournal classes as empty-unknown, which
     * hasFrozenPendingAdd does not.
     */
    boolean hasPendingAddProof(Models.Order order) {
        JSONObject journal = store.pendingWrite(order);
        return WorkflowWriteJournal.legacyEmptyUnknown(journal)
                || "unknown".equals(JsonKit.string(journal, "outcome"))
                        && WorkflowWriteJournal.frozenAddForScope(
                                journal, store.cacheScope(), remoteOrderId(order));
    }

    boolean hasFrozenPendingAdd(Models.Order order) {
        JSONObject journal = store.pendingWrite(order);
        return "unknown".equals(JsonKit.string(journal, "outcome"))
                && WorkflowWriteJournal.frozenAddForScope(
                        journal, store.cacheScope(), remoteOrderId(order));
    }

    /**
     * The journal is read and checked under both store locks so it cannot change between the read
     * and the checks.
     */
    JSONObject pendingAddForConfirmation(Models.Order order) throws Exception {
        synchronized (store) {
            synchronized (store.requestScopeLock()) {
                JSONObject journal = store.pendingWrite(order);
                if (!"unknown".equals(JsonKit.string(journal, "outcome"))
                        || !WorkflowWriteJournal.frozenAddForScope(
                                journal, store.cacheScope(), remoteOrderId(order))) {
                    throw new Exception("write_outcome_unknown");
                }
                return journal;
            }
        }
    }

    /**
     * Settles an add whose outcome is unknown. State is captured under the store locks, the server
     * is asked for evidence keyed by the pending request key, and a strict detail read follows.
     * Any failure while gathering evidence leaves lineTid empty, and the result stays unknown
     * unless the readback shows the committed line and the unchanged journal could be cleared.
     */
    Models.Order verifyPendingAdd(Models.Order order) throws Exception {
        String scope;
        Models.User actor;
        String orderId;
        JSONObject pending;
        synchronized (store) { synchronized (store.requestScopeLock()) {
            scope = store.cacheScope(); actor = store.user(); orderId = numericOrderId(order);
            pending = store.pendingWrite(order);
        } }
        // Only a legacy empty-unknown journal or an unknown add frozen for this scope and order
        // may be verified.
        if (!WorkflowWriteJournal.legacyEmptyUnknown(pending) && (!"unknown".equals(JsonKit.string(pending, "outcome")) || !WorkflowWriteJournal.frozenAddForScope(pending, scope, orderId))) throw new Exception("write_outcome_unknown");
        String lineTid = "";
        try {
            JSONObject evidence = api.requestForScope("GET", PEIHU_BASE + "/webshop/order/details/" + ApiClient.url(orderId) + "?workflow=1&lang=" + ApiClient.url(store.settings().locale) + "&pending_request_key=" + ApiClient.url(JsonKit.string(pending, "request_key")), null, null, scope);
            lineTid = WorkflowWriteJournal.committedAddLine(evidence, orderId, JsonKit.string(pending, "request_key"), actor == null ? "" : actor.userId);
        } catch (Exception ignored) {}
        // The order must still carry the same remote id the journal was captured for.
        if (!orderId.equals(remoteOrderId(order))) throw new Exception("write_outcome_unknown");
        Models.Order result = fetchDetail(order, false, scope, true);
        result.writeOutcomeUnknown = !scope.equals(store.cacheScope())
            || !WorkflowWriteJournal.matchingAddReadback(result, orderId, lineTid)
            || !store.clearPendingWriteIfSame(result, pending, scope);
        return result;
    }

    /**
     * Two empty values never count as the same.
     */
    private static boolean same(String left, String right) {
        return !Models.empty(left) && !Models.empty(right) && left.equals(right);
    }

    /**
     * Strict validation of a detail response before a pending write is reconciled or a recovery
     * snapshot is used; it returns a path naming the first failed check, or "" when all pass.
     * recovery allows trade_info to be absent and detail_list to be null on lines with no records.
     */
    private static String detailReadbackProblem(JSONObject json, String orderId, String storeId, boolean recovery) {
        // The envelope must say success and carry data as a JSON object.
        if (json == null || !"success".equals(json.opt("respond")) || !(json.opt("data") instanceof JSONObject)) return "response.data";
        JSONObject data = (JSONObject) json.opt("data");
        // Order identity must match exactly, status must fit in a byte, modes must be 1..127, and
        // goods_list, trade_info and workflow must have the right JSON types. Ids must be JSON
        // integers: the string "42" fails even when it equals the expected id.
        if (!exactPositiveJsonId(data.opt("order_id"), orderId) || !exactPositiveJsonId(data.opt("store_id"), storeId)
                || !positiveJsonId(data.opt("uid")) || !jsonInteger(data.opt("status"), Byte.MIN_VALUE, Byte.MAX_VALUE)
                || !jsonInteger(data.opt("modes"), 1, Byte.MAX_VALUE)
                || !(data.opt("goods_list") instanceof JSONArray)
                || !(data.opt("trade_info") instanceof JSONArray) && !(recovery && !data.has("trade_info"))
                || !(data.opt("workflow") instanceof JSONObject)) {
            return "order_identity_or_required_fields";
        }
        JSONObject workflow = (JSONObject) data.opt("workflow");
        // The workflow must repeat the order identity and status; its revision must look like
        // "pw1:" followed by 64 lowercase hex digits.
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
        // lines gathers workflow line ids, allLineIds goods row ids, weightIds detail ids;
        // activeCurrent holds goods rows whose status is not -99.
        Set<String> lines = new HashSet<>();
        Set<String> allLineIds = new HashSet<>();
        Set<String> weightIds = new HashSet<>();
        Map<String, JSONObject> current = new HashMap<>();
        JSONArray goods = (JSONArray) data.opt("goods_list");
        Set<String> activeCurrent = new HashSet<>();
        for (int i = 0; i < goods.length(); i++) {
            if (!(goods.opt(i) instanceof JSONObject)) return "goods_list[" + i + "]";
            JSONObject row = (JSONObject) goods.opt(i);
            // Goods rows need a positive tid unique in the list, the exact order id, a positive
            // sku, a byte status, a non-negative purchase number, a well-formed line revision and
            // a detail_list array.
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
                // Detail tids must be unique across the whole order, every detail must point back
                // to its own goods row through gl_tid, and actual_value must be a finite number
                // above zero.
                if (!positiveJsonId(detail.opt("tid")) || !weightIds.add(detail.opt("tid").toString())
                        || !exactPositiveJsonId(detail.opt("order_id"), orderId)
                        || !exactPositiveJsonId(detail.opt("gl_tid"), row.opt("tid").toString())
                        || !finiteJsonDecimal(detail.opt("actual_value")) || Double.parseDouble(detail.opt("actual_value").toString()) <= 0)
                    return "goods_list[" + i + "].detail_list[" + detailIndex + "].identity_or_value";
                // The pattern has an empty alternative, so an empty unit string passes as well as
                // the listed units.
                for (String unit : new String[] {"actual_value_unit", "unit"})
                    if (detail.has(unit) && (!(detail.opt(unit) instanceof String) || !((String) detail.opt(unit)).matches("|kg|g|l|ml|m|cm"))) return "goods_list[" + i + "].detail_list[" + detailIndex + "]." + unit;
            }
            // Money and quantity fields, when present, must be finite decimal numbers or decimal
            // strings.
            for (String field : new String[] {"actual_purchase_number", "unit_spec", "unit_value", "actual_value_sum", "payment_price", "tax_after_price", "tax_before_price", "total_amount", "actual_total_amount"})
                if (row.has(field) && !finiteJsonDecimal(row.opt(field)))
                    return "goods_list[" + i + "]." + field;
            if (((Number) row.opt("status")).intValue() != -99) activeCurrent.add(row.opt("tid").toString());
        }
        Set<String> rowIds = new HashSet<>(activeCurrent);
        JSONArray rows = (JSONArray) workflow.opt("lines");
        // Every workflow line must name a distinct active goods row and repeat its sku_id,
        // purchase_number and line_revision exactly as text.
        for (int i = 0; i < rows.length(); i++) {
            if (!(rows.opt(i) instanceof JSONObject)) return "workflow.lines[" + i + "]";
            JSONObject row = (JSONObject) rows.opt(i);
            if (!positiveJsonId(row.opt("line_tid")) || !lines.add(row.opt("line_tid").toString()) || !rowIds.contains(row.opt("line_tid").toString())
                    || !positiveJsonId(row.opt("sku_id")) || !jsonInteger(row.opt("purchase_number"), 0, Integer.MAX_VALUE)
                    || !(row.opt("line_revision") instanceof String) || !((String) row.opt("line_revision")).matches("pw1:[a-f0-9]{64}"))
                return "workflow.lines[" + i + "].identity_or_revision";
            JSONObject source = current.get(row.opt("line_tid").toString());
            for (String field : new String[] {"sku_id", "purchase_number", "line_revision"})
                if (!source.opt(field).toString().equals(row.opt(field).toString())) return "workflow.lines[" + i + "]." + field;
        }
        // Trade rows need a positive tid, the exact order id, a trade_type of 0..255, a finite
        // mark_amount and, when present, supplements as an object.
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
        // The active goods rows and the workflow lines must form the same set, so a row deleted
        // with -99 must not appear as a line and every live row must.
        return activeCurrent.equals(lines) ? "" : "workflow.active_line_set";
    }

    /**
     * True only for a positive JSON integer whose text equals the expected id: 42 against "42"
     * passes, the string "42" does not.
     */
    private static boolean exactPositiveJsonId(Object raw, String exact) {
        return positiveJsonId(raw) && raw.toString().equals(exact);
    }

    /**
     * Accepts a number or string in plain decimal syntax with an optional exponent: "1.50" and
     * "1e3" pass, "01" and ".5" do not.
     */
    private static boolean finiteJsonDecimal(Object raw) {
        if (!(raw instanceof Number) && !(raw instanceof String)) return false;
        String value = raw.toString(); if (!value.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return false;
        try { return !Double.isNaN(Double.parseDouble(value)) && !Double.isInfinite(Double.parseDouble(value)); }
        catch (NumberFormatException ignored) { return false; }
    }

    /**
     * Only integral boxed types count, so 3.0 or "3" fails even though the value is whole.
     */
    private static boolean jsonInteger(Object raw, long minimum, long maximum) {
        return (raw instanceof Byte || raw instanceof Short || raw instanceof Integer || raw instanceof Long) && ((Number) raw).longValue() >= minimum && ((Number) raw).longValue() <= maximum;
    }

    private static boolean positiveJsonId(Object raw) { return jsonInteger(raw, 1, Long.MAX_VALUE); }

    /**
     * Changes an order's delivery mode. The caller's data object receives request_key,
     * idempotency_key and, for workflow orders, the expected status and revision before it is
     * posted. No journal is recorded, so a network failure here leaves no pending write to
     * reconcile.
     */
    JSONObject switchDelivery(Models.Order order, JSONObject data) throws Exception {
        if (order != null && order.isFutureReservation()) {
            throw new Exception("DeliveryReservationNotDue");
        }
        if (order == null || !order.canEditOrder() || order.writeOutcomeUnknown) throw new Exception("order_read_only");
        String requestKey = UUID.randomUUID().toString();
        addWritePreconditions(order, data, requestKey);
        JSONObject response = api.postJson(PEIHU_BASE + "/webshop/order/modes-switch/" + ApiClient.url(numericOrderId(order)), data);
        ApiClient.ensureSuccess(response, "Delivery mode change failed");
        updateOrderFromWrite(order, response);
        invalidateReadCaches();
        return response;
    }

    /**
     * notify_mail is sent as 1 or -1. Like switchDelivery, this write keeps no journal.
     */
    JSONObject switchPayment(Models.Order order, int target, boolean notify) throws Exception {
        if (order == null || !order.canSwitchPayment() || order.writeOutcomeUnknown) throw new Exception("order_read_only");
        JSONObject data = new JSONObject(); JsonKit.put(data, "target_payment_id", target); JsonKit.put(data, "notify_mail", notify ? 1 : -1);
        String requestKey = UUID.randomUUID().toString();
        addWritePreconditions(order, data, requestKey);
        JSONObject response = api.postJson(PEIHU_BASE + "/webshop/order/payment-switch/" + ApiClient.url(numericOrderId(order)), data);
        ApiClient.ensureSuccess(response, "Payment mode change failed");
        updateOrderFromWrite(order, response);
        invalidateReadCaches();
        return response;
    }

    /**
     * Returns false without a request when the order cannot switch payment, and false when the
     * flag is missing from the response.
     */
    boolean onlinePaymentAvailable(Models.Order order) throws Exception {
        if (order == null || !order.canSwitchPayment()) return false;
        JSONObject response = api.get(PEIHU_BASE + "/webshop/order/payment-options/" + ApiClient.url(numericOrderId(order)));
        ApiClient.ensureSuccess(response, "Payment options read failed");
        return JsonKit.object(response, "data").optBoolean("online_payment_available", false);
    }

    /**
     * Orders with a workflow contract are claimed through the workflow start action; others use
     * the legacy lock form.
     */
    JSONObject lock(Models.Order order) throws Exception {
        if (order != null && order.workflowContractAvailable) {
            return workflowAction(order, "start", new JSONObject());
        }
        // Legacy path for orders without a workflow contract.
        requireItemEdit(order, null);
        Map<String, String> fields = new LinkedHashMap<>(); fields.put("order_id", numericOrderId(order)); addWritePreconditions(order, fields);
        JSONObject data = api.postForm(PEIHU_BASE + "/webshop/order/lock", fields);
        ApiClient.ensureSuccess(data, "Order lock failed");
        updateOrderFromWrite(order, data);
        invalidateReadCaches(); return data;
    }

    /**
     * Unlike lock, no edit permission check, order update or cache invalidation happens here.
     */
    JSONObject unlock(Models.Order order) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>(); fields.put("order_id", numericOrderId(order)); addWritePreconditions(order, fields);
        JSONObject data = api.postForm(PEIHU_BASE + "/webshop/order/unlock", fields);
        ApiClient.ensureSuccess(data, "Order unlock failed");
        return data;
    }

    /**
     * Refused while local work is pending review. The expected effect deleted=true lets a later
     * fetchDetail confirm the write through writeEffectMatches.
     */
    JSONObject deleteItem(Models.Order order, Models.Item item, Models.User user) throws Exception {
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        requireItemEdit(order, item);
        Map<String, String> fields = goodsStatusPayload(order, item, user);
        JSONObject newState = lineEffect(item); JsonKit.put(newState, "deleted", true);
        return executeMutation(order, fields.get("request_key"), newState, () -> api.postForm(PEIHU_BASE + "/webshop/order/goods-delete", fields));
    }

    /**
     * The expected effect deleted=false is what fetchDetail checks to confirm the restore.
     */
    JSONObject restoreItem(Models.Order order, Models.Item item, Models.User user) throws Exception {
        if (order.localWorkBase != null) throw new Exception("local_work_review_required");
        requireItemEdit(order, item);
        Map<String, String> fields = goodsStatusPayload(order, item, user);
        JSONObject newState = lineEffect(item); JsonKit.put(newState, "deleted", false);
        return executeMutation(order, fields.get("request_key"), newState, () -> api.postForm(PEIHU_BASE + "/webshop/order/goods-restore", fields));
    }

    /**
     * Looks a scanned code up in the goods catalogue. A measured barcode is searched by its
     * product code and the derived suffix codes. When nothing is found and the code is an integer,
     * an item carrying the code as SKU, id and name is returned so stock screens can still query
     * by SKU; other codes rethrow the not-found error.
     */
    Models.Item findInventoryItem(String rawInput) throws Exception {
        String input = Barcode.normalize(rawInput);
        if (Models.empty(input)) throw new Exception("Missing barcode or SKU");
        List<String> searchKeys; Barcode.MeasuredBarcode measured = Barcode.parseMeasured(input);
        if (measured != null) searchKeys = measuredLookupCodes(measured); else searchKeys = singleton(input);
        try {
            JSONObject data = searchGoodsByCodes(searchKeys, null);
            return mapItem(data, 0, new JSONArray(), null);
        } catch (GoodsSearchNotFoundException notFound) {
            String sku = measured != null ? measured.productCode : input;
            if (!isIntegerText(sku)) throw notFound;
            Models.Item fallback = new Models.Item(); fallback.sku = sku; fallback.remoteSkuId = sku; fallback.name = sku;
            return fallback;
        }
    }

    /**
     * Rows are read from list, or from data.list when the root list is empty; the summary row with
     * warehouse 0 is kept as returned.
     */
    List<WarehouseStock> fetchWarehouseStocks(Models.Item item) throws Exception {
        String skuId = numericSkuId(item);
        JSONObject data = api.get(PEIHU_BASE + "/inventory/goods/all-warehouse-stock?sku_id=" + ApiClient.url(skuId));
        ApiClient.ensureSuccess(data, "Warehouse stock loading failed");
        JSONArray rows = JsonKit.array(data, "list");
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
            stock.modifiedTime = (long) JsonKit.number(source, 0.0, "modified_time");
            result.add(stock);
        }
        return result;
    }

    /**
     * Sets a warehouse quantity and parses the result. Missing response values are derived: after
     * defaults to the requested quantity and diff to after minus before; for example before 8, no
     * after and a request of 5 give after 5 and diff -3. The warning flag may arrive as 1 or true.
     */
    CalibrationResult calibrateWarehouseStock(Models.Item item, int warehouseId, int focusedQuantity, String remark) throws Exception {
        String skuId = numericSkuId(item);
        if (warehouseId <= 0) throw new Exception("Invalid warehouse");
        JSONObject data = new JSONObject();
        JsonKit.put(data, "sku_id", payloadNumber(skuId));
        JsonKit.put(data, "warehouse_id", warehouseId);
        JsonKit.put(data, "quantity", focusedQuantity);
        JsonKit.put(data, "remark", remark == null ? "" : remark.trim());
        JSONObject response = api.postJson(PEIHU_BASE + "/inventory/goods/calibration", data);
        ApiClient.ensureSuccess(response, "Warehouse stock calibration failed");
        JSONObject source = JsonKit.object(response, "data");
        if (source.length() == 0) source = response;
        CalibrationResult result = new CalibrationResult();
        result.beforeQuantity = JsonKit.integer(source, 0, "before_quantity");
        result.afterQuantity = JsonKit.integer(source, focusedQuantity, "after_quantity");
        result.diff = JsonKit.integer(source, result.afterQuantity - result.beforeQuantity, "diff");
        result.negativeWarning = JsonKit.integer(source, 0, "negative_warning") == 1 || source.optBoolean("negative_warning", false);
        result.logId = JsonKit.integer(source, 0, "log_id", "id");
        return result;
    }

    /**
     * The page is at least 1 and the size is clamped to 1..1000; create_time is formatted through
     * timeText.
     */
    CalibrationHistory fetchCalibrationRecords(Models.Item item, int page, int pageSize) throws Exception {
        String skuId = numericSkuId(item);
        Map<String, String> query = ApiClient.map();
        query.put("sku_id", skuId);
        query.put("page", String.valueOf(Math.max(1, page)));
        query.put("limit", String.valueOf(Math.max(1, Math.min(1000, pageSize))));
        JSONObject response = api.get(PEIHU_BASE + "/inventory/goods/calibration/records" + ApiClient.query(query));
        ApiClient.ensureSuccess(response, "Calibration records loading failed");
        JSONObject source = JsonKit.object(response, "data");
        if (source.length() == 0) source = response;
        JSONArray rows = JsonKit.array(source, "list");
        CalibrationHistory history = new CalibrationHistory();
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

    /**
     * Quantity must be positive and the line must have a remote id; the expected effect lets
     * fetchDetail confirm the new quantity if the outcome becomes unknown.
     */
    JSONObject reviseQuantity(Models.Order order, Models.Item item, int quantity, Models.User user) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        requireItemEdit(order, item);
        if (quantity <= 0) {
            throw new Exception("Invalid item quantity");
        }
        JSONObject payload = revisePayload(order, item, quantity, user);
        JSONObject effect = lineEffect(item);
        JsonKit.put(effect, "quantity", quantity);
        return executeMutation(order, JsonKit.string(payload, "request_key"), effect, () ->
                api.postJson(PEIHU_BASE + "/webshop/order/goods-revise", payload));
    }

    /**
     * Quantities below 1 are raised to 1, and the quote's default unit spec is used, which is 0
     * for non-weight goods.
     */
    JSONObject addItemByBarcode(Models.Order order, String rawCode, Models.User user, int quantity) throws Exception {
        AddGoodsQuote quote = prepareAddItemByBarcode(order, rawCode, user);
        return addItemFromQuote(order, quote, user, Math.max(1, quantity), quote.defaultUnitSpec);
    }

    /**
     * First step of a two-step add: it checks that the caller is the logged-in actor and that no
     * write is pending, then decides between bumping an existing line and adding a new one, and
     * freezes that decision in a quote.
     */
    AddGoodsQuote prepareAddItemByBarcode(Models.Order order, String rawCode, Models.User user) throws Exception {
        requireItemEdit(order, null);
        String scope = store.cacheScope();
        Models.User actor = store.user();
        if (actor == null || user == null || !same(actor.userId, user.userId)) {
            throw new Exception("write_needs_refresh");
        }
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
        List<String> lookup = measured != null ? measuredLookupCodes(measured) : singleton(code);
        Models.Item existing = findOrderItem(order, lookup);
        // An existing non-weight line needs no catalogue search, because its quantity is simply
        // raised; weighed matches and new codes are searched under the captured scope.
        JSONObject goods = existing != null && !existing.isWeight() ? null
                : searchGoodsByCodes(lookup, order, scope);
        AddGoodsQuote quote = new AddGoodsQuote(code, orderId, scope, actorId,
                revision, expectedStatus, workflowContractAvailable, goods,
                goods == null ? existing : null);
        // Checked again after the search, so an order or actor change during the search
        // invalidates the quote at once.
        requireAddQuoteContext(order, quote, user);
        return quote;
    }

    /**
     * Second step of the add. The quote must still match the order, actor and scope; a revision
     * quote turns into a quantity revise, and a new line is frozen into a journal entry and sent
     * exactly as frozen.
     */
    JSONObject addItemFromQuote(Models.Order order, AddGoodsQuote quote, Models.User user,
            int quantity, double selectedUnitSpec) throws Exception {
        requireAddQuoteContext(order, quote, user);
        if (quantity <= 0) {
            throw new Exception("PickingInputInvalid");
        }
        // The selected spec must equal one of the offered doubles exactly, because it is used as a
        // map key to recover the exact decimal.
        String selectedDecimal = quote.unitDecimals.get(selectedUnitSpec);
        // Weighed quotes need a positive, finite, offered spec; non-weight quotes must pass
        // exactly 0.
        if (quote.isWeight
                ? (!Double.isFinite(selectedUnitSpec) || selectedUnitSpec <= 0
                        || selectedDecimal == null)
                : selectedUnitSpec != 0) {
            throw new Exception("PickingUnitInvalid");
        }
        Barcode.MeasuredBarcode measured = Barcode.parseMeasured(quote.barcode);
        // The line is located again at confirmation time, so changes since the quote are visible.
        Models.Item existing = findOrderItem(order, measured == null ? singleton(quote.barcode) : measuredLookupCodes(measured));
        if (quote.isExistingRevision) {
            // The existing line must have the same tid, revision, SKU and quantity as at quote
            // time, and the sum must not overflow: 2147483646 plus 2 is refused.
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
        // A matching non-weight line that appeared after a new-line quote means the quote no
        // longer fits.
        if (existing != null && !existing.isWeight()) {
            throw new Exception("write_needs_refresh");
        }
        // The payload is built from the quoted identity and revision rather than the live order,
        // so the request states exactly what was quoted.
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
            // Sends the exact decimal text rather than the double the user selected.
            JsonKit.put(payload, "unit_spec", selectedDecimal);
        }
        // Checked once more just before the journal is frozen.
        requireAddQuoteContext(order, quote, user);
        JSONObject pending = WorkflowWriteJournal.freezeAdd(
                PEIHU_BASE + "/webshop/order/add-goods", payload,
                quote.apiIdentity, quote.orderId);
        return executeFrozenAdd(order, pending);
    }

    /**
     * Any pending write for the order, not only an add, blocks a new add.
     */
    private void requireEmptyAddJournal(Models.Order order) throws Exception {
        if (store.pendingWrite(order).length() != 0) {
            throw new Exception("write_outcome_unknown");
        }
    }

    /**
     * Fails with write_needs_refresh when the quote no longer matches: a different actor or user,
     * a changed store scope, another order id, a new revision or status, or a change in workflow
     * support.
     */
    private void requireAddQuoteContext(Models.Order order, AddGoodsQuote quote, Models.User user)
            throws Exception {
        requireItemEdit(order, null);
        requireEmptyAddJournal(order);
        Models.User actor = store.user();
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

    /**
     * Sends each unsent weight entry of a weighed line, one request per entry. Entries already
     * synced, with a remote tid or with no positive value are skipped, and an entry whose earlier
     * outcome is unknown stops the loop. The picking counts of other lines are restored
     * afterwards, because the write response can overwrite them.
     */
    void syncWeightItem(Models.Order order, Models.Item item) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        if (!item.isWeight() || Models.empty(item.remoteGoodsTid)) {
            return;
        }
        for (Models.WeightEntry entry : item.weightEntries) {
            if (entry.synced || !Models.empty(entry.remoteTid) || entry.minorValue <= 0) {
                continue;
            }
            requireWeightEdit(order, item);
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
            // The request key is kept across retries and the draft is saved before sending, so a
            // resend reuses the same idempotency key.
            if (Models.empty(entry.requestKey)) {
                entry.requestKey = UUID.randomUUID().toString();
            }
            JsonKit.put(payload, "request_key", entry.requestKey);
            addWritePreconditions(order, payload, entry.requestKey);
            JsonKit.put(payload, "remarks", "");
            store.savePickingDraft(order);
            // Workflow orders record the exact request in the journal so retryPendingWorkflow can
            // replay it.
            JSONObject replay = order.workflowContractAvailable
                    ? WorkflowWriteJournal.request("PUT",
                            PEIHU_BASE + "/webshop/order/goods-detail/add", payload)
                    : new JSONObject();
            Map<String, int[]> localCounts = pickingCounts(order);
            try {
                JSONObject data = executeMutation(order, entry.requestKey, new JSONObject(),
                        replay, () -> order.workflowContractAvailable
                                ? api.putJson(PEIHU_BASE + "/webshop/order/goods-detail/add", payload)
                                : putWeightDetailWithFallback(payload));
                entry.synced = true;
                entry.outcomeUnknown = false;
                entry.remoteTid = responseTid(data);
                store.clearPendingWrite(order);
                invalidateReadCaches();
            } catch (Exception error) {
                // A network failure keeps the key and marks the entry unknown; any other failure
                // drops the key so the next attempt is a new request.
                if (ApiClient.isNetworkUnavailable(error)) {
                    entry.outcomeUnknown = true;
                } else {
                    entry.requestKey = "";
                }
                throw error;
            } finally {
                // The finally block restores counts and saves the draft on success and on failure
                // alike.
                restorePickingCounts(order, localCounts);
                store.savePickingDraft(order);
            }
        }
    }

    /**
     * Always throws; deleting a weight needs the owning order.
     */
    void deleteWeightEntry(Models.WeightEntry entry) throws Exception {
        throw new Exception("Order context required for weight deletion");
    }

    /**
     * Entries never sent to the server have no remote tid and need no request. Otherwise the
     * owning line is found by the weight's remote tid, its line revision goes into the
     * preconditions, and the expected effect is that the weight tid is absent.
     */
    void deleteWeightEntry(Models.Order order, Models.WeightEntry entry) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        requireWeightEdit(order, null);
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
        // The first path variant is the one recorded for replay and used for workflow orders.
        String path = weightDeletePaths(entry.remoteTid)[0] + ApiClient.query(preconditions);
        JSONObject replay = order.workflowContractAvailable
                ? WorkflowWriteJournal.request("DELETE", path, null) : new JSONObject();
        executeMutation(order, preconditions.get("request_key"), effect, replay, () ->
                order.workflowContractAvailable ? api.delete(path)
                        : deleteWeightWithFallback(entry.remoteTid, preconditions));
    }

    /**
     * Tries each delete path while the error text says "not found"; any other error stops at once
     * and is rethrown.
     */
    private JSONObject deleteWeightWithFallback(String remoteTid, Map<String, String> preconditions) throws Exception {
        Exception last = null;
        for (String path : weightDeletePaths(remoteTid)) {
            try {
                JSONObject data = api.delete(path + ApiClient.query(preconditions));
                ApiClient.ensureSuccess(data, "Weight delete failed");
                return data;
            } catch (Exception e) {
                last = e;
                if (!shouldTryNextPath(e)) {
                    break;
                }
            }
        }
        throw last != null ? last : new Exception("Weight API is unavailable");
    }

    /**
     * Reads the order fresh before a delivery status change and refuses when a write is
     * unresolved, the status moved since the screen loaded, the workflow policy blocks the target,
     * or the local draft conflicts. The fresh order is returned for the caller to use.
     */
    Models.Order prepareDeliveryStatus(Models.Order order, int target) throws Exception {
        if (order == null) {
            throw new Exception("order_missing");
        }
        if (order.writeOutcomeUnknown || store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        String scope = store.cacheScope();
        Models.Order fresh = fetchDetail(order, false, scope, false);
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

    /**
     * Prefers the server's command code over the message and accepts only 1..96 characters of
     * letters, digits and _:.-, so "PickingOrderStale" passes while a message with spaces becomes
     * delivery_preflight_failed.
     */
    static String deliveryDiagnosticReason(Exception error) {
        String reason = error == null ? "" : error.getMessage();
        if (error instanceof ApiClient.ApiException) {
            String command = JsonKit.string(((ApiClient.ApiException) error).data, "command");
            if (!Models.empty(command)) {
                reason = command;
            }
        }
        return reason != null && reason.matches("[A-Za-z0-9_:.-]{1,96}")
                ? reason : "delivery_preflight_failed";
    }

    /**
     * Records a client-side delivery block. The event is saved locally under the store lock before
     * the report is sent, so it is kept even when the report fails. Returns true only when the
     * server answers success; a scope change, a null order or any send error gives false.
     */
    boolean reportDeliveryBlock(Models.Order order, int target, Exception error,
            String expectedScope) {
        JSONObject event = new JSONObject();
        synchronized (store) {
            if (!expectedScope.equals(store.cacheScope()) || order == null) {
                return false;
            }
            String reason = deliveryDiagnosticReason(error);
            JsonKit.put(event, "event_id", UUID.randomUUID().toString());
            JsonKit.put(event, "source_status", order.remoteStatus);
            JsonKit.put(event, "target_status", target);
            JsonKit.put(event, "reason", reason);
            JsonKit.put(event, "app_version", AppConfig.APP_VERSION_NAME);
            JsonKit.put(event, "version_code", AppConfig.APP_VERSION_CODE);
            JsonKit.put(event, "phase", "client_preflight");

            JSONObject local = new JSONObject();
            JsonKit.put(local, "order_id", order.remoteOrderId);
            JsonKit.put(local, "event", event);
            JsonKit.put(local, "saved_at", System.currentTimeMillis());
            store.saveDeliveryDiagnostic(local);
        }
        try {
            JSONObject data = api.requestForScope("POST",
                    PEIHU_BASE + "/webshop/order/client-block/" + order.remoteOrderId,
                    event.toString(), "application/json;charset=UTF-8", expectedScope);
            return "success".equals(JsonKit.string(data, "respond"));
        } catch (Exception ignored) {
            return false;
        }
    }

    JSONObject setStatus(Models.Order order, int status, Integer paymentMode, String remarks,
            boolean requirePositiveAmount) throws Exception {
        return setStatus(order, status, paymentMode, remarks, requirePositiveAmount, null);
    }

    /**
     * Changes an order's status. Workflow orders go through workflowAction; legacy orders post the
     * status with payment data and journal the expected target status first, so that fetchDetail
     * can confirm the change by comparing statuses if the outcome is unknown.
     */
    JSONObject setStatus(Models.Order order, int status, Integer paymentMode, String remarks,
            boolean requirePositiveAmount, Models.DeliveryDispatch dispatch) throws Exception {
        // Refused while local work exists in memory or in the store.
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
        // The positive-amount check happens before any journal or request, so a refusal leaves
        // nothing pending.
        if (requirePositiveAmount && paymentAmount(order) <= 0) {
            throw new Exception("Online payment amount is empty; submission stopped");
        }
        String requestKey = UUID.randomUUID().toString();
        addWritePreconditions(order, payload, requestKey);
        JSONObject pending = new JSONObject();
        JsonKit.put(pending, "request_key", requestKey);
        // For a CONFIRMED request on an order with unconfirmed online payment, the journal expects
        // ONLINE_PAYMENT_PENDING, since fetchDetail compares the server status with this target.
        JsonKit.put(pending, "target_status", order.isOnlinePaymentUnconfirmed() && status == Models.Status.CONFIRMED ? Models.Status.ONLINE_PAYMENT_PENDING : status);
        JsonKit.put(pending, "outcome", "unknown");
        store.savePendingWrite(order, pending);

        JSONObject data;
        try {
            data = api.postJson(PEIHU_BASE + "/webshop/order/set/" + ApiClient.url(numericOrderId(order)), payload);
            ApiClient.ensureSuccess(data, "Status update failed");
        } catch (Exception error) {
            // A network failure keeps the journal and marks the outcome unknown; any other failure
            // clears it.
            if (ApiClient.isNetworkUnavailable(error)) {
                order.writeOutcomeUnknown = true;
            } else {
                store.clearPendingWrite(order);
            }
            throw error;
        }
        // Saved as accepted before the order is updated, so a later detail read treats the write
        // as confirmed.
        JsonKit.put(pending, "outcome", "accepted");
        store.savePendingWrite(order, pending);

        JsonKit.put(data, "_client_write_outcome", "accepted");
        updateOrderFromWrite(order, data);
        // When the response carries no status, the fresh detail is embedded as _client_order so
        // updateOrderFromWrite can take the status from it; if that read fails, the write is
        // marked accepted_refresh_pending.
        if (actualStatus(data, Integer.MIN_VALUE) == Integer.MIN_VALUE) {
            try {
                JsonKit.put(data, "_client_order", fetchDetail(order).raw);
                updateOrderFromWrite(order, data);
            } catch (Exception ignored) {
                order.writeOutcomeUnknown = true;
                JsonKit.put(data, "_client_write_outcome", "accepted_refresh_pending");
            }
        }
        // The journal stays while the outcome is still unknown.
        if (!order.writeOutcomeUnknown) {
            store.clearPendingWrite(order);
        }
        invalidateReadCaches();
        return data;
    }

    /**
     * In-transit requests carry the dispatch when given. Completion requires a payment mode of
     * 0..3 and sends the amount as plain text: 1.0E7 becomes "10000000", never an exponent form.
     */
    static JSONObject workflowStatusPayload(Models.Order order, int status, Integer paymentMode,
            Models.DeliveryDispatch dispatch) throws Exception {
        JSONObject action = new JSONObject();
        if (status == Models.Status.IN_TRANSIT && dispatch != null) {
            JsonKit.put(action, "delivery_driver_id", dispatch.driverId);
            JsonKit.put(action, "planned_delivery_date", dispatch.plannedDate);
        }
        if (status == Models.Status.COMPLETED) {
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

    /**
     * Refused when the policy blocks the manual target; the request itself goes through
     * workflowAction.
     */
    JSONObject setManualStatus(Models.Order order, int status, Models.DeliveryDispatch dispatch)
            throws Exception {
        String blocked = WorkflowPolicy.manualStatusBlockedReason(order, status);
        if (!Models.empty(blocked)) {
            throw new Exception(blocked);
        }
        return workflowAction(order, "manual_status", manualStatusPayload(status, dispatch));
    }

    /**
     * Rejects targets the policy does not allow as manual statuses, and marks the request as
     * manually confirmed.
     */
    static JSONObject manualStatusPayload(int status, Models.DeliveryDispatch dispatch)
            throws Exception {
        if (!WorkflowPolicy.manualStatusValue(status)) {
            throw new Exception("PickingInputInvalid");
        }
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "target_status", status);
        JsonKit.put(payload, "manual_confirmed", true);
        if (status == Models.Status.IN_TRANSIT && dispatch != null) {
            JsonKit.put(payload, "delivery_driver_id", dispatch.driverId);
            JsonKit.put(payload, "planned_delivery_date", dispatch.plannedDate);
        }
        return payload;
    }

    /**
     * Replaces the order's manual targets with the whole-number values the policy allows, without
     * duplicates, so 3.5 or a repeated 4 are dropped. The completion block reason comes from the
     * "99" entry of manual_status_reasons.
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

    /**
     * Checks a shortage against a fresh order: no write may be pending before or after the read,
     * and the store scope must not change while it runs.
     */
    void preflightShortage(Models.Order order, Models.Item item, boolean partial,
            int pickedQuantity) throws Exception {
        requireItemEdit(order, item);
        String scope = store.cacheScope();
        if (order.writeOutcomeUnknown || store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        Models.Order fresh = fetchDetail(order, false, scope, true);
        if (!scope.equals(store.cacheScope()) || store.pendingWrite(order).length() > 0) {
            throw new Exception("write_outcome_unknown");
        }
        ShortagePreflight.check(order, item, fresh, partial, pickedQuantity);
    }

    /**
     * Future reservations, orders the policy does not let edit items, and lines without a remote
     * id are refused.
     */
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
     * Same checks as requireItemEdit, but against the weight-edit policy.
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

    /**
     * Sends a frozen add exactly as recorded in the journal. newIntent begins a new journal entry;
     * a retry replaces the identical entry. Success is kept only if the journal was not replaced
     * meanwhile; a known rejection clears the journal and makes the outcome known, while any other
     * failure leaves it unknown.
     */
    private JSONObject executeFrozenAdd(Models.Order order, JSONObject pending, boolean newIntent) throws Exception {
        String journalIdentity = JsonKit.string(pending, "api_identity");
        if (!WorkflowWriteJournal.frozenAddForScope(pending, journalIdentity, numericOrderId(order))
                || !"unknown".equals(JsonKit.string(pending, "outcome"))) {
            throw new Exception("write_needs_refresh");
        }
        // The journal must be stored before the request; if Store refuses, nothing is sent.
        boolean committed = newIntent
                ? store.beginPendingWrite(order, pending, journalIdentity)
                : store.replacePendingWriteIfSame(order, pending, pending, journalIdentity);
        if (!committed) throw new Exception("write_needs_refresh");
        try {
            JSONObject data = api.requestForScope(JsonKit.string(pending, "request_method"),
                    JsonKit.string(pending, "request_path"),
                    JsonKit.string(pending, "request_body"), JsonKit.string(pending, "request_content_type"),
                    journalIdentity);
            ApiClient.ensureSuccess(data, "Order update failed");
            // The accepted entry is a separate copy, so replacePendingWriteIfSame can still
            // compare against the original pending entry.
            JSONObject accepted = new JSONObject(pending.toString());
            JsonKit.put(accepted, "outcome", "accepted");
            if (!store.replacePendingWriteIfSame(order, pending, accepted, journalIdentity)) {
                order.writeOutcomeUnknown = true;
                throw new Exception("write_outcome_unknown");
            }
            JsonKit.put(data, "_client_write_outcome", "accepted");
            updateOrderFromWrite(order, data);
            invalidateReadCaches();
            return data;
        } catch (Exception error) {
            if (WorkflowWriteJournal.knownRejection(error)
                    && store.clearPendingWriteIfSame(order, pending, journalIdentity)) order.writeOutcomeUnknown = false;
            else order.writeOutcomeUnknown = true;
            throw error;
        }
    }

    private JSONObject executeMutation(
            Models.Order order,
            String requestKey,
            JSONObject expectedEffect,
            JsonMutation mutation
    ) throws Exception {
        return executeMutation(order, requestKey, expectedEffect, new JSONObject(), mutation);
    }

    /**
     * Runs one journaled write. Any existing journal blocks it; otherwise an unknown journal with
     * the request key, the expected effect and any extra fields such as a replay request is saved
     * before the request. On success it is marked accepted and the order updated; a network
     * failure keeps it and marks the outcome unknown; any other failure clears it.
     */
    private JSONObject executeMutation(
            Models.Order order,
            String requestKey,
            JSONObject expectedEffect,
            JSONObject extraJournalFields,
            JsonMutation mutation
    ) throws Exception {
        if (store.pendingWrite(order).length() > 0) throw new Exception("write_needs_refresh");
        JSONObject journal = new JSONObject();
        JsonKit.put(journal, "request_key", requestKey);
        JsonKit.put(journal, "outcome", "unknown");
        JsonKit.put(journal, "expected_effect", expectedEffect);
        Iterator<String> extras = extraJournalFields.keys();
        while (extras.hasNext()) {
            String key = extras.next();
            JsonKit.put(journal, key, extraJournalFields.opt(key));
        }
        store.savePendingWrite(order, journal);
        try {
            JSONObject data = mutation.run();
            ApiClient.ensureSuccess(data, "Order update failed");
            JsonKit.put(journal, "outcome", "accepted");
            store.savePendingWrite(order, journal);
            JsonKit.put(data, "_client_write_outcome", "accepted");
            updateOrderFromWrite(order, data);
            invalidateReadCaches();
            return data;
        } catch (Exception error) {
            if (ApiClient.isNetworkUnavailable(error)) order.writeOutcomeUnknown = true;
            else store.clearPendingWrite(order);
            throw error;
        }
    }

    /**
     * A failed refresh keeps the accepted order but marks its outcome unknown, so the screen can
     * tell the write is not yet confirmed.
     */
    Models.Order refreshAfterAcceptedWrite(Models.Order acceptedOrder) {
        try {
            return fetchDetail(acceptedOrder);
        } catch (Exception ignored) {
            acceptedOrder.writeOutcomeUnknown = true;
            return acceptedOrder;
        }
    }

    /**
     * Starts an expected effect naming only the line; callers add the change to verify.
     */
    private static JSONObject lineEffect(Models.Item item) {
        JSONObject effect = new JSONObject();
        JsonKit.put(effect, "line_tid", item.remoteGoodsTid);
        return effect;
    }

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

    /**
     * The same key goes into request_key and idempotency_key. Workflow orders also send the status
     * and revision the client saw, so the server can reject a write based on an outdated view.
     */
    private static void addWritePreconditions(Models.Order order, JSONObject payload, String requestKey) {
        JsonKit.put(payload, "request_key", requestKey);
        JsonKit.put(payload, "idempotency_key", requestKey);
        if (order.workflowContractAvailable) {
            JsonKit.put(payload, "expected_status", order.remoteStatus);
            JsonKit.put(payload, "order_revision", order.orderRevision);
        }
    }

    /**
     * Generates its own key; callers read it back from the form's request_key entry.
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
     * Status precedence: workflow.status under data, then under the root; then the status of
     * _client_order or data.order, whose default is data.actual_status or data.status, then
     * previous. For example, a response of {data: {status: 4}} without a workflow gives 4.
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

    /**
     * Applies a write response to the order in place. The revision before the write is kept in
     * acceptedFromRevision, a known status clears writeOutcomeUnknown, and allowed actions are
     * taken from the workflow when it has a revision, else from the embedded order or data.
     */
    static Models.Order updateOrderFromWrite(Models.Order order, JSONObject response) {
        if (order == null || response == null) return order;
        order.acceptedFromRevision = order.orderRevision;
        JSONObject data = responseContent(response);
        JSONObject workflow = JsonKit.object(data, "workflow");
        if (workflow.length() == 0) workflow = JsonKit.object(response, "workflow");
        if (workflow.length() > 0) applyWorkflowDocument(order, workflow);
        JSONObject embedded = JsonKit.object(response, "_client_order");
        if (embedded.length() == 0) embedded = JsonKit.object(data, "order");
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

    /**
     * Only the four known surfaces are accepted as the stage.
     */
    Models.Order acknowledgeNotes(Models.Order order, String surface) throws Exception {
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

    /**
     * Local batch journals are recognized by their kind value.
     */
    static boolean isLocalBatch(JSONObject pending) {
        return "picking_commit_v1".equals(JsonKit.string(pending, "kind"));
    }

    /**
     * Commits locally picked work as one batch. The server must support batch commits and no write
     * may be pending; the request body, with its SHA-256, goes into the journal before sending so
     * a retry resends the identical bytes.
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
                .put("request_path", PEIHU_BASE + "/webshop/order/picking-commit/" + numericOrderId(order))
                .put("request_body", body)
                .put("request_body_sha256", WorkflowWriteJournal.sha256(body));
        if (!store.beginPendingWrite(order, pending, identity)) {
            throw new Exception("local_draft_write_failed");
        }
        return sendLocalBatch(order, pending);
    }

    /**
     * Asks the server whether the batch with this request key was committed; if so it is accepted,
     * otherwise the order stays unknown without an error.
     */
    Models.Order verifyLocalBatch(Models.Order order) throws Exception {
        JSONObject pending = store.pendingWrite(order);
        requireLocalBatch(order, pending);
        JSONObject data = api.requestForScope("GET", JsonKit.string(pending, "request_path")
                + "?request_key=" + ApiClient.url(JsonKit.string(pending, "request_key")),
                null, null, JsonKit.string(pending, "api_identity"));
        ApiClient.ensureSuccess(data, "PickingReadFailed");
        if (responseContent(data).optBoolean("committed")) return acceptLocalBatch(order, pending, data);
        order.writeOutcomeUnknown = true;
        return order;
    }

    /**
     * Verifies first so a batch the server already committed is not sent twice; only an
     * uncommitted batch is resent with the same body and key.
     */
    Models.Order retryLocalBatch(Models.Order order) throws Exception {
        JSONObject pending = store.pendingWrite(order);
        requireLocalBatch(order, pending);
        Models.Order verified = verifyLocalBatch(order);
        if (!verified.writeOutcomeUnknown) return verified;
        return sendLocalBatch(order, pending);
    }

    /**
     * Refuses to act on a batch journal unless it still matches: kind, scope, order id, unchanged
     * stored entry, POST to the commit path, a body whose hash matches the recorded one, and a
     * body carrying the same idempotency key and order id.
     */
    private void requireLocalBatch(Models.Order order, JSONObject pending) throws Exception {
        if (!isLocalBatch(pending)
                || !store.cacheScope().equals(JsonKit.string(pending, "api_identity"))
                || !numericOrderId(order).equals(JsonKit.string(pending, "order_id"))
                || !WorkflowWriteJournal.samePendingWrite(pending, store.pendingWrite(order))
                || !"POST".equals(JsonKit.string(pending, "request_method"))
                || !(PEIHU_BASE + "/webshop/order/picking-commit/" + numericOrderId(order))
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

    /**
     * The order is marked unknown before sending, so an interruption leaves it unresolved. A known
     * rejection other than PickingIdempotencyConflict clears the journal and makes the outcome
     * known; an idempotency conflict keeps it for verification.
     */
    private Models.Order sendLocalBatch(Models.Order order, JSONObject pending) throws Exception {
        requireLocalBatch(order, pending);
        order.writeOutcomeUnknown = true;
        JSONObject data;
        try {
            data = api.requestForScope("POST", JsonKit.string(pending, "request_path"),
                    JsonKit.string(pending, "request_body"), "application/json;charset=UTF-8",
                    JsonKit.string(pending, "api_identity"));
            ApiClient.ensureSuccess(data, "PickingWriteFailed");
        } catch (Exception error) {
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

    /**
     * Accepts a committed batch only when the server confirms this order, this request key, a
     * 68-character digest and a complete review. The order is rebuilt from the local work
     * snapshot, server tids are applied to each sent line and weight, and the journal is archived
     * before the result is returned.
     */
    private Models.Order acceptLocalBatch(Models.Order order, JSONObject pending, JSONObject data) throws Exception {
        requireLocalBatch(order, pending);
        JSONObject content = responseContent(data);
        JSONObject sent = new JSONObject(JsonKit.string(pending, "request_body"));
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
        // Mappings line up with the sent lines by position, so their counts must agree.
        if (mappings.length() != lines.length()) throw new Exception("write_outcome_unknown");
        Set<String> acceptedTids = new HashSet<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject mapping = mappings.getJSONObject(i);
            String clientId = line.getString("client_id");
            String tid = mapping.optString("line_tid");
            // Each mapping must name the same client line, give a positive tid not used before,
            // and keep an existing tid: a sent line with tid 12 must map to 12, while a new line
            // with tid 0 may take any positive tid.
            if (!clientId.equals(mapping.getString("client_id")) || Long.parseLong(tid) <= 0
                    || !acceptedTids.add(tid)
                    || (line.getLong("tid") > 0 && line.getLong("tid") != Long.parseLong(tid))) {
                throw new Exception("write_outcome_unknown");
            }
            Models.Item item = PickingDrafts.findLine(accepted, clientId);
            if (item == null) throw new Exception("write_outcome_unknown");
            item.remoteGoodsTid = tid;
            item.remoteDeleted = item.manualDeleted;
            item.localBaseDeleted = item.remoteDeleted;
            JSONObject weights = mapping.getJSONObject("weights");
            // The number of mapped weights must match the weights sent for the line.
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
        if (!store.archiveCommittedPicking(order, pending, content, JsonKit.string(pending, "api_identity"))) {
            throw new Exception("local_draft_write_failed");
        }
        invalidateReadCaches();
        return accepted;
    }

    /**
     * Applies an add quote only to the local draft, without a request. A revision quote raises the
     * existing line's quantity; a new line gets a "local:" tid, no revision and no weights. A
     * weighed new line has orderQty 1 and orderWeight of quantity times spec, so 3 × 0.5 gives
     * 1.5.
     */
    Models.Order localAddItem(Models.Order source, AddGoodsQuote quote, Models.User user,
                              int quantity, double unitSpec) throws Exception {
        requireAddQuoteContext(source, quote, user);
        if (quantity <= 0) throw new Exception("PickingInputInvalid");
        // The same unit rules as addItemFromQuote, checked by key lookup rather than through the
        // decimal value.
        if ((quote.isWeight && (!Double.isFinite(unitSpec) || unitSpec <= 0
                || !quote.unitDecimals.containsKey(unitSpec))) || (!quote.isWeight && unitSpec != 0)) {
            throw new Exception("PickingUnitInvalid");
        }
        // Local work is started before any change to the order.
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
        // The order must report itself ready to submit before anything is sent.
        if (order == null || !order.readyToSubmit()) throw new Exception("PickingReviewIncomplete");
        // The review is sent for the order syncLocalWeights returns, which is a freshly read one
        // when weights were sent.
        Models.Order reviewOrder = syncLocalWeights(order);
        JSONObject payload = pickingLinesPayload(reviewOrder);
        workflowAction(reviewOrder, "review", payload);
        return reviewOrder;
    }

    // Syncs every live weight line while keeping the local counts of the other lines;
    // when an unsynced weight row was sent, the order is fetched again.
    private Models.Order syncLocalWeights(Models.Order order) throws Exception {
        // Counts of count lines, taken before any weight write can change them.
        Map<String, int[]> protectedCounts = pickingCounts(order);
        boolean changedLocalWeight = false;
        try {
            for (Models.Item item : order.items) {
                if (!item.isWeight() || item.manualDeleted || item.remoteDeleted) continue;
                for (Models.WeightEntry entry : item.weightEntries) {
                    if (!entry.synced) changedLocalWeight = true;
                }
                // A failed weight write propagates, but the finally block still restores the
                // counts and saves the draft.
                syncWeightItem(order, item);
            }
        } finally {
            restorePickingCounts(order, protectedCounts);
            store.savePickingDraft(order);
        }
        if (changedLocalWeight) {
            Models.Order fresh = fetchDetail(order);
            // Each accepted weight write updated the order's revision, so a different revision on
            // the fresh read means something else changed the order.
            if (order.workflowContractAvailable && !order.orderRevision.equals(fresh.orderRevision)) {
                throw new Exception("PickingOrderStale");
            }
            restorePickingCounts(fresh, protectedCounts);
            order = fresh;
        }
        return order;
    }

    /**
     * Sends any unsent weights, then saves the current picking lines as a draft through the
     * workflow.
     */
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
        // Completion applies only to lines measured as a total that already have some weight.
        if (!order.usesTotalMeasurement(item) || item.weightTotalMinor() <= 0) {
            throw new Exception("PickingReviewIncomplete");
        }
        String lineTid = item.remoteGoodsTid;
        Models.Order syncedOrder = syncLocalWeights(order);
        // The line is located again on the synced order by its tid, since that order may be a new
        // object.
        Models.Item plannedLine = PickingDrafts.findLine(syncedOrder, lineTid);
        if (plannedLine == null || !syncedOrder.usesTotalMeasurement(plannedLine)
                || plannedLine.weightTotalMinor() <= 0) {
            throw new Exception("PickingLineStale");
        }
        // Every weight must be synced and known before completion is requested.
        for (Models.WeightEntry entry : plannedLine.weightEntries) {
            if (!entry.synced || entry.outcomeUnknown) throw new Exception("weight_write_outcome_unknown");
        }
        plannedLine.measurementCompletionRequested = true;
        plannedLine.measurementCompletionRequestedRevision = plannedLine.lineRevision;
        // The flag is reset in finally, so a failed request does not leave completion requested
        // for later saves.
        try {
            workflowAction(syncedOrder, "save_draft", pickingLinesPayload(syncedOrder));
        } finally {
            plannedLine.measurementCompletionRequested = false;
            plannedLine.measurementCompletionRequestedRevision = "";
        }
        return syncedOrder;
    }

    /**
     * Snapshot of count lines only, keyed by line tid: [orderQty, pickedQty, explicit flag as 1 or
     * 0, shortageQty].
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

    /**
     * Puts local counts back only on live lines whose ordered quantity is unchanged. Locally
     * picked 3 of 5 stays 3 even if the server reported 0, but if the server changed the ordered
     * quantity to 6, the server values stay.
     */
    private static void restorePickingCounts(Models.Order order, Map<String, int[]> counts) {
        for (Models.Item item : order.items) {
            int[] value = counts.get(item.remoteGoodsTid);
            if (value == null || item.manualDeleted || item.remoteDeleted || item.orderQty != value[0]) continue;
            item.pickedQty = value[1];
            item.pickedQtyExplicit = value[2] == 1;
            item.shortageQty = value[3];
        }
    }

    /**
     * Builds the picking lines sent with review and save_draft. Every live line needs a tid and a
     * revision. Total-measured lines send their completion flag and, when complete, the ordered
     * quantity as picked; other weighed lines send their number of weight entries; count lines
     * send pickedQty.
     */
    static JSONObject pickingLinesPayload(Models.Order order) throws Exception {
        JSONObject payload = new JSONObject();
        JSONArray lines = new JSONArray();
        for (Models.Item item : order.items) {
            if (item.manualDeleted || item.remoteDeleted) continue;
            if (Models.empty(item.remoteGoodsTid) || Models.empty(item.lineRevision)) {
                throw new Exception("PickingLineStale");
            }
            JSONObject line = new JSONObject();
            JsonKit.put(line, "line_tid", payloadNumber(item.remoteGoodsTid));
            JsonKit.put(line, "line_revision", item.lineRevision);
            if (order.usesTotalMeasurement(item)) {
                // A completion request made for an older line revision is refused as stale.
                if (item.measurementCompletionRequested
                        && !item.lineRevision.equals(item.measurementCompletionRequestedRevision)) {
                    throw new Exception("PickingLineStale");
                }
                boolean complete = item.measurementComplete
                    || item.measurementCompletionRequested;
                if (complete && item.weightTotalMinor() <= 0) {
                    throw new Exception("PickingReviewIncomplete");
                }
                JsonKit.put(line, "measurement_complete", complete);
                JsonKit.put(line, "picked_quantity", complete ? item.orderedQuantity : 0.0d);
            } else {
                JsonKit.put(line, "picked_quantity", item.isWeight()
                    ? item.weightEntries.size()
                    : item.pickedQty);
            }
            lines.put(line);
        }
        JsonKit.put(payload, "lines", lines);
        return payload;
    }

    /**
     * The trimmed reason must be 1..1000 code points, so characters outside the BMP count once.
     */
    Models.Order reopenForPicking(Models.Order order, String reason) throws Exception {
        if (order.localWorkBase != null) {
            throw new Exception("local_work_review_required");
        }
        if (reason == null || reason.trim().isEmpty()) {
            throw new Exception("PickingReturnReasonRequired");
        }
        if (reason.trim().codePointCount(0, reason.trim().length()) > 1000) {
            throw new Exception("PickingReturnReasonTooLong");
        }
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "reason", reason.trim());
        workflowAction(order, "return_to_pending", payload);
        return order;
    }

    /**
     * Runs one workflow action. The order must support the workflow, the reservation must be due,
     * the status not terminal, the action allowed and no write pending. The full payload is
     * journaled so retryPendingWorkflow can resend it with the same key.
     */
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
        if (store.pendingWrite(order).length() > 0) {
            throw new Exception("write_needs_refresh");
        }
        JsonKit.put(payload, "action", action);
        JsonKit.put(payload, "expected_status", order.remoteStatus);
        JsonKit.put(payload, "order_revision", order.orderRevision);
        JsonKit.put(payload, "notes_digest", order.noteRevision);
        String requestKey = UUID.randomUUID().toString();
        JsonKit.put(payload, "idempotency_key", requestKey);
        JSONObject pending = new JSONObject();
        JsonKit.put(pending, "request_key", requestKey);
        JsonKit.put(pending, "workflow_payload", payload);
        JsonKit.put(pending, "outcome", "unknown");
        store.savePendingWrite(order, pending);
        // These actions do not change picking, so local counts are protected from the server
        // response for them.
        Map<String, int[]> localCounts =
            "ack_notes".equals(action) || "start".equals(action)
                || "return_to_pending".equals(action)
            ? pickingCounts(order)
            : null;
        try {
            JSONObject data = api.postJson(
                PEIHU_BASE + "/webshop/order/workflow/"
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
            // The journal is cleared only after the response has been applied to the order.
            store.clearPendingWrite(order);
            store.savePickingDraft(order);
            invalidateReadCaches();
            return data;
        } catch (Exception error) {
            // A network failure keeps the journal for a retry; any other failure clears it.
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

    /**
     * Retries whatever write is pending for the order. A detached journal must equal the stored
     * one. Local batches and frozen adds verify before resending; workflow payloads and replayable
     * requests are resent unchanged, so the server's idempotency key can dedupe them.
     */
    Models.Order retryPendingWorkflow(
        Models.Order order,
        JSONObject detachedPendingWrite
    ) throws Exception {
        JSONObject pending = store.pendingWrite(order);
        if (isLocalBatch(pending)) return retryLocalBatch(order);
        if (detachedPendingWrite != null
                && !WorkflowWriteJournal.samePendingWrite(
                    detachedPendingWrite,
                    pending
                )) {
            throw new Exception("write_outcome_unknown");
        }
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
            // An add already committed on the server is settled by verification and not sent
            // again.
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
        if (workflowPayload.length() == 0
                && !WorkflowWriteJournal.replayable(pending)) {
            throw new Exception("write_outcome_unknown");
        }
        Map<String, int[]> localCounts = pickingCounts(order);
        JSONObject data;
        try {
            if (workflowPayload.length() > 0) {
                data = api.postJson(
                    PEIHU_BASE + "/webshop/order/workflow/"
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
            // A rejected retry is finished by WorkflowWriteJournal; the callback clears the
            // journal only if it is still the one being retried.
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
        // Replayed raw requests and the non-picking actions keep local counts, as in
        // workflowAction.
        if (workflowPayload.length() == 0
                || "ack_notes".equals(JsonKit.string(workflowPayload, "action"))
                || "start".equals(JsonKit.string(workflowPayload, "action"))
                || "return_to_pending".equals(JsonKit.string(workflowPayload, "action"))) {
            restorePickingCounts(order, localCounts);
        }
        // A replayed PUT is a weight add, so the entry carrying its request key is marked synced
        // with the new remote tid.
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

    /**
     * Add journals count only when frozen and unknown; other journals need a workflow payload or a
     * replayable request.
     */
    boolean hasRetryablePendingWrite(Models.Order order) {
        JSONObject pending = store.pendingWrite(order);
        if (addJournal(pending)) return hasFrozenPendingAdd(order);
        return JsonKit.object(pending, "workflow_payload").length() > 0
            || WorkflowWriteJournal.replayable(pending);
    }

    /**
     * Reads the mail outcome of a status or dispatch response. The first notification object, or
     * JSON text, under the root, data or result wins; otherwise mail_status is used. Status text
     * is trimmed and lowercased, and "sent", "skipped" or "already_sent" force the matching flag;
     * for example mail_status "Skipped " gives requested true and emailSkipped true.
     */
    static DeliveryNotification deliveryNotification(JSONObject data) {
        DeliveryNotification result = new DeliveryNotification();
        JSONObject nested = JsonKit.object(data, "data");
        JSONObject inner = JsonKit.object(data, "result");
        JSONObject notification = new JSONObject();
        boolean found = false;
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

    /**
     * Accepts booleans, non-zero numbers and the text 1, true or yes in any case; anything else,
     * including a missing or null field, is false.
     */
    private static boolean jsonBoolean(JSONObject source, String field) {
        if (source == null || field == null
                || !source.has(field) || source.isNull(field)) return false;
        Object value = source.opt(field);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        String text = value == null ? "" : String.valueOf(value).trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text)
            || "yes".equalsIgnoreCase(text);
    }

    /**
     * Posts the dispatch without a journal or any change to the order.
     */
    JSONObject updateDeliverySchedule(
        Models.Order order,
        Models.DeliveryDispatch dispatch
    ) throws Exception {
        JSONObject payload = new JSONObject();
        putDeliveryDispatch(payload, dispatch);
        JSONObject response = api.postJson(
            PEIHU_BASE + "/webshop/order/delivery-schedule/"
                + ApiClient.url(numericOrderId(order)),
            payload
        );
        ApiClient.ensureSuccess(response, "Delivery schedule update failed");
        return response;
    }

    /**
     * Delay remarks are trimmed and notify_customer is sent as 1 or 0; a null dispatch adds
     * nothing.
     */
    private static void putDeliveryDispatch(
        JSONObject request,
        Models.DeliveryDispatch dispatch
    ) {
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
        JsonKit.put(request, "notify_customer", dispatch.notifyCustomer ? 1 : 0);
    }

    /**
     * Treats 404 or 405, route-not-found messages, and the failure texts this class passes to
     * ensureSuccess for driver loading and schedule updates as a missing dispatch API.
     */
    static boolean isDeliveryDispatchApiUnavailable(Exception error) {
        if (error instanceof ApiClient.ApiException) {
            int status = ((ApiClient.ApiException) error).statusCode;
            if (status == 404 || status == 405) {
                return true;
            }
        }
        String message = error == null || error.getMessage() == null
            ? ""
            : error.getMessage().toLowerCase(Locale.US);
        return (message.contains("auth url not found")
            || message.contains("route not found")
            || message.contains("delivery driver loading failed")
            || message.contains("delivery schedule update failed"));
    }

    /**
     * Maps an order JSON, from the server or from toCacheJson, into a Models.Order. previous
     * supplies contact fallbacks, the future-reservation flag and, only when its revision matches,
     * local picking state and items. The workflow document is applied last, so its values win over
     * top-level fields.
     */
    static Models.Order mapOrder(JSONObject source, Models.Order previous) {
        Models.Order order = new Models.Order();
        order.raw = source == null ? new JSONObject() : source;
        order.id = first(JsonKit.string(source, "order_number"), JsonKit.string(source, "order_id"));
        order.remoteOrderId = JsonKit.string(source, "order_id");
        order.remoteOrderNumber = JsonKit.string(source, "order_number");
        order.uid = JsonKit.string(source, "uid");
        order.remoteUid = order.uid;
        order.shop = first(JsonKit.string(source, "store_name"), JsonKit.string(source, "store_id"));
        order.modes = JsonKit.integer(source, 1, "modes");
        // Mode 2 is treated as pickup and every other mode as delivery.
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
        FeeInfo tradeFee = orderSurchargeInfo(source, tradeList, order.fulfillment);
        // An explicit surcharge_amount wins over the amount found in the trade list.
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
        // The display customer falls back from name to email to phone to "UID <uid>".
        order.customer = !Models.empty(order.customerName) ? order.customerName
                : first(order.customerEmail, order.phone, "UID " + first(order.uid, "-"));
        order.address = addressContact(source, tradeList, previous);
        order.note = customerOrderNote(source);
        order.customerNote = first(firstField(source, "customer_note", "customer_remarks"), order.note);
        // note ends up equal to the customer note, which itself falls back to the customer remark
        // fields.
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
        // Orders count as workflow orders only with both allowed_actions and a revision.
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
        // Once an order is known as a future reservation, a later read without the flag keeps it.
        order.futureReservation = source != null && source.optBoolean("is_future_reservation", false)
                || previous != null && previous.isFutureReservation();
        order.serverToday = firstField(source, "server_today");
        order.reservationTimezone = firstField(source, "timezone");
        order.nextDayAt = (long) JsonKit.number(source, 0, "next_day_at");
        order.deliveryDelayReason = firstField(source, "delivery_delay_reason", "delay_reason");
        order.deliveryDelayRemarks = firstField(source, "delivery_delay_remarks", "delay_remarks");
        order.createdAt = timeText(JsonKit.number(source, 0, "create_time"));
        CompletionMoment completion = completionMoment(source);
        order.completedAt = completion.epochSeconds;
        order.completionTimeInferred = source != null
                && source.optBoolean("completion_time_inferred", completion.inferred);
        order.operator = firstField(source, "pos_user_name", "operator", "claimedByName");
        order.claimedByName = order.operator;
        order.claimedBy = firstField(source, "claimed_by", "claimedBy");
        order.claimedByName = first(order.claimedByName, firstField(source, "claimed_by_name", "claimedByName"));
        order.operator = first(order.operator, order.claimedByName);
        JSONObject operator = latestPeihuOperatorInfo(source);
        if (operator.length() > 0) {
            order.operator = first(JsonKit.string(operator, "user_name"), order.operator);
        }
        order.lockedPreviousStatus = JsonKit.integer(source, 0, "locked_previous_status", "lockedPreviousStatus");
        order.lockedAt = (long) JsonKit.number(source, 0, "locked_at", "lockedAt");
        JSONObject lockInfo = latestPeihuLockInfo(source);
        // Lock log data applies only while the order is picking.
        if (order.remoteStatus == Models.Status.PICKING && lockInfo.length() > 0) {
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
        if (workflow.length() == 0) workflow = source;
        JSONArray workflowLines = JsonKit.array(workflow, "lines");
        // Each goods row is copied before the matching workflow line's unit, weight kind and
        // missing quantity fields are added, so the source JSON is not changed.
        for (int i = 0; i < list.length(); i++) {
            JSONObject goods = copyObject(JsonKit.arrayObject(list, i));
            for (int lineIndex = 0; lineIndex < workflowLines.length(); lineIndex++) {
                JSONObject line = JsonKit.arrayObject(workflowLines, lineIndex);
                if (!same(JsonKit.string(goods, "tid"), JsonKit.string(line, "line_tid"))) continue;
                JsonKit.put(goods, "actual_value_unit", firstField(line, "actual_value_unit", "unit_symbol"));
                if ("measure".equals(JsonKit.string(line, "quantity_kind"))) {
                    JsonKit.put(goods, "local_type", "weight");
                    if (positiveNumber(goods, "unit_value") <= 0 && positiveNumber(line, "unit_value") > 0) {
                        JsonKit.put(goods, "unit_value", line.opt("unit_value"));
                    }
                    for (String field : new String[] {"purchase_number", "unit_spec", "unit_symbol"}) {
                        if (!goods.has(field) && line.has(field)) {
                            JsonKit.put(goods, field, line.opt(field));
                        }
                    }
                }
                break;
            }
            // Local state from the previous order is merged only when both share the same
            // revision.
            Models.Order compatiblePrevious = previous != null && previous.orderRevision.equals(order.orderRevision)
                    ? previous : null;
            order.items.add(mapItem(goods, i, tradeList, compatiblePrevious));
            if (goods.has("picked_qty")
                    || JsonKit.array(goods, "detail_list").length() > 0) {
                order.pickingDetailsAvailable = true;
            }
        }
        // A response without goods_list keeps the previous items when the revision is unchanged.
        if (order.items.isEmpty() && source != null && !source.has("goods_list")
                && previous != null
                && previous.orderRevision.equals(order.orderRevision)
                && !previous.items.isEmpty()) {
            order.items.addAll(previous.items);
        }
        if (order.goodsVariety == 0) {
            order.goodsVariety = order.items.size();
        }
        // Runs after items exist, so workflow line data can reach them.
        applyWorkflowDocument(order, workflow);
        return order;
    }

    /**
     * Applies a workflow document only when it has a non-empty order revision and allowed actions;
     * notes, review, money and per-line data are replaced only when present.
     */
    private static void applyWorkflowDocument(Models.Order order, JSONObject workflow) {
        if (workflow == null || !workflow.has("order_revision") || !workflow.has("allowed_actions")) return;
        String revision = firstField(workflow, "order_revision");
        if (Models.empty(revision)) return;
        order.workflowContractAvailable = true;
        order.orderRevision = revision;
        order.remoteStatus = JsonKit.integer(workflow, order.remoteStatus, "status");
        order.modes = JsonKit.integer(workflow, order.modes, "modes");
        order.fulfillment = order.modes == 2 ? "pickup" : "delivery";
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
        order.editItemsAllowed = capabilities.optBoolean("edit_items", false);
        order.editWeightsAllowed = capabilities.optBoolean("edit_weights", false);
        order.measurementTotalCompletion = capabilities.optBoolean("measurement_total_completion", false);
        order.localBatchSupported = capabilities.optBoolean("local_batch_commit", false);
        // The permission scope is derived from the workflow's store id as "store:<id>".
        if (workflow.has("store_id")) {
            order.permissionScope = "store:" + JsonKit.string(workflow, "store_id");
        }
        JSONObject notes = JsonKit.object(workflow, "notes");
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
            // The review state is derived from complete, and reviewedRevision is kept only for a
            // complete review.
            order.reviewState = order.reviewComplete ? "passed" : "pending";
            order.reviewProgress = JsonKit.integer(review, 0, "progress_percent");
            order.reviewedRevision = order.reviewComplete ? firstField(review, "reviewed_revision") : "";
        }
        JSONObject money = JsonKit.object(workflow, "money");
        if (workflow.has("money")) {
            order.moneyContractAvailable = true;
            order.receivableAmount = JsonKit.number(money, order.receivableAmount, "receivable_amount");
            order.paymentAmount = JsonKit.number(money, order.paymentAmount, "payment_amount");
            // paidAmount follows the money block's payment amount.
            order.paidAmount = order.paymentAmount;
            order.refundAmount = JsonKit.number(money, order.refundAmount, "refund_amount");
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
            // A server picked quantity marks the count as explicit and picking details as
            // available.
            item.serverPickedQty = item.serverPickedQtyKnown
                    ? JsonKit.integer(line, 0, "picked_quantity") : 0;
            if (item.serverPickedQtyKnown) {
                item.pickedQty = JsonKit.integer(line, 0, "picked_quantity");
                item.pickedQtyExplicit = true;
                order.pickingDetailsAvailable = true;
            }
            if (line.has("shortage_quantity") && !line.isNull("shortage_quantity")) {
                item.pendingQuantity = Math.max(0, JsonKit.integer(line, 0, "shortage_quantity"));
            }
        }
    }

    /**
     * Adds one completed order to its payment bucket and to the total. Only an order with exactly
     * one payment class lands in cash, card or online: paymentLink counts as online, and [cash,
     * card] goes to unclassified.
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

    /**
     * With a money contract or a raw receivable_amount, the amount is receivable minus refunds;
     * otherwise the first non-zero of receivable, remote, tax-after and payment amount is used,
     * minus refunds.
     */
    static double dailyOrderAmount(Models.Order order) {
        if (order == null) return 0;
        if (order.moneyContractAvailable || order.raw.has("receivable_amount")) {
            return order.receivableAmount - order.refundAmount;
        }
        double gross = order.receivableAmount;
        if (gross == 0) gross = order.remoteAmount;
        if (gross == 0) gross = order.taxAfterAmount;
        if (gross == 0) gross = order.paymentAmount;
        return gross - order.refundAmount;
    }

    /**
     * Prefers an explicit completion field, then the earliest completion log time; only a
     * modification or update time is marked inferred.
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

    /**
     * Returns the earliest time among logs that show completion by status or by an action
     * containing complete, finish or 完成, or 0 when none does.
     */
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
            boolean completed = status == Models.Status.COMPLETED || action.contains("complete")
                    || action.contains("finish") || action.contains("completed")
                    || action.contains("完成");
            if (!completed) continue;
            long value = firstTimestamp(log, extension, content, data);
            if (value > 0 && (earliest == 0 || value < earliest)) earliest = value;
        }
        return earliest;
    }

    /**
     * Takes the first status found in the given objects, in argument order and key order.
     */
    private static int firstStatus(JSONObject... sources) {
        for (JSONObject source : sources) {
            int status = JsonKit.integer(source, Integer.MIN_VALUE,
                    "to_status", "target_status", "new_status", "order_status", "status");
            if (status != Integer.MIN_VALUE) return status;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Takes the first positive time found in the given objects, in argument order and key order.
     */
    private static long firstTimestamp(JSONObject... sources) {
        for (JSONObject source : sources) {
            long value = timestamp(source,
                    "completed_at", "completed_time", "complete_time", "completion_time",
                    "create_time", "operate_time", "modified_time", "time", "timestamp");
            if (value > 0) return value;
        }
        return 0;
    }

    /**
     * Tries the keys in order and returns the first value that parses to a positive time.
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

    /**
     * Numbers and numeric text are treated as epoch values; other text is tried against four date
     * patterns parsed strictly, in UTC for a literal Z and in Budapest time otherwise. Unparseable
     * text gives 0.
     */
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
        try {
            return normalizeEpoch(Double.parseDouble(text));
        } catch (Exception ignored) {
        }
        String[] patterns = new String[] {
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX"
        };
        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                format.setTimeZone(pattern.endsWith("'Z'")
                        ? TimeZone.getTimeZone("UTC")
                        : TimeZone.getTimeZone("Europe/Budapest"));
                Date parsed = format.parse(text);
                if (parsed != null) {
                    return parsed.getTime() / 1000L;
                }
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    // Values that look like milliseconds are reduced to seconds.
    private static long normalizeEpoch(double value) {
        // For example 150000000000 becomes 150000000 seconds, and 2.4 rounds to 2.
        if (value <= 0.0) {
            return 0L;
        }
        long epoch = Math.round(value);
        return epoch > 100000000000L ? epoch / 1000L : epoch;
    }

    /**
     * A new formatter per call, so no formatter state is shared between threads.
     */
    private static String formatTime(long millis, String pattern, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(new Date(millis));
    }

    static String statusText(int status) {
        switch (status) {
            case Models.Status.CANCELLED: return "Cancelled";
            case Models.Status.ONLINE_PAYMENT_PENDING: return "Online payment pending";
            case Models.Status.PENDING_CONFIRM: return "Pending confirmation";
            case Models.Status.CONFIRMED: return "Confirmed";
            case Models.Status.PICKING: return "Picking";
            case Models.Status.READY: return "Ready to dispatch";
            case Models.Status.IN_TRANSIT: return "In transit";
            case Models.Status.COMPLETED: return "Completed";
            default: return "Unknown";
        }
    }

    /**
     * No payment ids means "Pay at store". Labels follow the key order; when no key is recognized,
     * the raw payment value is shown.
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
        return order != null && "pickup".equals(order.fulfillment) ? "Pickup" : "Delivery";
    }

    /**
     * No decimals, so 99.6 shows as "100 Ft".
     */
    static String money(double amount) {
        return String.format(Locale.US, "%.0f Ft", amount);
    }

    /**
     * Piece units and empty units both show as "pcs".
     */
    static String unitText(String unit) {
        return "piece".equals(unit) ? "pcs" : Models.empty(unit) ? "pcs" : unit;
    }

    static long inputToMinor(String unit, double input) {
        return inputToMinor(unit, inputUnit(unit), input);
    }

    static long inputToMinor(String baseUnit, String enteredUnit, double input) {
        return WeightUnits.toMinor(input, enteredUnit, baseUnit);
    }

    /**
     * Length units are entered in cm, volume units in ml, and everything else, including kg or
     * null, in g.
     */
    static String inputUnit(String unit) {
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
        return entry.minorValue + " " + inputUnit(item.unit);
    }

    static String weightEntryAmountText(Models.Item item, Models.WeightEntry entry) {
        return money(weightAmount(item, entry == null ? 0 : entry.minorValue));
    }

    /**
     * With a price unit and an actual unit, the price is per unitValue of the actual unit;
     * otherwise the minor value is turned into the base unit and multiplied by unitPrice, so 1500
     * g-minor at 2000 per kg gives 3000. Unparseable price units give 0.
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

    /**
     * The server's actual total is trusted only when every entry is synced with a known outcome;
     * otherwise the amount is computed locally.
     */
    static double weightTotalAmount(Models.Item item) {
        if (item == null || item.weightTotalMinor() <= 0) {
            return 0.0;
        }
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

    /**
     * Matches the primary barcode first, then every other barcode of the item.
     */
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
        // Legacy servers may expose the weight endpoint under different paths; a non-"not found"
        // error stops the search.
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
        throw new Exception("Weight API is unavailable");
    }

    /**
     * Any message containing "not found" allows the next path.
     */
    private boolean shouldTryNextPath(Exception error) {
        String message = error == null || error.getMessage() == null
                ? ""
                : error.getMessage().toLowerCase();
        return message.contains("auth url not found") || message.contains("not found");
    }

    private String[] weightAddPaths() {
        return new String[] {
                PEIHU_BASE + "/webshop/order/goods-detail/add",
                PEIHU_BASE + "/webshop/order-goods-detail/add",
                PEIHU_BASE + "/webshop/order_goods_detail/add"
        };
    }

    private String[] weightDeletePaths(String tid) {
        String encoded = ApiClient.url(tid);
        return new String[] {
                PEIHU_BASE + "/webshop/order/goods-detail/delete/" + encoded,
                PEIHU_BASE + "/webshop/order-goods-detail/delete/" + encoded,
                PEIHU_BASE + "/webshop/order_goods_detail/delete/" + encoded
        };
    }

    /**
     * The new tid is searched at the root, then under data, content and result, across several id
     * key names.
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

    /**
     * Builds the delete or restore form; the line revision ties the request to the line version
     * the client saw.
     */
    private Map<String, String> goodsStatusPayload(Models.Order order, Models.Item item,
                                                   Models.User user) throws Exception {
        if (item == null || Models.empty(item.remoteGoodsTid)) {
            throw new Exception("Missing remote item ID");
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("order_id", numericOrderId(order));
        form.put("tid", item.remoteGoodsTid);
        form.put("line_revision", item.lineRevision);
        form.put("uid", user == null ? "" : user.userId);
        addWritePreconditions(order, form);
        return form;
    }

    /**
     * A missing line tid is sent as 0, and the line's trade rows are rescaled to the new quantity.
     */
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
        addWritePreconditions(order, payload, UUID.randomUUID().toString());
        return payload;
    }

    /**
     * Prices a searched product for the add request. The per-unit payment price is the sale price
     * minus the discount spread over the quantity: tax_after 1000 with a 300 discount over 3 units
     * gives 900; with cost 500 and a 27% tax, taxed cost is 635, profit 265, the profit rate about
     * 29.4%, and the total 2700.
     */
    private JSONObject searchedGoodsPayload(Models.Order order, JSONObject goods, int quantity,
                                            Models.User user) throws Exception {
        double taxRate = JsonKit.number(goods, 0.0, "tax_ratio", "tax_rate");
        double taxAfter = JsonKit.number(goods, 0.0, "tax_after_price");
        String taxBeforeKey = "tax_before_price";
        double taxBefore = JsonKit.number(goods, 0.0, taxBeforeKey);
        double cost = JsonKit.number(goods, 0.0, "cost_price");
        String remoteId = numericOrderId(order);
        JSONArray trades = buildSearchedGoodsTradeInfoList(goods, remoteId, quantity);
        double discountAmount = 0.0;
        for (int index = 0; index < trades.length(); index++) {
            JSONObject trade = JsonKit.arrayObject(trades, index);
            // Only trade rows of type 11 contribute to the discount sum.
            if (JsonKit.integer(trade, 0, "trade_type") == 11) {
                discountAmount += JsonKit.number(trade, 0.0, "mark_amount");
            }
        }
        double paymentPrice = roundGoodsAmount(taxAfter - (quantity > 0 ? discountAmount / quantity : 0.0), goods);
        double taxCostPrice = taxRate / 100.0 * cost + cost;
        double profitAmount = paymentPrice - taxCostPrice;
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "order_id", payloadNumber(remoteId));
        JsonKit.put(payload, "opr_user_id", payloadNumber(user == null ? "" : user.userId));
        JsonKit.put(payload, "tid", 0);
        JsonKit.put(payload, "sku_id", payloadNumber(JsonKit.string(goods, "sku_id")));
        JsonKit.put(payload, "spu_id", payloadNumber(JsonKit.first(goods, "0", "spu_id")));
        JsonKit.put(payload, "tax_rate", firstField(goods, "tax_ratio", "tax_rate"));
        JsonKit.put(payload, "tax_price", roundGoodsAmount(taxBefore * taxRate / 100.0, goods));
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
     * Searches codes in order. A row whose barcode matches wins, otherwise the first row of a
     * non-empty list; only an empty list moves on to the next code. An empty code list, or all
     * lists empty, throws not-found.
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
            String route = PEIHU_BASE + "/assist/search-goods-list" + ApiClient.query(params);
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

    /**
     * Compares the scanned code with every entry of the row's bar_codes list.
     */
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
     * Returns the first live line matching any code, following the order of the items.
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

    /**
     * Maps one goods row, from the server or from toCacheJson, into a Models.Item. local_* keys
     * written by the cache restore deletion, counts and weight entries; previous fills local
     * picking state, images, barcodes and categories the row lacks.
     */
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
        // Status -99 marks a deleted line; cached rows carry their own deletion flags.
        item.remoteDeleted = item.remoteStatus == -99;
        item.manualDeleted = item.remoteDeleted;
        if (goods.has("local_base_deleted")) {
            item.localBaseDeleted = goods.optBoolean("local_base_deleted");
            item.remoteDeleted = goods.optBoolean("local_remote_deleted", item.remoteDeleted);
            item.manualDeleted = goods.optBoolean("local_deleted");
        }
        JSONArray removedWeights = JsonKit.array(goods, "local_removed_weights");
        for (int i = 0; i < removedWeights.length(); i++) {
            item.removedWeightTids.add(removedWeights.optLong(i));
        }
        item.name = itemTitle(goods);
        item.imageUrl = goodsImageUrl(goods);
        item.barcodes = itemBarcodes(goods);
        item.barcode = item.barcodes.isEmpty() ? "" : item.barcodes.get(0);
        item.remoteTradeInfoList = goodsTradeInfoList(tradeInfo, goods);
        FeeInfo goodsFee = goodsSurchargeInfo(goods, item.remoteTradeInfoList);
        // A line is weighed when it is marked so locally, revised by measurement, already has
        // weight details, or has a scale barcode.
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
        // payment_price wins over tax_after_price.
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
            node.sort = JsonKit.integer(source, 0, "sort", "ranking");
            if (node.categoryId > 0) {
                item.categoryPath.add(node);
            }
        }
        // Without an explicit direct category, the last node of the category path is used.
        if (item.directCategoryId == 0 && !item.categoryPath.isEmpty()) {
            item.directCategoryId = item.categoryPath.get(item.categoryPath.size() - 1).categoryId;
        }

        if (isWeight) {
            item.orderedQuantity = JsonKit.number(goods, 0.0, "purchase_number");
            item.orderedUnitSpec = positiveNumber(goods, "unit_spec");
            if (item.orderedUnitSpec <= 0.0) {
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
            // Weighed lines count as one unit; their amount lives in orderWeight and the weight
            // entries.
            item.orderQty = 1;
        } else {
            item.orderQty = JsonKit.integer(goods, 0, "actual_purchase_number", "purchase_number");
            item.originalOrderQty = item.orderQty;
        }
        item.pickedQty = JsonKit.integer(goods, item.pickedQty, "local_picked_qty", "picked_qty");
        item.pickedQtyExplicit = goods != null && (goods.has("picked_qty")
                || goods.optBoolean("local_picked_qty_explicit", false));
        item.shortageQty = JsonKit.integer(goods, item.shortageQty, "local_shortage_qty", "shortage_qty");
        item.originalOrderQty = JsonKit.integer(goods, item.originalOrderQty, "local_original_order_qty", "original_order_qty");
        item.partialShortageQty = JsonKit.integer(goods, item.partialShortageQty, "local_partial_shortage_qty", "partial_shortage_qty");
        item.overpickQty = JsonKit.integer(goods, item.overpickQty, "local_overpick_qty", "overpick_qty");
        // Cached local weight entries replace the server detail list entirely.
        JSONArray localWeights = JsonKit.array(goods, "local_weight_entries");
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
        // The final manual flag comes from the cache when present, otherwise from the server
        // deletion state.
        item.manualDeleted = goods.has("local_deleted")
                ? goods.optBoolean("local_deleted")
                : item.remoteDeleted;
        return item;
    }

    /**
     * Matches by line tid when the new item has one; otherwise looks among previous items without
     * a tid, by SKU, sku text or barcode.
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
     * Carries local picking state over from an earlier copy of the same line. Previous picked and
     * shortage values apply only when the server sent none; a changed ordered quantity recomputes
     * shortage and overpick, so 5 ordered originally and 3 now gives a partial shortage of 2.
     */
    private static void mergePickingState(Models.Item item, Models.Item previous) {
        if (item == null || previous == null) {
            return;
        }
        if (!item.pickedQtyExplicit) {
            item.pickedQty = previous.pickedQty;
            item.pickedQtyExplicit = previous.pickedQtyExplicit;
        }
        if (!item.raw.has("shortage_qty")) {
            item.shortageQty = previous.shortageQty;
        }
        item.shortageReason = previous.shortageReason;
        int rememberedOriginal = previous.originalOrderQty > 0 ? previous.originalOrderQty : item.originalOrderQty;
        if (rememberedOriginal > 0) {
            item.originalOrderQty = rememberedOriginal;
        }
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
        if (item.categoryPath.isEmpty() && !previous.categoryPath.isEmpty()) {
            item.directCategoryId = previous.directCategoryId;
            item.pickGroupSort = previous.pickGroupSort;
            item.pickSequence = previous.pickSequence;
            item.pickLocation = previous.pickLocation;
            item.categorySource = previous.categorySource;
            item.categoryPath.addAll(previous.categoryPath);
        }
        // Unsynced local weights not already present on the new item are copied over.
        if (item.isWeight()) {
            for (Models.WeightEntry entry : previous.weightEntries) {
                if (!entry.synced && !PickingDrafts.containsWeight(
                        item, entry.localId, entry.remoteTid, entry.requestKey)) {
                    item.weightEntries.add(copyWeightEntry(entry));
                }
            }
            item.weightInputUnit = first(item.weightInputUnit, previous.weightInputUnit);
        }
    }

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
     * Keeps discount (11) and surcharge (2) trades whose supplements name this line's SKU or SPU.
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
                JsonKit.put(trade, "supplements", supplements);
                result.put(trade);
            }
        }
        return result;
    }

    /**
     * Converts a server weight detail into a synced entry; a non-positive value gives null and is
     * skipped.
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
     * Cached entries store the minor value directly, rounded to a long; synced is stored as 1 or
     * 0.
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
     * Centimetre minor values are divided by 100 and all others by 1000: 250 for a metre item
     * gives 2.5.
     */
    private static double minorToBaseValue(long minor, String itemUnit) {
        if (minor <= 0L) {
            return 0.0;
        }
        if ("cm".equals(inputUnit(itemUnit))) {
            return minor / 100.0;
        }
        return minor / 1000.0;
    }

    private static long backendValueToMinor(String unit, double baseValue) {
        return WeightUnits.toMinor(baseValue, "", unit);
    }

    /**
     * trade_info is preferred and trade_info_list used only when it is empty.
     */
    private static JSONArray orderTradeList(JSONObject order) {
        JSONArray tradeInfo = JsonKit.array(order, "trade_info");
        return tradeInfo.length() > 0 ? tradeInfo : JsonKit.array(order, "trade_info_list");
    }

    /**
     * Codes of type -1 are skipped, duplicates are removed, and the primary code is appended last
     * when it is new.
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

    /**
     * A bar code of type 3 marks the line as weighed; toCacheJson writes type 3 for weighed items
     * so the marking survives a cache round trip.
     */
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
     * Reduces a unit to its base: m or cm to m, l or ml to l, anything else to kg.
     */
    private static String measurementBaseUnit(String value) {
        String unit = value == null ? "" : value.toLowerCase();
        return "m".equals(unit) || "cm".equals(unit) ? "m" : "l".equals(unit) || "ml".equals(unit) ? "l" : "kg";
    }

    /**
     * Only recognized units give a weight; 4 × 250 with unit g gives 1000, stored as 1.0.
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
     * Grams and millilitres are divided by 1000, centimetres by 100; other units stay as they are.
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
     * Product and variant titles are joined as "title / sku title" when both exist and differ;
     * with no title at all the item shows "SKU <id>".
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
     * Direct image fields are tried first, then the same kinds of fields inside nested product
     * objects.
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
     * Sums surcharge (type 2) trades and takes the first name and icon; an explicit
     * surcharge_amount on the line wins.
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
     * Only order-level surcharge trades, those without a SKU or SPU, are considered. A trade whose
     * sign matches the fulfillment wins; otherwise the first trade is kept as the fallback, and an
     * order surcharge_amount still replaces its amount.
     */
    private static FeeInfo orderSurchargeInfo(JSONObject order, JSONArray source, String serveType) {
        String expectedSign = "pickup".equals(serveType) ? "self_pickup" : "express";
        FeeInfo fallback = new FeeInfo(0, "", "");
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
            if (fallback.amount == 0 && Models.empty(fallback.name)
                    && Models.empty(fallback.icon)) {
                fallback = info;
            }
        }
        return new FeeInfo(
                JsonKit.number(order, fallback.amount, "surcharge_amount"),
                fallback.name,
                fallback.icon);
    }

    /**
     * Rescales each existing trade to the new quantity: a 300 discount for 3 units becomes 500 for
     * 5.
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
     * Only the first discount is used; no_discount "on" or a zero unit discount gives an empty
     * list.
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
        JsonKit.put(trade, "mark_amount", roundGoodsAmount(actualQty * lineUnitDiscount, item));
        JsonKit.put(trade, "supplements", supplements);

        JSONArray output = new JSONArray();
        output.put(trade);
        return output;
    }

    /**
     * Integer text becomes a long and other numeric text a double; empty, non-numeric, NaN or
     * infinite text is returned unchanged.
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
     * Whole source amounts give whole results, others keep four decimals: 10 for 3 units rescaled
     * to 2 gives 7, and 1.5 for 2 units rescaled to 3 gives 2.25.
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
     * Mode 1 is a percentage of the sale price, so 15 on 1000 gives 150; mode 2 is a fixed amount;
     * other modes give 0.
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
     * Rounds to currency_digit decimals, with negative digits treated as 0: 12.346 with 2 digits
     * gives 12.35.
     */
    private static double roundGoodsAmount(double value, JSONObject item) {
        int digits = Math.max(0, JsonKit.integer(item, 0, "currency_digit"));
        double factor = Math.pow(10, digits);
        return Math.round(value * factor) / factor;
    }

    /**
     * Treats values within 1e-7 of an integer as whole.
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
     * Surcharge rows come from the given list, then from a cached surcharge list, then from the
     * order trades.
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

    /**
     * Serializes an order into the field names mapOrder reads, so a cached order can be mapped
     * again. Pickup orders keep only the self-pickup telephone from their trades, and the workflow
     * block is written only for workflow orders.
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
        if ("pickup".equals(order.fulfillment)) {
            JsonKit.put(out, "trade_info", pickupContactTrades(orderTradeList(order.raw)));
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
        if (order.workflowContractAvailable && !Models.empty(order.orderRevision)) {
            JsonKit.put(out, "workflow", workflowCacheSnapshot(order));
        }
        return out;
    }

    /**
     * Writes the workflow state in the shape applyWorkflowDocument reads; unknown picked or
     * shortage values are written as JSON null.
     */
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
            JsonKit.put(line, "quantity_kind", item.isWeight() ? "measure" : "count");
            JsonKit.put(line, "unit_symbol", item.actualValueUnit);
            JsonKit.put(line, "actual_value_unit", item.actualValueUnit);
            JsonKit.put(line, "unit_value", item.unitValue);
            JsonKit.put(line, "required_portions", item.requiredPortions);
            JsonKit.put(line, "portion_count", item.portionCount);
            JsonKit.put(line, "completion_mode", item.measurementCompletionMode);
            JsonKit.put(line, "measurement_complete", item.measurementComplete);
            if (item.requestedValueTotalExplicit) {
                JsonKit.put(line, "requested_value_total", item.requestedValueTotal);
            }
            if (item.actualRecordCount >= 0) {
                JsonKit.put(line, "actual_record_count", item.actualRecordCount);
            }
            JsonKit.put(line, "picked_quantity", item.pickedQtyExplicit ? item.pickedQty : JSONObject.NULL);
            JsonKit.put(line, "shortage_quantity", item.pendingQuantity >= 0 ? item.pendingQuantity : JSONObject.NULL);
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

    /**
     * Serializes a line for the local cache. A manually deleted line is written with status -99,
     * local_* keys keep the draft state, and weighed lines store their ordered quantity and spec.
     */
    static JSONObject toCacheJson(Models.Item item) {
        JSONObject out = new JSONObject();
        if (item == null) return out;
        JsonKit.put(out, "tid", item.remoteGoodsTid);
        JsonKit.put(out, "sku_id", item.remoteSkuId);
        JsonKit.put(out, "spu_id", item.remoteSpuId);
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
            JsonKit.put(out, "actual_value_sum", WeightUnits.fromMinor(item.weightTotalMinor(), first(item.actualValueUnit, item.unit)));
            JsonKit.put(out, "local_order_weight", item.orderWeight);
        } else {
            JsonKit.put(out, "actual_purchase_number", item.orderQty);
            JsonKit.put(out, "purchase_number", item.originalOrderQty > 0 ? item.originalOrderQty : item.orderQty);
        }
        JsonKit.put(out, "payment_price", item.unitPrice);
        if (item.actualTotalAmountAvailable) {
            JsonKit.put(out, "actual_total_amount", item.actualTotalAmount);
        }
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
     * Converts a base value to the input unit: 1.5 kg gives 1500 g.
     */
    private static double baseValueToInput(double baseValue, String unit) {
        if (baseValue <= 0) return 0;
        String normalized = inputUnit(unit);
        if ("g".equals(normalized) || "ml".equals(normalized)) return baseValue * 1000.0;
        if ("cm".equals(normalized)) return baseValue * 100.0;
        return baseValue;
    }

    /**
     * Writes the keys weightEntryFromLocal reads back.
     */
    private static JSONObject weightEntryToLocal(Models.WeightEntry entry) {
        JSONObject out = new JSONObject();
        JsonKit.put(out, "local_id", entry.localId);
        JsonKit.put(out, "actual_value", entry.minorValue);
        JsonKit.put(out, "input_unit", entry.inputUnit);
        JsonKit.put(out, "source_barcode", entry.sourceBarcode);
        JsonKit.put(out, "remote_tid", entry.remoteTid);
        JsonKit.put(out, "synced", entry.synced ? 1 : 0);
        JsonKit.put(out, "request_key", entry.requestKey);
        JsonKit.put(out, "outcome_unknown", entry.outcomeUnknown);
        return out;
    }

    /**
     * Finds the newest successful lock log; on equal times the later log wins, and a newer unlock
     * resets the result to empty.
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
            double timestamp = JsonKit.number(log, JsonKit.number(content, 0.0, "operate_time"), "create_time", "operate_time");
            if (timestamp < latestTime) continue;
            latestTime = timestamp;
            if ("unlock".equals(action)) latest = new JSONObject();
            else if ("lock".equals(action)) latest = content.length() > 0 ? content : extension;
        }
        return latest;
    }

    /**
     * Finds the newest successful operator log, preferring its content over its extension.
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
     * Text that is not a JSON object becomes an empty object.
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
     * Copies through text, so changes to the copy never reach the source.
     */
    private static JSONObject copyObject(JSONObject source) {
        if (source == null) return new JSONObject();
        try { return new JSONObject(source.toString()); }
        catch (Exception ex) { return new JSONObject(); }
    }

    /**
     * Id 1 is cash, 2 card, 3 and 4 online; duplicates are dropped.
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

    private static String paymentFromKeys(List<String> keys) {
        if (keys == null || keys.isEmpty()) return "store";
        return keys.size() == 1 ? keys.get(0) : "mixed";
    }

    /**
     * The first recognized id wins, with id 4 sent as mode 3: [4, 1] gives 3. Without ids, the
     * payment name decides, else 0.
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
     * Receivable minus refunds when set, otherwise the first non-zero of tax-after, remote and
     * payment amount.
     */
    private static double paymentAmount(Models.Order order) {
        if (order.receivableAmount != 0) return order.receivableAmount - order.refundAmount;
        if (order.taxAfterAmount != 0) return order.taxAfterAmount;
        if (order.remoteAmount != 0) return order.remoteAmount;
        return order.paymentAmount;
    }

    /**
     * Only checks that the remote order id is non-empty.
     */
    private static String numericOrderId(Models.Order order) throws Exception {
        if (order == null || Models.empty(order.remoteOrderId)) throw new Exception("Missing order ID");
        return order.remoteOrderId;
    }

    /**
     * Uses the remote SKU, else the item sku, and requires integer text.
     */
    private static String numericSkuId(Models.Item item) throws Exception {
        String sku = item == null ? "" : first(item.remoteSkuId, item.sku);
        if (!isIntegerText(sku)) throw new Exception("Missing SKU ID");
        return sku;
    }

    /**
     * Orders are identified by remote id, then order number, then local id; other values are used
     * as text.
     */
    private static String remoteOrderId(Object value) {
        if (value instanceof Models.Order) {
            Models.Order order = (Models.Order) value;
            return first(order.remoteOrderId, order.remoteOrderNumber, order.id);
        }
        return String.valueOf(value == null ? "" : value);
    }

    private static List<String> singleton(String value) {
        List<String> out = new ArrayList<>();
        if (!Models.empty(value)) out.add(value);
        return out;
    }

    /**
     * A measured code is searched as the product code and with the "weight" and "length" suffixes.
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
     * Returns the first non-empty value among the keys.
     */
    private static String firstField(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = JsonKit.string(json, key);
            if (!Models.empty(value)) return value;
        }
        return "";
    }

    /**
     * Chooses the best address text: a composed address unless it is only a short part, then a
     * direct address, then text from a contact string, then a simple address and the previous
     * order's address.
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

    /**
     * Delivery orders look through known phone keys, then phone parts of contact texts, then the
     * previous phone.
     */
    private static String phoneContact(JSONObject goodsOrder, JSONArray trades, Models.Order existing) {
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
                if (pickup != null && !pickup.equals(value)) return "";
                pickup = value;
            }
            return pickup == null ? "" : pickup;
        }
        List<JSONObject> sources = contactSources(goodsOrder, trades);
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
            // Only the self-pickup sign and telephone are kept, so no other supplement data is
            // copied.
            if (JsonKit.integer(trade, 0, "trade_type") != 2
                    || !"self_pickup".equals(JsonKit.string(supplements, "sign"))) continue;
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

    /**
     * Returns the first non-empty remark from the listed customer-side fields.
     */
    private static String customerOrderNote(JSONObject goodsOrder) {
        return firstField(goodsOrder,
                // Only customer-side remark fields are read.
                "remarks",
                "customer_remarks", "customer_remark", "customer_note", "customer_message",
                "buyer_remarks", "buyer_remark", "buyer_note", "buyer_message",
                "member_remarks", "member_remark", "user_remarks", "user_remark",
                "client_remarks", "client_remark", "order_remarks", "order_remark");
    }

    /**
     * Collects the order, its trades and their supplements, then any nested contact objects,
     * deduplicated.
     */
    private static List<JSONObject> contactSources(JSONObject goodsOrder, JSONArray trades) {
        List<JSONObject> result = new ArrayList<>();
        pushContactSource(result, goodsOrder);
        if (trades != null) for (int i = 0; i < trades.length(); i++) {
            JSONObject trade = JsonKit.arrayObject(trades, i);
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

    /**
     * Objects are added when non-empty and new, arrays are walked, and text starting with { or [
     * is parsed.
     */
    private static void pushContactSource(List<JSONObject> result, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) return;
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() > 0 && !containsObject(result, object)) result.add(object);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) pushContactSource(result, array.opt(i));
        } else {
            String text = cleanText(value);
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

    /**
     * Compares by identity or by equal JSON text.
     */
    private static boolean containsObject(List<JSONObject> values, JSONObject value) {
        String json = value.toString();
        for (JSONObject item : values)
            if (item == value || item.toString().equals(json)) return true;
        return false;
    }

    /**
     * Joins "postal - city" with the street line: "P - C, S, N". Empty and repeated parts are
     * dropped.
     */
    private static String composeAddress(List<JSONObject> sources) {
        String postalCode = firstAddressValue(sources, "zip_code", "postal_code", "postcode", "zip");
        String city = firstAddressValue(sources, "city_name", "city", "town", "settlement");
        String streetName = firstAddressValue(sources, "street_name", "street", "road_name", "road", "public_place", "public_place_name", "place_name", "street_line", "address_line1", "line1");
        String addressText = firstAddressValue(sources, "address", "address_line", "address1", "line", "location");
        String streetNumber = firstAddressValue(sources, "house_number", "house_no", "street_number", "address_number", "door_number", "door_no", "number");
        String streetLine = !Models.empty(streetName) ? joinUnique(new String[]{streetName, first(streetNumber, addressText)}, ", ") : addressText;
        return joinUnique(new String[]{joinUnique(new String[]{postalCode, city}, " - "), streetLine}, ", ");
    }

    /**
     * Returns the first value that passes isAddressText, scanning sources in order and keys in
     * order within each source.
     */
    private static String firstAddressValue(List<JSONObject> sources, String... keys) {
        for (JSONObject source : sources) {
            for (String key : keys) {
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

    /**
     * The first part is never used, and phones, emails, UIDs and fulfillment labels are skipped:
     * "A / 0612345678 / B" gives "B".
     */
    private static String addressFromContactText(String value) {
        List<String> parts = splitContactParts(value);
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

    /**
     * Splits on slashes with surrounding spaces and drops empty parts.
     */
    private static List<String> splitContactParts(String value) {
        List<String> result = new ArrayList<>();
        String[] parts = cleanText(value).split("\\s*/\\s*");
        for (String part : parts) {
            String clean = cleanText(part);
            if (!Models.empty(clean)) result.add(clean);
        }
        return result;
    }

    /**
     * Rejects JSON text, emails, phones, UIDs and fulfillment labels.
     */
    private static boolean isAddressText(String value) {
        String text = cleanText(value);
        return !Models.empty(text) && !text.startsWith("{") && !text.startsWith("[")
                && !looksLikeEmail(text) && !looksLikePhone(text) && !looksLikeUid(text)
                && !looksLikeFulfillmentLabel(text);
    }

    /**
     * Matches short parts such as "12/A" that cannot stand alone as an address.
     */
    private static boolean isShortAddressPart(String value) {
        return cleanText(value).matches("[\\p{L}\\p{N}/-]{1,8}");
    }

    private static boolean looksLikeEmail(String value) {
        return cleanText(value).matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    }

    /**
     * Needs at least six digits and only phone characters: "+36 (1) 234-567" passes, "12345" does
     * not.
     */
    private static boolean looksLikePhone(String value) {
        String text = cleanText(value);
        String digits = text.replaceAll("\\D", "");
        return digits.length() >= 6 && text.matches("[+\\d][\\d\\s().-]*");
    }

    /**
     * Matches values like "UID 42".
     */
    private static boolean looksLikeUid(String value) {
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
        // A label matches when it equals a term or starts with the term followed by a space.
        for (String term : terms)
            if (normalized.equals(term)
                    || normalized.startsWith(term + " ")
                    || normalized.startsWith(term + " /")) return true;
        return false;
    }

    /**
     * Lowercases and strips accents, so "Átvétel" becomes "atvetel".
     */
    private static String normalizeContactWord(String value) {
        return Normalizer.normalize(cleanText(value).toLowerCase(Locale.US),
                Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * Null and JSON null become "".
     */
    private static String cleanText(Object value) {
        return value == null || JSONObject.NULL.equals(value) ? "" : String.valueOf(value).trim();
    }

    /**
     * Drops empty and repeated values before joining.
     */
    private static String joinUnique(String[] values, String separator) {
        List<String> out = new ArrayList<>();
        for (String value : values) {
            String clean = cleanText(value);
            if (!Models.empty(clean) && !out.contains(clean)) out.add(clean);
        }
        return join(out, separator);
    }

    /**
     * Returns the first non-empty value, or "".
     */
    private static String first(String... values) {
        for (String value : values) if (!Models.empty(value)) return value;
        return "";
    }

    /**
     * Formats in the JVM default time zone, unlike formatTime.
     */
    private static String timeText(double seconds) {
        if (seconds <= 0) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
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
}
