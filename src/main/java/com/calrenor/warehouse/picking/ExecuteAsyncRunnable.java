/*
 * Packages one asynchronous task execution for MainActivity. It captures the task, its key, a
 * timeout, retry settings, the screen, success and failure callbacks and a silent flag. run hands
 * them all to the activity in constructor order.
 */
package com.calrenor.warehouse.picking;

final class ExecuteAsyncRunnable implements Runnable {
    private final MainActivity activity;
    private final MainActivity.Task task;
    private final String key;
    private final long timeoutMs;
    private final boolean retry;
    /**
     * attempt and limit are plain final ints, so each scheduled run carries its own attempt
     * number, and a later attempt needs a new instance.
     */
    private final int attempt;
    private final MainActivity.Screen screen;
    private final int limit;
    private final MainActivity.Success success;
    private final boolean silent;
    private final MainActivity.Failure failure;

    ExecuteAsyncRunnable(MainActivity activity, MainActivity.Task task, String key, long timeoutMs, boolean retry, int attempt, MainActivity.Screen screen, int limit, MainActivity.Success success, boolean silent, MainActivity.Failure failure) {
        this.activity = activity;
        this.task = task;
        this.key = key;
        this.timeoutMs = timeoutMs;
        this.retry = retry;
        this.attempt = attempt;
        this.screen = screen;
        this.limit = limit;
        this.success = success;
        this.silent = silent;
        this.failure = failure;
    }

    public final void run() {
        activity.runAsync(task, key, timeoutMs, retry, attempt, screen, limit, success, silent, failure);
    }
}
