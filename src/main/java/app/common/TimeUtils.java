package app.common;

import com.yw.acsh2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.yw.acsh.App;

/**
 * Dates as the server and the calendar screens write them: days as "yyyy/MM/dd", times as
 * "yyyy/MM/dd HH:mm:ss". The server's times are UTC; the rest are local.
 */
public class TimeUtils {
    /**
     * One formatter per call, never shared: SimpleDateFormat keeps state while parsing or
     * formatting, and these helpers may run on any thread.
     */
    private static final String DAY = "yyyy/MM/dd";
    private static final String DAY_TIME = "yyyy/MM/dd HH:mm:ss";
    private static final String DISPLAY = "yyyy-MM-dd HH:mm:ss";

    private static SimpleDateFormat local(String pattern) {
        // Locale.US keeps the digits ASCII whatever the device language, so the server and string
        // comparisons see the same text.
        return new SimpleDateFormat(pattern, Locale.US);
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = local(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static String today() {
        return formatDate(new Date());
    }

    public static String getCurrentTime() {
        return local(DAY_TIME).format(new Date());
    }

    public static String formatDate(Date date) {
        return local(DAY).format(date);
    }

    /**
     * Month counts from 1.
     */
    public static String formatDate(int year, int month, int day) {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }

    /**
     * Null when the text is not a "yyyy/MM/dd" date.
     */
    public static Date parseDate(String date) {
        try {
            return local(DAY).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The day that lies days after base; an empty base means today.
     */
    public static Date getOffsetDate(String base, int days) {
        Calendar calendar = Calendar.getInstance();
        if (base.length() > 0) {
            calendar.setTime(parseDate(base));
        }
        // Adding to DAY_OF_YEAR carries into the month and year, so 1 from a year's last day gives
        // the next year's first day; a negative count goes back.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.getTime();
    }

    public static String getOffsetDateString(String base, int days) {
        return formatDate(getOffsetDate(base, days));
    }

    /**
     * True when end is not before start; both are "yyyy/MM/dd" days.
     */
    public static boolean isValidDateRange(String start, String end) {
        // Both days parse to local midnight, so the same day on both sides counts as valid.
        return !parseDate(end).before(parseDate(start));
    }

    public static long getDifference(Date end, Date start) {
        return end.getTime() - start.getTime();
    }

    /**
     * Milliseconds from earlier to later, both "yyyy/MM/dd HH:mm:ss"; 0 when either cannot be read.
     */
    public static long diffMillis(String later, String earlier) {
        try {
            // Both are read as UTC, so a daylight-saving change between them does not shift the
            // result; negative when later is before earlier.
            return getDifference(utc(DAY_TIME).parse(later), utc(DAY_TIME).parse(earlier));
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * This device's zone offset now, e.g. "GMT+08:00" or "GMT-05:00".
     */
    public static String getTimeZoneGmt() {
        // The offset at the current instant includes daylight saving; 19800000 ms is 330 minutes
        // and gives "GMT+05:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "GMT%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * Rewrites a time between two zones; the text comes back as given when it cannot be read.
     */
    private static String convert(String time, SimpleDateFormat from, SimpleDateFormat to) {
        try {
            return to.format(from.parse(time));
        } catch (ParseException e) {
            return time;
        }
    }

    public static String localToUtc(String localTime) {
        return convert(localTime, local(DAY_TIME), utc(DAY_TIME));
    }

    public static String utcToLocal(String utcTime) {
        return convert(utcTime, utc(DAY_TIME), local(DAY_TIME));
    }

    /**
     * A local "yyyy/MM/dd HH:mm:ss" time in pattern, or as "yyyy-MM-dd HH:mm:ss" when pattern is
     * empty.
     */
    public static String format(String time, String pattern) {
        return convert(time, local(DAY_TIME), local(pattern.length() > 0 ? pattern : DISPLAY));
    }

    /**
     * A server (UTC) time shown in local time.
     */
    public static String formatTime(String utcTime) {
        return convert(utcTime, utc(DAY_TIME), local(DISPLAY));
    }

    /**
     * A span in minutes as days, hours and minutes, e.g. "1d2h5min"; days and hours only when not
     * zero.
     */
    public static String formatDuration(double minutes) {
        // Fractions of a minute are dropped. 1565 minutes gives 1 day, 2 hours, 5 minutes; 1445
        // gives "1d0h5min", because hours show whenever days do.
        long total = (long) minutes;
        long days = total / (24 * 60);
        long hours = total % (24 * 60) / 60;
        return (days > 0 ? days + App.getInstance().getContext().getString(R.string.day) : "")
                + (days > 0 || hours > 0 ? hours + App.getInstance().getContext().getString(R.string.hours) : "")
                + total % 60 + App.getInstance().getContext().getString(R.string.minute);
    }
}
