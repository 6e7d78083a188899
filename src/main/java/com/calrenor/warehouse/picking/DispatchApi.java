/*
 * Wraps the webshop dispatch endpoints and binds every call to the cache scope captured at
 * construction. Each call goes through request, which checks the scope and signed-in user before
 * and after the network call and then requires a success response. capabilities also checks that
 * the reported retailer, store and user ids match the current user.
 */
package com.calrenor.warehouse.picking;

import org.json.JSONArray;
import org.json.JSONObject;

final class DispatchApi {
    private static final String ROOT = "/retailer-peihu/v1/webshop/dispatch";
    /**
     * Fixed at construction, so once store.cacheScope() changes, every request fails with
     * DispatchIdentityChanged and a new instance is needed.
     */
    final String scope;
    private final Store store;
    private final ApiClient api;
    DispatchApi(Store store) { this.store = store; api = new ApiClient(store); scope = store.cacheScope(); }

    boolean current() {
        return store.user() != null && scope.equals(store.cacheScope());
    }
    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        if (!current()) throw new Exception("DispatchIdentityChanged");
        JSONObject response = api.requestForScope(method, ROOT + path,
                body == null ? null : body.toString(), body == null ? null : "application/json;charset=UTF-8", scope);
        // The second check rejects a response that arrives after a logout or scope switch during
        // the call.
        if (!current()) throw new Exception("DispatchIdentityChanged");
        ApiClient.ensureSuccess(response, "DispatchUnavailable");
        return response;
    }
    JSONObject capabilities() throws Exception {
        JSONObject cap = request("GET", "/capabilities", null).getJSONObject("data");
        if (cap.optBoolean("enabled")) validateIdentity(store.user(), cap);
        return cap;
    }
    static void validateIdentity(Models.User user, JSONObject cap) throws Exception {
        try {
            // The store and user ids must parse as longs and match exactly, and retailer_id must
            // be positive. A non-numeric id reaches the catch and is also reported as an identity
            // change.
            if (user == null || cap.optLong("retailer_id") <= 0
                    || cap.optLong("store_id") != Long.parseLong(user.storeId)
                    || cap.optLong("user_id") != Long.parseLong(user.userId))
                throw new Exception("DispatchIdentityChanged");
            // The retailer id is compared only when the user has one.
            if (!Models.empty(user.retailerId)
                    && cap.optLong("retailer_id") != Long.parseLong(user.retailerId))
                throw new Exception("DispatchIdentityChanged");
        } catch (NumberFormatException e) { throw new Exception("DispatchIdentityChanged"); }
    }
    JSONArray list() throws Exception { return request("GET", "/routes", null).getJSONArray("data"); }
    JSONObject read(long routeId) throws Exception { return request("GET", "/routes/" + routeId, null).getJSONObject("data"); }
    JSONObject execute(JSONObject event) throws Exception {
        // Each event carries its own scope, so an event queued under another scope is refused
        // before any request is sent.
        if (!scope.equals(event.optString("scope"))) throw new Exception("DispatchIdentityChanged");
        String kind = event.optString("kind");
        // Delivery events post to /orders/{order_id}/delivery. Other events post to
        // /routes/{route_id}/split when kind is "split", or to /routes/{route_id}/action
        // otherwise.
        String path = "delivery".equals(kind) ? "/orders/" + event.getLong("order_id") + "/delivery"
                : "/routes/" + event.getLong("route_id") + ("split".equals(kind) ? "/split" : "/action");
        return request("POST", path, event.getJSONObject("body")).getJSONObject("data");
    }
    JSONObject delivery(long orderId) throws Exception {
        return request("GET", "/orders/" + orderId + "/delivery", null).getJSONObject("data");
    }
    /**
     * The response body is discarded, and failure shows only as an exception from request.
     */
    void location(long routeId, JSONObject event) throws Exception {
        request("POST", "/routes/" + routeId + "/location", event);
    }
}
