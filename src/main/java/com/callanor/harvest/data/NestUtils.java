package com.callanor.harvest.data;

import com.caltanix.sdk.Structure;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

public final class NestUtils {

    private NestUtils() {}

    /**
     * True while the structure's Rush Hour Rewards peak period is on: from its start, until its end.
     */
    public static boolean isRushHourActive(Structure structure) {
        Date start = parseTime(structure.getPeakPeriodStartTime());
        Date end = parseTime(structure.getPeakPeriodEndTime());
        long now = System.currentTimeMillis();
        return start != null && end != null && now >= start.getTime() && now < end.getTime();
    }

    /**
     * An ISO 8601 time in UTC as the API gives it, "2016-08-10T18:00:00.000Z"; null for none.
     */
    private static Date parseTime(String time) {
        if (time == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time);
        } catch (ParseException e) {
            Timber.e(e, "Unreadable time: %s", time);
            return null;
        }
    }
}
