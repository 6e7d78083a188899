package com.calrenor.warehouse.picking;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Login button listener that forwards three input fields, a checkbox and a button with the clicked
 * view. The fields themselves are held rather than their text, so the handler reads the current
 * input.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda3 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ CheckBox f$4;
    public final /* synthetic */ Button f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda3(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, CheckBox checkBox, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = checkBox;
        this.f$5 = button;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showLogin$7$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
