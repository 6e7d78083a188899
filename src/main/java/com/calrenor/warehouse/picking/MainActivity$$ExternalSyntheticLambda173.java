package com.calrenor.warehouse.picking;

import android.widget.ScrollView;

/**
 * Runnable that hands the scroll view, the string and two ints to MainActivity's
 * updateVisibleDetail handler. The ints are the values they had at construction time.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda173 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ ScrollView f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ int f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda173(MainActivity mainActivity, ScrollView scrollView, String str, int i, int i2) {
        this.f$0 = mainActivity;
        this.f$1 = scrollView;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = i2;
    }

    public final void run() {
        this.f$0._lambda$updateVisibleDetail$70$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
