/*
 * Runs a foreground location service that reports the device position for one in-progress route.
 * onStartCommand posts the notification, checks identity, scope, route and permission, then starts
 * a 15-second tick on the main thread. Each tick stops the service when a condition fails.
 * Otherwise it hands work to a single worker thread, which rereads the route, queues the latest
 * fix under a per-scope, per-route SharedPreferences key and uploads queued samples oldest first.
 * Location callbacks only store the newest fix, and onDestroy sets closed so that late worker jobs
 * and main-thread posts do nothing.
 */
package com.calrenor.warehouse.picking;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchLocationService extends Service implements LocationListener {
    private static final String CHANNEL = "cpos_dispatch_location";
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Store store;
    private SharedPreferences prefs;
    private DispatchApi api;
    private LocationManager manager;
    private SharedPreferences identityPrefs;
    /**
     * Fires on any change to the identity preferences and stops the service once api reports it is
     * no longer current.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener identityChanged = (value, key) -> {
            if (api != null && !api.current()) main.post(this::stopSelf);
    };
    private long routeId;
    private long startedAt;
    private boolean updates;
    private boolean busy;
    private Location lastSent;
    private long lastUploadAt;
    /**
     * closed and fix are volatile because the worker thread reads them while the main thread
     * writes them.
     */
    private volatile boolean closed;
    private volatile Location fix;
    /**
     * Wall time of the last successful route read; the tick stops the service once it is over two
     * minutes old.
     */
    private long lastVerifiedAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (closed) return;
            // If route reads keep failing, the two-minute limit stops the service after about
            // eight 15-second ticks. The 24-hour limit counts from the first start.
            if (api == null || !api.current() || !permission() || !providersEnabled()
                    || System.currentTimeMillis() - lastVerifiedAt > 2 * 60 * 1000
                    || System.currentTimeMillis() - startedAt > 24 * 60 * 60 * 1000) {
                stopSelf();
                return;
            }
            // busy keeps at most one worker job in flight, while the tick keeps rescheduling
            // itself.
            if (!busy) verifyAndUpload();
            main.postDelayed(this, 15000);
        }
    };

    static void start(Context context, String scope, long routeId) {
        Intent intent = new Intent(context, DispatchLocationService.class)
                .putExtra(DispatchActivity.EXTRA_SCOPE, scope)
                .putExtra(DispatchActivity.EXTRA_ROUTE, routeId);
        // From API 26 a started service must promptly call startForeground, which onStartCommand
        // does first.
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, DispatchLocationService.class));
    }

    /**
     * Rewrites every gps: key through DispatchGpsQueue.recent. Keys whose value is not a string,
     * or that filter to empty, are deleted. It locks the same object that enqueue and drain lock
     * when given prefs.
     */
    static void pruneSamples(SharedPreferences preferences) {
        synchronized (preferences) {
            long now = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = preferences.edit();
            boolean changed = false;
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                if (!entry.getKey().startsWith("gps:")) continue;
                String raw = entry.getValue() instanceof String ? (String) entry.getValue() : "[]";
                JSONArray recent = DispatchGpsQueue.recent(raw, now);
                if (recent.length() == 0) {
                    editor.remove(entry.getKey());
                    changed = true;
                } else if (!recent.toString().equals(entry.getValue())) {
                    editor.putString(entry.getKey(), recent.toString());
                    changed = true;
                }
            }
            if (changed) editor.commit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new Store(this);
        prefs = getSharedPreferences(DispatchActivity.PREF, MODE_PRIVATE);
        identityPrefs = getSharedPreferences(Store.PREF, MODE_PRIVATE);
        identityPrefs.registerOnSharedPreferenceChangeListener(identityChanged);
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there is no scope or route to track, so the service stops.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        DispatchApi next = new DispatchApi(store);
        String scope = intent.getStringExtra(DispatchActivity.EXTRA_SCOPE);
        long route = intent.getLongExtra(DispatchActivity.EXTRA_ROUTE, 0);
        String locale = store.settings().locale;
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) notifications.createNotificationChannel(
                new NotificationChannel(CHANNEL, DispatchCopy.t(locale, "title"), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, DispatchActivity.class)
                .putExtra(DispatchActivity.EXTRA_SCOPE, scope).putExtra(DispatchActivity.EXTRA_ROUTE, route);
        // The request code matches the notification id. FLAG_UPDATE_CURRENT refreshes the extras
        // to the current scope and route.
        PendingIntent click = PendingIntent.getActivity(this, 9416, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        Notification notification = builder.setSmallIcon(R.drawable.ic_truck)
                .setContentTitle(DispatchCopy.t(locale, "title"))
                .setContentText(DispatchCopy.t(locale, "gpsNotification"))
                .setContentIntent(click).setOngoing(true).build();
        // startForeground comes before any check, since a service started in the foreground that
        // stops first makes the system report the app. If it throws, the service stops rather
        // than running without its notification.
        try {
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(9416, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            else startForeground(9416, notification);
        } catch (Exception exception) { stopSelf(); return START_NOT_STICKY; }
        // Stops when the fresh DispatchApi is not current, its scope differs from the requested
        // one, the route id is missing or zero, or no location permission is held.
        if (!next.current() || !next.scope.equals(scope) || route <= 0 || !permission()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A running service tracks one scope and route, and a start for another one stops it
        // rather than switching.
        if (api != null && (!api.scope.equals(scope) || routeId != route)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        api = next;
        routeId = route;
        // Only the first start sets startedAt, so repeat starts do not extend the 24-hour limit.
        if (startedAt == 0) { startedAt = System.currentTimeMillis(); lastVerifiedAt = startedAt; }
        // Removing before posting keeps a single tick chain when start is called again.
        main.removeCallbacks(tick);
        main.post(tick);
        return START_NOT_STICKY;
    }

    /**
     * Coarse permission alone passes here, but the GPS provider is requested only with fine
     * permission.
     */
    private boolean permission() {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean providersEnabled() {
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private void verifyAndUpload() {
        busy = true;
        // Snapshots the fix on the main thread, so a new callback cannot replace it while the
        // worker uses it.
        Location captured = fix == null ? null : new Location(fix);
        worker.execute(() -> {
            try {
                JSONObject route = api.read(routeId);
                // Any status other than in_progress ends tracking.
                if (!"in_progress".equals(route.optString("status"))) { main.post(this::stopSelf); return; }
                long verifiedAt = System.currentTimeMillis();
                // The verification time and listener registration are applied on the main thread.
                // requestUpdates registers once, because updates then stays true.
                main.post(() -> { if (!closed) { lastVerifiedAt = verifiedAt; requestUpdates(); } });
                // A fix counts only when it is under 5 minutes old and accurate to 500 m or
                // better.
                if (captured != null && captured.getTime() > System.currentTimeMillis() - 5 * 60 * 1000
                        && captured.getAccuracy() <= 500f) {
                    long now = System.currentTimeMillis();
                    boolean moved = lastSent != null && captured.distanceTo(lastSent) >= 5f;
                    // The first sample always queues. After that a sample queues after 15 s if it
                    // moved at least 5 m from the last sent one, else after 60 s. For example, 20
                    // s after an upload, 3 m of movement waits while 8 m queues.
                    if (lastSent == null || now - lastUploadAt >= (moved ? 15000 : 60000)) {
                        enqueue(captured);
                        lastSent = captured;
                        lastUploadAt = now;
                    }
                }
                // Runs even without a new fix, so older queued samples are retried.
                drain();
            } catch (Exception exception) {
                // Session expiry or an API error below 500 stops the service. Any other failure
                // still queues the fix for a later drain.
                if (ApiClient.isSessionExpired(exception) || (exception instanceof ApiClient.ApiException && ((ApiClient.ApiException) exception).statusCode < 500)) {
                    main.post(this::stopSelf);
                } else {
                    try {
                        // Uses the same age and accuracy test but only the 15-second spacing,
                        // without the movement rule.
                        if (captured != null && captured.getTime() > System.currentTimeMillis() - 5 * 60 * 1000
                                && captured.getAccuracy() <= 500f && System.currentTimeMillis() - lastUploadAt >= 15000) {
                            enqueue(captured); lastUploadAt = System.currentTimeMillis(); lastSent = captured;
                        }
                    } catch (Exception ignored) { /* defer to the next verified tick */ }
                }
            }
            finally { main.post(() -> busy = false); }
        });
    }

    private void requestUpdates() {
        if (updates || closed || !permission() || !api.current()) return;
        try {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 5f, this, Looper.getMainLooper());
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 5f, this, Looper.getMainLooper());
            // Set only after registration succeeds; any exception stops the service instead.
            updates = true;
        } catch (Exception exception) { stopSelf(); }
    }

    private String queueKey() {
        // The key combines a hash of the scope with the route id, so each scope and route has its
        // own queue.
        return "gps:" + Md5.hash(api.scope) + ":" + routeId;
    }

    private void enqueue(Location location) throws Exception {
        synchronized (prefs) {
            // Rechecked under the lock, so no sample is written after onDestroy sets closed.
            if (!api.current() || closed) return;
            double latitude = location.getLatitude(); double longitude = location.getLongitude();
            if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return;
            // Prunes every route's queue, not just this one.
            pruneSamples(prefs);
            JSONArray current = DispatchGpsQueue.recent(prefs.getString(queueKey(), "[]"), System.currentTimeMillis() / 1000);
            long recordedAt = location.getTime() / 1000;
            // Drops a sample no newer than the last queued one, keeping recorded_at strictly
            // increasing; drain relies on that to recognise its head sample.
            if (current.length() > 0 && current.optJSONObject(current.length() - 1).optLong("recorded_at") >= recordedAt) return;
            // Accuracy is floored at 0 and speed is clamped to 0–100, with a missing speed or
            // bearing stored as 0.
            JSONObject item = new JSONObject().put("latitude", latitude).put("longitude", longitude)
                    .put("accuracy", Math.max(0, location.getAccuracy()))
                    .put("speed", Math.max(0, Math.min(100, location.hasSpeed() ? location.getSpeed() : 0)))
                    .put("heading", location.hasBearing() ? location.getBearing() : 0.0).put("recorded_at", recordedAt);
            JSONArray next = new JSONArray();
            // Keeps the last 119 entries plus the new one, so the queue never exceeds the 120 that
            // recent reads.
            for (int index = Math.max(0, current.length() - 119); index < current.length(); index++) next.put(current.getJSONObject(index));
            next.put(item);
            if (!prefs.edit().putString(queueKey(), next.toString()).commit()) throw new Exception("DispatchJournalWriteFailed");
        }
    }

    private void drain() throws Exception {
        while (api.current() && !closed) {
            JSONObject sample;
            synchronized (prefs) {
                JSONArray current = DispatchGpsQueue.recent(prefs.getString(queueKey(), "[]"), System.currentTimeMillis() / 1000);
                // An empty queue has its key removed before drain returns.
                if (current.length() == 0) { prefs.edit().remove(queueKey()).commit(); return; }
                sample = current.getJSONObject(0);
            }
            // The upload runs outside the lock, so enqueue is not blocked during the network call.
            api.location(routeId, sample);
            synchronized (prefs) {
                JSONArray current = DispatchGpsQueue.recent(prefs.getString(queueKey(), "[]"), System.currentTimeMillis() / 1000);
                // The queue is reread after the upload, and the head is dropped only if it still
                // carries the sent recorded_at. If pruning changed the head meanwhile, the loop
                // retries with the new head.
                if (current.length() == 0 || current.getJSONObject(0).optLong("recorded_at") != sample.optLong("recorded_at")) continue;
                JSONArray next = new JSONArray();
                for (int index = 1; index < current.length(); index++) next.put(current.getJSONObject(index));
                if (!prefs.edit().putString(queueKey(), next.toString()).commit()) throw new Exception("DispatchJournalWriteFailed");
            }
        }
    }

    @Override
    public void onLocationChanged(Location value) {
        // Keeps a copy of fixes that report accuracy and are at most 60 s ahead of the clock.
        if (value != null && value.hasAccuracy() && value.getTime() <= System.currentTimeMillis() + 60_000L) fix = new Location(value);
    }
    /**
     * Stops only when both the GPS and network providers are off.
     */
    @Override public void onProviderDisabled(String provider) { if (!providersEnabled()) stopSelf(); }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        // closed is set first, so posted tasks and worker checks stop before updates are removed
        // and shutdownNow interrupts the worker.
        closed = true;
        main.removeCallbacks(tick);
        try { manager.removeUpdates(this); } catch (Exception ignored) { }
        identityPrefs.unregisterOnSharedPreferenceChangeListener(identityChanged);
        worker.shutdownNow();
        stopForeground(true);
        super.onDestroy();
    }
}
