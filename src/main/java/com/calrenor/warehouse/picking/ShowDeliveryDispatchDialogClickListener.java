/*
 * Forwards a click in the delivery dispatch dialog to MainActivity. It passes along the maps,
 * radio groups, value array, flags, quantity field, dialog and dispatch action captured at
 * construction. Because the widgets are held by reference, the activity can read the dialog's
 * current selections at click time.
 */
package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Map;

final class ShowDeliveryDispatchDialogClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Map lines;
    private final RadioGroup modeGroup;
    private final String[] values;
    private final boolean enabled;
    private final Map countsMap;
    private final RadioGroup typeGroup;
    private final EditText quantityInput;
    private final boolean confirmed;
    private final Dialog dialog;
    private final MainActivity.DeliveryDispatchAction action;

    ShowDeliveryDispatchDialogClickListener(MainActivity activity, Map lines, RadioGroup typeGroup, String[] values, boolean enabled, Map countsMap, RadioGroup modeGroup, EditText quantityInput, boolean confirmed, Dialog dialog, MainActivity.DeliveryDispatchAction action) {
        this.activity = activity;
        this.lines = lines;
        // The third constructor argument is kept in modeGroup and the seventh in typeGroup.
        // onClick passes modeGroup second and typeGroup sixth, so the activity receives both in
        // constructor order. Any renaming must keep that mapping.
        this.modeGroup = typeGroup;
        this.values = values;
        this.enabled = enabled;
        this.countsMap = countsMap;
        this.typeGroup = modeGroup;
        this.quantityInput = quantityInput;
        this.confirmed = confirmed;
        this.dialog = dialog;
        this.action = action;
    }

    public final void onClick(View view) {
        activity._lambda$showDeliveryDispatchDialog$322$com_calrenor_warehouse_picking_MainActivity(lines, modeGroup, values, enabled, countsMap, typeGroup, quantityInput, confirmed, dialog, action, view);
    }
}
