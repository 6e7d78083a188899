/*
 * Sends a click from the inventory calibration dialog to MainActivity. It carries the dialog's
 * input widgets, the quantity map, the item, a task, a completion runnable and the confirm button,
 * all captured at construction.
 */
package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Map;

final class InventoryCalibrationClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Map<Integer, Integer> quantities;
    private final RadioGroup reasonGroup;
    private final EditText countInput;
    private final CheckBox applyAll;
    private final Models.Item item;
    private final EditText noteInput;
    private final Dialog dialog;
    /**
     * Passed through untouched: this class never runs it, so whether and when it fires is up to
     * the activity.
     */
    private final Runnable onDone;
    private final MainActivity.Task task;
    /**
     * Kept separately from the clicked view argument, so the activity receives both even when they
     * are the same widget.
     */
    private final Button confirmButton;

    InventoryCalibrationClickListener(MainActivity activity, Map<Integer, Integer> quantities, RadioGroup reasonGroup, EditText countInput, CheckBox applyAll, Models.Item item, EditText noteInput, Dialog dialog, Runnable onDone, MainActivity.Task task, Button confirmButton) {
        this.activity = activity;
        this.quantities = quantities;
        this.reasonGroup = reasonGroup;
        this.countInput = countInput;
        this.applyAll = applyAll;
        this.item = item;
        this.noteInput = noteInput;
        this.dialog = dialog;
        this.onDone = onDone;
        this.task = task;
        this.confirmButton = confirmButton;
    }

    /**
     * Arguments go in constructor order with the clicked view last, so changing either signature
     * means updating this call.
     */
    public final void onClick(View view) {
        activity.saveInventoryCount(quantities, reasonGroup, countInput, applyAll, item, noteInput, dialog, onDone, task, confirmButton, view);
    }
}
