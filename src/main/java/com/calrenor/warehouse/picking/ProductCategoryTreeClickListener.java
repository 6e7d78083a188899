/*
 * Forwards a click in the product category tree dialog to MainActivity with a selection array, the
 * line map, the order, the item and the dialog.
 */
package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;

import java.util.Map;

final class ProductCategoryTreeClickListener implements View.OnClickListener {
    private final MainActivity activity;
    /**
     * It is an int array rather than an int, so writes made through the shared array before the
     * click are visible to the activity.
     */
    private final int[] selection;
    private final Map lines;
    private final Models.Order order;
    private final Models.Item item;
    private final Dialog dialog;

    ProductCategoryTreeClickListener(MainActivity activity, int[] selection, Map lines, Models.Order order, Models.Item item, Dialog dialog) {
        this.activity = activity;
        this.selection = selection;
        this.lines = lines;
        this.order = order;
        this.item = item;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        activity._lambda$showProductCategoryTreeDialog$103$com_calrenor_warehouse_picking_MainActivity(selection, lines, order, item, dialog, view);
    }
}
