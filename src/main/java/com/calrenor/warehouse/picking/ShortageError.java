/*
 * Maps a server or preflight reason code to a message key, returning an empty string for null or
 * unrecognised codes. Codes thrown by ShortagePreflight, such as goods_shortage_blocked_payment,
 * map here.
 */
package com.calrenor.warehouse.picking;

final class ShortageError {
    private ShortageError() {}

    static String messageKey(String serverReason) {
        if (serverReason == null) return "";
        // Trims the code and strips one leading '[' and one trailing ']', so
        // "[GoodsEditLastActiveLine]" maps the same way as the bare code.
        String code = serverReason.trim().replaceAll("^\\[|\\]$", "");
        switch (code) {
            case "goods_preflight_unavailable": return "goodsPreflightUnavailable";
            case "goods_shortage_blocked_status":
            case "goods_shortage_blocked_finished":
            case "goods_shortage_blocked_refund":
            case "goods_shortage_blocked_status_or_lock":
            case "GoodsEditNotAllowed": return "goodsEditBlocked";
            case "goods_shortage_blocked_payment": return "goodsPaidLocked";
            case "goods_shortage_blocked_fiscal": return "goodsInvoiceLocked";
            case "goods_shortage_blocked_inventory": return "goodsStockLocked";
            case "goods_shortage_blocked_future": return "reservationReadOnly";
            case "GoodsEditMeasuredQuantityLocked": return "goodsMeasuredLocked";
            case "GoodsEditLastActiveLine": return "goodsLastLineLocked";
            default: return "";
        }
    }
}
