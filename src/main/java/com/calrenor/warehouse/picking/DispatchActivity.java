/*
 * Shows a driver's dispatch routes and lets them act on a route and its stops, keeping every
 * action in a local journal before it is sent. Each user action goes through mutate, which records
 * an event with the journal, sends it on the single worker thread through the dispatch API, then
 * posts the result back to the main thread. Callbacks only touch state when current() still holds.
 * The busy flag allows one request at a time, and every state change ends in render, which
 * rebuilds the whole screen. While visible, a 15-second poll retries pending events and reloads
 * the route list.
 */
package com.calrenor.warehouse.picking;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchActivity extends Activity {
    /**
     * Name of the SharedPreferences file that holds the journal under the key "journal".
     */
    static final String PREF = "cpos_dispatch_native";
    static final String EXTRA_SCOPE = "dispatch_scope", EXTRA_ROUTE = "dispatch_route_id", EXTRA_ORDER = "dispatch_order_id";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store; private DispatchApi api; private DispatchJournal journal; private String locale;
    private boolean visible, closed, busy, online; private long wantedRoute;
    private JSONArray routes = new JSONArray(), unresolved = new JSONArray();
    private JSONObject selected; private String notice = "", permissionAction = "";

    /**
     * Casts to Context so the call reaches the overload below and does not recurse.
     */
    static DispatchJournal journal(Activity owner) { return journal((Context) owner); }
    /**
     * Builds a journal backed by private preferences, starting from "{}" when nothing is stored.
     * commit() writes synchronously and returns whether the write succeeded, so the journal can
     * tell when it failed to persist.
     */
    static DispatchJournal journal(Context owner) {
        final SharedPreferences p = owner.getSharedPreferences(PREF, MODE_PRIVATE);
        return new DispatchJournal(new DispatchJournal.Storage() {
            public String read() { return p.getString("journal", "{}"); }
            public boolean write(String v) { return p.edit().putString("journal", v).commit(); }
        });
    }
    /**
     * The screen closes when the API session is not current, or when the intent names a scope
     * other than the session's scope. Cached routes and unresolved events are loaded first so the
     * screen has content before the first network refresh.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); store = new Store(this); api = new DispatchApi(store); journal = journal(this); locale = store.settings().locale;
        wantedRoute = getIntent().getLongExtra(EXTRA_ROUTE, 0);
        if (!api.current()) { finish(); return; }
        String scope = getIntent().getStringExtra(EXTRA_SCOPE);
        if (scope != null && !api.scope.equals(scope)) { finish(); return; }
        try { routes = journal.cached(api.scope); unresolved = journal.events(api.scope, true); selectWanted(); }
        catch (Exception e) { notice = t("DispatchJournalWriteFailed"); }
        getWindow().setStatusBarColor(AppConfig.COLOR_BG); getWindow().setNavigationBarColor(AppConfig.COLOR_SURFACE); render();
    }
    /**
     * Removing pending callbacks before posting keeps a single poll chain alive even when onResume
     * runs repeatedly.
     */
    @Override protected void onResume() { super.onResume(); visible = true; main.removeCallbacks(poll); main.post(poll); }
    @Override protected void onPause() { visible = false; main.removeCallbacks(poll); super.onPause(); }
    /**
     * closed makes every later main-thread callback and render a no-op, and shutdownNow interrupts
     * any queued worker task.
     */
    @Override protected void onDestroy() { closed = true; main.removeCallbacks(poll); worker.shutdownNow(); super.onDestroy(); }
    /**
     * Back first leaves the route detail and returns to the list, and only closes the activity
     * when no route is selected.
     */
    @Override public void onBackPressed() { if (selected != null) { selected = null; wantedRoute = 0; render(); } else super.onBackPressed(); }
    /**
     * Skips a refresh while a request is in flight but keeps rescheduling every 15 seconds; the
     * chain stops once visible turns false.
     */
    private final Runnable poll = new Runnable() { public void run() { if (visible && !busy) refresh(); if (visible) main.postDelayed(this, 15_000); } };
    private String t(String key) { return DispatchCopy.t(locale, key); }
    private boolean current() { return !closed && api.current(); }
    /**
     * Re-finds the wanted route in the freshly loaded list so the selection shows the latest copy.
     * Without a break, the last entry with that route_id wins, and a wanted id of 0 leaves nothing
     * selected.
     */
    private void selectWanted() {
        selected = null;
        if (wantedRoute > 0) for (int i = 0; i < routes.length(); i++) { JSONObject item = routes.optJSONObject(i); if (item != null && item.optLong("route_id") == wantedRoute) selected = item; }
    }
    /**
     * Order on the worker is: check capabilities, replay pending journal events, fetch the list,
     * cache it, then read the unresolved events. When dispatch is disabled, the lists are cleared
     * and location tracking is stopped. Any failure keeps the cached routes and switches to
     * offline mode. An expired session gets its own message.
     */
    private void refresh() {
        if (busy || !current()) return;
        busy = true; render();
        worker.execute(() -> {
            try {
                if (!api.capabilities().optBoolean("enabled")) { main.post(() -> { if (!current()) return; routes = new JSONArray(); selected = null; online = false; notice = t("disabled"); busy = false; DispatchLocationService.stop(this); render(); }); return; }
                syncPending(); JSONArray next = api.list(); journal.cache(api.scope, next); JSONArray pending = journal.events(api.scope, true);
                main.post(() -> { if (!current()) return; routes = next; unresolved = pending; online = true; notice = ""; busy = false; selectWanted(); render(); });
            } catch (Exception e) { main.post(() -> { if (!current()) return; busy = false; online = false; notice = t(ApiClient.isSessionExpired(e) ? "DispatchIdentityChanged" : "offline"); try { unresolved = journal.events(api.scope, true); } catch (Exception ignored) {} render(); }); }
        });
    }
    /**
     * Replays pending events in journal order. A 4xx answer marks the event blocked, together with
     * the server's message code. A 5xx answer, an expired session or any non-API exception aborts
     * the loop, so that event and every later one stay pending for the next refresh.
     */
    private void syncPending() throws Exception {
        JSONArray items = journal.events(api.scope, true);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i); if (!"pending".equals(item.optString("state"))) continue;
            try { api.execute(item); journal.result(api.scope, item.getJSONObject("body").getString("event_id"), "done", ""); }
            catch (ApiClient.ApiException e) { if (e.statusCode >= 500 || ApiClient.isSessionExpired(e)) throw e; journal.result(api.scope, item.getJSONObject("body").getString("event_id"), "blocked", ApiClient.responseMessage(e.data, "DispatchUnavailable")); }
        }
    }
    /**
     * A route with any unresolved journal event has its mutating actions disabled in renderRoute.
     */
    private boolean hasPending(long routeId) { for (int i = 0; i < unresolved.length(); i++) if (unresolved.optJSONObject(i).optLong("route_id") == routeId) return true; return false; }
    private void mutate(String action, JSONObject stop, String reason) { mutate(action, stop, reason, false); }
    /**
     * Entry point for route and stop actions. Actions that need the server to answer live are
     * refused offline. Starting, departing or resuming first needs location permission; when it is
     * missing, the action is remembered and replayed after the permission result. The event is
     * prepared in the journal before sending, so a crash or network loss leaves it pending for
     * syncPending.
     */
    private void mutate(String action, JSONObject stop, String reason, boolean deliverNext) {
        if (busy || selected == null || !current()) return;
        if (("accept".equals(action) || "ack_version".equals(action) || "start".equals(action) || "depart".equals(action) || "resume".equals(action) || "navigate".equals(action)) && !online) { message(t("offline")); return; }
        if ((("start".equals(action) || "depart".equals(action) || "resume".equals(action)) && !trackingPermission(action))) return;
        final JSONObject route = selected, event; final long stopId = stop == null ? 0 : stop.optLong("stop_id");
        // A failed prepare throws with a message that doubles as a copy key for the alert.
        try { event = journal.prepare(api.scope, route, action, stopId, reason); unresolved = journal.events(api.scope, true); }
        catch (Exception e) { message(t(e.getMessage())); return; }
        // Tracking stops before the request is sent, so it ends even if the request fails.
        if ("pause".equals(action) || "complete".equals(action)) DispatchLocationService.stop(this);
        busy = true; render();
        worker.execute(() -> {
            try {
                JSONObject updated = api.execute(event); journal.result(api.scope, event.getJSONObject("body").getString("event_id"), "done", "");
                // On success, the returned route replaces both the selection and its list entry,
                // and the list is re-cached. For "delivered" with deliverNext, navigate is chained
                // to the next pending stop. That works because busy is already false and render
                // has already run. The chained call passes deliverNext false, so it does not chain
                // again.
                main.post(() -> { if (!current()) return; busy = false; selected = updated; wantedRoute = updated.optLong("route_id"); replaceRoute(updated); online = true; notice = ""; try { journal.cache(api.scope, routes); unresolved = journal.events(api.scope, true); } catch (Exception e) { notice = t("DispatchJournalWriteFailed"); } render();
                    if ("start".equals(action) || "depart".equals(action) || "resume".equals(action)) startTracking();
                    if ("navigate".equals(action) && notice.isEmpty()) openWaze(findStop(updated, stopId));
                    if (deliverNext && "delivered".equals(action) && notice.isEmpty()) { JSONObject next = next(updated); if (next != null && "pending".equals(next.optString("status"))) mutate("navigate", next, ""); } });
            } catch (Exception e) {
                // Only a 4xx answer from an active session is terminal and blocks the event.
                // Anything else leaves it pending in the journal, to be retried by the next
                // refresh.
                String code = e instanceof ApiClient.ApiException ? ApiClient.responseMessage(((ApiClient.ApiException) e).data, "DispatchUnavailable") : e.getMessage();
                boolean terminal = e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).statusCode < 500 && !ApiClient.isSessionExpired(e);
                if (terminal) try { journal.result(api.scope, event.getJSONObject("body").getString("event_id"), "blocked", code); } catch (Exception ignored) {}
                // online becomes false even for a terminal error, so online-only buttons stay
                // disabled until the next successful refresh.
                main.post(() -> { if (!current()) return; busy = false; online = false; notice = t(terminal ? code : "offline"); try { unresolved = journal.events(api.scope, true); } catch (Exception ignored) {} render(); });
            }
        });
    }
    /**
     * Replaces the list entry in place by route_id; when no entry matches, the list is left
     * unchanged.
     */
    private void replaceRoute(JSONObject updated) { for (int i = 0; i < routes.length(); i++) if (routes.optJSONObject(i).optLong("route_id") == updated.optLong("route_id")) { try { routes.put(i, updated); } catch (Exception ignored) {} return; } }
    private JSONObject findStop(JSONObject route, long stopId) { JSONArray stops = route.optJSONArray("stops"); if (stops != null) for (int i = 0; i < stops.length(); i++) if (stops.optJSONObject(i).optLong("stop_id") == stopId) return stops.optJSONObject(i); return null; }
    /**
     * Returns the stop named by current_stop_id, or else the first stop with status "pending", or
     * null when there is neither.
     */
    private JSONObject next(JSONObject route) { JSONObject current = findStop(route, route.optLong("current_stop_id")); if (current != null) return current; JSONArray stops = route.optJSONArray("stops"); if (stops != null) for (int i = 0; i < stops.length(); i++) if ("pending".equals(stops.optJSONObject(i).optString("status"))) return stops.optJSONObject(i); return null; }
    /**
     * Skip and failed need a reason. An empty or blank reason sends nothing and shows the reason
     * prompt as a message instead.
     */
    private void reason(String action, JSONObject stop) {
        final EditText input = new EditText(this); input.setHint(t("reason")); input.setMaxLines(4);
        new AlertDialog.Builder(this).setTitle(t(action)).setView(input).setNegativeButton(t("cancel"), null).setPositiveButton(t("confirm"), (d, w) -> { if (input.getText().toString().trim().isEmpty()) { message(t("reason")); return; } mutate(action, stop, input.getText().toString().trim()); }).show();
    }
    /**
     * Hands the scope, route id and order id (as a string) to MainActivity. CLEAR_TOP with
     * SINGLE_TOP reuses an existing instance instead of stacking a new one.
     */
    private void openOrder(JSONObject stop) {
        if (stop == null || !current()) return;
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_SCOPE, api.scope).putExtra(EXTRA_ROUTE, selected.optLong("route_id")).putExtra(EXTRA_ORDER, String.valueOf(stop.optLong("order_id")));
        startActivity(intent);
    }
    /**
     * A Google-sourced point is refused once point_expires_at (in epoch seconds) is at or before
     * now, and so are missing, non-finite or out-of-range coordinates. For example, 10.5 and
     * -20.25 become "10.5,-20.25", encoded as "10.5%2C-20.25". The Waze app is tried first; if
     * that launch throws, the https link is used as a fallback.
     */
    private void openWaze(JSONObject stop) {
        if (stop == null) return; if ("google".equals(stop.optString("point_source")) && stop.optLong("point_expires_at") <= System.currentTimeMillis()/1000) { message(t("DispatchGoogleResultExpired")); return; }
        if (stop.isNull("latitude") || stop.isNull("longitude")) { message(t("DispatchGoogleResultExpired")); return; }
        double lat = stop.optDouble("latitude", Double.NaN), lng = stop.optDouble("longitude", Double.NaN); if (!Double.isFinite(lat) || !Double.isFinite(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) { message(t("DispatchGoogleResultExpired")); return; }
        String coordinate = lat + "," + lng;
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("waze://?ll=" + Uri.encode(coordinate) + "&navigate=yes")).setPackage("com.waze")); }
        catch (Exception e) { try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul?ll=" + Uri.encode(coordinate) + "&navigate=yes"))); } catch (Exception ignored) { message(t("error")); } }
    }
    /**
     * Fine or coarse location is enough; notification permission is only required from API 33.
     * With permissions granted, tracking still needs the GPS or network provider to be on.
     * Otherwise the action is stored and a request with code 9416 is made, and this returns false
     * so the caller stops.
     */
    private boolean trackingPermission(String action) {
        boolean location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean notifications = Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (location && notifications) { LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE); if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) { message(t("gpsOff")); return false; } return true; }
        permissionAction = action; requestPermissions(Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.POST_NOTIFICATIONS} : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 9416); return false;
    }
    /**
     * Re-reads the real permission state rather than trusting the results array, then replays the
     * stored action. "track" restarts tracking; any other action is resent through mutate with no
     * stop and no reason.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (code != 9416) return; String action = permissionAction; permissionAction = "";
        boolean location = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        boolean notifications = Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (location && notifications) { if ("track".equals(action)) startTracking(); else if (!action.isEmpty()) mutate(action, null, ""); }
        else message(t("gpsPermission"));
    }
    /**
     * Tracking only starts for the selected route while it is in_progress. The permission check
     * here may itself trigger a request that comes back as "track".
     */
    private void startTracking() { if (selected == null || !"in_progress".equals(selected.optString("status")) || !current() || !trackingPermission("track")) return; try { DispatchLocationService.start(this, api.scope, selected.optLong("route_id")); } catch (Exception e) { message(t("gpsPermission")); } }
    /**
     * Builds a new view tree on every call and swaps it in with setContentView, so all UI state
     * comes from the fields. A language button saves the choice to settings and redraws right
     * away.
     */
    private void render() {
        if (closed) return; LinearLayout page = column(); page.setBackgroundColor(AppConfig.COLOR_BG); page.setPadding(dp(16), dp(16), dp(16), dp(16));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.addView(button(t("back"), v -> onBackPressed()), new LinearLayout.LayoutParams(dp(68), dp(48)));
        TextView title = text(t("title"), 18, true); title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        for (String lang : new String[]{"zh", "en", "hu"}) { Button language = button(lang.toUpperCase(Locale.ROOT), v -> { locale = lang; Models.Settings settings = store.settings(); settings.locale = lang; store.saveSettings(settings); render(); }); language.setTextSize(12f); language.setPadding(0,0,0,0); language.setMinWidth(0); header.addView(language, new LinearLayout.LayoutParams(dp(40), dp(48))); }
        page.addView(header); page.addView(button(t("refresh"), v -> refresh()));
        ScrollView scroll = new ScrollView(this); LinearLayout content = column(); scroll.addView(content); page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (busy) { content.addView(new ProgressBar(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48))); }
        if (!notice.isEmpty()) content.addView(text(notice, 14, false));
        if (selected == null) {
            content.addView(text(t("hint"), 14, false)); if (routes.length() == 0) content.addView(text(t("empty"), 18, true));
            // An unclaimed route (driver id 0) shows the claim-pool label in place of the driver's
            // name.
            for (int i = 0; i < routes.length(); i++) { JSONObject route = routes.optJSONObject(i); LinearLayout item = card(); item.addView(text(route.optString("vehicle_name") + " · " + (route.optLong("driver_user_id") == 0 ? t("claimPool") : route.optString("driver_name")) + " · " + route.optInt("stop_count"), 18, true)); item.addView(text(t(route.optString("status")) + " · " + t("version") + " " + route.optInt("route_version"), 14, false)); item.addView(button(t("title") + " #" + route.optLong("route_id"), v -> { selected = route; wantedRoute = route.optLong("route_id"); render(); })); content.addView(item); }
        } else renderRoute(content);
        renderEvents(content); setContentView(page);
    }
    private void renderRoute(LinearLayout content) {
        // Actions are disabled while a request runs or while this route has unresolved journal
        // events, so two actions on one route are never in flight together.
        String status = selected.optString("status"); long routeId = selected.optLong("route_id"); boolean pending = hasPending(routeId); boolean enabled = !busy && !pending;
        LinearLayout summary = card(); summary.addView(text(selected.optString("vehicle_name") + " · " + t(status), 20, true)); summary.addView(text(t("version") + " " + selected.optInt("route_version"), 14, false)); summary.addView(text(t("gpsHint"), 14, false)); content.addView(summary);
        // Only one main action is offered. A published route can be accepted. An open route whose
        // acknowledged version lags behind route_version must acknowledge it first. Otherwise the
        // status decides between depart, resume, or pause and track.
        if ("published".equals(status)) addAction(summary, "accept", enabled && online, () -> mutate("accept", null, ""));
        else if (!"completed".equals(status) && !"cancelled".equals(status)) {
            if (selected.optInt("acknowledged_version") != selected.optInt("route_version")) addAction(summary, "ack_version", enabled && online, () -> mutate("ack_version", null, ""));
            else if ("accepted".equals(status)) addAction(summary, "depart", enabled && online, () -> mutate("depart", null, "")); else if ("paused".equals(status)) addAction(summary, "resume", enabled && online, () -> mutate("resume", null, "")); else if ("in_progress".equals(status)) { addAction(summary, "pause", enabled, () -> mutate("pause", null, "")); addAction(summary, "track", enabled && online, this::startTracking); }
        }
        // Splitting is only offered before any stop has become current.
        if (("accepted".equals(status) || "paused".equals(status)) && selected.optLong("current_stop_id") == 0) addAction(summary, "split", enabled && online, this::splitRoute);
        // Stops are hidden for a route no driver has claimed yet.
        if (selected.optLong("driver_user_id") == 0) return; JSONArray stops = selected.optJSONArray("stops"); if (stops == null) return;
        // Delivered, released and deferred count as done; for example, 3 such stops out of 5 shows
        // "3 / 5".
        JSONObject next = next(selected); boolean allDone = true; int done = 0; for (int i = 0; i < stops.length(); i++) { String s = stops.optJSONObject(i).optString("status"); if ("delivered".equals(s) || "released".equals(s) || "deferred".equals(s)) done++; }
        // A max of at least 1 avoids a zero-max progress bar when the route has no stops.
        summary.addView(text(done + " / " + stops.length(), 14, false)); ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(Math.max(1, stops.length())); progress.setProgress(done); summary.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));
        // Finished stops get no buttons. The ETA only shows while the route's estimate_expires_at,
        // in epoch seconds, is still in the future. The control dialog refreshes the list when it
        // finishes.
        for (int i = 0; i < stops.length(); i++) { JSONObject stop = stops.optJSONObject(i); String stopStatus = stop.optString("status"); boolean terminal = "delivered".equals(stopStatus) || "released".equals(stopStatus) || "deferred".equals(stopStatus); allDone &= terminal; LinearLayout item = card(); item.addView(text((i + 1) + ". " + stop.optString("order_number") + " · " + t("pending".equals(stopStatus) ? "stopPending" : "delivered".equals(stopStatus) ? "stopDelivered" : "skipped".equals(stopStatus) ? "stopSkipped" : stopStatus), 18, true)); item.addView(text(stop.optString("customer_name") + "\n" + stop.optString("address"), 16, false)); String eta = BusinessDate.plannedTime(stop.optString("planned_eta")); if (!eta.isEmpty() && selected.optLong("estimate_expires_at") > System.currentTimeMillis()/1000) item.addView(text(t("plannedEta") + " · " + eta, 14, false)); if (!stop.optString("reason").isEmpty()) item.addView(text(stop.optString("reason"), 14, false)); if (!terminal) { addAction(item, "control", enabled && online, () -> new DeliveryControlDialog(this, store, stop.optLong("order_id"), this::refresh).open()); addAction(item, "order", !busy, () -> openOrder(stop)); if (!stop.optString("phone").isEmpty()) addAction(item, "phone", !busy, () -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", stop.optString("phone"), null)))); }
            // Navigation and delivery buttons appear only on the next stop, only while the route
            // is in_progress, and only with the current version acknowledged. A stop that is
            // already navigating reopens Waze without sending a new event.
            if (next != null && next.optLong("stop_id") == stop.optLong("stop_id") && "in_progress".equals(status) && selected.optInt("acknowledged_version") == selected.optInt("route_version")) { if ("navigating".equals(stopStatus)) addAction(item, "renavigate", enabled, () -> openWaze(stop)); else addAction(item, "navigate", enabled && online, () -> mutate("navigate", stop, "")); addAction(item, "delivered", enabled, () -> new AlertDialog.Builder(this).setMessage(t("DispatchOrderCompletionRequired")).setNegativeButton(t("cancel"), null).setPositiveButton(t("confirm"), (d, w) -> mutate("delivered", stop, "")).show()); addAction(item, "deliverNext", enabled && online, () -> new AlertDialog.Builder(this).setMessage(t("DispatchOrderCompletionRequired")).setNegativeButton(t("cancel"), null).setPositiveButton(t("confirm"), (d, w) -> mutate("delivered", stop, "", true)).show()); addAction(item, "skip", enabled, () -> reason("skip", stop)); addAction(item, "failed", enabled, () -> reason("failed", stop)); }
            content.addView(item); }
        // allDone stays true for an empty stop list, so such a route can be completed straight
        // away.
        if (allDone && ("in_progress".equals(status) || "paused".equals(status) || "accepted".equals(status))) addAction(content, "complete", enabled, () -> mutate("complete", null, ""));
    }
    /**
     * Moves a chosen part of the pending stops to a new route. At least one stop must stay and at
     * least one must move, which is why fewer than two pending stops refuse.
     */
    private void splitRoute() {
        JSONObject route = selected; JSONArray stops = route.optJSONArray("stops"); ArrayList<JSONObject> pending = new ArrayList<>(); for (int i = 0; i < stops.length(); i++) if ("pending".equals(stops.optJSONObject(i).optString("status"))) pending.add(stops.optJSONObject(i));
        if (pending.size() < 2) { message(t("splitHint")); return; } String[] labels = new String[pending.size()]; boolean[] selectedItems = new boolean[pending.size()]; for (int i = 0; i < labels.length; i++) labels[i] = pending.get(i).optString("order_number");
        new AlertDialog.Builder(this).setTitle(t("split")).setMultiChoiceItems(labels, selectedItems, (d, i, checked) -> selectedItems[i] = checked).setNegativeButton(t("cancel"), null).setPositiveButton(t("confirm"), (d, w) -> {
            JSONArray ids = new JSONArray(); for (int i = 0; i < selectedItems.length; i++) if (selectedItems[i]) ids.put(pending.get(i).optLong("order_id")); if (ids.length() == 0 || ids.length() == pending.size()) { message(t("splitHint")); return; }
            // The new route's name defaults to the vehicle name followed by " / 2".
            EditText name = new EditText(this); name.setText(route.optString("vehicle_name") + " / 2"); new AlertDialog.Builder(this).setTitle(t("split")).setView(name).setNegativeButton(t("cancel"), null).setPositiveButton(t("confirm"), (dialog, which) -> {
                // The body carries the route_version it was built from, with a single group, and
                // is journaled with stop id 0.
                final JSONObject event; try { JSONObject group = new JSONObject().put("name", name.getText().toString().trim()).put("order_ids", ids); JSONObject body = new JSONObject().put("action", "split").put("route_version", route.optInt("route_version")).put("groups", new JSONArray().put(group)); event = journal.prepareOperation(api.scope, "split", route.optLong("route_id"), 0, body); } catch (Exception e) { message(t(e.getMessage())); return; }
                // After the send, refresh runs whatever the outcome. It shows the new route list,
                // and its replay retries the split if the event was left pending.
                busy = true; render(); worker.execute(() -> { try { api.execute(event); journal.result(api.scope, event.getJSONObject("body").getString("event_id"), "done", ""); } catch (Exception e) { if (e instanceof ApiClient.ApiException && ((ApiClient.ApiException) e).statusCode < 500 && !ApiClient.isSessionExpired(e)) try { journal.result(api.scope, event.getJSONObject("body").getString("event_id"), "blocked", ApiClient.responseMessage(((ApiClient.ApiException) e).data, "DispatchUnavailable")); } catch (Exception ignored) {} }
                    main.post(() -> { if (current()) { busy = false; refresh(); } }); });
            }).show(); }).show();
    }
    /**
     * Lists unresolved events for the selected route, or all of them when none is selected.
     * Abandoning one marks it "abandoned" with the code "reviewed_on_device", which removes it
     * from the unresolved list and unblocks the route.
     */
    private void renderEvents(LinearLayout content) {
        for (int i = 0; i < unresolved.length(); i++) { JSONObject item = unresolved.optJSONObject(i); if (selected != null && item.optLong("route_id") != selected.optLong("route_id")) continue; LinearLayout event = card(); event.addView(text(t(item.optString("state")) + " · #" + item.optLong("route_id") + " · " + t(item.optJSONObject("body").optString("action")), 16, true)); if (!item.optString("error_code").isEmpty()) event.addView(text(t(item.optString("error_code")), 14, false)); addAction(event, "abandon", !busy, () -> new AlertDialog.Builder(this).setMessage(t("abandonHint")).setNegativeButton(t("cancel"), null).setPositiveButton(t("confirm"), (d, w) -> { try { journal.result(api.scope, item.optJSONObject("body").optString("event_id"), "abandoned", "reviewed_on_device"); unresolved = journal.events(api.scope, true); render(); refresh(); } catch (Exception e) { message(t("DispatchJournalWriteFailed")); } }).show()); content.addView(event); }
    }
    /**
     * setEnabled here overrides button's busy-based state, but the dimmed alpha from a busy render
     * remains.
     */
    private void addAction(LinearLayout parent, String action, boolean enabled, Runnable run) { Button next = button(t(action), v -> run.run()); next.setEnabled(enabled); parent.addView(next); }
    /**
     * Every button, header ones included, is disabled and dimmed while busy.
     */
    private Button button(String text, View.OnClickListener listener) { Button c = new Button(this); c.setText(text); c.setAllCaps(false); c.setTextSize(15); c.setTypeface(Typeface.DEFAULT, Typeface.BOLD); c.setTextColor(AppConfig.COLOR_PRIMARY); c.setMinHeight(dp(48)); c.setPadding(dp(8), dp(6), dp(8), dp(6)); GradientDrawable d = new GradientDrawable(); d.setColor(Color.WHITE); d.setCornerRadius(dp(10)); d.setStroke(dp(1), AppConfig.COLOR_BORDER); c.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(2), dp(4), dp(2), dp(4)); c.setLayoutParams(p); c.setOnClickListener(listener); c.setEnabled(!busy); c.setAlpha(busy ? .55f : 1); return c; }
    private LinearLayout column() { LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value; }
    private LinearLayout card() { LinearLayout value = column(); value.setPadding(dp(14), dp(14), dp(14), dp(14)); GradientDrawable d = new GradientDrawable(); d.setColor(Color.WHITE); d.setCornerRadius(dp(14)); d.setStroke(dp(1), 0xffdce3ea); value.setBackground(d); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(14); value.setLayoutParams(p); return value; }
    private TextView text(String label, int size, boolean strong) { TextView value = new TextView(this); value.setText(label); value.setTextSize(size); value.setTextColor(AppConfig.COLOR_TEXT); value.setPadding(0, dp(5), 0, dp(7)); if (strong) value.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return value; }
    /**
     * Converts dp to pixels and rounds; for example, 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void message(String value) { new AlertDialog.Builder(this).setMessage(value).setPositiveButton(t("confirm"), null).show(); }
}
