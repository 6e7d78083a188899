/*
 * Forwards a click in the delivery dispatch dialog to MainActivity. It passes along the remarks and
 * notify fields, the delay reason group and codes, the drivers and their group, the planned date
 * field, two flags, the dialog and the dispatch action captured at construction. Because the
 * widgets are held by reference, the activity can read the dialog's current selections at click
 * time.
 */
package com.calrenor.warehouse.picking;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Map;

final class ShowDeliveryDispatchDialogClickListener implements View.OnClickListener {
    private final MainActivity activity;
    private final Map<String, View> fields;
    private final RadioGroup delayReasonGroup;
    private final String[] delayReasons;
    private final boolean driversOffered;
    private final Map<Integer, Models.DeliveryDriver> driversByButton;
    private final RadioGroup driverGroup;
    private final EditText plannedDateInput;
    private final boolean driverRequired;
    private final Dialog dialog;
    private final MainActivity.DeliveryDispatchAction action;

    ShowDeliveryDispatchDialogClickListener(MainActivity activity, Map<String, View> fields, RadioGroup delayReasonGroup, String[] delayReasons, boolean driversOffered, Map<Integer, Models.DeliveryDriver> driversByButton, RadioGroup driverGroup, EditText plannedDateInput, boolean driverRequired, Dialog dialog, MainActivity.DeliveryDispatchAction action) {
        this.activity = activity;
        this.fields = fields;
        this.delayReasonGroup = delayReasonGroup;
        this.delayReasons = delayReasons;
        this.driversOffered = driversOffered;
        this.driversByButton = driversByButton;
        this.driverGroup = driverGroup;
        this.plannedDateInput = plannedDateInput;
        this.driverRequired = driverRequired;
        this.dialog = dialog;
        this.action = action;
    }

    public final void onClick(View view) {
        activity.confirmDeliveryDispatch(fields, delayReasonGroup, delayReasons, driversOffered, driversByButton, driverGroup, plannedDateInput, driverRequired, dialog, action, view);
    }
}
