package com.calrenor.warehouse.picking;

import android.app.AlertDialog;
import android.view.View;

import java.util.Map;

/**
 * Click listener for the draft recovery plan dialog. It forwards the flag, dialog, plan, order,
 * map and string with the view. The map is held by reference, so later entries are seen.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda220 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ boolean f$1;
    public final /* synthetic */ AlertDialog f$2;
    public final /* synthetic */ DraftReconciliation.Plan f$3;
    public final /* synthetic */ Models.Order f$4;
    public final /* synthetic */ Map f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda220(MainActivity mainActivity, boolean z, AlertDialog alertDialog, DraftReconciliation.Plan plan, Models.Order order, Map map, String str) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = alertDialog;
        this.f$3 = plan;
        this.f$4 = order;
        this.f$5 = map;
        this.f$6 = str;
    }

    public final void onClick(View view) {
        this.f$0._lambda$showDraftRecoveryPlan$299$com_calrenor_warehouse_picking_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, view);
    }
}
