/*
 * Date and calendar conversions.
 */
package ru.seltevo.common;

import java.util.Calendar;
import java.util.Date;

public final class TimeUtils
{
    private TimeUtils()
    {
    }

    /**
     * A calendar in the default time zone, set to the given date.
     */
    public static Calendar convertDateToCalendar(final Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
