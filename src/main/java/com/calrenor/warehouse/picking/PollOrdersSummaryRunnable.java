/*
 * Carries data for one order-poll step to MainActivity: the ids of the pending orders already
 * seen, the pending and completed orders, a WebshopApi workbench summary, the forced and notify
 * flags and the since time. All of them are passed on unchanged when run.
 */
package com.calrenor.warehouse.picking;

import java.util.List;

final class PollOrdersSummaryRunnable implements Runnable {
    private final MainActivity activity;
    private final List<String> knownPending;
    private final List<Models.Order> pending;
    private final List<Models.Order> completed;
    private final WebshopApi.WorkbenchSummary summary;
    private final boolean forced;
    private final boolean notify;
    /**
     * Only since is kept here, unlike PollOrdersRunnable, which also carries until.
     */
    private final long since;

    PollOrdersSummaryRunnable(MainActivity activity, List<String> knownPending, List<Models.Order> pending, List<Models.Order> completed, WebshopApi.WorkbenchSummary summary, boolean forced, boolean notify, long since) {
        this.activity = activity;
        this.knownPending = knownPending;
        this.pending = pending;
        this.completed = completed;
        this.summary = summary;
        this.forced = forced;
        this.notify = notify;
        this.since = since;
    }

    public final void run() {
        activity.applyOrderPoll(knownPending, pending, completed, summary, forced, notify, since);
    }
}
