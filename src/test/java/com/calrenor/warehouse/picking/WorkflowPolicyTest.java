/*
 * Tests of WorkflowPolicy on orders from one helper, which turns the workflow contract on at
 * revision r1 with the given allowed actions. They cover which status moves the server's actions
 * permit, what blocks leaving picking, when items and weights may be edited, the action named for
 * each target status, manual status changes, and a future reservation. Blocked reasons are
 * compared as strings, with "" meaning allowed.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class WorkflowPolicyTest {
    private static Models.Order order(int status, String... allowed) {
        Models.Order order = new Models.Order();
        order.remoteStatus = status;
        order.workflowContractAvailable = true;
        order.orderRevision = "r1";
        order.allowedActions.addAll(Arrays.asList(allowed));
        return order;
    }

    @Test public void transitionsFollowTheServersActionsForwardOnly() {
        // Status 2 lists start and complete. Moving to 3 is allowed, while 4 needs ready, which is
        // not listed, and 5 is invalid input.
        Models.Order confirmed = order(2, "start", "complete");
        assertTrue(WorkflowPolicy.canTransition(confirmed, 3));
        assertEquals("PickingActionNotAllowed", WorkflowPolicy.blockedReason(confirmed, 4));
        assertEquals("PickingInputInvalid", WorkflowPolicy.blockedReason(confirmed, 5));
        // Going back from 4 to 3 is refused even though start is listed.
        assertEquals("PickingActionNotAllowed", WorkflowPolicy.blockedReason(order(4, "start"), 3));
        // Status 99 is terminal, so even a listed complete is refused.
        assertEquals("PickingOrderTerminal", WorkflowPolicy.blockedReason(order(99, "complete"), 99));
        assertTrue(WorkflowPolicy.terminal(-9) && WorkflowPolicy.terminal(-99) && !WorkflowPolicy.terminal(9));
        // At status -1, a move to 2 with confirm listed is blocked as payment pending.
        assertEquals("PickingPaymentPending", WorkflowPolicy.blockedReason(order(-1, "confirm"), 2));
        // An unknown write outcome blocks the move to 3 that passed above.
        confirmed.writeOutcomeUnknown = true;
        assertEquals("write_outcome_unknown", WorkflowPolicy.blockedReason(confirmed, 3));
        Models.Order legacy = order(2);
        legacy.workflowContractAvailable = false;
        // Without the contract, an order with no listed actions may still move from 2 to 4.
        assertTrue("without the contract no action list applies", WorkflowPolicy.canTransition(legacy, 4));
    }

    @Test public void leavingPickingNeedsDoneLinesAndAPassedReview() {
        // One of 2 picked blocks the move to 4 even with a passed review, and a fully picked line
        // with a pending review blocks it too; only both together clear it.
        Models.Order picking = order(3, "ready");
        Models.Item item = new Models.Item();
        item.orderQty = 2;
        item.pickedQty = 1;
        picking.items.add(item);
        picking.reviewState = "passed";
        assertEquals("PickingReviewIncomplete", WorkflowPolicy.blockedReason(picking, 4));
        item.pickedQty = 2;
        picking.reviewState = "pending";
        assertEquals("PickingReviewIncomplete", WorkflowPolicy.blockedReason(picking, 4));
        picking.reviewState = "passed";
        assertEquals("", WorkflowPolicy.blockedReason(picking, 4));
    }

    @Test public void editsFollowCapabilitiesOrThePickingStatuses() {
        Models.Order contract = order(3);
        contract.editItemsAllowed = true;
        // With the contract, editItemsAllowed permits item edits at status 3 but not weight edits.
        assertTrue(WorkflowPolicy.canEditItems(contract));
        assertFalse(WorkflowPolicy.canEditWeights(contract));
        contract.remoteStatus = 99;
        assertFalse("terminal orders are never editable", WorkflowPolicy.canEditItems(contract));
        // Without the contract the status decides: weights are editable at 3, items are not at 4,
        // and a null order is never editable.
        Models.Order legacy = order(3);
        legacy.workflowContractAvailable = false;
        assertTrue(WorkflowPolicy.canEditWeights(legacy));
        legacy.remoteStatus = 4;
        assertFalse(WorkflowPolicy.canEditItems(legacy));
        assertFalse(WorkflowPolicy.canEditItems(null));
    }

    @Test public void eachWorkflowStatusHasItsAction() {
        // For these targets, the action name depends only on the target status; -9 has none.
        Models.Order any = order(1);
        assertEquals("confirm", WorkflowPolicy.actionForTarget(any, 2));
        assertEquals("start", WorkflowPolicy.actionForTarget(any, 3));
        assertEquals("ready", WorkflowPolicy.actionForTarget(any, 4));
        assertEquals("dispatch", WorkflowPolicy.actionForTarget(any, 9));
        assertEquals("complete", WorkflowPolicy.actionForTarget(any, 99));
        assertEquals("", WorkflowPolicy.actionForTarget(any, -9));
    }

    @Test public void manualStatusNeedsAListedTargetAndHonoursTheCompletionReason() {
        // 9 is accepted as a manual status value, while 1 and -9 are not.
        assertTrue(WorkflowPolicy.manualStatusValue(9));
        assertFalse(WorkflowPolicy.manualStatusValue(1) || WorkflowPolicy.manualStatusValue(-9));
        // With manual_status allowed and 9 listed, 9 passes and an unlisted 3 is not allowed. 99
        // returns the order's completion reason as given, and 7 is invalid input.
        Models.Order order = order(4, "manual_status");
        order.manualStatusTargets.add(9);
        order.manualCompletionBlockedReason = "unpaid_balance";
        assertEquals("", WorkflowPolicy.manualStatusBlockedReason(order, 9));
        assertEquals("PickingActionNotAllowed", WorkflowPolicy.manualStatusBlockedReason(order, 3));
        assertEquals("unpaid_balance", WorkflowPolicy.manualStatusBlockedReason(order, 99));
        assertEquals("PickingInputInvalid", WorkflowPolicy.manualStatusBlockedReason(order, 7));
    }

    @Test public void aFutureReservationOnlyConfirmsAndAcknowledges() {
        // A future reservation blocks start but not ack_notes or confirm, and a move to 3 reports
        // DeliveryReservationNotDue. Clearing the flag unblocks start.
        Models.Order reservation = order(2, "start", "ack_notes");
        reservation.futureReservation = true;
        assertTrue(WorkflowPolicy.reservationBlocksAction(reservation, "start"));
        assertFalse(WorkflowPolicy.reservationBlocksAction(reservation, "ack_notes"));
        assertFalse(WorkflowPolicy.reservationBlocksAction(reservation, "confirm"));
        assertEquals("DeliveryReservationNotDue", WorkflowPolicy.blockedReason(reservation, 3));
        reservation.futureReservation = false;
        assertFalse(WorkflowPolicy.reservationBlocksAction(reservation, "start"));
    }
}
