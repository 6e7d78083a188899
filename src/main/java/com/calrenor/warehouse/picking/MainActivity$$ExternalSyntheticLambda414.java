package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

/**
 * Dialog button listener for verified batch status. It forwards three ints, the screen and two
 * lists, then the dialog and the clicked int. The lists are held by reference.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda414 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ MainActivity.Screen f$4;
    public final /* synthetic */ List f$5;
    public final /* synthetic */ List f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda414(MainActivity mainActivity, int i, int i2, int i3, MainActivity.Screen screen, List list, List list2) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = i3;
        this.f$4 = screen;
        this.f$5 = list;
        this.f$6 = list2;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showVerifiedBatchStatus$370$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, dialogInterface, i);
    }
}
