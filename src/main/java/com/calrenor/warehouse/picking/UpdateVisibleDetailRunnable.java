/*
 * Defers a detail update to MainActivity by capturing a scroll view, a text and a start/end pair.
 * run passes them on unchanged, so the text and indices are the ones fixed when the runnable was
 * created.
 */
package com.calrenor.warehouse.picking;

import android.widget.ScrollView;

final class UpdateVisibleDetailRunnable implements Runnable {
    private final MainActivity activity;
    private final ScrollView scrollView;
    private final String text;
    private final int start;
    private final int end;

    UpdateVisibleDetailRunnable(MainActivity activity, ScrollView scrollView, String text, int start, int end) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public final void run() {
        activity._lambda$updateVisibleDetail$70$com_calrenor_warehouse_picking_MainActivity(scrollView, text, start, end);
    }
}
