/*
 * Describes a DataWedge scanner profile set up in three steps: barcode input, intent output with
 * the app's scan action, then keystroke output turned off. plugin gives each step's plugin name
 * and ordered parameters, next walks BARCODE to INTENT to KEYSTROKE, and configMode creates the
 * profile only on the first step when it is absent. Other helpers pick the result mode from the
 * DataWedge version, decide which existing profiles may be repaired, and check that the active
 * profile is the expected one.
 */
package com.calrenor.warehouse.picking;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class ZebraDataWedgeProfile {
    static final String PROFILE_NAME = "CPOS Peihuo";
    static final String DATAWEDGE_PACKAGE = "com.symbol.datawedge";
    static final String SCAN_ACTION = "com.calrenor.warehouse.SCAN";
    static final String DEFAULT_CATEGORY = "android.intent.category.DEFAULT";

    enum Step {
        BARCODE,
        INTENT,
        KEYSTROKE
    }

    /**
     * The parameters are copied into an unmodifiable LinkedHashMap, so later changes to the
     * caller's map have no effect and insertion order is kept.
     */
    static final class PluginSpec {
        final String pluginName;
        final boolean reset;
        final Map<String, String> parameters;

        PluginSpec(String pluginName, boolean reset, Map<String, String> parameters) {
            this.pluginName = pluginName;
            this.reset = reset;
            this.parameters = Collections.unmodifiableMap(
                    new LinkedHashMap<String, String>(parameters));
        }
    }

    private ZebraDataWedgeProfile() {}

    static PluginSpec plugin(Step step) {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        switch (step) {
            case BARCODE:
                parameters.put("scanner_selection", "auto");
                parameters.put("scanner_input_enabled", "true");
                parameters.put("decoder_code128", "true");
                parameters.put("decoder_code39", "true");
                parameters.put("decoder_ean13", "true");
                parameters.put("decoder_upca", "true");
                return new PluginSpec("BARCODE", true, parameters);
            case INTENT:
                parameters.put("intent_output_enabled", "true");
                parameters.put("intent_action", SCAN_ACTION);
                parameters.put("intent_category", DEFAULT_CATEGORY);
                parameters.put("intent_delivery", "2");
                return new PluginSpec("INTENT", true, parameters);
            case KEYSTROKE:
                parameters.put("keystroke_output_enabled", "false");
                return new PluginSpec("KEYSTROKE", true, parameters);
            default:
                throw new IllegalArgumentException("Unsupported DataWedge step: " + step);
        }
    }

    /**
     * Returns null after KEYSTROKE or for null, which ends the sequence.
     */
    static Step next(Step completed) {
        if (completed == Step.BARCODE) return Step.INTENT;
        if (completed == Step.INTENT) return Step.KEYSTROKE;
        return null;
    }

    /**
     * Only BARCODE on a missing profile gives "CREATE_IF_NOT_EXIST"; every other case, including
     * BARCODE on an existing profile, gives "UPDATE".
     */
    static String configMode(Step step, boolean profileExists) {
        return !profileExists && step == Step.BARCODE ? "CREATE_IF_NOT_EXIST" : "UPDATE";
    }

    /**
     * Non-digits are stripped from the major and minor parts: "6.8.54" gives "true", "7.1.2" gives
     * "LAST_RESULT", and null, blank or unparseable text such as "abc" also gives "LAST_RESULT".
     */
    static String sendResultMode(String datawedgeVersionName) {
        String version = datawedgeVersionName == null ? "" : datawedgeVersionName.trim();
        if (version.isEmpty()) return "LAST_RESULT";
        String[] parts = version.split("\\.");
        try {
            int major = Integer.parseInt(parts[0].replaceAll("[^0-9]", ""));
            int minor = parts.length > 1
                    ? Integer.parseInt(parts[1].replaceAll("[^0-9]", ""))
                    : 0;
            // Versions before 7.1 only accept a boolean result flag.
            if (major < 7 || (major == 7 && minor < 1)) return "true";
        } catch (NumberFormatException ignored) {
            return "LAST_RESULT";
        }
        return "LAST_RESULT";
    }

    /**
     * Blank names are refused, as are names starting with "profile0" or "launcher" in any case.
     */
    static boolean mayRepairExistingProfile(String profileName) {
        String name = profileName == null ? "" : profileName.trim();
        if (name.isEmpty()) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return !lower.startsWith("profile0") && !lower.startsWith("launcher");
    }

    /**
     * Compares after trimming, case-sensitively; null on either side gives false.
     */
    static boolean isExpectedActiveProfile(String expectedProfileName, String activeProfileName) {
        return expectedProfileName != null && activeProfileName != null
                && expectedProfileName.trim().equals(activeProfileName.trim());
    }
}
