/*
 * Relays a press in the batch selection dialog to MainActivity. It carries the same kinds of
 * values as BatchSelectionMultiChoiceListener, so when both are built with one list, the activity
 * sees the toggles made before the press.
 */
package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

final class BatchSelectionClickListener implements DialogInterface.OnClickListener {
    private final MainActivity activity;
    private final int batchIndex;
    private final int itemIndex;
    private final int lineIndex;
    private final MainActivity.Screen screen;
    private final List selected;

    BatchSelectionClickListener(MainActivity activity, int batchIndex, int itemIndex, int lineIndex, MainActivity.Screen screen, List selected) {
        this.activity = activity;
        this.batchIndex = batchIndex;
        this.itemIndex = itemIndex;
        this.lineIndex = lineIndex;
        this.screen = screen;
        this.selected = selected;
    }

    /**
     * which is supplied by DialogInterface and identifies the pressed button or list item.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity._lambda$showBatchSelection$359$com_calrenor_warehouse_picking_MainActivity(batchIndex, itemIndex, lineIndex, screen, selected, dialogInterface, which);
    }
}
