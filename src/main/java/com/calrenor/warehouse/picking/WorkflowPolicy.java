package com.calrenor.warehouse.picking;

/**
 * The order workflow's status rules. An order moves forward through 1 or -1, 2, 3, 4, 9 and 99;
 * 99, -9 and -99 end it. Reasons are the exception codes the write paths throw, empty when
 * nothing blocks.
 */
final class WorkflowPolicy {
    private WorkflowPolicy() { }

    /** Completed, cancelled and deleted orders take no further workflow writes. */
    static boolean terminal(int status) {
        return status == Models.Status.COMPLETED
                || status == Models.Status.CANCELLED
                || status == Models.Status.DELETED;
    }

    static boolean canTransition(Models.Order order, int target) {
        return blockedReason(order, target).isEmpty();
    }

    /**
     * With the workflow contract the server's edit_items capability decides. Without it, lines
     * are editable only in the picking statuses 1, 2 and 3. Terminal orders and null never are.
     */
    static boolean canEditItems(Models.Order order) {
        if (order == null || terminal(order.remoteStatus)) return false;
        return order.workflowContractAvailable ? order.editItemsAllowed : order.needsPickingVerification();
    }

    /** Same as canEditItems, gated on the edit_weights capability. */
    static boolean canEditWeights(Models.Order order) {
        if (order == null || terminal(order.remoteStatus)) return false;
        return order.workflowContractAvailable ? order.editWeightsAllowed : order.needsPickingVerification();
    }

    /**
     * The first failed check decides the reason: a missing order, an unknown write outcome, a
     * terminal order, a target that is not a workflow status (2, 3, 4, 9, 99), a target that is
     * not after the current status, a reservation not yet due, an online payment still pending
     * (-1), unfinished picking or review when leaving status 3, and finally the target's action
     * missing from the server's allowed actions (contract orders only).
     */
    static String blockedReason(Models.Order order, int target) {
        if (order == null) return "order_missing";
        if (order.writeOutcomeUnknown) return "write_outcome_unknown";
        if (terminal(order.remoteStatus)) return "PickingOrderTerminal";
        String action = actionForTarget(order, target);
        if (action.isEmpty()) return "PickingInputInvalid";
        if (rank(target) <= rank(order.remoteStatus)) return "PickingActionNotAllowed";
        if (reservationBlocksAction(order, action)) return "DeliveryReservationNotDue";
        if (order.remoteStatus == Models.Status.ONLINE_PAYMENT_PENDING) return "PickingPaymentPending";
        // Leaving picking needs every line done (or the server's review complete) and, with the
        // contract, a passed review, as BatchPreflight reports.
        if (order.remoteStatus == Models.Status.PICKING && (!order.readyToSubmit()
                || order.workflowContractAvailable && !"passed".equals(order.reviewState))) {
            return "PickingReviewIncomplete";
        }
        if (order.workflowContractAvailable && !order.allowedActions.contains(action)) {
            return "PickingActionNotAllowed";
        }
        return "";
    }

    /** The workflow action that moves an order to target, or "" for any other target. */
    static String actionForTarget(Models.Order order, int target) {
        switch (target) {
            case Models.Status.CONFIRMED: return "confirm";
            case Models.Status.PICKING: return "start";
            case Models.Status.READY: return "ready";
            case Models.Status.IN_TRANSIT: return "dispatch";
            case Models.Status.COMPLETED: return "complete";
            default: return "";
        }
    }

    /**
     * The target must be a manual status value the server lists in manual_status_targets. A
     * manual completion the server refused gives the server's reason instead.
     */
    static String manualStatusBlockedReason(Models.Order order, int status) {
        if (order == null) return "order_missing";
        if (!manualStatusValue(status)) return "PickingInputInvalid";
        if (order.writeOutcomeUnknown) return "write_outcome_unknown";
        if (terminal(order.remoteStatus)) return "PickingOrderTerminal";
        if (!order.workflowContractAvailable || Models.empty(order.orderRevision)) return "workflow_api_unavailable";
        if (status == Models.Status.COMPLETED && !Models.empty(order.manualCompletionBlockedReason)) {
            return order.manualCompletionBlockedReason;
        }
        if (!order.manualStatusTargets.contains(status)) return "PickingActionNotAllowed";
        return "";
    }

    /** The statuses an order can be set to by hand: the workflow statuses 2, 3, 4, 9 and 99. */
    static boolean manualStatusValue(int status) {
        return status == Models.Status.CONFIRMED || status == Models.Status.PICKING
                || status == Models.Status.READY || status == Models.Status.IN_TRANSIT
                || status == Models.Status.COMPLETED;
    }

    /**
     * A future reservation is read-only until due: only confirming, acknowledging notes and
     * returning to pending may run. Every other action, including an unknown one, is blocked.
     */
    static boolean reservationBlocksAction(Models.Order order, String action) {
        return order != null && order.isFutureReservation()
                && !"confirm".equals(action) && !"ack_notes".equals(action)
                && !"return_to_pending".equals(action);
    }

    /** Position in the forward order; statuses before confirmation share the first place. */
    private static int rank(int status) {
        switch (status) {
            case Models.Status.CONFIRMED: return 1;
            case Models.Status.PICKING: return 2;
            case Models.Status.READY: return 3;
            case Models.Status.IN_TRANSIT: return 4;
            case Models.Status.COMPLETED: return 5;
            default: return 0;
        }
    }
}
