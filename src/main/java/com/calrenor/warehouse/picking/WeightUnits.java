package com.calrenor.warehouse.picking;

import java.util.Locale;

/**
 * Measured values are kept as whole minor units, one per dimension: grams for mass, millilitres
 * for volume and centimetres for length. So the kg, l and m base units hold thousandths,
 * thousandths and hundredths, as in Models.WeightEntry.baseValueForUnit, and a weighing entered
 * in g, ml or cm is its own minor value.
 */
final class WeightUnits {
    private WeightUnits() { }

    /**
     * Converts input, given in enteredUnit, to minor units of baseUnit, rounded half up. An empty
     * enteredUnit means the input is in baseUnit. Units are matched case-insensitively. A unit
     * other than kg, g, l, ml, m or cm, units of different dimensions, or a non-finite input throw
     * IllegalArgumentException("PickingUnitInvalid"). For example, 1.25 in "" with base "kg"
     * gives 1250, and 1250 in "g" with base "kg" also gives 1250.
     */
    static long toMinor(double input, String enteredUnit, String baseUnit) {
        String base = normalized(baseUnit);
        String entered = normalized(enteredUnit).isEmpty() ? base : normalized(enteredUnit);
        if (!dimension(base).equals(dimension(entered)) || dimension(base).isEmpty()
                || Double.isNaN(input) || Double.isInfinite(input)) {
            throw new IllegalArgumentException("PickingUnitInvalid");
        }
        return Math.round(input * minorPerUnit(entered));
    }

    /**
     * The value of minor in unit, so 1250 gives 1.25 for "kg" and 1250.0 for "g". Any other unit,
     * including null, takes the minor value as it is.
     */
    static double fromMinor(long minor, String unit) {
        return minor / (double) minorPerUnit(normalized(unit));
    }

    private static String normalized(String unit) {
        return unit == null ? "" : unit.trim().toLowerCase(Locale.ROOT);
    }

    private static String dimension(String unit) {
        switch (unit) {
            case "kg": case "g": return "mass";
            case "l": case "ml": return "volume";
            case "m": case "cm": return "length";
            default: return "";
        }
    }

    private static long minorPerUnit(String unit) {
        switch (unit) {
            case "kg": case "l": return 1000L;
            case "m": return 100L;
            default: return 1L;
        }
    }
}
