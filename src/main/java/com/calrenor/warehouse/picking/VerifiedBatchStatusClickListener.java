/*
 * Relays a press in the verified batch status dialog to MainActivity with the batch, item and line
 * indices, the screen, and the pending and done lists captured at creation.
 */
package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

final class VerifiedBatchStatusClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int batchIndex;
    private final int itemIndex;
    private final int lineIndex;
    private final MainActivity.Screen screen;
    /**
     * Both lists are held by reference, so the activity sees their contents at click time, not at
     * construction.
     */
    private final List pending;
    private final List done;

    VerifiedBatchStatusClickListener(MainActivity activity, int batchIndex, int itemIndex, int lineIndex, MainActivity.Screen screen, List pending, List done) {
        this.activity = activity;
        this.batchIndex = batchIndex;
        this.itemIndex = itemIndex;
        this.lineIndex = lineIndex;
        this.screen = screen;
        this.pending = pending;
        this.done = done;
    }

    /**
     * which comes from DialogInterface and lets the activity tell the pressed button or item
     * apart.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity._lambda$showVerifiedBatchStatus$370$com_calrenor_warehouse_picking_MainActivity(batchIndex, itemIndex, lineIndex, screen, pending, done, dialogInterface, which);
    }
}
