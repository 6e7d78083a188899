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
    private final Runnable onStart;
    private final MainActivity.Task task;
    private final Runnable onFinish;
    private final long timeoutMs;
    private final int attempt;
    private final MainActivity.Success success;
    private final int limit;
    private final MainActivity.Failure failure;

    RunOrderDataAsyncRunnable(MainActivity activity, int mode, String key, MainActivity.Screen screen, Runnable runnable, MainActivity.Task task, Runnable runnable2, long timeoutMs, int attempt, MainActivity.Success success, int limit, MainActivity.Failure failure) {
        this.activity = activity;
        this.mode = mode;
        this.key = key;
        this.screen = screen;
        // The first runnable argument is stored as onStart and the second as onFinish. This class
        // never calls either, so when they run is decided by the activity.
        this.onStart = runnable;
        this.task = task;
        this.onFinish = runnable2;
        this.timeoutMs = timeoutMs;
        this.attempt = attempt;
        this.success = success;
        this.limit = limit;
        this.failure = failure;
    }

    public final void run() {
        activity._lambda$runOrderDataAsync$454$com_calrenor_warehouse_picking_MainActivity(mode, key, screen, onStart, task, onFinish, timeoutMs, attempt, success, limit, failure);
    }
}
