/*
 * Keeps a JSON journal that is read and written as one string through a Storage, and holds a
 * per-scope route cache and a list of dispatch events. Every synchronized method loads the
 * document through document(), which also clears expired map points and route estimates and saves
 * that cleanup at once. Events start as pending in prepare or prepareOperation, are listed by
 * events, and move to done, blocked or abandoned through result. A new event is refused while one
 * for the same route (or, for operations, order) is still unresolved. Each change rewrites the
 * whole document, and a failed write throws.
 */
package com.calrenor.warehouse.picking;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DispatchJournal {
    interface Storage { String read(); boolean write(String value); }

    private final Storage storage;
    DispatchJournal(Storage storage) { this.storage = storage; }

    /**
     * Missing or empty storage parses as an empty object. The events and routes keys added here
     * stay in memory until some change triggers a commit.
     */
    private JSONObject document() throws Exception {
        String raw = storage.read();
        JSONObject value = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
        if (!value.has("events")) value.put("events", new JSONArray());
        if (!value.has("routes")) value.put("routes", new JSONObject());
        boolean changed = false;
        long now = System.currentTimeMillis() / 1000;
        JSONObject scopes = value.getJSONObject("routes");
        Iterator<String> iterator = scopes.keys();
        while (iterator.hasNext()) {
            // Each cache entry must hold an items array, as cache writes it; otherwise this throws
            // and aborts the whole load.
            JSONArray routes = scopes.getJSONObject(iterator.next()).getJSONArray("items");
            for (int index = 0; index < routes.length(); index++) {
                JSONObject route = routes.getJSONObject(index);
                JSONArray stops = route.optJSONArray("stops");
                if (stops == null) stops = new JSONArray();
                // A missing estimate_expires_at reads as 0, so that route counts as expired.
                boolean routeEstimateExpired = route.optLong("estimate_expires_at") <= now;
                for (int stopIndex = 0; stopIndex < stops.length(); stopIndex++) {
                    JSONObject stop = stops.getJSONObject(stopIndex);
                    // Only points whose point_source is google are cleared once point_expires_at
                    // passes, and their coordinates become JSON null rather than being removed.
                    if ("google".equals(stop.optString("point_source"))
                            && stop.optLong("point_expires_at") <= now
                            && (!stop.isNull("latitude") || !stop.isNull("longitude"))) {
                        stop.put("latitude", JSONObject.NULL).put("longitude", JSONObject.NULL);
                        changed = true;
                    }
                    if (routeEstimateExpired && !stop.optString("planned_eta").isEmpty()) {
                        stop.put("planned_eta", "");
                        changed = true;
                    }
                }
                // Only routes with a nonzero distance or duration are reset, so an already cleared
                // route leaves changed false.
                if (routeEstimateExpired
                        && (route.optLong("distance_meters") != 0
                            || route.optLong("duration_seconds") != 0)) {
                    route.put("distance_meters", 0).put("duration_seconds", 0)
                            .put("estimate_source", "");
                    changed = true;
                }
            }
        }
        // Storage is written only when something expired, so a plain read costs no write.
        if (changed) commit(value);
        return value;
    }

    private void commit(JSONObject value) throws Exception {
        if (!storage.write(value.toString())) throw new Exception("DispatchJournalWriteFailed");
    }

    synchronized void cache(String scope, JSONArray routes) throws Exception {
        // Allows at most 100 routes per scope. The scope's whole entry is replaced, stamped with
        // read_at in epoch seconds.
        if (scope == null || scope.isEmpty() || routes.length() > 100) throw new Exception("DispatchInputInvalid");
        JSONObject value = document();
        value.getJSONObject("routes").put(scope, new JSONObject()
                .put("read_at", System.currentTimeMillis() / 1000).put("items", routes));
        commit(value);
    }

    synchronized JSONArray cached(String scope) throws Exception {
        JSONObject cache = document().getJSONObject("routes").optJSONObject(scope);
        // An unknown scope yields a fresh empty array. The document is reparsed on each call, so
        // changing the result does not alter the journal.
        return cache == null ? new JSONArray() : cache.getJSONArray("items");
    }

    synchronized JSONArray events(String scope, boolean unresolvedOnly) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray source = document().getJSONArray("events");
        for (int index = 0; index < source.length(); index++) {
            JSONObject event = source.getJSONObject(index);
            String state = event.optString("state");
            // Unresolved means pending or blocked. Done and abandoned events are returned only
            // when unresolvedOnly is false.
            if (scope.equals(event.optString("scope"))
                    && (!unresolvedOnly || "pending".equals(state) || "blocked".equals(state))) result.put(event);
        }
        return result;
    }

    synchronized JSONObject prepare(String scope, JSONObject route, String action, long stopId, String reason) throws Exception {
        if (scope == null || scope.isEmpty() || route.optLong("route_id") <= 0
                || route.optInt("route_version") <= 0 || !allowed(action)) throw new Exception("DispatchInputInvalid");
        // Skip and failed actions need a reason that is not blank; it is stored trimmed.
        if (("skip".equals(action) || "failed".equals(action)) && (reason == null || reason.trim().isEmpty())) {
            throw new Exception("DispatchReasonRequired");
        }
        // Blocked events count as unresolved too, so a blocked action keeps new actions on that
        // route out until result marks it done or abandoned.
        JSONArray existing = events(scope, true);
        for (int index = 0; index < existing.length(); index++) {
            if (existing.getJSONObject(index).optLong("route_id") == route.optLong("route_id")) {
                throw new Exception("DispatchPendingSync");
            }
        }
        JSONObject value = document();
        JSONArray events = value.getJSONArray("events");
        // The count covers events in every state, resolved ones included.
        if (events.length() >= 2000) throw new Exception("DispatchJournalFull");
        // The body carries the event_id that result later matches on.
        JSONObject body = new JSONObject().put("event_id", UUID.randomUUID().toString())
                .put("action", action).put("route_version", route.getInt("route_version"));
        if (stopId > 0) body.put("stop_id", stopId);
        if (reason != null && !reason.trim().isEmpty()) body.put("reason", reason.trim());
        JSONObject event = new JSONObject().put("scope", scope).put("route_id", route.getLong("route_id"))
                .put("body", body).put("state", "pending").put("created_at", System.currentTimeMillis() / 1000);
        events.put(event);
        commit(value);
        // Returns a reparsed copy, so a caller that edits it does not touch the committed
        // document.
        return new JSONObject(event.toString());
    }

    synchronized JSONObject prepareOperation(String scope, String kind, long routeId, long orderId, JSONObject body) throws Exception {
        if (scope == null || scope.isEmpty() || (!"delivery".equals(kind) && !"split".equals(kind))) throw new Exception("DispatchInputInvalid");
        JSONArray pending = events(scope, true);
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.getJSONObject(index);
            // A zero routeId or orderId skips that half of the check. Events from prepare have no
            // order_id, which reads as 0, so they never match on order.
            if ((routeId > 0 && item.optLong("route_id") == routeId) || (orderId > 0 && item.optLong("order_id") == orderId)) throw new Exception("DispatchPendingSync");
        }
        JSONObject value = document();
        JSONArray events = value.getJSONArray("events");
        if (events.length() >= 2000) throw new Exception("DispatchJournalFull");
        // The caller's body object gains event_id in place.
        body.put("event_id", UUID.randomUUID().toString());
        JSONObject event = new JSONObject().put("scope", scope).put("kind", kind).put("route_id", routeId)
                .put("order_id", orderId).put("body", body).put("state", "pending")
                .put("created_at", System.currentTimeMillis() / 1000);
        events.put(event);
        commit(value);
        return new JSONObject(event.toString());
    }

    synchronized void result(String scope, String id, String state, String errorCode) throws Exception {
        if (!"done".equals(state) && !"blocked".equals(state) && !"abandoned".equals(state)) throw new Exception("DispatchInputInvalid");
        JSONObject value = document();
        JSONArray events = value.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            // Matches on scope and body.event_id; an event lacking body throws here.
            if (scope.equals(event.optString("scope")) && id.equals(event.getJSONObject("body").optString("event_id"))) {
                // Done and abandoned are final, and repeating result on them returns without
                // writing. Pending or blocked events may move to any of the three states.
                if ("done".equals(event.optString("state")) || "abandoned".equals(event.optString("state"))) return;
                event.put("state", state).put("error_code", errorCode == null ? "" : errorCode)
                        .put("resolved_at", System.currentTimeMillis() / 1000);
                commit(value);
                return;
            }
        }
        throw new Exception("DispatchEventNotFound");
    }

    private static boolean allowed(String action) {
        return "depart".equals(action) || "accept".equals(action) || "ack_version".equals(action)
                || "start".equals(action)
                || "resume".equals(action) || "pause".equals(action) || "navigate".equals(action)
                || "delivered".equals(action) || "skip".equals(action)
                || "failed".equals(action) || "complete".equals(action);
    }
}
