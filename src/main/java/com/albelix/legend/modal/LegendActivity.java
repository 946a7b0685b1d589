package com.albelix.legend.modal;

import org.json.JSONObject;

/**
 * The activity a session or facility use is of (e.g. Yoga, Badminton): {"identifier", "name"}.
 */
public class LegendActivity {

    public String identifier;
    public String name;

    public LegendActivity() {
    }

    public LegendActivity(JSONObject json) {
        // Missing keys leave null fields, not empty strings.
        identifier = json.optString("identifier", null);
        name = json.optString("name", null);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }
}
