/*
 * Routes a click on a batch preflight report entry to MainActivity with the batch, item and line
 * indices, the screen and that entry.
 */
package com.calrenor.warehouse.picking;

import android.view.View;

final class BatchPreflightClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final int batchIndex;
    private final int itemIndex;
    private final int lineIndex;
    private final MainActivity.Screen screen;
    /**
     * Each listener holds exactly one entry, so every clickable row needs its own instance for the
     * activity to know which entry was tapped.
     */
    private final BatchPreflight.Entry entry;

    BatchPreflightClickListener(MainActivity activity, int batchIndex, int itemIndex, int lineIndex, MainActivity.Screen screen, BatchPreflight.Entry entry) {
        this.activity = activity;
        this.batchIndex = batchIndex;
        this.itemIndex = itemIndex;
        this.lineIndex = lineIndex;
        this.screen = screen;
        this.entry = entry;
    }

    public final void onClick(View view) {
        activity._lambda$showBatchPreflightReport$373$com_calrenor_warehouse_picking_MainActivity(batchIndex, itemIndex, lineIndex, screen, entry, view);
    }
}
