/*
 * Binds one click in the weight prompt to MainActivity: the constructor captures the item, a value
 * array, the input field, the dialog and a value, and onClick hands them, plus the clicked view,
 * to the activity in that order.
 */
package com.calrenor.warehouse.picking;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

final class PromptWeightClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Models.Item item;
    private final String[] values;
    private final EditText input;
    private final AlertDialog dialog;
    private final String value;

    PromptWeightClickListener(MainActivity activity, Models.Item item, String[] values, EditText input, AlertDialog dialog, String value) {
        this.activity = activity;
        this.item = item;
        this.values = values;
        this.input = input;
        this.dialog = dialog;
        this.value = value;
    }

    /**
     * Every tap calls the activity again, and nothing here ignores repeated taps.
     */
    public final void onClick(View view) {
        activity._lambda$promptWeight$199$com_calrenor_warehouse_picking_MainActivity(item, values, input, dialog, value, view);
    }
}
