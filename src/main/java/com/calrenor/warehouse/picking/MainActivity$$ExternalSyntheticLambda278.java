package com.calrenor.warehouse.picking;

import android.view.View;

/**
 * Click listener for one batch preflight report entry. It forwards three ints, the screen and that
 * entry with the clicked view to MainActivity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda278 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ MainActivity.Screen f$4;
    public final /* synthetic */ BatchPreflight.Entry f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda278(MainActivity mainActivity, int i, int i2, int i3, MainActivity.Screen screen, BatchPreflight.Entry entry) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = i3;
        this.f$4 = screen;
        this.f$5 = entry;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showBatchPreflightReport$373$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
