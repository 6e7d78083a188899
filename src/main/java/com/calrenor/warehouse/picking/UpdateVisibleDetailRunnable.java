/*
 * Defers a detail update to MainActivity by capturing a scroll view, a line's tid and a start/end
 * pair. run passes them on unchanged, so the tid and indices are the ones fixed when the runnable
 * was created.
 */
package com.calrenor.warehouse.picking;

import android.widget.ScrollView;

final class UpdateVisibleDetailRunnable implements Runnable {
    private final MainActivity activity;
    private final ScrollView scrollView;
    private final String tid;
    private final int start;
    private final int end;

    UpdateVisibleDetailRunnable(MainActivity activity, ScrollView scrollView, String tid, int start, int end) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.tid = tid;
        this.start = start;
        this.end = end;
    }

    public final void run() {
        activity.bindDetailRows(scrollView, tid, start, end);
    }
}
