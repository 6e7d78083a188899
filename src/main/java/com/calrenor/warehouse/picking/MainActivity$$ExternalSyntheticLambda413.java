package com.calrenor.warehouse.picking;

/**
 * Runnable for bindListPage that forwards the page UI, a string and two ints. The ints are fixed
 * at construction time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda413 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.ListPageUi f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda413(MainActivity mainActivity, MainActivity.ListPageUi listPageUi, String str, int i, int i2) {
        this.f$0 = mainActivity;
        this.f$1 = listPageUi;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = i2;
    }

    public final void run() {
        this.f$0._lambda$bindListPage$35$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
