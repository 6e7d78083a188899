package com.calrenor.warehouse.picking;

import java.util.List;

/**
 * Runnable for pollOrdersForUpdates that forwards two flags, a list and two longs. The flags and
 * longs are fixed when it is built.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda231 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ List f$2;
    public final /* synthetic */ boolean f$3;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ long f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda231(MainActivity mainActivity, boolean z, List list, boolean z2, long j, long j2) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = list;
        this.f$3 = z2;
        this.f$4 = j;
        this.f$5 = j2;
    }

    public final void run() {
        this.f$0._lambda$pollOrdersForUpdates$444$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
