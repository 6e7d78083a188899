/*
 * Relays each checkbox toggle in the batch selection list to MainActivity, with the batch's
 * target status, the status and mode of the list, the screen and a selection list captured at
 * creation.
 */
package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

final class BatchSelectionMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private final MainActivity activity;
    private final int target;
    private final int status;
    private final int mode;
    private final MainActivity.Screen screen;
    /**
     * Held by reference, so every toggle from this listener reaches the activity with the same
     * list object that its creator passed in.
     */
    private final List<Models.Order> selected;

    BatchSelectionMultiChoiceListener(MainActivity activity, int target, int status, int mode, MainActivity.Screen screen, List<Models.Order> selected) {
        this.activity = activity;
        this.target = target;
        this.status = status;
        this.mode = mode;
        this.screen = screen;
        this.selected = selected;
    }

    /**
     * The dialog supplies which, the position of the toggled row, and isChecked, that row's new
     * state.
     */
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        activity.toggleBatchOrder(target, status, mode, screen, selected, dialogInterface, which, isChecked);
    }
}
