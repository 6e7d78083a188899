package com.calrenor.warehouse.picking;

/**
 * Runnable for runOrderDataAsync that forwards a Runnable, string, long, ints, read cancellation,
 * screen, success callback and an Object.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda490 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Runnable f$1;
    /**
     * f$10 takes the constructor's last int argument and is passed last. f$9 is held only as a
     * plain Object.
     */
    public final /* synthetic */ int f$10;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ long f$3;
    public final /* synthetic */ int f$4;
    public final /* synthetic */ ReadCancellation f$5;
    public final /* synthetic */ MainActivity.Screen f$6;
    public final /* synthetic */ int f$7;
    public final /* synthetic */ MainActivity.Success f$8;
    public final /* synthetic */ Object f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda490(MainActivity mainActivity, Runnable runnable, String str, long j, int i, ReadCancellation readCancellation, MainActivity.Screen screen, int i2, MainActivity.Success success, Object obj, int i3) {
        this.f$0 = mainActivity;
        this.f$1 = runnable;
        this.f$2 = str;
        this.f$3 = j;
        this.f$4 = i;
        this.f$5 = readCancellation;
        this.f$6 = screen;
        this.f$7 = i2;
        this.f$8 = success;
        this.f$9 = obj;
        this.f$10 = i3;
    }

    public final void run() {
        this.f$0._lambda$runOrderDataAsync$452$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
