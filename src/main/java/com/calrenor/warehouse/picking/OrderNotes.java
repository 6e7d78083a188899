/*
 * Decides whether an order's notes still need acknowledging by an actor at a given stage, and
 * records local acknowledgements. A server acknowledgement for the same actor and stage is enough.
 * Otherwise a local record must match the actor, the stage and the current note revision, so any
 * edit to the notes asks for a new acknowledgement.
 */
package com.calrenor.warehouse.picking;

import org.json.JSONObject;

final class OrderNotes {
    private OrderNotes() { }

    static final class Acknowledgement {
        String actorId = "";
        String stage = "";
        String revision = "";
    }

    /**
     * Uses customerNote, falling back to note, and appends deliveryNote on a new line unless it is
     * empty or identical.
     */
    static String noteText(Models.Order order) {
        if (order == null) return "";
        String customer = Models.empty(order.customerNote) ? order.note : order.customerNote;
        if (!Models.empty(order.deliveryNote) && !order.deliveryNote.equals(customer)) {
            customer = Models.empty(customer) ? order.deliveryNote : customer + "\n" + order.deliveryNote;
        }
        return customer;
    }

    /**
     * READY and IN_TRANSIT orders are at the handoff stage; any other status, or a null order,
     * gives start.
     */
    static String stageFor(Models.Order order) {
        return order != null && (order.remoteStatus == Models.Status.READY || order.remoteStatus == Models.Status.IN_TRANSIT)
                ? "handoff" : "start";
    }

    static boolean needsAcknowledgement(Models.Order order, String actorId, String stage) {
        // Nothing needs acknowledging when the order is null or when both the visible text and the
        // internal note are empty.
        if (order == null || Models.empty(noteText(order)) && Models.empty(order.internalNote)) return false;
        String actor = actorId == null ? "" : actorId;
        if (!Models.empty(actor) && actor.equals(order.notesActorId)
                && order.noteAcknowledgedStages.contains(stage)) return false;
        // Otherwise look for a local acknowledgement of the current note revision.
        String revision = revision(order);
        for (Acknowledgement acknowledgement : order.noteAcknowledgements) {
            if (acknowledgement.actorId.equals(actor)
                    && acknowledgement.stage.equals(stage)
                    && acknowledgement.revision.equals(revision)) return false;
        }
        return true;
    }

    /**
     * Ignores an empty actor or stage and appends a record without removing earlier ones.
     */
    static void acknowledgeLocal(Models.Order order, String actorId, String stage) {
        if (order == null || Models.empty(actorId) || Models.empty(stage)) return;
        Acknowledgement acknowledgement = new Acknowledgement();
        acknowledgement.actorId = actorId;
        acknowledgement.stage = stage;
        acknowledgement.revision = revision(order);
        order.noteAcknowledgements.add(acknowledgement);
    }

    /**
     * A server revision wins; otherwise the revision is the normalized texts as JSON, so
     * line-ending or surrounding-whitespace changes keep it, while any text edit changes it.
     */
    static String revision(Models.Order order) {
        if (!Models.empty(order.noteRevision)) return order.noteRevision;
        JSONObject parts = new JSONObject();
        JsonKit.put(parts, "customer", normalized(Models.empty(order.customerNote) ? order.note : order.customerNote));
        JsonKit.put(parts, "delivery", normalized(order.deliveryNote));
        JsonKit.put(parts, "internal", normalized(order.internalNote));
        return "text:" + parts.toString();
    }

    private static String normalized(String value) {
        return value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n').trim();
    }
}
