package com.midevex.pos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server timestamps for customer screens. They are ISO-8601, with or without a fraction and an
 * offset; a timestamp without an offset, and a plain yyyy-MM-dd date, count as UTC. Display is in
 * Pakistan time.
 */
final class CustomerDates {
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

    private CustomerDates() {}

    /** Returns null for blank or unreadable text; out-of-range fields such as month 13 are unreadable. */
    static Date parse(String value) {
        Matcher m = ISO.matcher(value == null ? "" : value.trim());
        if (!m.matches()) return null;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.setLenient(false);
        c.set(number(m.group(1)), number(m.group(2)) - 1, number(m.group(3)), number(m.group(4)), number(m.group(5)), number(m.group(6)));
        // Only milliseconds are kept: ".5" is 500 ms and ".123456" is 123 ms.
        c.set(Calendar.MILLISECOND, m.group(7) == null ? 0 : number((m.group(7) + "00").substring(0, 3)));
        long at;
        try { at = c.getTimeInMillis(); } catch (IllegalArgumentException invalid) { return null; }
        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            // "+05:00", "+0500" and "+05" all mean five hours ahead of UTC.
            String digits = zone.substring(1).replace(":", "");
            int minutes = number(digits.substring(0, 2)) * 60 + (digits.length() > 2 ? number(digits.substring(2)) : 0);
            at -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60_000L;
        }
        return new Date(at);
    }

    /**
     * "16 Dec 2026, 3:15 PM" in Asia/Karachi time, or "16 Dec 2026" for a plain date. Unreadable
     * text is returned unchanged and null gives "".
     */
    static String display(String value) {
        Date at = parse(value);
        if (at == null) return value == null ? "" : value;
        SimpleDateFormat format = new SimpleDateFormat(value.trim().length() == 10 ? "d MMM yyyy" : "d MMM yyyy, h:mm a", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return format.format(at);
    }

    private static int number(String digits) { return digits == null ? 0 : Integer.parseInt(digits); }
}
