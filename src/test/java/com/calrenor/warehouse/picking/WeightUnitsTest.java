/*
 * Tests of WeightUnits conversion between an entered unit, a base unit and whole minor amounts,
 * including the refusal of units that do not fit the base.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class WeightUnitsTest {
    @Test public void kilogramsAreHeldAsGrams() {
        // An empty entered unit means the base unit, so 1.25 kg becomes 1250 and 1.5 m becomes
        // 150.
        assertEquals(1250L, WeightUnits.toMinor(1.25, "", "kg"));
        assertEquals(1.25, WeightUnits.fromMinor(1250L, "kg"), 0.0);
        assertEquals(1250.0, WeightUnits.fromMinor(1250L, "g"), 0.0);
        assertEquals(150L, WeightUnits.toMinor(1.5, "", "m"));
    }

    @Test public void gramsEnteredIntoAKilogramBaseStayGrams() {
        assertEquals(1250L, WeightUnits.toMinor(1250, "g", "KG"));
        // Grams entered into a kilogram base, written in either letter case, are not scaled; 2.5 g
        // comes out as 3.
        assertEquals(3L, WeightUnits.toMinor(2.5, "g", "kg"));
    }

    @Test public void unknownOrMismatchedUnitsAreRefused() {
        // Grams into litres, an empty unit into pieces, and pounds into kilograms each throw
        // PickingUnitInvalid.
        for (String[] units : new String[][] {{"g", "l"}, {"", "piece"}, {"lb", "kg"}}) {
            try {
                WeightUnits.toMinor(1, units[0], units[1]);
                fail(units[0] + " into " + units[1]);
            } catch (IllegalArgumentException expected) {
                assertEquals("PickingUnitInvalid", expected.getMessage());
            }
        }
    }
}
