package com.albelix.courses;

import java.io.IOException;
import java.text.DateFormatSymbols;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One course of the course list: its name, trainer and weekly time (dow 0 = Sunday ... 6 =
 * Saturday, times as "HH:mm").
 */
public class CourseItem {

    private final long id;
    private final String name;
    private final String trainer;
    private final int dow;
    private final String startTime;
    private final String endTime;

    /** An item without id, name, dow or times is unreadable (IOException). */
    public CourseItem(JSONObject json) throws IOException {
        try {
            id = json.getLong("id");
            name = json.getString("name");
            dow = json.getInt("dow");
            startTime = json.getString("startTime");
            endTime = json.getString("endTime");
            // A missing key and a JSON null both give null, which getWhen reads as no trainer.
            trainer = json.isNull("trainer") ? null : json.optString("trainer");
        } catch (JSONException e) {
            throw new IOException("Unreadable course item: " + e.getMessage(), e);
        }
        // The range check keeps getWhen's array index within 1..7.
        if (dow < 0 || dow > 6) {
            throw new IOException("Course item " + id + " has no weekday " + dow);
        }
    }

    public int getDow() {
        return dow;
    }

    public String getName() {
        return name;
    }

    /** e.g. "Monday 18:00–19:00, Anna" (weekday in the device's language). */
    public String getWhen() {
        // getWeekdays() is indexed by Calendar day, Sunday = 1 with index 0 empty, so dow + 1 maps
        // dow 0 to Sunday.
        String when = new DateFormatSymbols().getWeekdays()[dow + 1] + " " + startTime + "–" + endTime;
        // Without a trainer the text ends after the time, with no trailing comma.
        return trainer == null ? when : when + ", " + trainer;
    }
}
