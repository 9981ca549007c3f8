package ru.zaldania.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Calendar-day helpers in the device's time zone.
 */
public class DateUtils {

    /**
     * The same day at 00:00:00.000 local time.
     */
    public static Date clearTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static boolean isSameDay(Date a, Date b) {
        return clearTime(a).equals(clearTime(b));
    }

    /**
     * True when a falls on an earlier calendar day than b, whatever the times.
     */
    public static boolean isBeforeDay(Date a, Date b) {
        return clearTime(a).before(clearTime(b));
    }

    /**
     * A duration in milliseconds as HH:MM:SS, 3723000 giving "01:02:03".
     */
    public static String toHHMMSS(Long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }
}
