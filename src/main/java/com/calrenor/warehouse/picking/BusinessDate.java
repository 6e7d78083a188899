package com.calrenor.warehouse.picking;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Times shown against the business calendar of Europe/Budapest. */
final class BusinessDate {
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?");

    private BusinessDate() { }

    /**
     * An ISO-8601 time such as "2025-03-01T08:30:00Z" shown as Budapest wall time: "HH:mm" on
     * today's business date, "yyyy-MM-dd HH:mm" on any other. A time without an offset is
     * already Budapest time. Empty or unreadable input gives "".
     */
    static String plannedTime(String value) {
        Matcher m = ISO.matcher(value == null ? "" : value.trim());
        if (!m.matches()) return "";
        TimeZone budapest = TimeZone.getTimeZone(DailyDateRange.TIME_ZONE);
        String offset = m.group(7);
        TimeZone zone = offset == null ? budapest
                : TimeZone.getTimeZone("Z".equals(offset) ? "UTC" : "GMT" + offset);
        Calendar calendar = Calendar.getInstance(zone, Locale.US);
        // Non-lenient, so a month 13 or a 25th hour is refused rather than rolled over.
        calendar.setLenient(false);
        calendar.clear();
        Date at;
        try {
            calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                    Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            at = calendar.getTime();
        } catch (IllegalArgumentException invalid) {
            return "";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(budapest);
        boolean today = day.format(at).equals(day.format(new Date()));
        SimpleDateFormat out = new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.US);
        out.setTimeZone(budapest);
        return out.format(at);
    }
}
