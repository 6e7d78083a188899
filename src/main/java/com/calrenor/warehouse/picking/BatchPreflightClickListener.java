/*
 * Routes a click on a batch preflight report entry to MainActivity with the batch's target status,
 * the status and mode of the list, the screen and that entry.
 */
package com.calrenor.warehouse.picking;

import android.view.View;

final class BatchPreflightClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int target;
    private final int status;
    private final int mode;
    private final MainActivity.Screen screen;
    /**
     * Each listener holds exactly one entry, so every clickable row needs its own instance for the
     * activity to know which entry was tapped.
     */
    private final BatchPreflight.Entry entry;

    BatchPreflightClickListener(MainActivity activity, int target, int status, int mode, MainActivity.Screen screen, BatchPreflight.Entry entry) {
        this.activity = activity;
        this.target = target;
        this.status = status;
        this.mode = mode;
        this.screen = screen;
        this.entry = entry;
    }

    public final void onClick(View view) {
        activity.openBatchEntry(target, status, mode, screen, entry, view);
    }
}
