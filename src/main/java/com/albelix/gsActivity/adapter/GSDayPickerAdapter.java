package com.albelix.gsActivity.adapter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The days of the slot picker's day strip: today and the following days up to the last bookable
 * time, labelled in the site's time zone.
 */
public class GSDayPickerAdapter {

    private final TimeZone timeZone;
    private long maxDay;

    public GSDayPickerAdapter(String timeZone) {
        // Without a time zone, the device's own zone is used.
        this.timeZone = timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
    }

    /** The last bookable time (epoch seconds); 0 while it is not known. */
    public long getMaxDay() {
        return maxDay;
    }

    public void setMaxDay(long maxDay) {
        this.maxDay = maxDay;
    }

    /** How many days the strip shows: today up to the day of the last bookable time (at least today). */
    public int getCount() {
        Calendar day = today();
        int count = 1;
        day.add(Calendar.DAY_OF_YEAR, 1);
        // Counts the days whose midnight is at or before maxDay. With maxDay at today's midnight
        // plus 36 hours, tomorrow counts and the day after does not, giving 2. With maxDay at 0
        // the count is 1.
        while (day.getTimeInMillis() / 1000 <= maxDay) {
            count++;
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return count;
    }

    /** "Mon 15" for the day so many days after today. */
    public String getLabel(int offset) {
        Calendar day = today();
        day.add(Calendar.DAY_OF_YEAR, offset);
        // The names are in the device's language, the day in the site's zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE d", Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(day.getTime());
    }

    private Calendar today() {
        // Midnight of today in the site's zone. Adding days past the year's end moves into the
        // next year.
        Calendar day = Calendar.getInstance(timeZone);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
