/*
 * Schedules one order-polling step in MainActivity. It captures a forced flag, the ids of the
 * pending orders already seen, a notify flag and a since/until time pair, and passes them on
 * unchanged when run.
 */
package com.calrenor.warehouse.picking;

import java.util.List;

final class PollOrdersRunnable implements Runnable {
    private final MainActivity activity;
    private final boolean forced;
    private final List<String> knownPending;
    private final boolean notify;
    /**
     * since and until are primitive longs, so their values stay fixed even if the caller later
     * moves its window.
     */
    private final long since;
    private final long until;

    PollOrdersRunnable(MainActivity activity, boolean forced, List<String> knownPending, boolean notify, long since, long until) {
        this.activity = activity;
        this.forced = forced;
        this.knownPending = knownPending;
        this.notify = notify;
        this.since = since;
        this.until = until;
    }

    public final void run() {
        activity.pollOrders(forced, knownPending, notify, since, until);
    }
}
