package com.calrenor.warehouse.picking;

import java.util.List;

/**
 * Runnable for pollOrdersForUpdates that forwards three lists, a workbench summary, two flags and
 * a long. The lists are held by reference, while the flags and long are fixed at construction.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda483 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ List f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ WebshopApi.WorkbenchSummary f$4;
    public final /* synthetic */ boolean f$5;
    public final /* synthetic */ boolean f$6;
    public final /* synthetic */ long f$7;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda483(MainActivity mainActivity, List list, List list2, List list3, WebshopApi.WorkbenchSummary workbenchSummary, boolean z, boolean z2, long j) {
        this.f$0 = mainActivity;
        this.f$1 = list;
        this.f$2 = list2;
        this.f$3 = list3;
        this.f$4 = workbenchSummary;
        this.f$5 = z;
        this.f$6 = z2;
        this.f$7 = j;
    }

    public final void run() {
        this.f$0._lambda$pollOrdersForUpdates$442$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
