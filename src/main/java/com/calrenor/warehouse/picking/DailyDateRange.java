/*
 * Turns an optional pair of yyyy-MM-dd business dates into a range of Unix seconds in the
 * Europe/Budapest zone. parse defaults both ends to today and rejects half-given, reversed or
 * future ranges. The end is the start of the day after the last date, and contains tests a
 * timestamp against that half-open range.
 */
package com.calrenor.warehouse.picking;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class DailyDateRange {
    static final String TIME_ZONE = "Europe/Budapest";

    final String dateFrom;
    final String dateTo;
    final long startInclusive;
    final long endExclusive;

    private DailyDateRange(
        String dateFrom,
        String dateTo,
        long startInclusive,
        long endExclusive
    ) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.startInclusive = startInclusive;
        this.endExclusive = endExclusive;
    }

    static DailyDateRange parse(
        String requestedFrom,
        String requestedTo,
        long nowMs
    ) {
        TimeZone zone = TimeZone.getTimeZone(TIME_ZONE);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        format.setTimeZone(zone);
        // Both dates or neither: giving only one end is rejected.
        if (Models.empty(requestedFrom) != Models.empty(requestedTo)) {
            throw new IllegalArgumentException("Invalid business date range");
        }

        String today = format.format(new Date(nowMs));
        String from = Models.empty(requestedFrom) ? today : requestedFrom.trim();
        String to = Models.empty(requestedTo) ? today : requestedTo.trim();
        // Both dates are validated before the range checks, so malformed text reports an invalid
        // date rather than an invalid range.
        Date fromDate = date(from, format);
        Date toDate = date(to, format);
        // Plain string comparison orders the dates correctly because date() has already forced the
        // zero-padded yyyy-MM-dd form.
        if (from.compareTo(to) > 0) {
            throw new IllegalArgumentException("Invalid business date range");
        }
        if (to.compareTo(today) > 0) {
            throw new IllegalArgumentException("Future business date is not available");
        }

        Calendar end = Calendar.getInstance(zone);
        end.setTime(toDate);
        // Adding a calendar day in the zone, rather than 86400 seconds, keeps the end at local
        // midnight on daylight-saving days of 23 or 25 hours.
        end.add(Calendar.DAY_OF_MONTH, 1);
        return new DailyDateRange(
            from,
            to,
            fromDate.getTime() / 1000L,
            end.getTimeInMillis() / 1000L
        );
    }

    boolean contains(long unixSeconds) {
        return unixSeconds >= startInclusive && unixSeconds < endExclusive;
    }

    boolean singleDay() {
        return dateFrom.equals(dateTo);
    }

    private static Date date(String value, SimpleDateFormat format) {
        if (!value.matches("\\d{4}-\\d{2}-\\d{2}")) {
            throw new IllegalArgumentException("Invalid business date");
        }
        ParsePosition position = new ParsePosition(0);
        Date result = format.parse(value, position);
        // Besides the non-lenient parse, all the text must be consumed and must format back to
        // itself, so a day such as the 31st of a 30-day month is rejected.
        if (result == null
            || position.getIndex() != value.length()
            || !value.equals(format.format(result))) {
            throw new IllegalArgumentException("Invalid business date");
        }
        return result;
    }
}
