package com.syvovik.client.presentation.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Generates a human readable string representation of the given date object.
 * 
 */
public final class SyvoVikTime {
    // Last time constants for better readability
    private static final long JUST_NOW_END_LIMIT = 5;
    private static final long SECONDS_AGO_END_LIMIT = 59;
    /**
     * 60 + 59 = 119 seconds, the last second shown as "A minute ago".
     */
    private static final long MINUTE_AGO_END_LIMIT = TimeUnit.MINUTES.toSeconds(1) + 59;
    /**
     * 59 * 60 = 3540 seconds. Ages from 3541 up to HOUR_AGO_END_LIMIT fall into "An hour ago".
     */
    private static final long MINUTES_AGO_END_LIMIT = TimeUnit.MINUTES.toSeconds(59);

    /**
     * 3600 + 3540 + 59 = 7199 seconds. Since ages are whole seconds, the next value, 7200, is
     * HOURS_AGO_START_LIMIT, leaving no gap.
     */
    private static final long HOUR_AGO_END_LIMIT = TimeUnit.HOURS.toSeconds(1)
            + TimeUnit.MINUTES.toSeconds(59) + 59;

    private static final long HOURS_AGO_START_LIMIT = TimeUnit.HOURS.toSeconds(2);

    // Calendar container and simple format date
    private Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    /**
     * The current instant is read on each call, so the start-of-day boundary below is relative to
     * the moment of that call.
     */
    private Calendar begOfDayCalendar;
    private Calendar givenCalendar;
    private SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");

    /**
     * Init calendar containers needed to generate the string.
     * The beginning of the current day is taken from the current calendar time
     * in the default time zone.
     * 
     * @param date the given date
     */
    private void initNeededCalendars(Date date) {
        // Init the given date calendar
        givenCalendar = Calendar.getInstance();
        // Overwrites instance fields on every call, so one instance must not format from several
        // threads at once.
        givenCalendar.setTime(date);

        // Init the beginning of current day
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        begOfDayCalendar = Calendar.getInstance();
        begOfDayCalendar.setTime(currentCalendar.getTime());
        begOfDayCalendar.set(Calendar.HOUR_OF_DAY, 0);
        begOfDayCalendar.set(Calendar.MINUTE, 0);
        begOfDayCalendar.set(Calendar.SECOND, 0);
    }

    /**
     * Returns a human readable string representation of the given date.
     * In case of date representation like seconds, minutes or hours
     * add the suffix "ago" as of "10 minutes ago".
     * Dates before yesterday are formatted as "MMMM d, yyyy".
     * 
     * @param date the given date
     * @return human readable date time string
     * 
     * <pre>
     * 1. Just now - last 5 seconds.
     * 2. Seconds ago - 5-59 seconds.
     * 3. Minute ago.
     * 4. Minutes ago - 2-59 minutes.
     * 5. Hour ago.
     * 6. Hours ago -  2 hours ago – not earliest than the current day 00:00, today 15:00, today 19:45
     * 7. Yesterday - from 00:00 to 24:00 of yesterday days
     * 8. Date format - rest of the items.
     * </pre>
     */
    public String format(Date date) {

        initNeededCalendars(date);

        // Truncated to whole seconds. A date in the future gives a negative age and so reads "Just
        // now".
        long dateSeconds = TimeUnit.MILLISECONDS
                                   .toSeconds(System.currentTimeMillis() - givenCalendar.getTimeInMillis());

        String res = "";
        if (dateSeconds <= JUST_NOW_END_LIMIT) {
            res = "Just now";
        } else if (dateSeconds <= SECONDS_AGO_END_LIMIT) {
            res = dateSeconds + " seconds ago";
        } else if (dateSeconds <= MINUTE_AGO_END_LIMIT) {
            res = "A minute ago";
        } else if (dateSeconds <= MINUTES_AGO_END_LIMIT) {
            // Truncates: 150 seconds gives "2 minutes ago".
            res = TimeUnit.SECONDS.toMinutes(dateSeconds) + " minutes ago";
        } else if (dateSeconds <= HOUR_AGO_END_LIMIT) {
            res = "An hour ago";
        } else if (dateSeconds >= HOURS_AGO_START_LIMIT) {
            if (givenCalendar.after(begOfDayCalendar)) {
                // Truncates: 7200 to 10799 seconds all read "2 hours ago".
                res = TimeUnit.SECONDS.toHours(dateSeconds) + " hours ago";
            } else {
                // If not of current day try "Yesterday"
                begOfDayCalendar.add(Calendar.DAY_OF_YEAR, -1);
                if (givenCalendar.after(begOfDayCalendar)) {
                    res = "Yesterday";
                } else {
                    res = sdf.format(date);// In case of any past date decide
                }
            }
        }

        return res;
    }

}
