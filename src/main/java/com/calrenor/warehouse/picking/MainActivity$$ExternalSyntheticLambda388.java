package com.calrenor.warehouse.picking;

/**
 * Runnable for runOrderDataAsync that forwards eleven captured values, including two Runnables and
 * the success and failure callbacks.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda388 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    /**
     * f$10 and f$11 are declared out of order but forwarded by suffix: first the int from the
     * second-last constructor argument, then the failure callback.
     */
    public final /* synthetic */ int f$10;
    public final /* synthetic */ MainActivity.Failure f$11;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ MainActivity.Screen f$3;
    public final /* synthetic */ Runnable f$4;
    public final /* synthetic */ MainActivity.Task f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ int f$8;
    public final /* synthetic */ MainActivity.Success f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda388(MainActivity mainActivity, int i, String str, MainActivity.Screen screen, Runnable runnable, MainActivity.Task task, Runnable runnable2, long j, int i2, MainActivity.Success success, int i3, MainActivity.Failure failure) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = screen;
        this.f$4 = runnable;
        this.f$5 = task;
        this.f$6 = runnable2;
        this.f$7 = j;
        this.f$8 = i2;
        this.f$9 = success;
        this.f$10 = i3;
        this.f$11 = failure;
    }

    public final void run() {
        this.f$0._lambda$runOrderDataAsync$454$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11);
    }
}
