/*
 * Checks a set of selected orders before a batch status change. Entry pairs each selection with
 * its fetched detail and turns a detail without a workflow contract or revision into a read error.
 * Result keeps only the targets allowed for every entry, so one unreadable or blocked order leaves
 * no common target. reasons explains, per entry, what blocks it, using the same allowedTargets
 * rule as a last check.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class BatchPreflight {
    private BatchPreflight() {
    }

    static final class Entry {
        final Models.Order selected;
        final Models.Order detail;
        final String readError;

        Entry(Models.Order selected, Models.Order detail, String readError) {
            this.selected = selected;
            // An incomplete detail gets workflow_details_missing only when no read error was
            // passed. The detail is kept only when the final error is empty.
            boolean incompleteContract = detail != null
                && (!detail.workflowContractAvailable || Models.empty(detail.orderRevision));
            this.readError = !Models.empty(readError) || !incompleteContract
                ? readError
                : "workflow_details_missing";
            this.detail = Models.empty(this.readError) ? detail : null;
        }
    }

    static final class Result {
        final List<Entry> entries;
        final List<Integer> targets = new ArrayList<>();

        Result(List<Entry> entries, String actor) {
            this.entries = entries;
            // With no entries, targets stays empty rather than holding all five statuses.
            if (entries.isEmpty()) return;
            targets.addAll(Arrays.asList(Models.Status.CONFIRMED, Models.Status.PICKING, Models.Status.READY, Models.Status.IN_TRANSIT, Models.Status.COMPLETED));
            for (Entry entry : entries) {
                // retainAll keeps the fixed order of the candidate statuses. An entry without a
                // detail contributes an empty list, which empties targets for the whole batch.
                targets.retainAll(allowedTargets(entry.detail, actor));
            }
        }

        List<Models.Order> orders() {
            List<Models.Order> orders = new ArrayList<>();
            for (Entry entry : entries) if (entry.detail != null) orders.add(entry.detail);
            return orders;
        }
    }

    static List<Integer> allowedTargets(Models.Order order, String actor) {
        List<Integer> targets = new ArrayList<>();
        // Nothing is allowed without a contract and revision, or while notes for the order's
        // current stage still need this actor's acknowledgement.
        if (order == null || !order.workflowContractAvailable || Models.empty(order.orderRevision)
                || OrderNotes.needsAcknowledgement(order, actor, OrderNotes.stageFor(order))) {
            return targets;
        }
        for (int candidate : new int[]{Models.Status.CONFIRMED, Models.Status.PICKING, Models.Status.READY, Models.Status.IN_TRANSIT, Models.Status.COMPLETED}) {
            if (WorkflowPolicy.canTransition(order, candidate)) targets.add(candidate);
        }
        return targets;
    }

    static List<String> reasons(Entry entry, String actor) {
        List<String> result = new ArrayList<>();
        Models.Order order = entry.detail;
        if (order == null) {
            result.add("workflow_details_missing".equals(entry.readError)
                ? "batchReasonMissingDetails"
                : "batchReasonReadFailed");
            return result;
        }
        // An unknown write outcome or a terminal status ends the check with that single reason;
        // the later checks can add several reasons together.
        if (order.writeOutcomeUnknown) {
            result.add("batchReasonUnknown");
            return result;
        }
        if (WorkflowPolicy.terminal(order.remoteStatus)) {
            result.add("batchReasonTerminal");
            return result;
        }
        if (order.remoteStatus == Models.Status.ONLINE_PAYMENT_PENDING) result.add("batchReasonPayment");
        if (OrderNotes.needsAcknowledgement(order, actor, OrderNotes.stageFor(order))) {
            result.add("batchNotesNeedReview");
        }
        if (order.remoteStatus == Models.Status.PICKING) {
            if (!order.reviewComplete) {
                boolean missingQuantity = false;
                boolean missingWeight = false;
                boolean shortages = false;
                for (Models.Item item : order.items) {
                    if (item.manualDeleted) continue;
                    shortages |= item.shortageQty > 0;
                    if (item.isWeight()) {
                        // A weighed item without a shortage is incomplete when its total weight is
                        // zero or less or it has fewer weight entries than required portions. A
                        // counted item is incomplete when picked plus short falls below the
                        // ordered quantity.
                        missingWeight |= item.shortageQty <= 0
                            && (item.weightTotalMinor() <= 0L
                            || (item.requiredPortions > 0 && item.weightEntries.size() < item.requiredPortions));
                    } else {
                        missingQuantity |= item.pickedQty + item.shortageQty < item.orderQty;
                    }
                }
                // An order with no items at all is reported as missing details.
                if (order.items.isEmpty()) result.add("batchReasonMissingDetails");
                if (missingQuantity) result.add("batchReasonUnpicked");
                if (missingWeight) result.add("batchReasonWeight");
                if (shortages) result.add("batchReasonShortage");
            }
            if (!"passed".equals(order.reviewState)) {
                result.add("batchReasonReview");
            }
        }
        // The permission reason is added only when nothing else was found and still no target is
        // allowed.
        if (result.isEmpty() && allowedTargets(order, actor).isEmpty()) {
            result.add("batchReasonPermission");
        }
        return result;
    }
}
