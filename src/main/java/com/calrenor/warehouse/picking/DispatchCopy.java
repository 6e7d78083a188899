/*
 * Keeps a fixed, in-memory table of short interface texts for the delivery dispatch screens and
 * returns one text per key in the caller's language. The static block runs once, when the class is
 * initialized, and fills the map through add. add stores each key's three texts as an array
 * ordered zh, en, hu. After that nothing writes to the map. Callers only read it through t, which
 * picks the array slot from the locale prefix and falls back to the "error" entry when the key is
 * absent.
 */
package com.calrenor.warehouse.picking;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so callers never need an instance. Being package-private, the table and
 * t can only be used from this package.
 */
final class DispatchCopy {
    /**
     * Maps a text key to a three-slot array: index 0 is read for zh locales, 1 for en and 2 for
     * everything else. Java runs static initializers in source order, so this field initializer
     * must stay above the static block. If it were placed after the block, the first add call
     * would find TEXT still null and fail.
     */
    private static final Map<String, String[]> TEXT = new HashMap<String, String[]>();

    static {
        // HashMap matches keys exactly and case-sensitively, so a caller must pass the same
        // spelling, such as "awaiting_claim" or "DispatchVersionConflict". Any other spelling
        // quietly yields the "error" text instead of throwing.
        add("control", "\u914d\u9001\u7ba1\u7406", "Delivery management", "K\u00e9zbes\u00edt\u00e9s kezel\u00e9se");
        add("depart", "\u5f00\u59cb\u914d\u9001", "Start delivery", "Sz\u00e1ll\u00edt\u00e1s ind\u00edt\u00e1sa");
        add("hold", "\u6682\u7f13\u914d\u9001", "Hold delivery", "K\u00e9zbes\u00edt\u00e9s sz\u00fcneteltet\u00e9se");
        add("held", "\u6682\u7f13\u914d\u9001\u00b7\u5f85\u8054\u7cfb", "On hold \u00b7 contact required", "Sz\u00fcnetel \u00b7 egyeztet\u00e9s sz\u00fcks\u00e9ges");
        add("reschedule", "\u5b89\u6392\u6539\u7ea6", "Reschedule", "\u00daj id\u0151pont");
        add("scheduled", "\u5df2\u6539\u7ea6\u00b7\u7b49\u5f85\u914d\u9001", "Rescheduled \u00b7 waiting", "\u00daj id\u0151pont \u00b7 v\u00e1rakozik");
        // Going by their en texts, these three keys label a route that is ready for dispatch, one
        // waiting for a driver, and one a driver has taken.
        add("ready", "\u5f85\u8c03\u5ea6", "Ready for dispatch", "Kisz\u00e1ll\u00edt\u00e1sra v\u00e1r");
        add("awaiting_claim", "\u5f85\u53f8\u673a\u8ba4\u9886", "Awaiting driver", "Sof\u0151rre v\u00e1r");
        add("claimed", "\u53f8\u673a\u5df2\u8ba4\u9886", "Driver assigned", "Sof\u0151r \u00e1tvette");
        add("rescheduled", "\u6539\u7ea6\u8ba2\u5355", "Rescheduled order", "\u00daj id\u0151pontra egyeztetett rendel\u00e9s");
        add("deferred", "\u5df2\u6682\u7f13", "Deferred", "Elhalasztva");
        add("split", "\u62c6\u5206\u5269\u4f59\u7ad9\u70b9", "Split remaining stops", "H\u00e1tral\u00e9v\u0151 c\u00edmek sz\u00e9toszt\u00e1sa");
        // A key's three texts are independent strings and nothing checks that they agree. A
        // wording change in one language has to be repeated by hand in the other two.
        add("splitHint", "\u8bf7\u9009\u62e9\u90e8\u5206\u5f85\u9001\u8ba2\u5355\uff0c\u81f3\u5c11\u4fdd\u7559\u4e00\u5355\uff1b\u5148\u6682\u505c\u5e76\u7ed3\u675f\u5f53\u524d\u5bfc\u822a\u3002", "Select some pending orders, retain one; pause and finish current navigation first.", "V\u00e1lasszon n\u00e9h\u00e1ny f\u00fcgg\u0151 rendel\u00e9st, legal\u00e1bb egy maradjon; el\u0151bb sz\u00fcnet \u00e9s navig\u00e1ci\u00f3 befejez\u00e9se.");
        add("claimPool", "\u5f85\u8ba4\u9886\u8def\u7ebf", "Unclaimed route", "\u00c1tvehet\u0151 \u00fatvonal");
        // Going by the en column, these keys, through "other", name the reasons a delivery can be
        // held: no phone contact, nobody there, customer request, unconfirmed address, changed
        // logistics, or other.
        add("unable_to_contact", "\u7535\u8bdd\u65e0\u6cd5\u8054\u7cfb", "Unable to contact", "Telefonon nem el\u00e9rhet\u0151");
        add("nobody_home", "\u65e0\u4eba\u63a5\u6536", "Nobody available", "Nincs \u00e1tvev\u0151");
        add("customer_requested", "\u5ba2\u4eba\u8981\u6c42\u6539\u7ea6", "Customer requested new date", "\u00dcgyf\u00e9l \u00faj id\u0151pontot k\u00e9rt");
        add("address_pending", "\u5730\u5740\u5f85\u786e\u8ba4", "Address needs confirmation", "C\u00edmegyeztet\u00e9s sz\u00fcks\u00e9ges");
        add("logistics", "\u914d\u9001\u5b89\u6392\u8c03\u6574", "Delivery arrangements changed", "Kisz\u00e1ll\u00edt\u00e1si beoszt\u00e1s m\u00f3dosult");
        add("other", "\u5176\u4ed6\u539f\u56e0", "Other reason", "Egy\u00e9b ok");
        // The pair "publicNote" and "internalNote" only supplies field labels. The wording "sent
        // to customer" versus "not emailed" is text and enforces nothing by itself.
        add("publicNote", "\u7ed9\u5ba2\u4eba\u7684\u539f\u56e0\u8bf4\u660e", "Reason sent to customer", "\u00dcgyf\u00e9lnek k\u00fcld\u00f6tt indokl\u00e1s");
        add("internalNote", "\u5185\u90e8\u5907\u6ce8\uff08\u4e0d\u53d1\u7ed9\u5ba2\u4eba\uff09", "Internal note (not emailed)", "Bels\u0151 megjegyz\u00e9s (nem ker\u00fcl e-mailbe)");
        // "goods" is the question label, and "vehicle" and "store" are its two answer labels for
        // where the goods are.
        add("goods", "\u8d27\u7269\u73b0\u5728\u54ea\u91cc", "Goods custody", "\u00c1ru helye");
        add("vehicle", "\u4ecd\u5728\u8f66\u4e0a", "Still in vehicle", "A j\u00e1rm\u0171ben");
        add("store", "\u5df2\u4ea4\u56de\u95e8\u5e97", "Returned to store", "Visszaadva az \u00fczletnek");
        add("goodsPending", "\u5c1a\u672a\u786e\u8ba4\u4ea4\u63a5", "Handover not confirmed yet", "\u00c1tad\u00e1s m\u00e9g nincs meger\u0151s\u00edtve");
        add("handover", "\u786e\u8ba4\u8d27\u7269\u4ea4\u63a5", "Confirm goods handover", "\u00c1ru\u00e1tad\u00e1s meger\u0151s\u00edt\u00e9se");
        // The YYYY-MM-DD pattern exists only inside the label text. Nothing in this class parses
        // or checks a date typed under it.
        add("date", "\u914d\u9001\u65e5\u671f YYYY-MM-DD", "Delivery date YYYY-MM-DD", "K\u00e9zbes\u00edt\u00e9si nap YYYY-MM-DD");
        // These labels name the Budapest time zone, but that is display text only. This class
        // converts no times.
        add("available", "\u5165\u6c60\u65f6\u95f4\uff08\u5e03\u8fbe\u4f69\u65af\uff09", "Release time (Budapest)", "List\u00e1ra ker\u00fcl (Budapest)");
        add("windowStart", "\u65f6\u95f4\u7a97\u5f00\u59cb\uff08\u5e03\u8fbe\u4f69\u65af\uff09", "Window start (Budapest)", "Id\u0151ablak kezdete (Budapest)");
        add("windowEnd", "\u65f6\u95f4\u7a97\u7ed3\u675f\uff08\u5e03\u8fbe\u4f69\u65af\uff09", "Window end (Budapest)", "Id\u0151ablak v\u00e9ge (Budapest)");
        add("followup", "\u4e0b\u6b21\u8ddf\u8fdb\u65f6\u95f4\uff08\u5e03\u8fbe\u4f69\u65af\uff09", "Next follow-up (Budapest)", "K\u00f6vetkez\u0151 egyeztet\u00e9s (Budapest)");
        add("saveNotice", "\u4fdd\u5b58\u5e76\u901a\u77e5\u5ba2\u4eba", "Save and notify customer", "Ment\u00e9s \u00e9s \u00fcgyf\u00e9l\u00e9rtes\u00edt\u00e9s");
        add("retryRequest", "\u6838\u5bf9\u5e76\u91cd\u8bd5\u539f\u8bf7\u6c42", "Review and retry original request", "Eredeti k\u00e9r\u00e9s ellen\u0151rz\u00e9se \u00e9s ism\u00e9tl\u00e9se");
        // "unknown" is an ordinary entry, separate from the fallback. A missing key returns the
        // "error" triple, never this one.
        add("unknown", "\u8bf7\u6c42\u672a\u786e\u8ba4\uff0c\u8bf7\u6838\u5bf9\u539f\u8bf7\u6c42\uff0c\u52ff\u91cd\u590d\u63d0\u4ea4\u3002", "Request unconfirmed. Review the original; do not duplicate.", "A k\u00e9r\u00e9s nincs meger\u0151s\u00edtve. Ellen\u0151rizze az eredetit; ne dupl\u00e1zza.");
        // Capitalized keys like this one are stored and looked up exactly like the lowercase ones.
        // t makes no distinction between key styles.
        add("DeliveryOnHold", "\u914d\u9001\u5df2\u6682\u7f13\uff0c\u8bf7\u5148\u5728\u914d\u9001\u7ba1\u7406\u4e2d\u5b89\u6392\u6539\u7ea6\uff0c\u518d\u7ee7\u7eed\u4fee\u6539\u914d\u9001\u72b6\u6001\u3002", "Delivery is on hold. Reschedule in Delivery management before changing the delivery status.", "A k\u00e9zbes\u00edt\u00e9s sz\u00fcnetel. Az \u00e1llapot m\u00f3dos\u00edt\u00e1sa el\u0151tt egyeztessen \u00faj id\u0151pontot a K\u00e9zbes\u00edt\u00e9s kezel\u00e9se ablakban.");
        add("DeliveryHandoverRequired", "\u8bf7\u5148\u786e\u8ba4\u8d27\u7269\u4ea4\u63a5", "Confirm goods handover first", "El\u0151bb er\u0151s\u00edtse meg az \u00e1ru\u00e1tad\u00e1st");
        add("history", "\u914d\u9001\u8bb0\u5f55", "Delivery history", "K\u00e9zbes\u00edt\u00e9si el\u0151zm\u00e9nyek");
        // Going by the en column, these five keys label the states of a customer email: queued,
        // sent, result pending, skipped, and result unknown.
        add("queued", "\u90ae\u4ef6\u7b49\u5f85\u53d1\u9001", "Email queued", "E-mail v\u00e1rakozik");
        add("sent", "\u5ba2\u4eba\u90ae\u4ef6\u5df2\u53d1\u9001", "Customer emailed", "\u00dcgyf\u00e9l \u00e9rtes\u00edtve");
        add("sending", "\u90ae\u4ef6\u7ed3\u679c\u5f85\u6838\u5bf9", "Email result pending", "E-mail eredm\u00e9ny ellen\u0151rz\u00e9sre v\u00e1r");
        add("skipped", "\u90ae\u4ef6\u672a\u53d1\u9001\uff08\u8bbe\u7f6e\u6216\u5730\u5740\u539f\u56e0\uff09", "Email skipped (settings/address)", "E-mail kihagyva (be\u00e1ll\u00edt\u00e1s/c\u00edm)");
        add("result_uncertain", "\u90ae\u4ef6\u7ed3\u679c\u4e0d\u660e\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u4eba\u5458\u6838\u5bf9", "Email result unknown; contact manager", "E-mail eredm\u00e9ny ismeretlen; egyeztessen a kezel\u0151vel");
        // From here the keys label the task list screen and its buttons. Examples are the title,
        // hint, back, refresh, the empty-list text and the text shown when dispatch is disabled.
        add("title", "\u914d\u9001\u4efb\u52a1", "Delivery tasks", "Sz\u00e1ll\u00edt\u00e1si feladatok");
        add("hint", "\u6309\u8c03\u5ea6\u8def\u7ebf\u9010\u7ad9\u914d\u9001\uff0cWaze \u81ea\u52a8\u5e26\u5165\u4e0b\u4e00\u7ad9\u5730\u5740\u3002", "Deliver in route order. Waze opens the next destination.", "K\u00e9zbes\u00edt\u00e9s az \u00fatvonal sorrendj\u00e9ben. A Waze megnyitja a k\u00f6vetkez\u0151 c\u00edmet.");
        add("back", "\u8fd4\u56de", "Back", "Vissza");
        add("refresh", "\u5237\u65b0 / \u540c\u6b65", "Refresh / sync", "Friss\u00edt\u00e9s / szinkron");
        add("empty", "\u6682\u65e0\u914d\u9001\u4efb\u52a1", "No delivery tasks", "Nincs sz\u00e1ll\u00edt\u00e1si feladat");
        add("disabled", "\u672c\u95e8\u5e97\u5c1a\u672a\u5f00\u542f\u914d\u9001\u8c03\u5ea6\u3002", "Dispatch is not enabled for this store.", "A sz\u00e1ll\u00edt\u00e1s nincs enged\u00e9lyezve enn\u00e9l az \u00fczletn\u00e9l.");
        // Two keys may carry identical texts, as "start" and "depart" do. Each key still needs its
        // own add call, because t never maps one key onto another.
        add("accept", "\u63a5\u5355", "Accept", "Elfogad\u00e1s");
        add("start", "\u5f00\u59cb\u914d\u9001", "Start delivery", "Sz\u00e1ll\u00edt\u00e1s ind\u00edt\u00e1sa");
        add("resume", "\u7ee7\u7eed\u914d\u9001", "Resume delivery", "Sz\u00e1ll\u00edt\u00e1s folytat\u00e1sa");
        add("pause", "\u6682\u505c\u914d\u9001", "Pause delivery", "Sz\u00e1ll\u00edt\u00e1s sz\u00fcneteltet\u00e9se");
        add("navigate", "Waze \u5bfc\u822a\u4e0b\u4e00\u7ad9", "Navigate next stop in Waze", "K\u00f6vetkez\u0151 c\u00edm a Waze-ben");
        add("renavigate", "\u91cd\u65b0\u6253\u5f00 Waze", "Open Waze again", "Waze \u00fajranyit\u00e1sa");
        add("order", "\u6253\u5f00\u8ba2\u5355 / \u6b63\u5e38\u4ea4\u4ed8\u4e0e\u5b8c\u6210", "Open order / handoff and complete", "Rendel\u00e9s / \u00e1tad\u00e1s \u00e9s befejez\u00e9s");
        add("delivered", "\u786e\u8ba4\u8be5\u7ad9\u5df2\u9001\u8fbe", "Confirm stop delivered", "Meg\u00e1ll\u00f3 k\u00e9zbes\u00edtve");
        add("skip", "\u8df3\u8fc7", "Skip", "Kihagy\u00e1s");
        add("failed", "\u914d\u9001\u5931\u8d25", "Delivery failed", "Sikertelen k\u00e9zbes\u00edt\u00e9s");
        add("complete", "\u7ed3\u675f\u914d\u9001", "Finish route", "\u00datvonal befejez\u00e9se");
        add("reason", "\u8bf7\u8f93\u5165\u539f\u56e0", "Enter a reason", "Adja meg az indokot");
        add("deliverNext", "\u5df2\u9001\u8fbe\u5e76\u5bfc\u822a\u4e0b\u4e00\u7ad9", "Delivered and navigate next", "K\u00e9zbes\u00edtve, k\u00f6vetkez\u0151 c\u00edm");
        add("plannedEta", "\u8ba1\u5212\u5230\u8fbe\uff08\u5e03\u8fbe\u4f69\u65af\uff09", "Planned arrival (Budapest)", "Tervezett \u00e9rkez\u00e9s (Budapest)");
        // Labels for acknowledging a changed route and for resuming location sharing.
        add("ack_version", "\u786e\u8ba4\u65b0\u7248\u8def\u7ebf", "Acknowledge updated route", "\u00daj \u00fatvonal elfogad\u00e1sa");
        add("track", "\u6062\u590d\u914d\u9001\u5b9a\u4f4d", "Resume location sharing", "Helyzetmegoszt\u00e1s folytat\u00e1sa");
        // "pending", "blocked", "abandon" and "abandonHint" label locally kept records waiting for
        // sync. The hint text states that stopping retries keeps the record and does not undo
        // anything on the server.
        add("pending", "\u5f85\u540c\u6b65\u8bb0\u5f55", "Pending sync", "Szinkroniz\u00e1l\u00e1sra v\u00e1r");
        add("blocked", "\u8bb0\u5f55\u9700\u8981\u6838\u5bf9\uff0c\u539f\u8bf7\u6c42\u4fdd\u7559", "Review required; original request retained", "Ellen\u0151rz\u00e9s sz\u00fcks\u00e9ges; az eredeti k\u00e9r\u00e9s meg\u0151rizve");
        add("abandon", "\u6838\u5bf9\u540e\u505c\u6b62\u91cd\u8bd5\u6b64\u8bb0\u5f55", "Stop retrying after review", "\u00dajrapr\u00f3b\u00e1l\u00e1s le\u00e1ll\u00edt\u00e1sa ellen\u0151rz\u00e9s ut\u00e1n");
        add("abandonHint", "\u8bf7\u5148\u4e0e\u8c03\u5ea6\u6838\u5bf9\u670d\u52a1\u5668\u7ed3\u679c\u3002\u505c\u6b62\u91cd\u8bd5\u4ec5\u4fdd\u7559\u672c\u673a\u8bb0\u5f55\uff0c\u4e0d\u64a4\u9500\u670d\u52a1\u5668\u64cd\u4f5c\u3002", "Verify the server result with dispatch first. Stopping retries keeps this record and does not undo a server action.", "El\u0151bb ellen\u0151rizze a szerver eredm\u00e9ny\u00e9t a diszp\u00e9cserrel. Az \u00fajrapr\u00f3b\u00e1l\u00e1s le\u00e1ll\u00edt\u00e1sa meg\u0151rzi a bejegyz\u00e9st, \u00e9s nem von vissza szerverm\u0171veletet.");
        add("confirm", "\u786e\u8ba4", "Confirm", "J\u00f3v\u00e1hagy\u00e1s");
        add("cancel", "\u53d6\u6d88", "Cancel", "M\u00e9gse");
        // The offline and gps* texts are display strings only. Permission or location state is not
        // checked here.
        add("offline", "\u5f53\u524d\u79bb\u7ebf\uff0c\u663e\u793a\u4e0a\u6b21\u8bfb\u53d6\u7684\u8def\u7ebf\u3002\u5f85\u540c\u6b65\u8bb0\u5f55\u4e0d\u4ee3\u8868\u670d\u52a1\u5668\u5df2\u5b8c\u6210\u3002", "Offline. Showing cached routes. Pending records do not confirm server completion.", "Offline. Kor\u00e1bban bet\u00f6lt\u00f6tt \u00fatvonalak l\u00e1that\u00f3k. A f\u00fcgg\u0151 bejegyz\u00e9sek nem jelentenek szerveroldali befejez\u00e9st.");
        add("gpsHint", "\u914d\u9001\u671f\u95f4\u4f1a\u663e\u793a\u6301\u7eed\u5b9a\u4f4d\u901a\u77e5\u3002\u6682\u505c\u6216\u7ed3\u675f\u540e\u505c\u6b62\u5b9a\u4f4d\u3002", "A location notification remains visible during delivery. Pause or finish to stop sharing.", "Sz\u00e1ll\u00edt\u00e1s k\u00f6zben helyzet\u00e9rtes\u00edt\u00e9s jelenik meg. Sz\u00fcneteltet\u00e9s vagy befejez\u00e9s le\u00e1ll\u00edtja a megoszt\u00e1st.");
        add("gpsPermission", "\u914d\u9001\u5b9a\u4f4d\u9700\u8981\u4f4d\u7f6e\u548c\u901a\u77e5\u6743\u9650\u3002", "Location and notification permissions are required for tracking.", "A k\u00f6vet\u00e9shez helyzet- \u00e9s \u00e9rtes\u00edt\u00e9si enged\u00e9ly kell.");
        add("gpsOff", "\u8bf7\u5f00\u542f\u8bbe\u5907\u5b9a\u4f4d\u540e\u91cd\u8bd5\u3002", "Enable device location and retry.", "Kapcsolja be a helymeghat\u00e1roz\u00e1st, majd pr\u00f3b\u00e1lja \u00fajra.");
        add("gpsNotification", "\u914d\u9001\u5b9a\u4f4d\u8fd0\u884c\u4e2d\uff0c\u70b9\u51fb\u67e5\u770b\u8def\u7ebf\u6216\u6682\u505c", "Delivery location active. Tap to view or pause the route.", "Sz\u00e1ll\u00edt\u00e1si helyzet akt\u00edv. Koppintson az \u00fatvonalhoz vagy sz\u00fcneteltet\u00e9shez.");
        add("version", "\u8def\u7ebf\u7248\u672c", "Route version", "\u00datvonalverzi\u00f3");
        add("current", "\u5f53\u524d\u4e0b\u4e00\u7ad9", "Current next stop", "Aktu\u00e1lis k\u00f6vetkez\u0151 c\u00edm");
        add("phone", "\u62e8\u6253\u5ba2\u6237\u7535\u8bdd", "Call customer", "V\u00e1s\u00e1rl\u00f3 h\u00edv\u00e1sa");
        add("error", "\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u5237\u65b0\u6838\u5bf9\u3002", "Action failed. Refresh and verify.", "Sikertelen m\u0171velet. Friss\u00edtsen \u00e9s ellen\u0151rizze.");
        // Going by the en column, these keys are status labels for a route's lifecycle: draft,
        // published, accepted, in_progress, paused, completed, cancelled.
        add("draft", "\u8349\u7a3f", "Draft", "Piszkozat");
        add("published", "\u5f85\u63a5\u5355", "Awaiting acceptance", "Elfogad\u00e1sra v\u00e1r");
        add("accepted", "\u5df2\u63a5\u5355", "Accepted", "Elfogadva");
        add("in_progress", "\u914d\u9001\u4e2d", "In progress", "Folyamatban");
        add("paused", "\u5df2\u6682\u505c", "Paused", "Sz\u00fcnetel");
        add("completed", "\u5df2\u5b8c\u6210", "Completed", "Befejezve");
        add("cancelled", "\u5df2\u53d6\u6d88", "Cancelled", "T\u00f6r\u00f6lve");
        // Stop-level status labels follow: pending, current destination, released, skipped.
        add("stopPending", "\u5f85\u914d\u9001", "Pending delivery", "K\u00e9zbes\u00edt\u00e9sre v\u00e1r");
        add("stopDelivered", "\u5df2\u9001\u8fbe", "Delivered", "K\u00e9zbes\u00edtve");
        add("navigating", "\u5f53\u524d\u5bfc\u822a\u7ad9", "Current destination", "Aktu\u00e1lis c\u00e9l");
        add("released", "\u5df2\u91ca\u653e", "Released", "Feloldva");
        add("stopSkipped", "\u5df2\u8df3\u8fc7", "Skipped", "Kihagyva");
        // The keys starting with "Dispatch" hold messages that tell the user what to do next. Each
        // must be looked up by its exact capitalized key.
        add("DispatchPendingSync", "\u8bf7\u5148\u540c\u6b65\u6216\u6838\u5bf9\u539f\u8bb0\u5f55\u3002", "Sync or review the existing record first.", "El\u0151bb szinkroniz\u00e1lja vagy ellen\u0151rizze a kor\u00e1bbi bejegyz\u00e9st.");
        add("DispatchVersionConflict", "\u8def\u7ebf\u5df2\u4fee\u6539\uff0c\u8bf7\u6838\u5bf9\u65b0\u7248\u8def\u7ebf\uff1b\u539f\u8bb0\u5f55\u4fdd\u7559\u3002", "Route changed. Review the updated route; the original record is retained.", "Az \u00fatvonal megv\u00e1ltozott. Ellen\u0151rizze az \u00faj \u00fatvonalat; a bejegyz\u00e9s meg\u0151rizve.");
        add("DispatchOrderCompletionRequired", "\u8bf7\u5148\u6253\u5f00\u8ba2\u5355\uff0c\u901a\u8fc7\u6b63\u5e38\u6d41\u7a0b\u5b8c\u6210\u8ba2\u5355\uff0c\u518d\u786e\u8ba4\u9001\u8fbe\u3002", "Complete the order through the normal flow before confirming delivery.", "K\u00e9zbes\u00edt\u00e9s el\u0151tt fejezze be a rendel\u00e9st a szok\u00e1sos folyamatban.");
        add("DispatchGoogleResultExpired", "\u5730\u56fe\u5750\u6807\u5df2\u8fc7\u671f\uff0c\u8bf7\u8054\u7cfb\u8c03\u5ea6\u91cd\u65b0\u6838\u5bf9\u3002", "Map coordinates expired. Ask dispatch to verify them again.", "A t\u00e9rk\u00e9pkoordin\u00e1t\u00e1k lej\u00e1rtak. K\u00e9rje a diszp\u00e9cser ellen\u0151rz\u00e9s\u00e9t.");
        add("DispatchIdentityChanged", "\u767b\u5f55\u8eab\u4efd\u5df2\u53d8\u5316\uff0c\u8bf7\u8fd4\u56de\u5de5\u4f5c\u53f0\u91cd\u65b0\u767b\u5f55\u3002", "Login identity changed. Return to the workbench and sign in again.", "A bejelentkez\u00e9si adatok megv\u00e1ltoztak. T\u00e9rjen vissza \u00e9s jelentkezzen be \u00fajra.");
        add("DispatchUnavailable", "\u914d\u9001\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528\u3002", "Dispatch service is unavailable.", "A sz\u00e1ll\u00edt\u00e1si szolg\u00e1ltat\u00e1s nem el\u00e9rhet\u0151.");
        add("DispatchJournalWriteFailed", "\u672c\u673a\u8bb0\u5f55\u672a\u80fd\u4fdd\u5b58\uff0c\u672a\u53d1\u9001\u64cd\u4f5c\u3002", "Local record could not be saved. Nothing was sent.", "A helyi bejegyz\u00e9s nem menthet\u0151. Nem t\u00f6rt\u00e9nt bek\u00fcld\u00e9s.");
    }

