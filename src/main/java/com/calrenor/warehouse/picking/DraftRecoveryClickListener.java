/*
 * Hands a click in the draft recovery dialog to MainActivity, together with the reconciliation
 * plan, order, line map, note and dialog captured when the listener was made.
 */
package com.calrenor.warehouse.picking;

import android.app.AlertDialog;
import android.view.View;

import java.util.Map;

final class DraftRecoveryClickListener implements View.OnClickListener {
    private final MainActivity activity;
    /**
     * discard is fixed per instance, so buttons that share one handler but differ only in this
     * flag each need their own listener.
     */
    private final boolean discard;
    private final AlertDialog dialog;
    private final DraftReconciliation.Plan plan;
    private final Models.Order order;
    private final Map lines;
    private final String note;

    DraftRecoveryClickListener(MainActivity activity, boolean discard, AlertDialog dialog, DraftReconciliation.Plan plan, Models.Order order, Map lines, String note) {
        this.activity = activity;
        this.discard = discard;
        this.dialog = dialog;
        this.plan = plan;
        this.order = order;
        this.lines = lines;
        this.note = note;
    }

    public final void onClick(View view) {
        activity._lambda$showDraftRecoveryPlan$299$com_calrenor_warehouse_picking_MainActivity(discard, dialog, plan, order, lines, note, view);
    }
}
