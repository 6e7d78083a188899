package com.calrenor.warehouse.picking;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {

    static final class WorkbenchSummary {
        int pending, active, completed, cancelled;
        boolean stale;
        String asOfTime = "";
        String scope = "";
        final Map<String, Integer> counts = new LinkedHashMap<>();
        final List<Models.Order> recent = new ArrayList<>();
    }

    private static final long SNAPSHOT_TTL_MS = 15_000L;
    private static final long CAPABILITY_TTL_MS = 5 * 60_000L;
    private static final int DAILY_MAX_PAGES = 25;
    private static final int DAILY_PAGE_SIZE = 80;
    private static final String DAILY_TIME_ZONE = "Europe/Budapest";
    private static final String PEIHU_BASE = "/retailer-peihu/v1";
    static final String FUTURE_COUNT_KEY = "future_reservation_count";
    private static final String[] ADDRESS_NESTED_KEYS = {"user", "user_info", "member", "member_info", "customer",
            "customer_info", "buyer", "buyer_info", "receiver", "receiver_info", "recipient", "recipient_info",
            "consignee", "consignee_info", "contact", "contact_info", "address", "address_info", "address_book",
            "address_book_info", "delivery", "delivery_info", "shipping", "shipping_info", "express", "pickup",
            "self_pickup", "settlement", "settlement_info", "billing", "billing_info", "invoice", "invoice_info"};
    private static final String[] CONTACT_TEXT_KEYS = {"fee_name", "title", "label", "content", "text", "value",
            "order_mode", "order_modes", "order_mode_name", "order_modes_name", "settlement_info", "settlement_text",
            "settlement_label", "delivery_info", "shipping_info", "appellation", "contact", "customer", "buyer",
            "member", "user"};
    private volatile long cachedCountsAt;
    private volatile Map<String, Integer> cachedCounts;
    private final Map<String, Long> unavailableReadModels = new ConcurrentHashMap<>();
    private volatile long cachedWorkbenchAt;
    private volatile WorkbenchSummary cachedWorkbench;
    private volatile String readCacheScope = "";
    private Exception legacyCountsFailure;
    private long legacyCountsLastAttempt;
    private final Object workbenchReadLock = new Object();
    private final Object countsReadLock = new Object();
    private volatile String serverToday = "";
    private volatile long nextDayAt;
    private String countsAsOfTime = "";

    private final Store store;
    private final ApiClient api;

    WebshopApi(Store store, ApiClient api) {
        this.store = store;
        this.api = api;
    }

    /**
     * Accepts only a String or a Number that is positive both as a decimal and as its double.
     * "1e400" becomes an infinite double and "1e-400" becomes 0.0, so both are rejected.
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
        double displayed = decimal.doubleValue();
        String prior = options.get(displayed);
        // compareTo ignores scale, so "1.0" after "1" is not a clash, and the first spelling is
        // the one kept.
        if (prior != null && new BigDecimal(prior).compareTo(decimal) != 0) throw new Exception("PickingUnitInvalid");
        if (prior == null) options.put(displayed, decimal.toPlainString());
    }

    List<Models.Order> fetchOrders(Integer status, String serial, int page, int pageSize) throws Exception {
        // A blank serial limits the list to the normal group. A serial lookup searches all groups.
        return fetchOrdersPage(status, serial, page, pageSize, false,
            reservationFilters(0, Models.empty(serial) ? "normal" : "all")).orders;
    }

    OrderPage fetchOrdersPage(Integer status, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false);
    }

    OrderPage fetchOrdersPageLite(Integer status, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false);
    }

    OrderPage fetchOrdersPageLite(Integer status, Integer orderMode, String serial, int page, int pageSize) throws Exception {
        return fetchOrdersPageLite(status, orderMode, serial, page, pageSize, "normal");
    }

    OrderPage fetchOrdersPageLite(Integer status, Integer orderMode, String serial, int page, int pageSize, String reservationGroup) throws Exception {
        return fetchOrdersPage(status, serial, page, pageSize, false, reservationFilters(orderMode == null ? 0 : orderMode, reservationGroup));
    }

    /**
     * Only "normal", "future" and "all" are allowed. An orderMode of 0 or less adds no mode
     * filter.
     */
    static Map<String, String> reservationFilters(int orderMode, String reservationGroup) {
        if (!"normal".equals(reservationGroup) && !"future".equals(reservationGroup) && !"all".equals(reservationGroup))
            throw new IllegalArgumentException("reservation_group_invalid");
        Map<String, String> filters = new LinkedHashMap<>();
        filters.put("reservation_group", reservationGroup);
        if (orderMode > 0) filters.put("modes", String.valueOf(orderMode));
        return filters;
    }

    OrderPage fetchCompletedOrdersPageLite(int page, int pageSize) throws Exception {
        Map<String, String> filters = new LinkedHashMap<>();
        filters.put("summary", "1");
        return fetchOrdersPage(99, "", page, pageSize, false, filters);
    }

    int fetchOrderCount(int status) throws Exception {
        return fetchOrderCount(status, 0);
    }

    int fetchOrderCount(int status, int orderMode) throws Exception {
        Map<String, String> filters = new LinkedHashMap<>();
        if (orderMode > 0) filters.put("modes", String.valueOf(orderMode));
        OrderPage page = fetchOrdersPage(status, "", 1, 1, true, filters);
        // A known total (>= 0) is preferred. Otherwise the size of the single-row page is used,
        // which is 0 or 1.
        return Math.max(0, page.total >= 0 ? page.total : page.orders.size());
    }

    List<Models.Order> fetchOrderSnapshot(int maxOrders) throws Exception {
        return fetchOrdersPage(null, "", 1, maxOrders, false).orders;
    }

    WorkbenchSummary fetchWorkbenchSummary(int recentLimit) throws Exception {
        // Serializes workbench reads with each other only. Counts reads use their own lock.
        synchronized (workbenchReadLock) { return fetchWorkbenchSummaryLocked(recentLimit); }
    }

    private WorkbenchSummary fetchWorkbenchSummaryLocked(int recentLimit) throws Exception {
        ensureReadCacheScope();
        String requestScope = readCacheScope;
        // A hit returns the shared cached instance itself, while the counts path always hands out
        // a copy.
        if (cachedWorkbench != null && System.currentTimeMillis() - cachedWorkbenchAt < SNAPSHOT_TTL_MS) return cachedWorkbench;
        if (!readModelEnabled("workbench-summary")) return cachedOrFetchLegacyWorkbench(recentLimit);
        try {
            Map<String, String> q = ApiClient.map();
            // recentLimit is clamped to 4..20, so 1 gives 4 and 50 gives 20.
            q.put("recent_limit", String.valueOf(Math.max(4, Math.min(20, recentLimit))));
            q.put("workflow", "1");
            q.put("reservation_group", "normal");
            JSONObject raw = api.get(PEIHU_BASE + "/webshop/order/workbench-summary" + ApiClient.query(q));
            ApiClient.ensureSuccess(raw, "Workbench loading failed");
            JSONObject data = responseContent(raw);
            // Both the envelope and the content are checked. If both carry a valid date, the
            // content's values win because they are applied last.
            observeCalendar(raw);
            observeCalendar(data);
            WorkbenchSummary summary = new WorkbenchSummary();
            JSONObject totals = JsonKit.object(data, "counts");
            summary.counts.putAll(parseCounts(data));
            // Precedence is a top-level "pending", then "pending" inside "counts", then the parsed
            // "1:0" entry. The other totals follow the same order, and active sums "2:0" and
            // "3:0".
            summary.pending = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "1:0"), "pending"), "pending");
            summary.active = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "2:0") + countOf(summary.counts, "3:0"), "active"), "active");
            summary.cancelled = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "-9:0"), "cancelled"), "cancelled");
            summary.completed = JsonKit.integer(data, JsonKit.integer(totals, countOf(summary.counts, "99:0"), "completed"), "completed");
            summary.asOfTime = firstField(data, "snapshot_id", "generated_at", "as_of_time", "as_of");
            summary.scope = firstField(data, "permission_scope", "scope");
            JSONArray recent = JsonKit.array(data, "recent_orders", "recent");
            for (int i = 0; i < recent.length(); i++) summary.recent.add(mapOrder(JsonKit.arrayObject(recent, i), null));
            // Checked before anything is cached, so a response that arrives after the store
            // switched scope, or after the read was cancelled, is thrown away instead of being
            // stored under the new scope.
            requireCurrentReadScope(requestScope);
            cachedWorkbench = summary;
            cachedWorkbenchAt = System.currentTimeMillis();
            // Only a non-empty counts map refreshes the counts cache. The counts then share the
            // workbench timestamp and as-of time.
            if (!summary.counts.isEmpty()) { cachedCounts = new LinkedHashMap<>(summary.counts); cachedCountsAt = cachedWorkbenchAt; countsAsOfTime = summary.asOfTime; }
            return summary;
        } catch (Exception error) {
            // Only errors that readModelUnavailable accepts lead to the legacy path. Any other
            // error propagates unchanged and leaves the capability map alone.
            if (!readModelUnavailable(error)) throw error;
            markReadModelUnavailable("workbench-summary");
            return cachedOrFetchLegacyWorkbench(recentLimit);
        }
    }

    Map<String, Integer> fetchOrderStatusCounts() throws Exception {
        synchronized (countsReadLock) { return fetchOrderStatusCountsLocked(); }
    }

    private Map<String, Integer> fetchOrderStatusCountsLocked() throws Exception {
        ensureReadCacheScope();
        String requestScope = readCacheScope;
        if (cachedCounts != null && System.currentTimeMillis() - cachedCountsAt < SNAPSHOT_TTL_MS) {
            return new LinkedHashMap<>(cachedCounts);
        }
        if (!readModelEnabled("status-counts")) return cachedOrFetchLegacyCounts();
        try {
            JSONObject raw = api.get(PEIHU_BASE + "/webshop/order/status-counts?reservation_group=normal");
            ApiClient.ensureSuccess(raw, "Order count loading failed");
            JSONObject data = responseContent(raw);
            observeCalendar(raw);
            observeCalendar(data);
            Map<String, Integer> counts = parseCounts(data);
            requireCurrentReadScope(requestScope);
            cachedCounts = counts;
            cachedCountsAt = System.currentTimeMillis();
            countsAsOfTime = firstField(data, "as_of_time", "as_of");
            return new LinkedHashMap<>(cachedCounts);
        } catch (Exception error) {
            if (!readModelUnavailable(error)) throw error;
            markReadModelUnavailable("status-counts");
            return cachedOrFetchLegacyCounts();
        }
    }

    /**
     * On a scope change this drops every cache, capability mark, remembered failure and calendar
     * value, so nothing read under one scope is served under another.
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
     * Compares against both the field and the live store scope, because the store can switch
     * before ensureReadCacheScope runs again.
     */
    private void requireCurrentReadScope(String requestScope) throws Exception {
        if (!requestScope.equals(readCacheScope) || !requestScope.equals(store.cacheScope()))
            throw new Exception("read_scope_changed");
        if (ReadCancellation.current() != null) ReadCancellation.current().check();
    }

    /**
     * Only the timestamps are zeroed. The cached values stay readable through cachedStatusCounts
     * and cachedWorkbenchSummary until the scope changes.
     */
    void invalidateReadCaches() { cachedCountsAt = 0L; cachedWorkbenchAt = 0L; }

    void invalidateWorkbenchCache() { cachedWorkbenchAt = 0L; }

    Map<String, Integer> cachedStatusCounts() {
        // An empty map is returned rather than counts that belong to a previous scope.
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

    private void observeCalendar(JSONObject data) {
        String date = firstField(data, "server_today");
        // Calendar values are taken only for a yyyy-mm-dd date in exactly "Europe/Budapest".
        // Anything else leaves the previous values in place.
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || !"Europe/Budapest".equals(firstField(data, "timezone"))) return;
        serverToday = date;
        // The cast drops any fraction, and a missing next_day_at gives 0.
        nextDayAt = (long) JsonKit.number(data, 0.0, "next_day_at");
    }

    /**
     * An unavailable mark expires after five minutes, and the read model is then tried again.
     */
    private boolean readModelEnabled(String name) {
        Long unavailableAt = unavailableReadModels.get(name);
        return unavailableAt == null || System.currentTimeMillis() - unavailableAt >= CAPABILITY_TTL_MS;
    }

    private void markReadModelUnavailable(String name) { unavailableReadModels.put(name, System.currentTimeMillis()); }

    /**
     * Legacy counts cost ten requests, so they are reused for the five-minute capability TTL
     * rather than the 15-second snapshot TTL.
     */
    private Map<String, Integer> cachedOrFetchLegacyCounts() throws Exception {
        if (cachedCounts != null && System.currentTimeMillis() - cachedCountsAt < CAPABILITY_TTL_MS)
            return new LinkedHashMap<>(cachedCounts);
        // A failed legacy fetch is remembered for CAPABILITY_TTL_MS. Callers within those five
        // minutes get the same exception object rethrown, with no new requests.
        if (legacyCountsFailure != null && System.currentTimeMillis() - legacyCountsLastAttempt < CAPABILITY_TTL_MS)
            throw legacyCountsFailure;
        legacyCountsLastAttempt = System.currentTimeMillis();
        String requestScope = readCacheScope;
        try {
            Map<String, Integer> counts = fetchOrderStatusCountsLegacy();
            requireCurrentReadScope(requestScope);
            cachedCounts = counts;
            legacyCountsFailure = null;
        } catch (Exception error) {
            // A failure caused by a scope switch or a cancellation is not remembered. The next
            // caller in the new scope therefore retries at once instead of getting the old error
            // for five minutes.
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
        // Legacy counts carry no server timestamp, so the as-of time is cleared.
        countsAsOfTime = "";
        return new LinkedHashMap<>(cachedCounts);
    }

    /**
     * Builds the summary from whatever counts are already cached and does not fetch counts itself.
     * Only the recent orders are requested.
     */
    private WorkbenchSummary cachedOrFetchLegacyWorkbench(int recentLimit) throws Exception {
        Map<String, Integer> counts = cachedStatusCounts();
        String requestScope = readCacheScope;
        WorkbenchSummary summary = new WorkbenchSummary();
        // Stale when no counts are cached for this scope, or when they are at least 15 s old.
        summary.stale = counts.isEmpty() || System.currentTimeMillis() - cachedCountsAt >= SNAPSHOT_TTL_MS;
        summary.counts.putAll(counts);
        summary.pending = countOf(counts, "1:0");
        summary.active = countOf(counts, "2:0") + countOf(counts, "3:0");
        summary.cancelled = countOf(counts, "-9:0");
        summary.completed = countOf(counts, "99:0");
        summary.recent.addAll(fetchOrderSnapshot(Math.max(4, Math.min(20, recentLimit))));
        requireCurrentReadScope(requestScope);
        cachedWorkbench = summary;
        cachedWorkbenchAt = System.currentTimeMillis();
        return summary;
    }

    private static int countOf(Map<String, Integer> counts, String key) {
        Integer value = counts.get(key);
        return value == null ? 0 : value.intValue();
    }

    static Map<String, Integer> parseCounts(JSONObject data) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        JSONObject statusCounts = JsonKit.object(data, "status_counts", "counts");
        Iterator<String> keys = statusCounts.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Accepts a plain status or status:suffix with a suffix of 0, 1 or 2. For example "4"
            // becomes "4:0", "4:2" is kept, and "4:3" and "abc" are skipped.
            if (!key.matches("-?\\d+(:[012])?")) continue;
            counts.put(key.contains(":") ? key : key + ":0", JsonKit.integer(statusCounts, 0, key));
        }
        JSONObject modeCounts = JsonKit.object(data, "mode_counts");
        keys = modeCounts.keys();
        // Mode keys are copied without validation and can overwrite a status entry with the same
        // key.
        while (keys.hasNext()) { String key = keys.next(); counts.put(key, JsonKit.integer(modeCounts, 0, key)); }
        // The future count is added only when present, and it is clamped to at least 0.
        if (data.has(FUTURE_COUNT_KEY))
            counts.put(FUTURE_COUNT_KEY, Math.max(0, JsonKit.integer(data, 0, FUTURE_COUNT_KEY)));
        return counts;
    }

    private WorkbenchSummary fetchWorkbenchSummaryLegacy(int recentLimit) throws Exception {
        WorkbenchSummary summary = new WorkbenchSummary();
        summary.pending = fetchOrderCount(1);
        summary.active = fetchOrderCount(2) + fetchOrderCount(3);
        summary.cancelled = fetchOrderCount(-9);
        summary.completed = fetchOrderCount(99);
        List<Models.Order> recent = fetchOrderSnapshot(Math.max(4, Math.min(20, recentLimit)));
        summary.recent.addAll(recent);
        return summary;
    }

    private Map<String, Integer> fetchOrderStatusCountsLegacy() throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Ten separate count requests in total: five statuses, four status/mode pairs and
        // completed.
        for (int status : new int[]{1, -1, 2, 3, -9}) counts.put(status + ":0", fetchOrderCount(status));
        counts.put("4:1", fetchOrderCount(4, 1));
        counts.put("4:2", fetchOrderCount(4, 2));
        counts.put("9:1", fetchOrderCount(9, 1));
        counts.put("9:2", fetchOrderCount(9, 2));
        counts.put("99:0", fetchOrderCount(99));
        return counts;
    }

    List<Models.GoodsCategory> fetchGoodsCategories() throws Exception {
        JSONObject raw = api.get(PEIHU_BASE + "/assist/goods-category-list?types=0");
        ApiClient.ensureSuccess(raw, "Goods category loading failed");
        JSONArray list = JsonKit.array(raw, "list");
        // The list may sit at the top level or under data.list.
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

    void reviseGoodsCategory(Models.Order order, Models.Item item, int categoryId) throws Exception {
        if (categoryId <= 0) throw new Exception("Missing category ID");
        JSONObject payload = new JSONObject();
        JsonKit.put(payload, "order_id", payloadNumber(numericOrderId(order)));
        JsonKit.put(payload, "sku_id", payloadNumber(numericSkuId(item)));
        JsonKit.put(payload, "category_id", categoryId);
        JSONObject response = api.postJson(PEIHU_BASE + "/webshop/order/goods-category-revise", payload);
        ApiClient.ensureSuccess(response, "Goods category update failed");
    }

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
            // Defaults to enabled when none of the keys is present. The keys are checked in order:
            // "enabled", then "state", then "status".
            driver.enabled = JsonKit.integer(source, 1, "enabled", "state", "status") > 0;
            if (driver.driverId > 0 && driver.enabled) result.add(driver);
        }
        return result;
    }

    List<Models.Order> fetchCompletionAlertCandidates(long fromQuantum, long toQuantumInclusive) throws Exception {
        Map<String, String> q = new LinkedHashMap<>();
        // The range is from,to with from clamped to at least 0 and to raised to from. For example,
        // 100 and 90 give "100,100".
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
            // Unlike the counts and workbench paths, this fallback does not mark the endpoint
            // unavailable. Every call tries the read model first again.
            if (!readModelUnavailable(error)) throw error;
            return fetchCompletionAlertCandidatesLegacy(fromQuantum, toQuantumInclusive);
        }
    }

    /**
     * total stays -1 when the server gave no total.
     */
    static final class OrderPage { final List<Models.Order> orders = new ArrayList<>(); int total = -1; String serverToday = ""; }
}
