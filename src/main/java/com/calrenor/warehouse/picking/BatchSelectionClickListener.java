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
    private final int target;
    private final int status;
    private final int mode;
    private final MainActivity.Screen screen;
    private final List<Models.Order> selected;

    BatchSelectionClickListener(MainActivity activity, int target, int status, int mode, MainActivity.Screen screen, List<Models.Order> selected) {
        this.activity = activity;
        this.target = target;
        this.status = status;
        this.mode = mode;
        this.screen = screen;
        this.selected = selected;
    }

    /**
     * which is supplied by DialogInterface and identifies the pressed button or list item.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        activity.checkBatchSelection(target, status, mode, screen, selected, dialogInterface, which);
    }
}
