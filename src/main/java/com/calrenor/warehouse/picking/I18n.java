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
    private static final Map<String, String[]> TEXT = new LinkedHashMap<>();

    private I18n() {}

    /**
     * Unknown keys come back as the key itself, so a missing entry shows the raw key instead of
     * failing.
     */
    static String t(String locale, String key) {
        String[] values = TEXT.get(key);
        if (values == null) {
            return key;
        }
        int index = index(locale);
        return values[index];
    }

    static String status(String locale, int status) {
        switch (status) {
            case 1:
                return t(locale, "statusPendingConfirm");
            case -1:
                return t(locale, "statusOnlinePaymentPending");
            case 2:
                return t(locale, "statusConfirmed");
            case 3:
                return t(locale, "statusPicking");
            case 4:
                return t(locale, "statusReady");
            case 9:
                return t(locale, "statusInTransit");
            case 99:
                return t(locale, "statusCompleted");
            case -9:
                return t(locale, "statusCancelled");
            case -99:
                return t(locale, "statusDeleted");
            default:
                return t(locale, "statusUnknown");
        }
    }

    static String status(String locale, Models.Order order) {
        if (order == null) {
            return t(locale, "statusUnknown");
        }
        return status(locale, order.remoteStatus, order.modes);
    }

    /**
     * Only statuses 4 and 9 have separate labels, with modes 1 for delivery and 2 for pickup. Any
     * other modes value falls back to the plain status label.
     */
    static String status(String locale, int status, int modes) {
        if (status == 4) {
            if (modes == 1) {
                return t(locale, "statusDeliveryReady");
            }
            if (modes == 2) {
                return t(locale, "statusPickupReady");
            }
        }
        if (status == 9) {
            if (modes == 1) {
                return t(locale, "statusDeliveryInTransit");
            }
            if (modes == 2) {
                return t(locale, "statusPickupInTransit");
            }
        }
        return status(locale, status);
    }

    static String payment(String locale, Models.Order order) {
        // With no payment keys at all, the order is labelled as paid in store.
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
        // Unrecognized keys are skipped. If none are recognized, the order's raw payment text is
        // shown instead.
        return labels.isEmpty() ? order.payment : join(labels, " / ");
    }

    static String fulfillment(String locale, Models.Order order) {
        // Anything other than "pickup", including a null order, reads as delivery.
        return t(locale, order != null && "pickup".equals(order.fulfillment) ? "fulfillmentPickup" : "fulfillmentDelivery");
    }

    static String unit(String locale, String unit) {
        // Empty and "piece" both localize; any other unit text is shown unchanged.
        if ("piece".equals(unit) || Models.empty(unit)) {
            return t(locale, "unitPiece");
        }
        return unit;
    }

    static String localizedLabel(String language, String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        // Plain text is returned trimmed. Only text starting with "{" is read as a translation
        // object.
        if (!text.startsWith("{")) {
            return text;
        }
        JSONObject translations;
        try {
            translations = new JSONObject(text);
        } catch (Exception e) {
            // Malformed JSON yields an empty label rather than the raw text.
            return "";
        }
        String locale = language == null ? "zh" : language;
        // For example, "zh_TW" is tried as "zh_TW" and then "zh".
        String lang = locale.split("[-_]")[0];
        String translated = JsonKit.first(translations, "", locale, lang);
        if (Models.empty(translated) && "zh".equals(lang)) {
            translated = JsonKit.first(translations, "", "zh-cn", "zh-CN", "zh-Hans");
        }
        if (Models.empty(translated)) {
            translated = JsonKit.first(translations, "", "default", "hu", "zh", "zh-cn", "en");
        }
        if (!Models.empty(translated)) {
            return translated;
        }
        // As a last resort, the first non-empty value in key iteration order is used.
        Iterator<String> keys = translations.keys();
        while (keys.hasNext()) {
            translated = JsonKit.string(translations, keys.next());
            if (!Models.empty(translated)) {
                return translated;
            }
        }
        return "";
    }

    /**
     * Only an exact "en" or "hu" selects its column; anything else, including "en-US" or null,
     * reads the zh column.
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
     * Column order must match index(): zh at 0, en at 1, hu at 2.
     */
    private static void put(String key, String zh, String en, String hu) {
        TEXT.put(key, new String[] { zh, en, hu });
    }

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
