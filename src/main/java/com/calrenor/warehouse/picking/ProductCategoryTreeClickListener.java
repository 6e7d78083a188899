/*
 * Forwards a click in the product category tree dialog to MainActivity with a selection array, the
 * categories by id, the order, the item and the dialog.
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
    private final Map<Integer, Models.GoodsCategory> categoriesById;
    private final Models.Order order;
    private final Models.Item item;
    private final Dialog dialog;

    ProductCategoryTreeClickListener(MainActivity activity, int[] selection, Map<Integer, Models.GoodsCategory> categoriesById, Models.Order order, Models.Item item, Dialog dialog) {
        this.activity = activity;
        this.selection = selection;
        this.categoriesById = categoriesById;
        this.order = order;
        this.item = item;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        activity.confirmCategory(selection, categoriesById, order, item, dialog, view);
    }
}
