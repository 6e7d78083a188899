/*
 * Schedules one order-polling step in MainActivity. It captures a forced flag, an order list, a
 * notify flag and a since/until time pair, and passes them on unchanged when run.
 */
package com.calrenor.warehouse.picking;

import java.util.List;

final class PollOrdersRunnable implements Runnable {
    private final MainActivity activity;
    private final boolean forced;
    private final List orders;
    private final boolean notify;
    /**
     * since and until are primitive longs, so their values stay fixed even if the caller later
     * moves its window.
     */
    private final long since;
    private final long until;

    PollOrdersRunnable(MainActivity activity, boolean forced, List orders, boolean notify, long since, long until) {
        this.activity = activity;
        this.forced = forced;
        this.orders = orders;
        this.notify = notify;
        this.since = since;
        this.until = until;
    }

    public final void run() {
        activity._lambda$pollOrdersForUpdates$444$com_calrenor_warehouse_picking_MainActivity(forced, orders, notify, since, until);
    }
}
