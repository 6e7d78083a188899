/*
 * Hands a click in the draft recovery dialog to MainActivity, together with the reconciliation
 * plan, order, row choices, scope and dialog captured when the listener was made.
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
    private final Map<String, Boolean> choices;
    private final String scope;

    DraftRecoveryClickListener(MainActivity activity, boolean discard, AlertDialog dialog, DraftReconciliation.Plan plan, Models.Order order, Map<String, Boolean> choices, String scope) {
        this.activity = activity;
        this.discard = discard;
        this.dialog = dialog;
        this.plan = plan;
        this.order = order;
        this.choices = choices;
        this.scope = scope;
    }

    public final void onClick(View view) {
        activity.applyDraftRecovery(discard, dialog, plan, order, choices, scope, view);
    }
}
