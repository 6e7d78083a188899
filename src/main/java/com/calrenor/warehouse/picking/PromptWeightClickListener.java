/*
 * Binds one click in the weight prompt to MainActivity: the constructor captures the item, a unit
 * array, the input field, the dialog and the scanned code, and onClick hands them, plus the
 * clicked view, to the activity in that order.
 */
package com.calrenor.warehouse.picking;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

final class PromptWeightClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Models.Item item;
    private final String[] units;
    private final EditText input;
    private final AlertDialog dialog;
    private final String sourceBarcode;

    PromptWeightClickListener(MainActivity activity, Models.Item item, String[] units, EditText input, AlertDialog dialog, String sourceBarcode) {
        this.activity = activity;
        this.item = item;
        this.units = units;
        this.input = input;
        this.dialog = dialog;
        this.sourceBarcode = sourceBarcode;
    }

    /**
     * Every tap calls the activity again, and nothing here ignores repeated taps.
     */
    public final void onClick(View view) {
        activity.confirmWeight(item, units, input, dialog, sourceBarcode, view);
    }
}
