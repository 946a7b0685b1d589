package com.albelix.gsActivity.serializer;

import java.util.Calendar;

/**
 * The availability asked for one bookable item of an activity: days are counted from
 * lastFetchTime, the start of today (milliseconds).
 */
public class AvailabilitySerializer {

    public final String bookableItemId;
    public long lastFetchTime;

    public AvailabilitySerializer(String bookableItemId) {
        this.bookableItemId = bookableItemId;
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        lastFetchTime = today.getTimeInMillis();
    }
}
