/*
 * Relays a press in the verified batch status dialog to MainActivity with the batch's target
 * status, the status and mode of the list, the screen, and the pending and done lists captured at
 * creation.
 */
package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

final class VerifiedBatchStatusClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int target;
    private final int status;
    private final int mode;
    private final MainActivity.Screen screen;
    /**
     * Both lists are held by reference, so the activity sees their contents at click time, not at
     * construction.
     */
    private final List<Models.Order> pending;
    private final List<Models.Order> done;

    VerifiedBatchStatusClickListener(MainActivity activity, int target, int status, int mode, MainActivity.Screen screen, List<Models.Order> pending, List<Models.Order> done) {
        this.activity = activity;
        this.target = target;
        this.status = status;
        this.mode = mode;
        this.screen = screen;
        this.pending = pending;
        this.done = done;
    }

    /**
     * which comes from DialogInterface and lets the activity tell the pressed button or item
     * apart.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.setBatchStatus(target, status, mode, screen, pending, done, dialogInterface, which);
    }
}
