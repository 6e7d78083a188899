/*
 * Resolves display text for a picking client in three languages. A static initializer fills one
 * ordered map from text keys to three-column rows. t picks the column for a locale and hands back
 * the key itself when no row exists. The status, payment, fulfillment and unit helpers first turn
 * order fields or codes into one of those keys and then call t, so they share the same table and
 * the same locale rule. localizedLabel takes a separate path that never reads the table: it parses
 * a JSON object keyed by language and walks a fixed chain of fallbacks. The table is written only
 * while the class initializes, so every later call just reads it.
 */
package com.calrenor.warehouse.picking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/*
 * Translation table and helpers that turn order status, payment, fulfillment
 * and unit codes into localized labels, and that pick a readable label from a
 * JSON object of translations.
 */
final class I18n {
    /**
     * Maps each text key to a three-element array. Index 0 holds the zh argument, 1 the en
     * argument and 2 the hu argument, matching the indexes that index() returns. Rows keep the
     * order of the put calls below. A key written twice would replace its earlier row but keep its
     * first position, which follows from LinkedHashMap.
     */
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();

    static {
        // Order status labels. The status helpers below reach these rows only through fixed key
        // strings, so renaming a key here means changing the matching string in those helpers;
        // otherwise t returns the raw key as the label.
        put("statusOnlinePaymentPending", "\u5f85\u5728\u7ebf\u652f\u4ed8", "Awaiting online payment", "Online fizet\u00e9sre v\u00e1r");
        put("statusPendingConfirm", "\u5f85\u786e\u8ba4", "Awaiting confirmation", "Meger\u0151s\u00edt\u00e9sre v\u00e1r");
        put("statusConfirmed", "\u5df2\u786e\u8ba4", "Confirmed", "Meger\u0151s\u00edtve");
        put("statusPicking", "\u914d\u8d27\u4e2d", "Picking", "\u00d6sszek\u00e9sz\u00edt\u00e9s alatt");
        // statusReady is the generic label for a ready order whose modes is neither 1 nor 2.
        // statusDeliveryReady and statusPickupReady are chosen by the three-argument status
        // overload for modes 1 and 2.
        put("statusReady", "\u5f85\u53d6\u8d27/\u5f85\u914d\u9001", "Ready", "Elk\u00e9sz\u00fclt");
        put("statusDeliveryReady", "\u5f85\u914d\u9001", "Ready for delivery", "Kisz\u00e1ll\u00edt\u00e1sra k\u00e9sz");
        put("statusPickupReady", "\u5f85\u81ea\u63d0", "Ready for pickup", "\u00c1tv\u00e9telre k\u00e9sz");
        // statusInTransit works the same way: it is the generic label, and the delivery and pickup
        // variants on the next two rows are chosen only when modes is 1 or 2.
        put("statusInTransit", "\u914d\u9001\u4e2d", "In transit", "\u00daton");
        put("statusDeliveryInTransit", "\u914d\u9001\u4e2d", "Out for delivery", "Kisz\u00e1ll\u00edt\u00e1s alatt");
        put("statusPickupInTransit", "\u5f85\u5ba2\u4eba\u53d6\u8d27", "Waiting for pickup", "\u00c1tv\u00e9telre v\u00e1r");
        put("statusCompleted", "\u5df2\u5b8c\u6210", "Completed", "Teljes\u00edtve");
        put("statusCancelled", "\u5df2\u53d6\u6d88", "Cancelled", "T\u00f6r\u00f6lve");
        put("statusDeleted", "\u5df2\u5220\u9664", "Deleted", "Elt\u00e1vol\u00edtva");
        // statusUnknown is what the status helpers return for a null order or for a code that no
        // case matches.
        put("statusUnknown", "\u672a\u77e5\u72b6\u6001", "Unknown status", "Ismeretlen \u00e1llapot");
        // paymentStore is shown when an order carries no payment keys at all. payment() picks the
        // other three rows per key.
        put("paymentStore", "\u5230\u5e97\u652f\u4ed8", "Pay in store", "Fizet\u00e9s az \u00fczletben");
        put("paymentCash", "\u73b0\u91d1", "Cash", "K\u00e9szp\u00e9nz");
        put("paymentCard", "\u94f6\u884c\u5361", "Card", "Bankk\u00e1rtya");
        put("paymentOnline", "\u5728\u7ebf\u652f\u4ed8", "Online payment", "Online fizet\u00e9s");
        // fulfillment() picks fulfillmentPickup only for the exact value "pickup". Every other
        // value, and a null order, gets fulfillmentDelivery.
        put("fulfillmentDelivery", "\u914d\u9001", "Delivery", "Kisz\u00e1ll\u00edt\u00e1s");
        put("fulfillmentPickup", "\u81ea\u63d0", "Pickup", "Szem\u00e9lyes \u00e1tv\u00e9tel");
        // unitPiece stands in for the unit "piece" and for an empty unit. unit() returns any other
        // unit string untranslated, without looking it up here.
        put("unitPiece", "\u4ef6", "pcs", "db");
        put("orderEmailAccepted", "\u5df2\u901a\u77e5\u5ba2\u4eba\uff08\u90ae\u4ef6\u5df2\u53d1\u9001\uff09", "Customer notified (email sent)", "\u00dcgyf\u00e9l \u00e9rtes\u00edtve (e-mail elk\u00fcldve)");
        // The {reason} marker is plain text in every column. t returns it as stored and fills
        // nothing in, so a caller has to replace it after the lookup. For example, t("en",
        // "orderEmailNotSent") gives "Email not sent: {reason}" with the marker still in place.
        put("orderEmailAcceptedWarning", "\u90ae\u4ef6\u670d\u52a1\u63d0\u793a\uff1a{reason}", "Mail service warning: {reason}", "Levelez\u00e9si figyelmeztet\u00e9s: {reason}");
        put("orderEmailAlreadyProcessed", "\u6b64\u524d\u5df2\u901a\u77e5\u8fc7\u5ba2\u4eba", "The customer was already notified", "Az \u00fcgyf\u00e9l m\u00e1r \u00e9rtes\u00edt\u00e9st kapott");
        put("orderEmailQueued", "\u90ae\u4ef6\u5df2\u6392\u961f\u7b49\u5f85\u53d1\u9001", "Email queued for sending", "Az e-mail k\u00fcld\u00e9sre v\u00e1r");
        put("orderEmailUnknown", "\u672a\u6536\u5230\u90ae\u4ef6\u53d1\u9001\u7ed3\u679c", "No email result was returned", "Nem \u00e9rkezett eredm\u00e9ny az e-mailr\u0151l");
        put("orderEmailNoAddress", "\u5ba2\u4eba\u6ca1\u6709\u90ae\u7bb1\uff0c\u672a\u53d1\u9001\u90ae\u4ef6", "No customer email address; nothing sent", "Nincs \u00fcgyf\u00e9l e-mail c\u00edm; nem ment ki lev\u00e9l");
        put("orderEmailUnchanged", "\u72b6\u6001\u672a\u53d8\u5316\uff0c\u672a\u53d1\u9001\u90ae\u4ef6", "Status unchanged; no email sent", "Az \u00e1llapot nem v\u00e1ltozott; nem ment ki lev\u00e9l");
        put("orderEmailDisabled", "\u90ae\u4ef6\u901a\u77e5\u5df2\u5173\u95ed", "Email notifications are turned off", "Az e-mail \u00e9rtes\u00edt\u00e9s ki van kapcsolva");
        put("orderEmailNotRequested", "\u672a\u8981\u6c42\u901a\u77e5\u5ba2\u4eba", "Customer notification was not requested", "\u00dcgyf\u00e9l\u00e9rtes\u00edt\u00e9s nem volt k\u00e9rve");
        put("orderEmailNotSent", "\u90ae\u4ef6\u672a\u53d1\u9001\uff1a{reason}", "Email not sent: {reason}", "Az e-mail nem ment ki: {reason}");
        put("unknownReason", "\u672a\u77e5\u539f\u56e0", "Unknown reason", "Ismeretlen ok");
        // Rows for blocked edits of an order's goods. Each names one lock condition, and none of
        // them takes a placeholder, so t's result can be shown directly.
        put("goodsPreflightUnavailable", "\u6682\u65f6\u65e0\u6cd5\u68c0\u67e5\u7f3a\u8d27\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5", "Shortage check is unavailable; try again later", "A hi\u00e1ny ellen\u0151rz\u00e9se most nem \u00e9rhet\u0151 el; pr\u00f3b\u00e1lja k\u00e9s\u0151bb");
        put("goodsEditBlocked", "\u5f53\u524d\u8ba2\u5355\u72b6\u6001\u4e0d\u5141\u8bb8\u4fee\u6539\u5546\u54c1", "The order's status does not allow editing goods", "A rendel\u00e9s \u00e1llapota nem engedi az \u00e1ru m\u00f3dos\u00edt\u00e1s\u00e1t");
        put("goodsPaidLocked", "\u8ba2\u5355\u5df2\u652f\u4ed8\uff0c\u5546\u54c1\u5df2\u9501\u5b9a", "The order is paid; its goods are locked", "A rendel\u00e9s ki van fizetve; az \u00e1ruk z\u00e1rolva");
        put("goodsInvoiceLocked", "\u5df2\u5f00\u7968\uff0c\u5546\u54c1\u5df2\u9501\u5b9a", "Invoiced; goods are locked", "Sz\u00e1ml\u00e1zva; az \u00e1ruk z\u00e1rolva");
        put("goodsStockLocked", "\u5e93\u5b58\u5df2\u51fa\u5e93\uff0c\u5546\u54c1\u5df2\u9501\u5b9a", "Stock already issued; goods are locked", "A k\u00e9szlet m\u00e1r kiadva; az \u00e1ruk z\u00e1rolva");
        put("reservationReadOnly", "\u9884\u7ea6\u8ba2\u5355\u5c1a\u672a\u5230\u671f\uff0c\u53ea\u80fd\u67e5\u770b", "Future reservation: read only until its day", "El\u0151rendel\u00e9s: a napj\u00e1ig csak megtekinthet\u0151");
        put("goodsMeasuredLocked", "\u5df2\u79f0\u91cd\u7684\u6570\u91cf\u4e0d\u80fd\u4fee\u6539", "A measured quantity cannot be changed", "A m\u00e9rt mennyis\u00e9g nem m\u00f3dos\u00edthat\u00f3");
        put("goodsLastLineLocked", "\u8ba2\u5355\u6700\u540e\u4e00\u4e2a\u5546\u54c1\u4e0d\u80fd\u5220\u9664", "The order's last line cannot be removed", "A rendel\u00e9s utols\u00f3 t\u00e9tele nem t\u00f6r\u00f6lhet\u0151");
        // Short reason texts with a batch prefix. batchReasonTerminal, PickingOrderTerminal and
        // order_terminal carry the same en text, "The order is closed", under different keys, so
        // each of the three must be edited on its own to keep them alike.
        put("batchReasonMissingDetails", "\u8ba2\u5355\u8be6\u60c5\u4e0d\u5b8c\u6574", "Order details are incomplete", "A rendel\u00e9s adatai hi\u00e1nyosak");
        put("batchReasonReadFailed", "\u8bfb\u53d6\u8ba2\u5355\u5931\u8d25", "The order could not be read", "A rendel\u00e9s nem olvashat\u00f3");
        put("batchReasonUnknown", "\u4e0a\u6b21\u5199\u5165\u7ed3\u679c\u672a\u77e5", "The last write has an unknown outcome", "Az utols\u00f3 m\u00f3dos\u00edt\u00e1s eredm\u00e9nye ismeretlen");
        put("batchReasonTerminal", "\u8ba2\u5355\u5df2\u7ed3\u675f", "The order is closed", "A rendel\u00e9s lez\u00e1rult");
        put("batchReasonPayment", "\u7b49\u5f85\u5728\u7ebf\u652f\u4ed8", "Waiting for online payment", "Online fizet\u00e9sre v\u00e1r");
        put("batchNotesNeedReview", "\u5907\u6ce8\u5c1a\u672a\u786e\u8ba4", "Notes not yet acknowledged", "A megjegyz\u00e9sek nincsenek nyugt\u00e1zva");
        put("batchReasonUnpicked", "\u8fd8\u6709\u5546\u54c1\u672a\u914d\u8d27", "Some lines are not picked", "Vannak \u00f6ssze nem szedett t\u00e9telek");
        put("batchReasonWeight", "\u8fd8\u6709\u5546\u54c1\u672a\u79f0\u91cd", "Some lines are not weighed", "Vannak lem\u00e9r\u00e9s n\u00e9lk\u00fcli t\u00e9telek");
        put("batchReasonShortage", "\u6709\u7f3a\u8d27\u5546\u54c1", "Some lines are short", "Vannak hi\u00e1nyz\u00f3 t\u00e9telek");
        put("batchReasonReview", "\u914d\u8d27\u5c1a\u672a\u5ba1\u6838", "Picking not yet reviewed", "Az \u00f6sszek\u00e9sz\u00edt\u00e9s nincs ellen\u0151rizve");
        put("batchReasonPermission", "\u65e0\u6743\u8fdb\u884c\u6b64\u64cd\u4f5c", "Not allowed for this account", "Ennek a fi\u00f3knak nem enged\u00e9lyezett");
        // Keys in this table mix snake_case, camelCase and PascalCase. t compares them exactly, so
        // a code must match its row letter for letter, or the code itself is what the user sees.
        put("write_outcome_unknown", "\u4e0a\u6b21\u63d0\u4ea4\u7ed3\u679c\u672a\u77e5\uff0c\u8bf7\u5148\u91cd\u8bd5", "The last write has an unknown outcome; retry it first", "Az utols\u00f3 m\u00f3dos\u00edt\u00e1s eredm\u00e9nye ismeretlen; el\u0151bb ism\u00e9telje meg");
        put("write_needs_refresh", "\u8ba2\u5355\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0\u540e\u518d\u8bd5", "The order changed; refresh and try again", "A rendel\u00e9s megv\u00e1ltozott; friss\u00edtsen \u00e9s pr\u00f3b\u00e1lja \u00fajra");
        put("local_work_review_required", "\u672c\u5730\u914d\u8d27\u9700\u8981\u5148\u6838\u5bf9", "Local picking work needs review first", "A helyi \u00f6sszek\u00e9sz\u00edt\u00e9st el\u0151bb ellen\u0151rizni kell");
        // PascalCase Picking keys such as PickingUnitInvalid sit beside snake_case ones. t does
        // not normalise case or separators, so PickingOrderStale and order_changed are unrelated
        // rows with their own texts.
        put("PickingUnitInvalid", "\u5355\u4f4d\u65e0\u6548", "Invalid unit", "\u00c9rv\u00e9nytelen m\u00e9rt\u00e9kegys\u00e9g");
        put("PickingInputInvalid", "\u8f93\u5165\u65e0\u6548", "Invalid input", "\u00c9rv\u00e9nytelen bevitel");
        put("PickingReviewIncomplete", "\u914d\u8d27\u5c1a\u672a\u5b8c\u6210", "Picking is not complete", "Az \u00f6sszek\u00e9sz\u00edt\u00e9s nincs k\u00e9sz");
        put("PickingLineStale", "\u5546\u54c1\u884c\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0", "The line changed; refresh", "A t\u00e9tel megv\u00e1ltozott; friss\u00edtsen");
        put("PickingOrderStale", "\u8ba2\u5355\u5df2\u53d8\u5316\uff0c\u8bf7\u5237\u65b0", "The order changed; refresh", "A rendel\u00e9s megv\u00e1ltozott; friss\u00edtsen");
        put("PickingOrderTerminal", "\u8ba2\u5355\u5df2\u7ed3\u675f", "The order is closed", "A rendel\u00e9s lez\u00e1rult");
        put("PickingActionNotAllowed", "\u5f53\u524d\u72b6\u6001\u4e0d\u5141\u8bb8\u6b64\u64cd\u4f5c", "This action is not allowed now", "Ez a m\u0171velet most nem enged\u00e9lyezett");
        put("PickingReturnReasonRequired", "\u8bf7\u586b\u5199\u539f\u56e0", "Enter a reason", "Adjon meg indokot");
        put("PickingReturnReasonTooLong", "\u539f\u56e0\u592a\u957f", "The reason is too long", "Az indok t\u00fal hossz\u00fa");
        put("DeliveryReservationNotDue", "\u9884\u7ea6\u65e5\u671f\u672a\u5230", "The reservation is not due yet", "Az el\u0151rendel\u00e9s m\u00e9g nem esed\u00e9kes");
        put("order_read_only", "\u8ba2\u5355\u53ea\u8bfb", "The order is read only", "A rendel\u00e9s csak olvashat\u00f3");
        put("item_edit_not_allowed", "\u5f53\u524d\u4e0d\u5141\u8bb8\u4fee\u6539\u5546\u54c1", "Editing lines is not allowed now", "A t\u00e9telek most nem m\u00f3dos\u00edthat\u00f3k");
        put("weight_edit_not_allowed", "\u5f53\u524d\u4e0d\u5141\u8bb8\u4fee\u6539\u91cd\u91cf", "Editing weights is not allowed now", "A s\u00falyok most nem m\u00f3dos\u00edthat\u00f3k");
        put("order_missing", "\u8ba2\u5355\u4e0d\u5b58\u5728", "The order does not exist", "A rendel\u00e9s nem l\u00e9tezik");
        put("read_scope_changed", "\u767b\u5f55\u8eab\u4efd\u5df2\u53d8\u5316", "The login changed", "A bejelentkez\u00e9s megv\u00e1ltozott");
        put("cancelled", "\u5df2\u53d6\u6d88", "Cancelled", "Megszak\u00edtva");
        put("requestTimeout", "\u8bf7\u6c42\u8d85\u65f6", "The request timed out", "Id\u0151t\u00fall\u00e9p\u00e9s");
        put("networkUnavailable", "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668", "Cannot reach the server", "A szerver nem \u00e9rhet\u0151 el");
        put("sessionExpired", "\u767b\u5f55\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55", "The session expired; log in again", "A munkamenet lej\u00e1rt; jelentkezzen be \u00fajra");
        // From here on, several keys are whole English sentences. When such a sentence is passed
        // to t, its row replaces it, and a sentence without a row comes back unchanged because t
        // returns the key. In this first row the en column differs from the key. In the rows up to
        // the login labels the en column repeats the key, so English output is the same whether or
        // not the row is found.
        put("Failed to get login validation token", "\u65e0\u6cd5\u83b7\u53d6\u767b\u5f55\u9a8c\u8bc1\u7801", "Could not get the login token", "Nem siker\u00fclt bejelentkez\u00e9si tokent k\u00e9rni");
        put("User does not exist", "\u7528\u6237\u4e0d\u5b58\u5728", "User does not exist", "A felhaszn\u00e1l\u00f3 nem l\u00e9tezik");
        put("Account is disabled", "\u8d26\u53f7\u5df2\u505c\u7528", "Account is disabled", "A fi\u00f3k le van tiltva");
        put("Account or password is incorrect", "\u8d26\u53f7\u6216\u5bc6\u7801\u9519\u8bef", "Account or password is incorrect", "Hib\u00e1s fi\u00f3k vagy jelsz\u00f3");
        put("Parameter validation failed", "\u53c2\u6570\u6821\u9a8c\u5931\u8d25", "Parameter validation failed", "Hib\u00e1s param\u00e9terek");
        put("Device code does not match the account binding", "\u8bbe\u5907\u4e0e\u8d26\u53f7\u7ed1\u5b9a\u4e0d\u7b26", "Device code does not match the account binding", "Az eszk\u00f6z nem egyezik a fi\u00f3khoz k\u00f6t\u00f6ttel");
        put("Login failed", "\u767b\u5f55\u5931\u8d25", "Login failed", "Sikertelen bejelentkez\u00e9s");
        put("This account is not a picking account", "\u6b64\u8d26\u53f7\u4e0d\u662f\u914d\u8d27\u8d26\u53f7", "This account is not a picking account", "Ez nem \u00f6sszek\u00e9sz\u00edt\u0151i fi\u00f3k");
        // Screen labels for login and the workbench. They hold no placeholders and are fetched
        // only by key through t.
        put("loginTitle", "\u914d\u8d27\u767b\u5f55", "Picker login", "\u00d6sszek\u00e9sz\u00edt\u0151 bel\u00e9p\u00e9s");
        put("account", "\u8d26\u53f7", "Account", "Fi\u00f3k");
        put("password", "\u5bc6\u7801", "Password", "Jelsz\u00f3");
        put("serverUrl", "\u670d\u52a1\u5668\u5730\u5740", "Server URL", "Szerver c\u00edme");
        put("rememberLogin", "\u8bb0\u4f4f\u767b\u5f55", "Remember me", "Eml\u00e9kezzen r\u00e1m");
        put("login", "\u767b\u5f55", "Log in", "Bel\u00e9p\u00e9s");
        put("loginFieldsRequired", "\u8bf7\u586b\u5199\u8d26\u53f7\u3001\u5bc6\u7801\u548c\u670d\u52a1\u5668\u5730\u5740", "Enter the account, password and server URL", "Adja meg a fi\u00f3kot, a jelsz\u00f3t \u00e9s a szerver c\u00edm\u00e9t");
        put("homeTitle", "\u914d\u8d27\u5de5\u4f5c\u53f0", "Picking workbench", "\u00d6sszek\u00e9sz\u00edt\u0151 pult");
        put("loggedInAs", "\u5f53\u524d\u8d26\u53f7", "Logged in as", "Bejelentkezve:");
        put("logout", "\u9000\u51fa\u767b\u5f55", "Log out", "Kil\u00e9p\u00e9s");
        // confirm holds the same text in the en and hu columns. index() still reads each column on
        // its own, so changing one column leaves the other as it is.
        put("confirm", "\u786e\u5b9a", "OK", "OK");
        put("cancel", "\u53d6\u6d88", "Cancel", "M\u00e9gse");
        // PickingPaymentPending, batchReasonPayment and statusOnlinePaymentPending carry related
        // English wording under three keys, so editing one text leaves the other two unchanged.
        put("PickingPaymentPending", "\u7b49\u5f85\u5728\u7ebf\u652f\u4ed8\u5b8c\u6210", "Waiting for the online payment", "Online fizet\u00e9sre v\u00e1r");
        put("workflow_api_unavailable", "\u6b64\u8ba2\u5355\u4e0d\u652f\u6301\u8be5\u64cd\u4f5c", "This order does not support the action", "Ez a rendel\u00e9s nem t\u00e1mogatja a m\u0171veletet");
        put("order_terminal", "\u8ba2\u5355\u5df2\u7ed3\u675f", "The order is closed", "A rendel\u00e9s lez\u00e1rult");
        put("read_cancelled", "\u5df2\u53d6\u6d88\u8bfb\u53d6", "The read was cancelled", "Az olvas\u00e1s megszakadt");
        // completedOrders, completed and statusCompleted are separate rows. status() only ever
        // reads statusCompleted, so editing the others does not change status labels.
        put("completedOrders", "\u5df2\u5b8c\u6210\u8ba2\u5355", "Completed orders", "Teljes\u00edtett rendel\u00e9sek");
        put("workbench", "\u5de5\u4f5c\u53f0", "Workbench", "Munkapult");
        put("pending", "\u5f85\u5904\u7406", "Pending", "F\u00fcgg\u0151ben");
        put("active", "\u8fdb\u884c\u4e2d", "Active", "Folyamatban");
        put("completed", "\u5df2\u5b8c\u6210", "Completed", "Teljes\u00edtve");
        put("cancelledOrders", "\u5df2\u53d6\u6d88", "Cancelled", "T\u00f6r\u00f6lve");
        put("statusCounts", "\u5404\u72b6\u6001\u8ba2\u5355", "Orders by status", "Rendel\u00e9sek \u00e1llapot szerint");
        put("futureReservations", "\u9884\u7ea6\u8ba2\u5355", "Future reservations", "El\u0151rendel\u00e9sek");
        put("search", "\u641c\u7d22", "Search", "Keres\u00e9s");
        put("orderNumber", "\u8ba2\u5355\u53f7", "Order number", "Rendel\u00e9ssz\u00e1m");
        put("allModes", "\u5168\u90e8", "All", "Mind");
        // The group_ keys share a prefix with the suffixes normal, future and all. A key built
        // from another suffix finds no row, and t returns it as typed.
        put("group_normal", "\u5f53\u524d", "Current", "Aktu\u00e1lis");
        put("group_future", "\u9884\u7ea6", "Future", "J\u00f6v\u0151beli");
        put("group_all", "\u5168\u90e8\u65e5\u671f", "All dates", "Minden nap");
        put("previousPage", "\u4e0a\u4e00\u9875", "Previous", "El\u0151z\u0151");
        put("nextPage", "\u4e0b\u4e00\u9875", "Next", "K\u00f6vetkez\u0151");
        put("page", "\u9875", "Page", "Oldal");
        put("noOrders", "\u6ca1\u6709\u8ba2\u5355", "No orders", "Nincs rendel\u00e9s");
        put("progress", "\u8fdb\u5ea6", "Progress", "K\u00e9sz\u00fclts\u00e9g");
        put("back", "\u8fd4\u56de", "Back", "Vissza");
        put("retry", "\u91cd\u8bd5", "Retry", "\u00dajra");
        put("newOrders", "\u65b0\u8ba2\u5355", "New orders", "\u00daj rendel\u00e9sek");
        put("orderDetail", "\u8ba2\u5355\u8be6\u60c5", "Order", "Rendel\u00e9s");
        // From draftConflict onward, the rows describe why a local draft could not be applied or
        // read. Like every row, they are reached only by their exact key.
        put("draftConflict", "\u672c\u5730\u8349\u7a3f\u4e0e\u670d\u52a1\u5668\u4e0d\u4e00\u81f4\uff0c\u672a\u5e94\u7528", "The local draft conflicts with the server and was not applied", "A helyi piszkozat \u00fctk\u00f6zik a szerverrel, nem lett alkalmazva");
        put("order_changed", "\u8ba2\u5355\u5df2\u53d8\u66f4", "The order changed", "A rendel\u00e9s megv\u00e1ltozott");
        put("permission_scope_changed", "\u6743\u9650\u8303\u56f4\u5df2\u53d8\u5316", "The permission scope changed", "A jogosults\u00e1g megv\u00e1ltozott");
        put("order_revision_changed", "\u8ba2\u5355\u7248\u672c\u5df2\u53d8\u5316", "The order revision changed", "A rendel\u00e9s verzi\u00f3ja megv\u00e1ltozott");
        put("order_lines_changed", "\u8ba2\u5355\u5546\u54c1\u5df2\u53d8\u5316", "The order's lines changed", "A rendel\u00e9s t\u00e9telei megv\u00e1ltoztak");
        put("order_line_missing", "\u5546\u54c1\u884c\u5df2\u4e0d\u5b58\u5728", "A line no longer exists", "Egy t\u00e9tel m\u00e1r nem l\u00e9tezik");
        put("order_line_revision_changed", "\u5546\u54c1\u884c\u7248\u672c\u5df2\u53d8\u5316", "A line's revision changed", "Egy t\u00e9tel verzi\u00f3ja megv\u00e1ltozott");
        put("picking_evidence_changed", "\u914d\u8d27\u8bb0\u5f55\u5df2\u53d8\u5316", "The picking record changed", "Az \u00f6sszek\u00e9sz\u00edt\u00e9si adatok megv\u00e1ltoztak");
        put("draft_unreadable", "\u672c\u5730\u8349\u7a3f\u65e0\u6cd5\u8bfb\u53d6", "The local draft cannot be read", "A helyi piszkozat nem olvashat\u00f3");
        put("claimedBy", "\u914d\u8d27\u4eba", "Picked by", "\u00d6sszek\u00e9sz\u00edt\u0151:");
        put("amount", "\u91d1\u989d", "Amount", "\u00d6sszeg");
        put("balanceDue", "\u5f85\u6536", "Balance due", "Fizetend\u0151");
        put("refundDue", "\u5f85\u9000", "Refund due", "Visszat\u00e9r\u00edtend\u0151");
        put("notes", "\u5907\u6ce8", "Notes", "Megjegyz\u00e9s");
        put("internalNote", "\u5185\u90e8\u5907\u6ce8", "Internal note", "Bels\u0151 megjegyz\u00e9s");
        put("acknowledgeNotes", "\u6211\u5df2\u9605\u8bfb\u5907\u6ce8", "I have read the notes", "Elolvastam a megjegyz\u00e9seket");
        put("scanHint", "\u626b\u63cf\u6216\u8f93\u5165\u6761\u7801", "Scan or type a barcode", "Vonalk\u00f3d beolvas\u00e1sa vagy be\u00edr\u00e1sa");
        put("startPicking", "\u5f00\u59cb\u914d\u8d27", "Start picking", "\u00d6sszek\u00e9sz\u00edt\u00e9s ind\u00edt\u00e1sa");
        put("stopPicking", "\u505c\u6b62\u914d\u8d27", "Stop picking", "\u00d6sszek\u00e9sz\u00edt\u00e9s le\u00e1ll\u00edt\u00e1sa");
        put("saveDraft", "\u4fdd\u5b58\u914d\u8d27", "Save picking", "\u00d6sszek\u00e9sz\u00edt\u00e9s ment\u00e9se");
        put("commitPicking", "\u63d0\u4ea4\u672c\u5730\u914d\u8d27", "Commit local picking", "Helyi \u00f6sszek\u00e9sz\u00edt\u00e9s bek\u00fcld\u00e9se");
        put("submitReview", "\u63d0\u4ea4\u5ba1\u6838", "Submit for review", "Ellen\u0151rz\u00e9sre k\u00fcld\u00e9s");
        put("markReady", "\u914d\u8d27\u5b8c\u6210", "Mark ready", "Elk\u00e9sz\u00fcltnek jel\u00f6l");
        put("reopenPicking", "\u9000\u56de\u91cd\u65b0\u914d\u8d27", "Reopen for picking", "\u00dajranyit\u00e1s \u00f6sszek\u00e9sz\u00edt\u00e9sre");
        put("reason", "\u539f\u56e0", "Reason", "Indok");
        put("deleted", "\u5df2\u5220\u9664", "deleted", "t\u00f6r\u00f6lve");
        put("picked", "\u5df2\u914d", "Picked", "\u00d6sszeszedve");
        put("short", "\u7f3a\u8d27", "short", "hi\u00e1ny");
        put("setPicked", "\u8bbe\u7f6e\u5df2\u914d\u6570\u91cf", "Set picked quantity", "\u00d6sszeszedett mennyis\u00e9g");
        put("quantity", "\u6570\u91cf", "Quantity", "Mennyis\u00e9g");
        put("changeOrdered", "\u4fee\u6539\u8ba2\u8d2d\u6570\u91cf", "Change ordered quantity", "Rendelt mennyis\u00e9g m\u00f3dos\u00edt\u00e1sa");
        put("lineAlreadyPicked", "\u8be5\u5546\u54c1\u5df2\u914d\u9f50", "This line is already picked", "Ez a t\u00e9tel m\u00e1r \u00f6ssze van szedve");
        put("scanNoMatch", "\u8ba2\u5355\u4e2d\u6ca1\u6709\u6b64\u6761\u7801", "No line matches this code", "Nincs ilyen vonalk\u00f3d\u00fa t\u00e9tel");
        // "Invalid item quantity" is another sentence key. Its en column, "Invalid quantity",
        // differs from the key, so English output changes when this row is found.
        put("Invalid item quantity", "\u6570\u91cf\u65e0\u6548", "Invalid quantity", "\u00c9rv\u00e9nytelen mennyis\u00e9g");
        put("local_batch_upgrade_required", "\u6b64\u8ba2\u5355\u4e0d\u652f\u6301\u672c\u5730\u6279\u91cf\u63d0\u4ea4", "This order does not support a local batch", "Ez a rendel\u00e9s nem t\u00e1mogatja a helyi bek\u00fcld\u00e9st");
        put("local_draft_write_failed", "\u65e0\u6cd5\u4fdd\u5b58\u672c\u5730\u8349\u7a3f", "The local draft could not be saved", "A helyi piszkozat nem menthet\u0151");
        put("order_line_id_missing", "\u5546\u54c1\u884c\u7f3a\u5c11\u7f16\u53f7", "The line has no id", "A t\u00e9telnek nincs azonos\u00edt\u00f3ja");
        put("settings", "\u8bbe\u7f6e", "Settings", "Be\u00e1ll\u00edt\u00e1sok");
        put("language", "\u8bed\u8a00", "Language", "Nyelv");
        put("scanSound", "\u626b\u63cf\u63d0\u793a\u97f3", "Scan sound", "Szkennel\u00e9si hang");
        // The percent sign in scanVolume is literal text. Nothing in this class formats these
        // strings, so t never treats it as a format marker.
        put("scanVolume", "\u97f3\u91cf\uff08%\uff09", "Volume (%)", "Hanger\u0151 (%)");
        put("successSound", "\u6210\u529f\u63d0\u793a\u97f3", "Success sound", "Sikeres beolvas\u00e1s hangja");
        put("failureSound", "\u5931\u8d25\u63d0\u793a\u97f3", "Failure sound", "Hiba hangja");
        put("builtInSound", "\u5185\u7f6e", "Built-in", "Be\u00e9p\u00edtett");
        put("useBuiltInSound", "\u6062\u590d\u5185\u7f6e\u63d0\u793a\u97f3", "Use the built-in sound", "Be\u00e9p\u00edtett hang haszn\u00e1lata");
        put("noSoundPicker", "\u6b64\u8bbe\u5907\u6ca1\u6709\u63d0\u793a\u97f3\u9009\u62e9\u5668", "This device has no sound picker", "Ezen az eszk\u00f6z\u00f6n nincs hangv\u00e1laszt\u00f3");
        put("keyboardOnOpen", "\u6253\u5f00\u8ba2\u5355\u65f6\u663e\u793a\u952e\u76d8", "Show the keyboard when an order opens", "Billenty\u0171zet a rendel\u00e9s megnyit\u00e1sakor");
        put("orderPolling", "\u81ea\u52a8\u68c0\u67e5\u65b0\u8ba2\u5355", "Check for new orders", "\u00daj rendel\u00e9sek figyel\u00e9se");
        put("completionAlerts", "\u8ba2\u5355\u5b8c\u6210\u63d0\u9192", "Completion alerts", "Teljes\u00edt\u00e9si \u00e9rtes\u00edt\u00e9sek");
        put("allCategories", "\u5168\u90e8\u5206\u7c7b", "All categories", "Minden kateg\u00f3ria");
        put("alertCategories", "\u63d0\u9192\u7684\u5546\u54c1\u5206\u7c7b", "Alert on goods in these categories", "\u00c9rtes\u00edt\u00e9s ezekben a kateg\u00f3ri\u00e1kban");
        put("ordersCompleted", "\u8ba2\u5355\u5df2\u5b8c\u6210", "Orders completed", "Teljes\u00edtett rendel\u00e9sek");
        put("dailySummary", "\u6bcf\u65e5\u6c47\u603b", "Daily summary", "Napi \u00f6sszes\u00edt\u0151");
        put("deliveryRoutes", "\u914d\u9001\u8def\u7ebf", "Delivery routes", "Sz\u00e1ll\u00edt\u00e1si \u00fatvonalak");
        // The date hint rows put the YYYY-MM-DD pattern inside the text of the first two columns.
        // No date parsing or checking happens in this class.
        put("dateFrom", "\u5f00\u59cb\u65e5\u671f (YYYY-MM-DD)", "From (YYYY-MM-DD)", "Ett\u0151l (\u00c9\u00c9\u00c9\u00c9-HH-NN)");
        put("dateTo", "\u7ed3\u675f\u65e5\u671f (YYYY-MM-DD)", "To (YYYY-MM-DD)", "Eddig (\u00c9\u00c9\u00c9\u00c9-HH-NN)");
        put("showSummary", "\u67e5\u8be2", "Show", "Mutasd");
        put("summaryCount", "\u5b8c\u6210\u8ba2\u5355\u6570", "Completed orders", "Teljes\u00edtett rendel\u00e9sek");
        put("bucketTotal", "\u5408\u8ba1", "Total", "\u00d6sszesen");
        put("bucketUnclassified", "\u672a\u5206\u7c7b", "Unclassified", "Besorolatlan");
        put("asOf", "\u622a\u81f3", "As of", "Friss\u00edtve");
        put("summaryTruncated", "\u4ec5\u663e\u793a\u90e8\u5206\u8ba2\u5355", "Only some of the orders are listed", "Csak a rendel\u00e9sek egy r\u00e9sze l\u00e1tszik");
        put("summaryIncomplete", "\u90e8\u5206\u8ba2\u5355\u7f3a\u5c11\u5b8c\u6210\u65f6\u95f4\uff0c\u5408\u8ba1\u53ef\u80fd\u4e0d\u5b8c\u6574", "Some orders lack a completion time; the totals may be incomplete", "N\u00e9h\u00e1ny rendel\u00e9sn\u00e9l hi\u00e1nyzik a teljes\u00edt\u00e9s ideje; az \u00f6sszegek hi\u00e1nyosak lehetnek");
        // These three date-range sentences are keys as they stand. t turns exactly these messages
        // into the localized text and leaves any other wording untouched.
        put("Invalid business date range", "\u65e5\u671f\u8303\u56f4\u65e0\u6548\uff1a\u8bf7\u586b\u5199\u4e24\u4e2a\u65e5\u671f\uff0c\u4e14\u5f00\u59cb\u4e0d\u665a\u4e8e\u7ed3\u675f", "Invalid date range: give both dates, the first not after the second", "\u00c9rv\u00e9nytelen id\u0151szak: adja meg mindk\u00e9t d\u00e1tumot, az els\u0151 ne legyen k\u00e9s\u0151bbi a m\u00e1sodikn\u00e1l");
        put("Future business date is not available", "\u4e0d\u80fd\u67e5\u8be2\u672a\u6765\u7684\u65e5\u671f", "A future date cannot be shown", "J\u00f6v\u0151beli d\u00e1tum nem k\u00e9rdezhet\u0151 le");
        put("Invalid business date", "\u65e5\u671f\u65e0\u6548\uff08\u683c\u5f0f YYYY-MM-DD\uff09", "Not a valid date (YYYY-MM-DD)", "\u00c9rv\u00e9nytelen d\u00e1tum (\u00c9\u00c9\u00c9\u00c9-HH-NN)");
        put("Daily summary range contract mismatch", "\u670d\u52a1\u5668\u8fd4\u56de\u7684\u6c47\u603b\u4e0e\u6240\u9009\u65e5\u671f\u4e0d\u7b26", "The server's summary does not match the chosen dates", "A szerver \u00f6sszes\u00edt\u0151je nem egyezik a v\u00e1lasztott d\u00e1tumokkal");
        put("Daily summary bucket contract mismatch", "\u670d\u52a1\u5668\u8fd4\u56de\u7684\u6c47\u603b\u4e0d\u5b8c\u6574", "The server's summary is incomplete", "A szerver \u00f6sszes\u00edt\u0151je hi\u00e1nyos");
        put("setUpScanner", "\u8bbe\u7f6e\u626b\u63cf\u5668", "Set up scanner", "Szkenner be\u00e1ll\u00edt\u00e1sa");
        // The dwStep_ keys below end in BARCODE, INTENT and KEYSTROKE in upper case. t matches
        // that case exactly, so "dwStep_barcode" would find no row.
        put("dwVersion", "DataWedge \u7248\u672c", "DataWedge version", "DataWedge verzi\u00f3");
        put("dwProfileFound", "\u914d\u7f6e\u5df2\u5b58\u5728\uff0c\u5c06\u66f4\u65b0", "profile exists; it will be updated", "a profil l\u00e9tezik; friss\u00fcl");
        put("dwProfileMissing", "\u914d\u7f6e\u4e0d\u5b58\u5728\uff0c\u5c06\u521b\u5efa", "profile missing; it will be created", "a profil hi\u00e1nyzik; l\u00e9trej\u00f6n");
        put("dwProfileKept", "\u6b64\u914d\u7f6e\u4e0d\u80fd\u4fee\u6539", "this profile is not changed", "ez a profil nem m\u00f3dosul");
        put("dwStep_BARCODE", "\u6761\u7801\u8f93\u5165", "Barcode input", "Vonalk\u00f3d-bemenet");
        put("dwStep_INTENT", "Intent \u8f93\u51fa", "Intent output", "Intent-kimenet");
        put("dwStep_KEYSTROKE", "\u6309\u952e\u8f93\u51fa\uff08\u5173\u95ed\uff09", "Keystroke output (off)", "Billenty\u0171-kimenet (ki)");
        put("dwStepDone", "\u5b8c\u6210", "done", "k\u00e9sz");
        put("dwStepFailed", "\u5931\u8d25", "failed", "sikertelen");
        put("dwActive", "\u5f53\u524d\u914d\u7f6e", "Active profile", "Akt\u00edv profil");
        put("dwReady", "\u626b\u63cf\u5668\u5df2\u5c31\u7eea", "the scanner is ready", "a szkenner k\u00e9sz");
        put("dwNotActive", "\u8be5\u914d\u7f6e\u672a\u751f\u6548\uff0c\u8bf7\u68c0\u67e5 DataWedge", "not this app's profile; check DataWedge", "nem az alkalmaz\u00e1s profilja; ellen\u0151rizze a DataWedge-et");
        put("dwNoAnswer", "DataWedge \u65e0\u54cd\u5e94", "DataWedge did not answer", "A DataWedge nem v\u00e1laszolt");
        put("partlyShort", "\u90e8\u5206\u7f3a\u8d27\uff08\u4fdd\u7559\u5df2\u914d\u6570\u91cf\uff09", "Partly short (keep picked)", "R\u00e9szben hi\u00e1nyzik (a szedett marad)");
        put("markShort", "\u7f3a\u8d27", "Out of stock", "Hi\u00e1nyzik");
        put("restoreLine", "\u6062\u590d\u5546\u54c1", "Restore line", "T\u00e9tel vissza\u00e1ll\u00edt\u00e1sa");
        put("weighed", "\u5df2\u79f0\u91cd", "Weighed", "Lem\u00e9rve");
        put("remove", "\u5220\u9664", "Remove", "T\u00f6rl\u00e9s");
        put("addWeight", "\u6dfb\u52a0\u79f0\u91cd", "Add weight", "S\u00faly hozz\u00e1ad\u00e1sa");
        put("completeMeasurement", "\u79f0\u91cd\u5b8c\u6210", "Weighing complete", "M\u00e9r\u00e9s k\u00e9sz");
        put("weight", "\u91cd\u91cf", "Weight", "S\u00faly");
        put("addGoods", "\u6dfb\u52a0\u5546\u54c1", "Add goods", "\u00c1ru hozz\u00e1ad\u00e1sa");
        // Two more sentence keys. "No backend product found for this barcode" gets an en text that
        // differs from the key, while "Missing barcode or SKU" keeps its key text in English.
        put("No backend product found for this barcode", "\u5546\u5e97\u91cc\u6ca1\u6709\u6b64\u6761\u7801\u7684\u5546\u54c1", "The shop has no goods with this code", "Az \u00fczletben nincs ilyen k\u00f3d\u00fa \u00e1ru");
        put("Missing barcode or SKU", "\u7f3a\u5c11\u6761\u7801\u6216\u5546\u54c1\u7f16\u53f7", "Missing barcode or SKU", "Hi\u00e1nyz\u00f3 vonalk\u00f3d vagy cikksz\u00e1m");
        put("weight_write_outcome_unknown", "\u4e0a\u6b21\u79f0\u91cd\u7684\u7ed3\u679c\u672a\u77e5\uff0c\u8bf7\u5148\u91cd\u8bd5", "The last weighing has an unknown outcome; retry it first", "Az utols\u00f3 m\u00e9r\u00e9s eredm\u00e9nye ismeretlen; el\u0151bb ism\u00e9telje meg");
        put("restoreItemUnavailable", "\u6b64\u5546\u54c1\u65e0\u6cd5\u6062\u590d", "This line cannot be restored", "Ez a t\u00e9tel nem \u00e1ll\u00edthat\u00f3 vissza");
        put("add_journal_invalid", "\u6dfb\u52a0\u8bb0\u5f55\u65e0\u6548", "The add record is invalid", "A hozz\u00e1ad\u00e1si napl\u00f3 \u00e9rv\u00e9nytelen");
        put("add_journal_digest_unavailable", "\u6dfb\u52a0\u8bb0\u5f55\u65e0\u6cd5\u6821\u9a8c", "The add record cannot be verified", "A hozz\u00e1ad\u00e1si napl\u00f3 nem ellen\u0151rizhet\u0151");
        put("PickingNotesUnacknowledged", "\u8bf7\u5148\u786e\u8ba4\u5df2\u9605\u8bfb\u5907\u6ce8", "Acknowledge the notes first", "El\u0151bb nyugt\u00e1zza a megjegyz\u00e9seket");
        put("PickingNotesChanged", "\u5907\u6ce8\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9605\u8bfb", "The notes changed; read them again", "A megjegyz\u00e9sek megv\u00e1ltoztak; olvassa el \u00fajra");
        put("PickingIdempotencyConflict", "\u91cd\u590d\u7684\u8bf7\u6c42\u5185\u5bb9\u4e0d\u4e00\u81f4", "The repeated request differs", "Az ism\u00e9telt k\u00e9r\u00e9s elt\u00e9r");
        // Recovery screen labels. keepLocal and takeServer are the two per-line choices that the
        // choice_required text asks the user to make.
        put("recoverDraft", "\u6062\u590d\u8349\u7a3f", "Recover draft", "Piszkozat helyre\u00e1ll\u00edt\u00e1sa");
        put("draftRecovery", "\u8349\u7a3f\u6062\u590d", "Draft recovery", "Piszkozat-helyre\u00e1ll\u00edt\u00e1s");
        put("applyRecovery", "\u6309\u6240\u9009\u6062\u590d", "Recover", "Helyre\u00e1ll\u00edt\u00e1s");
        put("discardDraft", "\u4e22\u5f03\u8349\u7a3f", "Discard draft", "Piszkozat elvet\u00e9se");
        put("keepLocal", "\u4fdd\u7559\u672c\u5730", "Keep local", "Helyi megtart\u00e1sa");
        put("takeServer", "\u91c7\u7528\u670d\u52a1\u5668", "Take server", "Szerver \u00e9rt\u00e9ke");
        put("recoveryBlocked", "\u65e0\u6cd5\u6062\u590d", "Recovery is blocked", "A helyre\u00e1ll\u00edt\u00e1s nem lehets\u00e9ges");
        put("recoveryFailed", "\u6062\u590d\u5931\u8d25", "Recovery failed", "A helyre\u00e1ll\u00edt\u00e1s sikertelen");
        // Recovery codes in snake_case. When a recovery code has no row, t shows the code itself
        // rather than failing.
        put("choice_required", "\u8bf7\u4e3a\u6bcf\u4e00\u884c\u9009\u62e9\u672c\u5730\u6216\u670d\u52a1\u5668", "Choose local or server for each line", "Minden t\u00e9teln\u00e9l v\u00e1lasszon helyi vagy szerver \u00e9rt\u00e9ket");
        put("local_not_allowed", "\u6b64\u884c\u4e0d\u80fd\u4fdd\u7559\u672c\u5730\u6570\u636e", "This line cannot keep the local value", "Enn\u00e9l a t\u00e9teln\u00e9l a helyi \u00e9rt\u00e9k nem tarthat\u00f3 meg");
        put("recovery_changed", "\u8349\u7a3f\u6216\u8ba2\u5355\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u6062\u590d", "The draft or the order changed; recover again", "A piszkozat vagy a rendel\u00e9s megv\u00e1ltozott; kezdje \u00fajra");
        put("archive_failed", "\u65e0\u6cd5\u4fdd\u5b58\u6062\u590d\u7ed3\u679c", "The recovery could not be saved", "A helyre\u00e1ll\u00edt\u00e1s nem menthet\u0151");
        put("unchanged_line", "\u6b64\u884c\u672a\u53d8\u5316", "Line unchanged", "A t\u00e9tel nem v\u00e1ltozott");
        put("unchanged_line_review", "\u6b64\u884c\u672a\u53d8\u5316\uff0c\u8bf7\u786e\u8ba4", "Line unchanged; check it", "A t\u00e9tel nem v\u00e1ltozott; ellen\u0151rizze");
        put("already_saved", "\u670d\u52a1\u5668\u5df2\u4fdd\u5b58", "Already saved on the server", "M\u00e1r mentve a szerveren");
        put("server_details_missing", "\u670d\u52a1\u5668\u8ba2\u5355\u8be6\u60c5\u4e0d\u5b8c\u6574", "The server's order details are incomplete", "A szerver rendel\u00e9sadatai hi\u00e1nyosak");
        put("PickingWriteFailed", "\u4fdd\u5b58\u5931\u8d25\uff0c\u670d\u52a1\u5668\u672a\u63a5\u53d7", "The server did not accept the change", "A szerver nem fogadta el a m\u00f3dos\u00edt\u00e1st");
        put("PickingReadFailed", "\u65e0\u6cd5\u8bfb\u53d6\u914d\u8d27\u8bb0\u5f55", "The picking record could not be read", "Az \u00f6sszek\u00e9sz\u00edt\u00e9si adatok nem olvashat\u00f3k");
        put("malformed_recovery_json", "\u670d\u52a1\u5668\u8fd4\u56de\u7684\u8ba2\u5355\u6570\u636e\u65e0\u6cd5\u89e3\u6790", "The server's order data could not be parsed", "A szerver rendel\u00e9sadatai nem \u00e9rtelmezhet\u0151k");
        put("network_read_failed", "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff0c\u672a\u80fd\u8bfb\u53d6\u8ba2\u5355", "The order could not be read: no connection to the server", "A rendel\u00e9s nem olvashat\u00f3: nincs kapcsolat a szerverrel");
        put("read_timeout", "\u8bfb\u53d6\u8ba2\u5355\u8d85\u65f6", "Reading the order timed out", "A rendel\u00e9s olvas\u00e1sa id\u0151t\u00fall\u00e9p\u00e9s miatt megszakadt");
        put("details_read_failed", "\u8ba2\u5355\u8be6\u60c5\u8bfb\u53d6\u5931\u8d25", "The order details could not be read", "A rendel\u00e9s r\u00e9szletei nem olvashat\u00f3k");
        // The http_ rows cover 200, 403, 404, 500, 502 and 503 only. Any other status in an http_
        // key has no row, so t returns that key, for example "http_401", as the visible text.
        put("http_200", "\u670d\u52a1\u5668\u62d2\u7edd\u8bfb\u53d6\u8ba2\u5355", "The server refused to read the order", "A szerver elutas\u00edtotta a rendel\u00e9s olvas\u00e1s\u00e1t");
        put("http_403", "\u65e0\u6743\u8bfb\u53d6\u6b64\u8ba2\u5355", "No permission to read this order", "Nincs jogosults\u00e1g a rendel\u00e9s olvas\u00e1s\u00e1hoz");
        put("http_404", "\u670d\u52a1\u5668\u4e0a\u627e\u4e0d\u5230\u6b64\u8ba2\u5355", "The order was not found on the server", "A rendel\u00e9s nem tal\u00e1lhat\u00f3 a szerveren");
        put("http_500", "\u670d\u52a1\u5668\u9519\u8bef\uff0c\u672a\u80fd\u8bfb\u53d6\u8ba2\u5355", "Server error while reading the order", "Szerverhiba a rendel\u00e9s olvas\u00e1sakor");
        put("http_502", "\u670d\u52a1\u5668\u7f51\u5173\u9519\u8bef\uff0c\u672a\u80fd\u8bfb\u53d6\u8ba2\u5355", "Server gateway error while reading the order", "Szerver\u00e1tj\u00e1r\u00f3-hiba a rendel\u00e9s olvas\u00e1sakor");
        put("http_503", "\u670d\u52a1\u5668\u6682\u4e0d\u53ef\u7528\uff0c\u672a\u80fd\u8bfb\u53d6\u8ba2\u5355", "The server is unavailable; the order could not be read", "A szerver nem \u00e9rhet\u0151 el; a rendel\u00e9s nem olvashat\u00f3");
        put("notes_changed", "\u5907\u6ce8\u5df2\u53d8\u5316", "The notes changed", "A megjegyz\u00e9sek megv\u00e1ltoztak");
        put("category", "\u5206\u7c7b", "Category", "Kateg\u00f3ria");
        put("chooseCategory", "\u8bf7\u9009\u62e9\u5206\u7c7b", "Choose a category", "V\u00e1lasszon kateg\u00f3ri\u00e1t");
        // Stock calibration labels follow. reasonCount, reasonDamaged, reasonExpired and
        // reasonOther form one set sharing the reason prefix.
        put("calibrateStock", "\u5e93\u5b58\u6821\u51c6", "Calibrate stock", "K\u00e9szletkorrekci\u00f3");
        put("stockCodeHint", "\u626b\u63cf\u6216\u8f93\u5165\u6761\u7801\u67e5\u770b\u5e93\u5b58", "Scan or type a code for its stock", "Vonalk\u00f3d a k\u00e9szlethez (beolvas\u00e1s vagy be\u00edr\u00e1s)");
        put("stockByWarehouse", "\u5404\u4ed3\u5e93\u5b58", "Stock by warehouse", "K\u00e9szlet rakt\u00e1rank\u00e9nt");
        put("warehouseClosed", "\u5df2\u505c\u7528", "closed", "z\u00e1rva");
        put("countIn", "\u76d8\u70b9\u4ed3\u5e93", "Count for", "Sz\u00e1ml\u00e1l\u00e1s helye:");
        put("countedQuantity", "\u5b9e\u76d8\u6570\u91cf", "Counted quantity", "Sz\u00e1molt mennyis\u00e9g");
        put("applyToAllWarehouses", "\u5e94\u7528\u5230\u6240\u6709\u4ed3\u5e93", "Apply to all warehouses", "Minden rakt\u00e1rra");
        put("reasonCount", "\u76d8\u70b9", "Stock count", "Lelt\u00e1r");
        put("reasonDamaged", "\u7834\u635f", "Damaged", "S\u00e9r\u00fclt");
        put("reasonExpired", "\u8fc7\u671f", "Expired", "Lej\u00e1rt");
        put("reasonOther", "\u5176\u4ed6", "Other", "Egy\u00e9b");
        put("calibrationNote", "\u5907\u6ce8\uff08\u53ef\u9009\uff09", "Note (optional)", "Megjegyz\u00e9s (nem k\u00f6telez\u0151)");
        put("saveCount", "\u4fdd\u5b58\u76d8\u70b9", "Save count", "Sz\u00e1ml\u00e1l\u00e1s ment\u00e9se");
        put("countSaved", "\u5df2\u4fdd\u5b58", "Saved", "Mentve");
        // calibrationCountInvalid states the accepted input, a whole number of 0 or more, only as
        // text. No count is checked in this class.
        put("calibrationCountInvalid", "\u8bf7\u8f93\u5165\u5b9e\u76d8\u6570\u91cf\uff080 \u6216\u4ee5\u4e0a\u7684\u6574\u6570\uff09", "Enter the counted quantity: a whole number of 0 or more", "Adja meg a sz\u00e1molt mennyis\u00e9get: 0 vagy nagyobb eg\u00e9sz sz\u00e1m");
        put("negativeStockWarning", "\u6b64\u524d\u8d26\u9762\u5e93\u5b58\u4e3a\u8d1f\u6570", "the book stock was below zero", "a nyilv\u00e1ntartott k\u00e9szlet nulla alatt volt");
        put("calibrationHistory", "\u76d8\u70b9\u8bb0\u5f55", "Count history", "Sz\u00e1ml\u00e1l\u00e1si el\u0151zm\u00e9nyek");
        put("noCalibrations", "\u6682\u65e0\u8bb0\u5f55", "No counts yet", "M\u00e9g nincs sz\u00e1ml\u00e1l\u00e1s");
        // "Missing SKU ID" and "Invalid warehouse" are sentence keys. In English the first becomes
        // "The goods have no SKU", while the second keeps its key text.
        put("Missing SKU ID", "\u7f3a\u5c11\u5546\u54c1\u7f16\u53f7", "The goods have no SKU", "Az \u00e1runak nincs cikksz\u00e1ma");
        put("Invalid warehouse", "\u4ed3\u5e93\u65e0\u6548", "Invalid warehouse", "\u00c9rv\u00e9nytelen rakt\u00e1r");
        put("batchStatus", "\u6279\u91cf\u4fee\u6539\u72b6\u6001", "Change status of several", "T\u00f6bb rendel\u00e9s \u00e1llapot\u00e1nak m\u00f3dos\u00edt\u00e1sa");
        put("batchCheck", "\u68c0\u67e5", "Check", "Ellen\u0151rz\u00e9s");
        put("batchReport", "\u6279\u91cf\u72b6\u6001\u68c0\u67e5", "Status change check", "\u00c1llapotv\u00e1lt\u00e1s ellen\u0151rz\u00e9se");
        put("batchOrderReady", "\u53ef\u4ee5\u4fee\u6539", "Can change", "M\u00f3dos\u00edthat\u00f3");
        put("batchTargets", "\u53ef\u8bbe\u7f6e\u7684\u72b6\u6001", "Status for the batch", "\u00c1llapot a csoportnak");
        put("batchNoTarget", "\u6ca1\u6709\u9002\u7528\u4e8e\u6240\u6709\u8ba2\u5355\u7684\u72b6\u6001", "No status fits every order", "Nincs minden rendel\u00e9sre \u00e9rv\u00e9nyes \u00e1llapot");
        put("batchSetStatus", "\u8bbe\u7f6e\u72b6\u6001", "Set status", "\u00c1llapot be\u00e1ll\u00edt\u00e1sa");
        put("batchMoved", "\u5df2\u4fee\u6539", "Moved", "M\u00f3dos\u00edtva");
        put("batchFailed", "\u5931\u8d25", "Failed", "Sikertelen");
        put("noOrdersChosen", "\u672a\u9009\u62e9\u8ba2\u5355", "No orders chosen", "Nincs kiv\u00e1lasztott rendel\u00e9s");
        // Delivery planning labels. plannedDateRequired and plannedDateBeforeToday describe date
        // rules only in words; no date is compared in this class.
        put("readyForDelivery", "\u5b8c\u6210\u5e76\u5b89\u6392\u914d\u9001", "Ready, plan delivery", "K\u00e9sz, kisz\u00e1ll\u00edt\u00e1s tervez\u00e9se");
        put("handOver", "\u4ea4\u7ed9\u53f8\u673a\u914d\u9001", "Hand over to a driver", "\u00c1tad\u00e1s a sof\u0151rnek");
        put("deliverySchedule", "\u914d\u9001\u5b89\u6392", "Delivery schedule", "Kisz\u00e1ll\u00edt\u00e1s \u00fctemez\u00e9se");
        put("driver", "\u53f8\u673a", "Driver", "Sof\u0151r");
        put("noDrivers", "\u6ca1\u6709\u53ef\u7528\u7684\u53f8\u673a", "No drivers available", "Nincs el\u00e9rhet\u0151 sof\u0151r");
        put("plannedDate", "\u8ba1\u5212\u914d\u9001\u65e5\u671f (YYYY-MM-DD)", "Planned date (YYYY-MM-DD)", "Tervezett d\u00e1tum (\u00c9\u00c9\u00c9\u00c9-HH-NN)");
        put("requestedDate", "\u5ba2\u4eba\u8981\u6c42\u7684\u65e5\u671f", "Requested by the customer", "Az \u00fcgyf\u00e9l k\u00e9r\u00e9se");
        put("delayReason", "\u5ef6\u8fdf\u539f\u56e0", "Delay reason", "A k\u00e9s\u00e9s oka");
        // The delay_ rows hold the reason choices capacity, stock, customer_request and other.
        // delay_other and reasonOther share the en text "Other" under separate keys.
        put("delay_capacity", "\u914d\u9001\u8fd0\u529b\u4e0d\u8db3", "No delivery capacity", "Nincs sz\u00e1ll\u00edt\u00e1si kapacit\u00e1s");
        put("delay_stock", "\u7b49\u5f85\u5230\u8d27", "Waiting for stock", "K\u00e9szletre v\u00e1r");
        put("delay_customer_request", "\u5ba2\u4eba\u8981\u6c42\u6539\u671f", "Customer asked for it", "Az \u00fcgyf\u00e9l k\u00e9rte");
        put("delay_other", "\u5176\u4ed6", "Other", "Egy\u00e9b");
        put("delayRemarks", "\u5ef6\u8fdf\u8bf4\u660e", "Delay remarks", "Megjegyz\u00e9s a k\u00e9s\u00e9shez");
        put("notifyCustomer", "\u901a\u77e5\u5ba2\u4eba", "Notify the customer", "Az \u00fcgyf\u00e9l \u00e9rtes\u00edt\u00e9se");
        put("plannedDateRequired", "\u8bf7\u586b\u5199\u8ba1\u5212\u65e5\u671f (YYYY-MM-DD)", "Enter the planned date (YYYY-MM-DD)", "Adja meg a tervezett d\u00e1tumot (\u00c9\u00c9\u00c9\u00c9-HH-NN)");
        put("plannedDateBeforeToday", "\u8ba1\u5212\u65e5\u671f\u4e0d\u80fd\u65e9\u4e8e\u4eca\u5929", "The planned date cannot be before today", "A tervezett d\u00e1tum nem lehet kor\u00e1bbi a main\u00e1l");
        put("switchToPickup", "\u6539\u4e3a\u81ea\u63d0", "Switch to pickup", "\u00c1tv\u00e1lt\u00e1s szem\u00e9lyes \u00e1tv\u00e9telre");
        put("switchToDelivery", "\u6539\u4e3a\u914d\u9001", "Switch to delivery", "\u00c1tv\u00e1lt\u00e1s kisz\u00e1ll\u00edt\u00e1sra");
        put("changePayment", "\u66f4\u6539\u652f\u4ed8\u65b9\u5f0f", "Change payment", "Fizet\u00e9si m\u00f3d m\u00f3dos\u00edt\u00e1sa");
        put("choosePayment", "\u8bf7\u9009\u62e9\u652f\u4ed8\u65b9\u5f0f", "Choose a payment", "V\u00e1lasszon fizet\u00e9si m\u00f3dot");
        put("manualStatus", "\u624b\u52a8\u8bbe\u7f6e\u72b6\u6001", "Set status by hand", "\u00c1llapot k\u00e9zi be\u00e1ll\u00edt\u00e1sa");
        put("delivery_driver_required", "\u8bf7\u9009\u62e9\u53f8\u673a", "Choose a driver", "V\u00e1lasszon sof\u0151rt");
        put("delivery_driver_unavailable", "\u8be5\u53f8\u673a\u4e0d\u53ef\u7528", "This driver is not available", "Ez a sof\u0151r nem el\u00e9rhet\u0151");
        put("delivery_delay_reason_required", "\u65e5\u671f\u665a\u4e8e\u5ba2\u4eba\u8981\u6c42\uff0c\u8bf7\u9009\u62e9\u5ef6\u8fdf\u539f\u56e0", "The date is later than requested: choose a delay reason", "A d\u00e1tum k\u00e9s\u0151bbi a k\u00e9rtn\u00e9l: v\u00e1lassza ki a k\u00e9s\u00e9s ok\u00e1t");
        put("balance_due", "\u8ba2\u5355\u8fd8\u6709\u672a\u4ed8\u91d1\u989d", "The order still has a balance due", "A rendel\u00e9sen m\u00e9g van fizetend\u0151 \u00f6sszeg");
        put("payment_already_settled", "\u8ba2\u5355\u5df2\u4ed8\u6b3e\uff0c\u4e0d\u80fd\u66f4\u6539\u652f\u4ed8\u65b9\u5f0f", "The order is paid; its payment cannot change", "A rendel\u00e9s ki van fizetve; a fizet\u00e9si m\u00f3d nem m\u00f3dos\u00edthat\u00f3");
        // This is the last row. The static initializer is the only place TEXT is written, so every
        // row has to be added inside this block.
        put("online_payment_unavailable", "\u6b64\u8ba2\u5355\u4e0d\u80fd\u5728\u7ebf\u652f\u4ed8", "Online payment is not available for this order", "Ehhez a rendel\u00e9shez nem \u00e9rhet\u0151 el online fizet\u00e9s");
    }

