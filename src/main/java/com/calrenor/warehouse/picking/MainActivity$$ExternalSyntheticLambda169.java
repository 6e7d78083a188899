package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Map;

/**
 * Click listener for the delivery dispatch dialog. It forwards ten captured values plus the view
 * to MainActivity in f$1 to f$10 order. Both booleans are fixed at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda169 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Map f$1;
    /**
     * f$10 is declared early but is assigned from the constructor's last argument and passed last.
     * Keep suffix order when forwarding.
     */
    public final /* synthetic */ MainActivity.DeliveryDispatchAction f$10;
    public final /* synthetic */ RadioGroup f$2;
    public final /* synthetic */ String[] f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ Map f$5;
    public final /* synthetic */ RadioGroup f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ boolean f$8;
    public final /* synthetic */ Dialog f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda169(MainActivity mainActivity, Map map, RadioGroup radioGroup, String[] strArr, boolean z, Map map2, RadioGroup radioGroup2, EditText editText, boolean z2, Dialog dialog, MainActivity.DeliveryDispatchAction deliveryDispatchAction) {
        this.f$0 = mainActivity;
        this.f$1 = map;
        this.f$2 = radioGroup;
        this.f$3 = strArr;
        this.f$4 = z;
        this.f$5 = map2;
        this.f$6 = radioGroup2;
        this.f$7 = editText;
        this.f$8 = z2;
        this.f$9 = dialog;
        this.f$10 = deliveryDispatchAction;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showDeliveryDispatchDialog$322$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
