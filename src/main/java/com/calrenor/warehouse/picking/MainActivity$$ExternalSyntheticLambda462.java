package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;

import java.util.Map;

/**
 * Click listener in the product category tree dialog. It forwards the int array, map, order, item
 * and dialog with the view. The array and map are shared, so later writes are visible.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda462 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int[] f$1;
    public final /* synthetic */ Map f$2;
    public final /* synthetic */ Models.Order f$3;
    public final /* synthetic */ Models.Item f$4;
    public final /* synthetic */ Dialog f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda462(MainActivity mainActivity, int[] iArr, Map map, Models.Order order, Models.Item item, Dialog dialog) {
        this.f$0 = mainActivity;
        this.f$1 = iArr;
        this.f$2 = map;
        this.f$3 = order;
        this.f$4 = item;
        this.f$5 = dialog;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showProductCategoryTreeDialog$103$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