    /**
     * Private and empty, so the class is used only through its static methods.
     */
    private I18n() {}

    /**
     * Returns the column that index(locale) chooses from the row for key. A missing key returns
     * the key itself, so unknown codes and server messages show through as they came, and a null
     * key comes back as null. For example, t("en", "retry") reads index 1 and gives "Retry", while
     * t("en", "http_401") has no row and returns "http_401".
     */
    static String t(String locale, String key) {
        String[] values = TEXT.get(key);
        if (values == null) {
            return key;
        }
        return values[index(locale)];
    }

    /**
     * Maps a numeric status to its generic label. The case labels come from Models.Status and must
     * be compile-time constants for the switch to compile. Any code outside them, including
     * negative or unlisted values, yields statusUnknown. Labels that depend on modes are chosen in
     * the three-argument overload, not here.
     */
    static String status(String locale, int status) {
        switch (status) {
            case Models.Status.PENDING_CONFIRM:
                return t(locale, "statusPendingConfirm");
            case Models.Status.ONLINE_PAYMENT_PENDING:
                return t(locale, "statusOnlinePaymentPending");
            case Models.Status.CONFIRMED:
                return t(locale, "statusConfirmed");
            case Models.Status.PICKING:
                return t(locale, "statusPicking");
            case Models.Status.READY:
                return t(locale, "statusReady");
            case Models.Status.IN_TRANSIT:
                return t(locale, "statusInTransit");
            case Models.Status.COMPLETED:
                return t(locale, "statusCompleted");
            case Models.Status.CANCELLED:
                return t(locale, "statusCancelled");
            case Models.Status.DELETED:
                return t(locale, "statusDeleted");
            default:
                return t(locale, "statusUnknown");
        }
    }

