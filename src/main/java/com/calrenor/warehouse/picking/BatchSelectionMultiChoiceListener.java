/*
 * Relays each checkbox toggle in the batch selection list to MainActivity, with the batch, item
 * and line indices, the screen and a selection list captured at creation.
 */
package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

final class BatchSelectionMultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    private final MainActivity activity;
    private final int batchIndex;
    private final int itemIndex;
    private final int lineIndex;
    private final MainActivity.Screen screen;
    /**
     * Held by reference, so every toggle from this listener reaches the activity with the same
     * list object that its creator passed in.
     */
    private final List selected;

    BatchSelectionMultiChoiceListener(MainActivity activity, int batchIndex, int itemIndex, int lineIndex, MainActivity.Screen screen, List selected) {
        this.activity = activity;
        this.batchIndex = batchIndex;
        this.itemIndex = itemIndex;
        this.lineIndex = lineIndex;
        this.screen = screen;
        this.selected = selected;
    }

    /**
     * The dialog supplies which, the position of the toggled row, and isChecked, that row's new
     * state.
     */
    public final void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
        activity._lambda$showBatchSelection$358$com_calrenor_warehouse_picking_MainActivity(batchIndex, itemIndex, lineIndex, screen, selected, dialogInterface, which, isChecked);
    }
}
