/*
 * Static helpers for java.util.Date. They shift dates by days, minutes or 30-day periods and
 * convert between UTC and local wall-clock time using the default zone's current offset. They also
 * parse and format the "yyyy-MM-dd HH:mm:ss'Z'" timestamp text. Each shifting method works on a
 * copy, so the Date passed in is never changed, and the remaining methods call these under other
 * names.
 */
package net.synoto.android.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
    public static Date addDays(Date passedDate, int days) {
        Date date = null;

        if (passedDate != null) {
            date = new Date(passedDate.getTime());
            long time = date.getTime();
            int MILLIS_IN_DAY = 24 * 3600 * 1000;
            // The cast makes the multiplication a long. Example: days = 2 adds 172,800,000 ms, and
            // large day counts do not overflow int. A null date gives null.
            date.setTime(time + ((long) days * MILLIS_IN_DAY));
        }

        return date;
    }

    public static Date addMinutes(Date utcTime, long minutes) {
        Date date = null;

        if (utcTime != null) {
            date = new Date(utcTime.getTime());
            long time = date.getTime();
            // Example: 90 minutes adds 5,400,000 ms.
            date.setTime(time + (minutes * 60 * 1000));
        }

        return date;
    }

    // Adds the given number of 30-day periods
    public static Date addDaysScaled(Date passedDate, int days) {
        Date date = null;

        if (passedDate != null) {
            date = new Date(passedDate.getTime());
            long time = date.getTime();
            long MILLIS_IN_PERIOD = 30L * 24 * 3600 * 1000;
            // Example: days = 1 adds 2,592,000,000 ms, which is already past the int range.
            // MILLIS_IN_PERIOD is a long, so the product is a long too.
            date.setTime(time + (days * MILLIS_IN_PERIOD));
        }

        return date;
    }

    public static long toMillis(Date date) {
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime(date);
        return currentTime.getTimeInMillis();
    }

    public static Date parseTimestamp(String timestamp) {
        // The 'Z' is matched as a literal letter, so the text is parsed in the default time zone
        // and carries no real offset. A new formatter is made on every call.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");

        try {
            Date date = dateFormat.parse(timestamp);
            return date;
        } catch (ParseException e) {
            timber.log.Timber.d("Not a date");
            return null;
        }
    }

    public static Date toLocalTime(Date utcTime) {
        Date date = new Date(utcTime.getTime());
        // The offset is taken for the current moment, not for the date being converted. Example:
        // in a UTC+1 zone, 3,600,000 ms is added.
        long offsetMillis = TimeZone.getDefault().getOffset((new Date()).getTime());
        date.setTime(date.getTime() + offsetMillis);
        return date;
    }

    public static Date toUtc(Date localTime) {
        Date date = new Date(localTime.getTime());
        long offsetMillis = TimeZone.getDefault().getOffset((new Date()).getTime());
        date.setTime(date.getTime() - offsetMillis);
        return date;
    }

    public static Date now() {
        return new Date();
    }

    public static Date utcNow() {
        // The result's instant is moved back by the offset, so formatting it in the default zone
        // prints UTC wall-clock time.
        return toUtc(new Date());
    }

    public static String formatTimestamp(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'");
        return formatter.format(date);
    }

    /** Formats a date as a timestamp, as formatTimestamp. */
    public static String formatDate(Date date) {
        return formatTimestamp(date);
    }

    /** Parses a timestamp, as parseTimestamp, also in its ISO 8601 form (T between date and time); null when the text is not a date. */
    public static Date parseDate(String timestamp) {
        // Every 'T' is replaced with a space so that the ISO form fits parseTimestamp's pattern.
        return parseTimestamp(timestamp.replace('T', ' '));
    }

    /** A stored (UTC) date in local time, as toLocalTime. */
    public static Date parseDate(Date utcTime) {
        return toLocalTime(utcTime);
    }

    public static Date toLocal(Date utcTime) {
        return toLocalTime(utcTime);
    }

    public static Date normalizeDate(Date utcTime) {
        return toLocalTime(utcTime);
    }

    public static Date getNow() {
        return now();
    }

    public static Date shiftDate(Date passedDate, int days) {
        return addDays(passedDate, days);
    }

    /** The date with the milliseconds dropped, to whole seconds as timestamps are stored. */
    public static Date truncate(Date date) {
        // Example: 1,234,567 ms becomes 1,234,000.
        return new Date(date.getTime() / 1000 * 1000);
    }
}
