/*
 * Checks the daily summary in two ways: through the screen against StubServer's reset data, and
 * through DailyDateRange.parse directly. The screen test widens the range to three days, reads the
 * counts per payment type, then sets a future end date. The unit test feeds reversed, impossible
 * and unpadded dates and compares each refusal message. It also measures the length of a
 * clock-change day.
 */
package com.calrenor.warehouse.picking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily summary for a range, and the ranges DailyDateRange refuses. */
@RunWith(RobolectricTestRunner.class)
public class DailySummaryTest {
    @Test public void aRangeIsSummedAndAFutureDateIsRefused() throws Exception {
        StubServer.admin("/__admin/reset", null);
        Phone phone = Phone.loggedIn(); phone.tap("Daily summary");
        LocalDate today = LocalDate.now(ZoneId.of(DailyDateRange.TIME_ZONE));
        // Both fields open filled with today's date in DailyDateRange.TIME_ZONE; the screen text
        // shows a field as {hint=value}.
        assertTrue(phone.show(), phone.show().contains("{From (YYYY-MM-DD)=" + today + "}\n{To (YYYY-MM-DD)=" + today + "}"));
        phone.type("From (YYYY-MM-DD)", today.minusDays(3).toString()); phone.tap("Show");
        String shown = phone.show();
        // Three completed orders fall in the range, one for each payment type.
        assertTrue(shown, shown.contains(today.minusDays(3) + " ~ " + today) && shown.contains("Completed orders: 3\nTotal: 3 \u00b7 Amount ") && shown.contains("Cash: 1 \u00b7") && shown.contains("Card: 1 \u00b7") && shown.contains("Online payment: 1 \u00b7"));
        // Splitting on "\n#" with limit -1 and subtracting one counts the lines that start with
        // '#', here the three listed orders.
        assertEquals(shown, 3, shown.split("\n#", -1).length - 1);
        phone.type("To (YYYY-MM-DD)", today.plusDays(1).toString()); phone.tap("Show");
        assertTrue(phone.show(), phone.show().contains("A future date cannot be shown"));
    }

    @Test public void reversedAndImpossibleDatesAreRefusedAndClockChangeDaysKeepTheirLength() {
        long now = 1_735_000_000_000L; // 2024-12-24
        refused("2024-03-10", "2024-03-09", now, "Invalid business date range");
        refused("2024-02-30", "2024-03-01", now, "Invalid business date");
        refused("2024-3-01", "2024-03-01", now, "Invalid business date");
        // An empty start date is reported as a range error, not a date error.
        refused("", "2024-03-01", now, "Invalid business date range");
        DailyDateRange spring = DailyDateRange.parse("2024-03-31", "2024-03-31", now);
        // The bounds are in seconds, and this day spans 23 × 3600 = 82 800. That is one hour
        // short, so a day's length is not taken as a fixed 24 hours.
        assertEquals(23 * 3600, spring.endExclusive - spring.startInclusive);
    }

    private static void refused(String from, String to, long now, String message) {
        try { DailyDateRange.parse(from, to, now); fail(from + ".." + to); } catch (IllegalArgumentException e) { assertEquals(message, e.getMessage()); }
    }
}
