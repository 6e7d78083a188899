package com.calrenor.warehouse.picking;

import android.content.DialogInterface;

import java.util.List;

/**
 * Multi-choice listener for batch selection. The captured values go first, then the dialog, the
 * clicked index and the new checked state.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda184 implements DialogInterface.OnMultiChoiceClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ MainActivity.Screen f$4;
    /**
     * The list is held by reference, so later edits to it are visible to the handler.
     */
    public final /* synthetic */ List f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda184(MainActivity mainActivity, int i, int i2, int i3, MainActivity.Screen screen, List list) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = i2;
        this.f$3 = i3;
        this.f$4 = screen;
        this.f$5 = list;
    }

    public final void onClick(DialogInterface dialogInterface, int i, boolean z) {
        this.f$0._lambda$showBatchSelection$358$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, dialogInterface, i, z);
    }
}
