package de.appsonair.android.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/*
 * Stands in for de.appsonair.android.utils.DateTimeUtil (an appsonair helper library, not served
 * by any repository). The app calls only getTimeZoneAdjustedDateString: a date written with the
 * given format as the clock shows it in the given time zone (e.g. a club's), not the device's.
 */
public class DateTimeUtil {

    public static String getTimeZoneAdjustedDateString(DateFormat format, TimeZone timeZone, Date date) {
        DateFormat zoned = (DateFormat) format.clone();
        if (timeZone != null) {
            zoned.setTimeZone(timeZone);
        }
        return zoned.format(date);
    }
}
