package com.albelix.blClass.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BL account settings that come with a login or profile answer (its "Config" object), kept
 * for the life of the process.
 */
public class BLConfig {

    private static BLConfig instance;

    private JSONObject config = new JSONObject();

    /**
     * Synchronized so two threads cannot create two instances.
     */
    public static synchronized BLConfig getInstance() {
        if (instance == null) {
            instance = new BLConfig();
        }
        return instance;
    }

    /** Takes the answer's "Config" object; an answer without one leaves the settings as they were. */
    public void readFromJson(JSONObject response) throws JSONException {
        if (response.has("Config")) {
            // Replaces the whole settings object; keys of the old one are not merged in.
            config = response.getJSONObject("Config");
        }
    }
}
