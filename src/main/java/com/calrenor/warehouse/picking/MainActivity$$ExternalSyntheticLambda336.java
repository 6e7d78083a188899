package com.calrenor.warehouse.picking;

/**
 * Runnable for executeAsync that forwards the task, string, long, flags, ints, screen and both
 * callbacks.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda336 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.Task f$1;
    /**
     * f$10, the failure callback, comes from the last constructor argument and is passed last,
     * after f$9.
     */
    public final /* synthetic */ MainActivity.Failure f$10;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ boolean f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ MainActivity.Screen f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ MainActivity.Success f$8;
    public final /* synthetic */ boolean f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda336(MainActivity mainActivity, MainActivity.Task task, String str, long j, boolean z, int i, MainActivity.Screen screen, int i2, MainActivity.Success success, boolean z2, MainActivity.Failure failure) {
        this.f$0 = mainActivity;
        this.f$1 = task;
        this.f$2 = str;
        this.f$3 = j;
        this.f$4 = z;
        this.f$5 = i;
        this.f$6 = screen;
        this.f$7 = i2;
        this.f$8 = success;
        this.f$9 = z2;
        this.f$10 = failure;
    }

    public final void run() {
        this.f$0._lambda$executeAsync$457$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
