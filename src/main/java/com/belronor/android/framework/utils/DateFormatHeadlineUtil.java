package com.belronor.android.framework.utils;

import com.belronor.android.framework.app.headlines.HeadlineItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Dates of headlines that are bound to a period.
 */
public final class DateFormatHeadlineUtil {
    private static final String TIME = "h:mm a";
    private static final String DATE_TIME = "MMM d, h:mm a";

    private DateFormatHeadlineUtil() {
    }

    /** Whether the headline's period has ended. */
    public static boolean isBoundExpired(HeadlineItem headlineItem) {
        Date end = headlineItem.getBindToDateAndTimeEnd();
        return end != null && end.getTime() < System.currentTimeMillis();
    }

    /**
     * The period as "3:00 PM - 6:00 PM" within one day, "Dec 12, 3:00 PM - Dec 14, 9:00 AM" over
     * days, in the time zone; empty without both ends.
     */
    public static String getFormatedMutihourDuration(Date start, Date end, TimeZone timeZone) {
        if (start == null || end == null) {
            return "";
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Constants.SERVICE_LOCALE);
        day.setTimeZone(timeZone);
        SimpleDateFormat format = new SimpleDateFormat(day.format(start).equals(day.format(end)) ? TIME : DATE_TIME,
                Constants.SERVICE_LOCALE);
        format.setTimeZone(timeZone);
        return format.format(start) + " - " + format.format(end);
    }
}
