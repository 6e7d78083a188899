/*
 * Click listener that keeps eleven values given at construction. On each click it passes ten of
 * them, plus the clicked view, to one MainActivity method on the stored activity. It keeps no
 * other state and does no work of its own.
 */
package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Map;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda227 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Map f$1;
    /**
     * Declared out of numeric order, but it is filled from the constructor's last parameter and
     * passed as the last stored value, just before the view.
     */
    public final /* synthetic */ MainActivity.Task f$10;
    public final /* synthetic */ RadioGroup f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Dialog f$6;
    public final /* synthetic */ Models.Item f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ Runnable f$9;

    /**
     * Parameters arrive in the order the forwarding call expects, with the task last. The fields
     * are final, so every click sees the same values.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda227(MainActivity mainActivity, Map map, RadioGroup radioGroup, boolean z, int i, EditText editText, Dialog dialog, Models.Item item, EditText editText2, Runnable runnable, MainActivity.Task task) {
        this.f$0 = mainActivity;
        this.f$1 = map;
        this.f$2 = radioGroup;
        this.f$3 = z;
        this.f$4 = i;
        this.f$5 = editText;
        this.f$6 = dialog;
        this.f$7 = item;
        this.f$8 = editText2;
        this.f$9 = runnable;
        this.f$10 = task;
    }

    /**
     * The view is added after the ten stored values, and all handling of the click happens in the
     * MainActivity method.
     */
    public final void onClick(View view) {
        this.f$0._lambda$showInventoryCalibrationDialog$184$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