    /**
     * The only writer of TEXT, called solely from the static block. It wraps the three texts in a
     * new array in the fixed zh, en, hu order, so swapping arguments would show the wrong
     * language. A key added twice keeps only its later array, because HashMap.put replaces the
     * earlier value. There is no null check, so a null text would be stored and later returned by
     * t as null.
     */
    private static void add(String key, String zh, String en, String hu) {
        TEXT.put(key, new String[]{zh, en, hu});
    }

    /**
     * Returns the text for key in the locale's language, matching the locale by prefix. "zh",
     * "zh-CN" and "zh_TW" all read slot 0, and "en-GB" reads slot 1. Everything else reads slot 2,
     * including null, the empty string, "hu", "de" and upper-case "EN".
     */
    static String t(String locale, String key) {
        String[] value = TEXT.get(key);
        // An absent key, including null because this map never holds a null key, falls back to the
        // "error" triple. That way the caller gets a message rather than an exception. The
        // fallback relies on "error" staying in the table; without it, value would remain null and
        // the next line would throw NullPointerException.
        if (value == null) value = TEXT.get("error");
        // Worked example with locale "en-US" and key "back". The value is the "back" triple;
        // startsWith("zh") is false and startsWith("en") is true, so index 1 returns "Back". With
        // locale null, both null checks short-circuit to index 2 and return "Vissza".
        return value[locale != null && locale.startsWith("zh") ? 0 : locale != null && locale.startsWith("en") ? 1 : 2];
    }
}