    /**
     * A null order gives statusUnknown. Otherwise only remoteStatus and modes are read and passed
     * to the overload that refines by modes.
     */
    static String status(String locale, Models.Order order) {
        if (order == null) {
            return t(locale, "statusUnknown");
        }
        return status(locale, order.remoteStatus, order.modes);
    }

    /**
     * Refines READY and IN_TRANSIT by modes: 1 picks the delivery wording, 2 the pickup wording,
     * and any other value falls through to the generic label. For example, READY with modes 2 in
     * "en" gives "Ready for pickup", while READY with modes 3 gives "Ready". Other statuses ignore
     * modes entirely.
     */
    static String status(String locale, int status, int modes) {
        if (status == Models.Status.READY) {
            if (modes == 1) {
                return t(locale, "statusDeliveryReady");
            }
            if (modes == 2) {
                return t(locale, "statusPickupReady");
            }
        }
        // IN_TRANSIT with modes 1 in "en" gives "Out for delivery", and with modes 2 it gives
        // "Waiting for pickup". With modes 0 it falls through to "In transit".
        if (status == Models.Status.IN_TRANSIT) {
            if (modes == 1) {
                return t(locale, "statusDeliveryInTransit");
            }
            if (modes == 2) {
                return t(locale, "statusPickupInTransit");
            }
        }
        return status(locale, status);
    }

