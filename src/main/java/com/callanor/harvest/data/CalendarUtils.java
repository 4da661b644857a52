package com.callanor.harvest.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class CalendarUtils {

    private CalendarUtils() {}

    /**
     * Midnight at the start of the day of the given time, in the device's time zone.
     */
    public static Calendar getStartOfDay(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * An x-axis label of the day and time, such as "Mon 06:00".
     */
    public static String getDayTimeLabel(long timeInMillis) {
        return new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(timeInMillis));
    }
}
