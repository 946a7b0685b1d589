package com.albelix.courses;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The banner of a course list for one weekday (dow 0 = Sunday ... 6 = Saturday) and its title.
 */
public class Banner {

    private final int dow;
    private final String title;

    /** A banner without dow or title is unreadable (IOException). */
    public Banner(JSONObject json) throws IOException {
        try {
            // Both keys are required; a missing one or a non-number dow ends in the IOException
            // below.
            dow = json.getInt("dow");
            title = json.getString("title");
        } catch (JSONException e) {
            throw new IOException("Unreadable banner: " + e.getMessage(), e);
        }
    }

    public int getDowInt() {
        return dow;
    }

    public String getTitle() {
        return title;
    }
}
