package com.albelix.legend.modal;

import org.json.JSONObject;

/**
 * A Legend site (a location of the operator): {"identifier", "name", "timeZone"}.
 */
public class Site extends LegendActivitySection {

    public String timeZone;

    public Site() {
    }

    public Site(JSONObject json) {
        super(json);
        // Null when absent; LegendScheduleItem.getTimeZone then falls back to the device's zone.
        timeZone = json.optString("timeZone", null);
    }

    /** The site's time zone id, e.g. "Europe/London"; null when unknown. */
    public String getTimeZone() {
        return timeZone;
    }
}