    /**
     * Builds one label from the order's payment keys in list order, joined by " / ". Only cash,
     * card, online and paymentLink are recognised; other keys are skipped without a placeholder.
     * For example, keys ["card", "cash"] in "en" give "Card / Cash".
     */
    static String payment(String locale, Models.Order order) {
        // A null order or an empty key list is shown as paymentStore, before any key is examined.
        if (order == null || order.paymentKeys.isEmpty()) {
            return t(locale, "paymentStore");
        }
        List<String> labels = new ArrayList<>();
        for (String key : order.paymentKeys) {
            if ("cash".equals(key)) {
                labels.add(t(locale, "paymentCash"));
            } else if ("card".equals(key)) {
                labels.add(t(locale, "paymentCard"));
            } else if ("online".equals(key) || "paymentLink".equals(key)) {
                labels.add(t(locale, "paymentOnline"));
            }
        }
        // When no key was recognised, the order's own payment string is returned untranslated. For
        // example, keys ["voucher"] return order.payment as is.
        return labels.isEmpty() ? order.payment : join(labels, " / ");
    }

    /**
     * Only the exact, case-sensitive value "pickup" selects the pickup label. "Pickup", a null
     * fulfillment, a null order or any other value give fulfillmentDelivery.
     */
    static String fulfillment(String locale, Models.Order order) {
        return t(locale, order != null && "pickup".equals(order.fulfillment) ? "fulfillmentPickup" : "fulfillmentDelivery");
    }

