package com.calrenor.warehouse.picking;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Click listener that forwards its captured values and the clicked view to MainActivity's
 * promptWeight handler.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda140 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Models.Item f$1;
    /**
     * The array reference is kept, so later element writes show up at click time.
     */
    public final /* synthetic */ String[] f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ AlertDialog f$4;
    public final /* synthetic */ String f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda140(MainActivity mainActivity, Models.Item item, String[] strArr, EditText editText, AlertDialog alertDialog, String str) {
        this.f$0 = mainActivity;
        this.f$1 = item;
        this.f$2 = strArr;
        this.f$3 = editText;
        this.f$4 = alertDialog;
        this.f$5 = str;
    }

    public final void onClick(View view) {
        this.f$0._lambda$promptWeight$199$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
