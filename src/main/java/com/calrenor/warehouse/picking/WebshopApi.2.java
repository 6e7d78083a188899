package com.calrenor.warehouse.picking;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class WebshopApi {
    private volatile String serverToday = "";
    private final Store store;
    private final ApiClient api;

    static final class OrderPage {
        final List<Models.Order> orders = new ArrayList<>();
        /**
         * -1 when the response gives no count.
         */
        int total = -1;
        String serverToday = "";
    }

    static final class DailySummary {
        String businessDate = "";
        String dateFrom = "";
        String dateTo = "";
        String asOfTime = "";
        String timeZone = "Europe/Budapest";
        long generatedAt;
        long startInclusive;
        long endExclusive;
        final DailyBucket total = new DailyBucket();
        final DailyBucket cash = new DailyBucket();
        final DailyBucket card = new DailyBucket();
        final DailyBucket online = new DailyBucket();
        final DailyBucket unclassified = new DailyBucket();
        final List<Models.Order> orders = new ArrayList<>();
        int loadedCompletedCount;
        /**
         * -1 when the full count is unknown.
         */
        int totalCompletedCount = -1;
        int inferredTimeCount;
        int missingTimeCount;
        boolean ordersTruncated;
        boolean aggregateComplete;
        boolean truncated;
    }

    /**
     * Signals that the reply uses the older shape and the legacy summary should be built instead.
     */
    private static final class LegacyDailySummaryException extends Exception {
    }

    static final class DailyBucket {
        int orderCount;
        double amount;
    }

    private static final class CompletionMoment {
        long epochSeconds;
        boolean inferred;
    }

    static final class DraftReadException extends Exception {
        final String problem;

        DraftReadException(String problem) {
            // The problem code is prefixed in the message; callers read the field instead.
            super("PickingDraftRead:" + problem);
            this.problem = problem;
        }
    }

    private List<Models.Order> fetchCompletionAlertCandidatesLegacy(
            long startInclusive, long endInclusive) throws Exception {
        List<Models.Order> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Map<String, String> filters = new LinkedHashMap<>();
        // Clamps the range: start -5 and end 10 give "0,10"; start 100 and end 50 give "100,100".
        filters.put("finish_quantum", Math.max(0, startInclusive) + ","
                + Math.max(startInclusive, endInclusive));
        // At most 3 pages of 100 rows; a short page ends the loop early.
        for (int page = 1; page <= 3; page++) {
            // Status 99: completed orders.
            OrderPage pageResult = fetchOrdersPage(Integer.valueOf(99),
                    "", page, 100, false, filters);
            for (Models.Order row : pageResult.orders) {
                String key = first(row.remoteOrderId, row.remoteOrderNumber, row.id);
                if (!Models.empty(key) && !seen.add(key)) continue;
                result.add(fetchDetail(row));
            }
            if (pageResult.orders.size() < 100) break;
        }
        return result;
    }

    private OrderPage fetchOrdersPage(
            Integer status, String search, int page, int pageSize, boolean includeCount)
            throws Exception {
        return fetchOrdersPage(status, search, page, pageSize, includeCount,
                Collections.<String, String>emptyMap());
    }

    private OrderPage fetchOrdersPage(Integer status, String search, int page,
            int pageSize, boolean includeCount, Map<String, String> extraParams)
            throws Exception {
        Map<String, String> params = ApiClient.map();
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(pageSize));
        // Status is left out for the future reservation group.
        if (status != null && (extraParams == null
                || !"future".equals(extraParams.get("reservation_group")))) {
            params.put("status", String.valueOf(status));
        }
        params.put("order_number", search);
        params.put("include_statistics", "0");
        params.put("include_count", includeCount ? "1" : "0");
        params.put("summary", "1");
        params.put("workflow", "1");
        params.put("reservation_group", "normal");
        // Extra params are put last so they override the defaults, including reservation_group and
        // limit.
        if (extraParams != null) {
            params.putAll(extraParams);
        }
        JSONObject root = api.get("/retailer-peihu/v1/webshop/order/list" + ApiClient.query(params));
        ApiClient.ensureSuccess(root, "Order list loading failed");
        JSONArray list = JsonKit.array(root, "list");
        JSONObject body = JsonKit.object(root, "data");
        observeCalendar(root);
        observeCalendar(body.length() == 0 ? root : body);
        // The list may sit at the top level or under data.
        if (list.length() == 0) list = JsonKit.array(body, "list");
        OrderPage result = new OrderPage();
        // Read after both observeCalendar calls.
        result.serverToday = serverToday;
        // -1 when neither level carries a count.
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

    DailySummary fetchDailySummary(String requestedStart, String requestedEnd)
            throws Exception {
        DailyDateRange range = DailyDateRange.parse(requestedStart, requestedEnd,
                System.currentTimeMillis());
        ensureReadCacheScope();
        // Availability is tracked per capability, so a missing range endpoint does not disable the
        // single-day one.
        String capability = range.singleDay() ? "daily-summary" : "daily-summary-range";
        if (!readModelEnabled(capability)) {
            return fetchDailySummaryLegacy(range);
        }
        Map<String, String> params = dailySummaryQuery(range, 50);
        try {
            JSONObject body = api.get("/retailer-peihu/v1/webshop/order/daily-summary" + ApiClient.query(params));
            return parseDailySummaryResponse(body, range);
        } catch (Exception error) {
            // Only a legacy-shaped response or a missing route falls back. A contract mismatch or
            // any other failure is rethrown.
            if (error instanceof LegacyDailySummaryException
                    || readModelUnavailable(error)) {
                markReadModelUnavailable(capability);
                return fetchDailySummaryLegacy(range);
            }
            throw error;
        }
    }

    static Map<String, String> dailySummaryQuery(DailyDateRange range, int orderLimit) {
        Map<String, String> params = ApiClient.map();
        params.put("date_from", range.dateFrom);
        params.put("date_to", range.dateTo);
        // A limit of 0 or less becomes 50, 250 becomes 100, and 30 stays 30.
        params.put("order_limit", String.valueOf(
                orderLimit <= 0 ? 50 : Math.min(100, orderLimit)));
        return params;
    }

    static DailySummary parseDailySummaryResponse(JSONObject body, DailyDateRange range)
            throws Exception {
        ApiClient.ensureSuccess(body, "Daily summary loading failed");
        JSONObject data = responseContent(body);
        // Any date_from or date_to switches to the strict range contract. Without them, only a
        // single-day reply whose business_date matches is accepted.
        boolean rangeContract = data.has("date_from") || data.has("date_to");
        if (rangeContract) {
            if (!dailyResponseMatches(data, range)
                    || !"Europe/Budapest".equals(JsonKit.string(data, "time_zone"))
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
        // Dates and bounds always come from the request range, not from the response.
        applyDailyRange(summary, range);
        return summary;
    }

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
        // A range shows as "from ~ to".
        summary.businessDate = range.singleDay() ? range.dateFrom
                : range.dateFrom + " ~ " + range.dateTo;
    }

    private DailySummary fetchDailySummaryLegacy(DailyDateRange range) throws Exception {
        TimeZone tz = TimeZone.getTimeZone("Europe/Budapest");
        long now = System.currentTimeMillis();
        DailySummary summary = new DailySummary();
        applyDailyRange(summary, range);
        summary.generatedAt = now / 1000L;
        // The current Budapest time is used when the range ends today; a past day reads as
        // "23:59".
        summary.asOfTime = range.dateTo.equals(formatTime(now, "yyyy-MM-dd", tz))
                ? formatTime(now, "HH:mm", tz) : "23:59";

        Set<String> seen = new HashSet<>();
        boolean reachedEnd = false;
        Map<String, String> filters = new LinkedHashMap<>();
        // finish_quantum takes an inclusive end, e.g. endExclusive 1000 gives "start,999".
        filters.put("finish_quantum",
                range.startInclusive + "," + (range.endExclusive - 1));
        // At most 25 pages of 80, i.e. 2000 rows. Twenty-five full pages leave reachedEnd false
        // and the summary marked truncated.
        for (int page = 1; page <= 25; page++) {
            OrderPage pageResult = fetchOrdersPage(Integer.valueOf(99),
                    "", page, 80, false, filters);
            // An empty page also marks the end of the listing.
            if (pageResult.orders.isEmpty()) { reachedEnd = true; break; }
            addDailyPage(summary, pageResult.orders, range, seen);
            if (pageResult.orders.size() < 80) { reachedEnd = true; break; }
        }
        summary.loadedCompletedCount = summary.orders.size();
        // -1 means the count is unknown because the listing did not reach the end.
        summary.totalCompletedCount = reachedEnd ? summary.total.orderCount : -1;
        summary.truncated = !reachedEnd;
        summary.ordersTruncated = !reachedEnd;
        // A complete aggregate also needs every completed order to have a real completion time.
        summary.aggregateComplete = reachedEnd && summary.missingTimeCount == 0;
        // Newest completion first.
        Collections.sort(summary.orders,
                (left, right) -> Long.compare(right.completedAt, left.completedAt));
        return summary;
    }

    static void addDailyPage(DailySummary summary, List<Models.Order> pageOrders,
            DailyDateRange range, Set<String> seen) {
        for (Models.Order row : pageOrders) {
            // Rows are filtered by status again even though the request asked for status 99.
            if (row.remoteStatus != 99) continue;
            String key = first(row.remoteOrderId, row.remoteOrderNumber, row.id);
            // seen is shared across pages, so an order repeated on a later page is counted once.
            // Rows with no key are never deduplicated.
            if (!Models.empty(key) && !seen.add(key)) continue;
            CompletionMoment moment = completionMoment(row.raw);
            row.completedAt = moment.epochSeconds;
            row.completionTimeInferred = moment.inferred;
            // A missing or inferred time is counted, but the order is kept out of the totals and
            // the list. completedAt is still written to the row.
            if (moment.epochSeconds <= 0 || moment.inferred) {
                summary.missingTimeCount++;
                continue;
            }
            // The server-side filter is checked again against the exact range.
            if (!range.contains(moment.epochSeconds)) continue;
            addDailyOrder(summary, row);
        }
    }

    static DailySummary mapDailySummary(JSONObject data) {
        DailySummary summary = new DailySummary();
        summary.businessDate = JsonKit.string(data, "business_date");
        summary.asOfTime = JsonKit.string(data, "as_of_time");
        // The cast drops any fraction.
        summary.generatedAt = (long) JsonKit.number(data, 0.0, "generated_at");
        summary.dateFrom = firstField(data, "date_from", "business_date");
        summary.dateTo = firstField(data, "date_to", "business_date");
        summary.timeZone = JsonKit.first(data, "Europe/Budapest", "time_zone");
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
        // The default applies only to the older single-day shape; the range contract requires a
        // real Boolean.
        summary.aggregateComplete = data.optBoolean("aggregate_complete", true);
        // Without the flag, the list counts as truncated when it holds fewer orders than the total
        // bucket.
        summary.ordersTruncated = data.optBoolean("orders_truncated",
                summary.orders.size() < summary.total.orderCount);
        summary.truncated = summary.ordersTruncated || !summary.aggregateComplete;
        return summary;
    }

    private static void copyDailyBucket(DailyBucket target, JSONObject source) {
        target.orderCount = JsonKit.integer(source, 0, "order_count");
        target.amount = JsonKit.number(source, 0.0, "amount");
    }

    private static JSONObject responseContent(JSONObject body) {
        JSONObject data = JsonKit.object(body, "data");
        // Falls back to the whole body when data is absent or empty.
        return data.length() > 0 ? data : body;
    }

    private static boolean readModelUnavailable(Exception error) {
        if (error instanceof ApiClient.ApiException) {
            ApiClient.ApiException api = (ApiClient.ApiException) error;
            // These statuses mean the endpoint is missing. Other failures are matched by message,
            // and a null message matches nothing.
            if (api.statusCode == 404 || api.statusCode == 405 || api.statusCode == 501)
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

    Models.Order fetchDetail(Object orderOrId) throws Exception {
        return fetchDetail(orderOrId, true);
    }

    Models.Order fetchDraftRecoveryDetail(Models.Order order, String expectedScope)
            throws Exception {
        // With reconcileJournal false, any captured journal leaves writeOutcomeUnknown set.
        // recoverySnapshotComplete is set only after both readback checks have passed.
        Models.Order recovered = fetchDetail(order, false,
                expectedScope, true, true);
        recovered.recoverySnapshotComplete = true;
        return recovered;
    }

    static String draftReadProblem(Exception error) {
        if (error instanceof DraftReadException) {
            return ((DraftReadException) error).problem;
        }
        if (error instanceof ApiClient.ApiException) {
            return "http_" + ((ApiClient.ApiException) error).statusCode;
        }
        // SocketTimeoutException is an IOException, so it has to be tested first.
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

    private Models.Order fetchDetail(Object orderOrId, boolean reconcileJournal,
            String expectedScope, boolean snapshotSafe,
            boolean requireCompleteDraftSnapshot) throws Exception {
        String remoteId = remoteOrderId(orderOrId);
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
                // A draft recovery tied to an older scope fails here, before any request is sent.
                if (expectedScope != null && !expectedScope.equals(cacheScope)) {
                    throw new Exception("write_needs_refresh");
                }
                journal = store.pendingWrite(identity);
                locale = store.settings().locale;
                Models.User actor = store.user();
                storeId = actor == null ? "" : actor.storeId;
            }
        }
        JSONObject root = api.requestForScope("GET",
                "/retailer-peihu/v1/webshop/order/details/" + ApiClient.url(remoteId)
                        + "?workflow=1&lang="
                        + ApiClient.url(locale), null, null,
                cacheScope);
        ApiClient.ensureSuccess(root, "Order detail loading failed");
        JSONObject details = JsonKit.object(root, "data");
        if (details.length() == 0) details = root;
        // Readback is checked for snapshot-safe reads and for any pending add, so an unconfirmed
        // add never yields a plain order.
        if (snapshotSafe || addJournal(journal)) {
            String problem = detailReadbackProblem(root, remoteId, storeId,
                    requireCompleteDraftSnapshot);
            if (!Models.empty(problem)) {
                // Draft recovery needs the specific problem code; every other caller only learns
                // that the write outcome is unknown.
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
        Models.Order result = mapOrder(details,
                requireCompleteDraftSnapshot ? null
                        : (orderOrId instanceof Models.Order
                                ? (Models.Order) orderOrId : null));
        observeCalendar(root);
        observeCalendar(details);
        observeCalendar(JsonKit.object(details, "workflow"));
        Models.User actor = store.user();
        result.notesActorId = actor == null ? "" : actor.userId;
        // Read after the request, so it can show a journal written while the detail call was in
        // flight.
        JSONObject currentJournal = store.pendingWrite(result);
        // A local batch journal always leaves the outcome unknown.
        if (isLocalBatch(journal)) {
            result.writeOutcomeUnknown = true;
        } else if (journal.length() > 0) {
            // MIN_VALUE marks a missing target_status.
            int expectedStatus = JsonKit.integer(journal, Integer.MIN_VALUE, "target_status");
            boolean pendingAdd = addJournal(journal);
            // For add journals only an accepted, scope-frozen add counts. For other journals any
            // one of these is enough: the target status is reached, the outcome is accepted, or
            // the expected effect is seen.
            boolean status = pendingAdd
                    ? "accepted".equals(JsonKit.string(journal, "outcome"))
                            && WorkflowWriteJournal.frozenAddForScope(
                                    journal, cacheScope, remoteId)
                    : expectedStatus != Integer.MIN_VALUE && result.remoteStatus == expectedStatus
                            || "accepted".equals(JsonKit.string(journal, "outcome"))
                            || writeEffectMatches(result,
                                    JsonKit.object(journal, "expected_effect"));
            // The outcome stays unknown unless reconciling was asked for, the server returned the
            // same order ID, the write is confirmed, and the journal is cleared only if it is
            // still the one captured before the request.
            result.writeOutcomeUnknown = !reconcileJournal
                    || !same(result.remoteOrderId, remoteId)
                    || !status || !store.clearPendingWriteIfSame(
                            result, journal, cacheScope);
        } else if (currentJournal.length() > 0
                || !cacheScope.equals(store.cacheScope())) {
            result.writeOutcomeUnknown = true;
        }
        return result;
    }

    private static String draftReadbackProblem(JSONObject details) {
        JSONArray lines = JsonKit.array(JsonKit.object(details, "workflow"), "lines");
        JSONArray goods = JsonKit.array(details, "goods_list");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = JsonKit.arrayObject(lines, i);
            // picked_quantity must be present. It may be null; otherwise it must be a non-negative
            // integer.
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
            // IDs are compared by their string form, and the last matching goods entry wins.
            for (int g = 0; g < goods.length(); g++) {
                JSONObject candidate = JsonKit.arrayObject(goods, g);
                if (candidate.opt("tid").toString()
                        .equals(line.opt("line_tid").toString())) {
                    goodsLine = candidate;
                }
            }
            // Counts must agree, e.g. portion_count 3 needs actual_record_count 3 and 3
            // detail_list entries.
            if (goodsLine == null
                    || !jsonInteger(goodsLine.opt("actual_record_count"), 0, Integer.MAX_VALUE)
                    || !jsonInteger(line.opt("portion_count"), 0, Integer.MAX_VALUE)
                    || JsonKit.array(goodsLine, "detail_list").length()
                            != goodsLine.optInt("actual_record_count")
                    || line.optInt("portion_count") != goodsLine.optInt("actual_record_count")) {
                return "measurement_count:" + line.opt("line_tid");
            }
            // Measured lines must state completion as a Boolean.
            if ("measure".equals(line.opt("quantity_kind"))
                    && !(line.opt("measurement_complete") instanceof Boolean)) {
                return "measurement_complete:" + line.opt("line_tid");
            }
        }
        // An empty string means the snapshot passed every check.
        return "";
    }

    /**
     * An add is recognised by its operation or by its request path.
     */
    private static boolean addJournal(JSONObject journal) {
        return "add".equals(JsonKit.string(journal, "operation"))
                || "/retailer-peihu/v1/webshop/order/add-goods"
                        .equals(JsonKit.string(journal, "request_path"));
    }

    boolean hasPendingAddProof(Models.Order order) {
        JSONObject journal = store.pendingWrite(order);
        // Unlike hasFrozenPendingAdd, this also accepts a legacy empty unknown journal.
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

    JSONObject pendingAddForConfirmation(Models.Order order) throws Exception {
        // The journal and the scope are checked under both locks, so the returned journal matches
        // the current scope.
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

}