    /**
     * "piece" and any unit that Models.empty accepts map to unitPiece. Other units pass through
     * unchanged and are not looked up in the table, so "kg" stays "kg" in every locale.
     */
    static String unit(String locale, String unit) {
        if ("piece".equals(unit) || Models.empty(unit)) {
            return t(locale, "unitPiece");
        }
        return unit;
    }

    /**
     * Chooses one text from a label that is either plain text or a JSON object keyed by language.
     * It does not use the TEXT table, so its language codes need not match index(). It returns an
     * empty string for null input, for unparsable JSON and for an object with no non-empty value.
     */
    static String localizedLabel(String language, String value) {
        if (value == null) {
            return "";
        }
        // Whitespace is trimmed before the brace test. So "  {...}" is still treated as JSON, and
        // returned plain text comes back trimmed.
        String text = value.trim();
        // Anything not starting with a brace is a plain label. A JSON array, which starts with
        // "[", is therefore returned as text.
        if (!text.startsWith("{")) {
            return text;
        }
        JSONObject translations;
        // A malformed object gives an empty string rather than the raw text, so a broken
        // translation shows nothing.
        try {
            translations = new JSONObject(text);
        } catch (Exception e) {
            return "";
        }
        // A null language is read as "zh", which also brings in the extra Chinese fallback below.
        String locale = language == null ? "zh" : language;
        // The base language is the part before the first hyphen or underscore. "en-GB" and "en_GB"
        // both give "en", and a value with neither separator is used whole.
        String lang = locale.split("[-_]")[0];
        // JsonKit.first receives the full locale before its base language, with an empty default.
        // For "zh-TW" a "zh-TW" member is therefore asked for before "zh".
        String translated = JsonKit.first(translations, "", locale, lang);
        // For Chinese only, the common simplified-Chinese tags are tried next, when neither the
        // locale nor its base language gave text.
        if (Models.empty(translated) && "zh".equals(lang)) {
            translated = JsonKit.first(translations, "", "zh-cn", "zh-CN", "zh-Hans");
        }
        // This fallback chain is the same for every language: default, then hu, zh, zh-cn and
        // finally en, passed in that order. For example, {"en":"Apple","hu":"Alma"} asked with
        // "de" has no de member, and hu comes before en in this list. Asked with "en-US", the same
        // object is matched earlier through the base language "en".
        if (Models.empty(translated)) {
            translated = JsonKit.first(translations, "", "default", "hu", "zh", "zh-cn", "en");
        }
        if (!Models.empty(translated)) {
            return translated;
        }
        // Last resort: the first member, in the order JSONObject.keys() yields, for which
        // JsonKit.string gives non-empty text. JSONObject does not promise a member order, so when
        // several unmatched members hold text, which one is shown is not fixed.
        Iterator<String> keys = translations.keys();
        while (keys.hasNext()) {
            translated = JsonKit.string(translations, keys.next());
            if (!Models.empty(translated)) {
                return translated;
            }
        }
        // Reached for "{}" or when every member gives empty text.
        return "";
    }

    /**
     * Picks the column for t. Only the exact strings "en" and "hu" choose 1 and 2. Everything
     * else, including null, "zh", "EN" and "en-US", reads column 0.
     */
    private static int index(String locale) {
        if ("en".equals(locale)) {
            return 1;
        }
        if ("hu".equals(locale)) {
            return 2;
        }
        return 0;
    }

    /**
     * Stores one row with its columns in the zh, en, hu order that index() relies on. Swapping two
     * arguments in a call above would show the wrong language without any error.
     */
    private static void put(String key, String zh, String en, String hu) {
        TEXT.put(key, new String[] { zh, en, hu });
    }

    /**
     * Puts the separator only between items, so ["Cash"] gives "Cash" and an empty list gives "".
     * Because the test checks the length built so far, an empty first item would be followed by
     * the next item without a separator.
     */
    private static String join(List<String> list, String separator) {
        StringBuilder out = new StringBuilder();
        for (String item : list) {
            if (out.length() > 0) {
                out.append(separator);
            }
            out.append(item);
        }
        return out.toString();
    }
}
