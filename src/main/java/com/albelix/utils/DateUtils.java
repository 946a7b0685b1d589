package com.albelix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ISO 8601 date texts.
 */
public class DateUtils {

    private static final String ISO8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";
    private static final String ISO8601_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    public static String getISO8601StringFromDate(Date date) {
        // The offset is written in XXX form, for example +02:00, or Z at UTC. The time zone is the
        // default zone of the device.
        return new SimpleDateFormat(ISO8601, Locale.US).format(date);
    }

    /** The date of an ISO 8601 text, with or without milliseconds; null when it is not one. */
    public static Date getDateExtractFromISO8601String(String text) {
        if (text == null) {
            return null;
        }
        // Each pattern is tried in turn, and a text neither can read gives null. A new
        // SimpleDateFormat is made on every call because one instance must not be shared between
        // threads.
        for (String pattern : new String[]{ISO8601_MILLIS, ISO8601}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
