/*
 * Carries one follow-up step of an order-data load back into MainActivity. It holds the retry
 * runnable, key, timeout, attempt, a ReadCancellation, the screen, limit, success callback, a
 * payload and a retry count.
 */
package com.calrenor.warehouse.picking;

final class RunOrderDataRetryRunnable implements Runnable {
    private final MainActivity activity;
    private final Runnable again;
    private final String key;
    private final long timeoutMs;
    private final int attempt;
    private final ReadCancellation cancellation;
    private final MainActivity.Screen screen;
    private final int limit;
    private final MainActivity.Success success;
    /**
     * payload is typed Object, so the activity must cast it to whatever it expects, and nothing
     * here checks its type.
     */
    private final Object payload;
    /**
     * retryCount is separate from attempt; both are forwarded unchanged, and neither is
     * incremented here.
     */
    private final int retryCount;

    RunOrderDataRetryRunnable(MainActivity activity, Runnable again, String key, long timeoutMs, int attempt, ReadCancellation cancellation, MainActivity.Screen screen, int limit, MainActivity.Success success, Object payload, int retryCount) {
        this.activity = activity;
        this.again = again;
        this.key = key;
        this.timeoutMs = timeoutMs;
        this.attempt = attempt;
        this.cancellation = cancellation;
        this.screen = screen;
        this.limit = limit;
        this.success = success;
        this.payload = payload;
        this.retryCount = retryCount;
    }

    public final void run() {
        activity.deliverOrderData(again, key, timeoutMs, attempt, cancellation, screen, limit, success, payload, retryCount);
    }
}
