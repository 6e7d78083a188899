/*
 * Classifies the result of an order's delivery notification and turns it into a localized message.
 * outcome picks a category from the status, the failure reason and the sent flag. summary maps
 * that category to message keys and inspects the failure reason again when nothing was sent.
 */
package com.calrenor.warehouse.picking;

import java.util.Locale;

final class OrderMailFeedback {
    enum Outcome { ACCEPTED, QUEUED, ALREADY_PROCESSED, NOT_SENT, UNKNOWN }

    /**
     * Checks run in a fixed order: an already-dispatched marker beats emailSent, and a present
     * notification that is neither sent nor in progress is NOT_SENT; e.g. status queued with
     * emailSent false gives QUEUED.
     */
    static Outcome outcome(WebshopApi.DeliveryNotification notification) {
        if (notification == null || !notification.present) return Outcome.UNKNOWN;
        String status = normalized(notification.status);
        String reason = normalized(notification.failureReason);
        if ("already_sent".equals(status) || "mail_already_dispatched".equals(reason)) {
            return Outcome.ALREADY_PROCESSED;
        }
        if (notification.emailSent || "sent".equals(status)) return Outcome.ACCEPTED;
        if ("queued".equals(status) || "pending".equals(status) || "sending".equals(status)) {
            return Outcome.QUEUED;
        }
        return Outcome.NOT_SENT;
    }

    static String summary(String locale, WebshopApi.DeliveryNotification notification) {
        switch (outcome(notification)) {
            case ALREADY_PROCESSED:
                return I18n.t(locale, "orderEmailAlreadyProcessed");
            case ACCEPTED:
                String accepted = I18n.t(locale, "orderEmailAccepted");
                // An accepted mail can still carry a failure reason, shown as a warning line under
                // the accepted text.
                if (notification.failureReason != null && !notification.failureReason.trim().isEmpty()) {
                    accepted += "\n" + I18n.t(locale, "orderEmailAcceptedWarning")
                            .replace("{reason}", notification.failureReason.trim());
                }
                return accepted;
            case QUEUED:
                return I18n.t(locale, "orderEmailQueued");
            case UNKNOWN:
                return I18n.t(locale, "orderEmailUnknown");
            default:
                // Matching uses the lowercased reason, but the text shown to the user is the
                // trimmed original.
                String reason = normalized(notification.failureReason);
                if ("customer_email_missing".equals(reason) || reason.contains("recipient is empty")) {
                    return I18n.t(locale, "orderEmailNoAddress");
                }
                if ("status_unchanged".equals(reason) || "order_status_unchanged".equals(reason)) {
                    return I18n.t(locale, "orderEmailUnchanged");
                }
                if (reason.contains("disabled")) return I18n.t(locale, "orderEmailDisabled");
                if (reason.isEmpty()) {
                    // An empty reason means not requested when the flag is false or the status
                    // says so; otherwise a generic unknown-reason text fills the placeholder.
                    if (!notification.requested || "not_requested".equals(normalized(notification.status))) {
                        return I18n.t(locale, "orderEmailNotRequested");
                    }
                    reason = I18n.t(locale, "unknownReason");
                } else {
                    reason = notification.failureReason.trim();
                }
                return I18n.t(locale, "orderEmailNotSent").replace("{reason}", reason);
        }
    }

    /**
     * Lowercases with a fixed locale, so matching against the lowercase codes does not depend on
     * the device language.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.US);
    }
}
