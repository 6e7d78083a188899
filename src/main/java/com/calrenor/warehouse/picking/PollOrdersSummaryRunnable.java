/*
 * Carries data for one order-poll step to MainActivity: the order list, pending and completed
 * lists, a WebshopApi workbench summary, the forced and notify flags and the since time. All of
 * them are passed on unchanged when run.
 */
package com.calrenor.warehouse.picking;

import java.util.List;

final class PollOrdersSummaryRunnable implements Runnable {
    private final MainActivity activity;
    private final List orders;
    private final List pending;
    private final List completed;
    private final WebshopApi.WorkbenchSummary summary;
    private final boolean forced;
    private final boolean notify;
    /**
     * Only since is kept here, unlike PollOrdersRunnable, which also carries until.
     */
    private final long since;

    PollOrdersSummaryRunnable(MainActivity activity, List orders, List pending, List completed, WebshopApi.WorkbenchSummary summary, boolean forced, boolean notify, long since) {
        this.activity = activity;
        this.orders = orders;
        this.pending = pending;
        this.completed = completed;
        this.summary = summary;
        this.forced = forced;
        this.notify = notify;
        this.since = since;
    }

    public final void run() {
        activity._lambda$pollOrdersForUpdates$442$com_calrenor_warehouse_picking_MainActivity(orders, pending, completed, summary, forced, notify, since);
    }
}
