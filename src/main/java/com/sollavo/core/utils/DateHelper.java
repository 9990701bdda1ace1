package com.sollavo.core.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the server writes them.
 */
public class DateHelper {

    /** ISO-8601 times, such as 2026-12-12T06:00:00+0200. */
    public static final DateFormat iso8601 = new DateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    /** One date format; a new parser each time, as SimpleDateFormat is not thread-safe. */
    public static class DateFormat {

        private final String pattern;

        DateFormat(String pattern) {
            this.pattern = pattern;
        }

        /**
         * Throws ParseException when the text does not fit the pattern. The calendar keeps the
         * parsed instant in the phone's default time zone, not the offset written in the text.
         */
        public Calendar getCalendar(String date) throws ParseException {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(pattern, Locale.US).parse(date));
            return calendar;
        }
    }

    /** The air date as the player shows it. */
    public static String getPlayerTime(Calendar calendar) {
        // Uses the phone's default time zone and locale, such as 12.12.2026 06:00.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(calendar.getTime());
    }
}
