/*
 * Defers an order-data load to MainActivity. It captures a mode, key, screen, task, timeout,
 * attempt and limit, two runnables, and success and failure callbacks, and run forwards all of
 * them in the order they were captured.
 */
package com.calrenor.warehouse.picking;

final class RunOrderDataAsyncRunnable implements Runnable {
    private final MainActivity activity;
    private final int mode;
    private final String key;
    private final MainActivity.Screen screen;
    private final Runnable again;
    private final MainActivity.Task task;
    private final Runnable dropped;
    private final long timeoutMs;
    private final int attempt;
    private final MainActivity.Success success;
    private final int limit;
    private final MainActivity.Failure failure;

    RunOrderDataAsyncRunnable(MainActivity activity, int mode, String key, MainActivity.Screen screen, Runnable again, MainActivity.Task task, Runnable dropped, long timeoutMs, int attempt, MainActivity.Success success, int limit, MainActivity.Failure failure) {
        this.activity = activity;
        this.mode = mode;
        this.key = key;
        this.screen = screen;
        this.again = again;
        this.task = task;
        this.dropped = dropped;
        this.timeoutMs = timeoutMs;
        this.attempt = attempt;
        this.success = success;
        this.limit = limit;
        this.failure = failure;
    }

    public final void run() {
        activity.readOrderData(mode, key, screen, again, task, dropped, timeoutMs, attempt, success, limit, failure);
    }
}
