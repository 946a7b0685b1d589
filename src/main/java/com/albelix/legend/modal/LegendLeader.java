/*
 * Holds one instructor's name, read from the "name" key of a JSON object; the name is null when
 * the key is absent.
 */
package com.albelix.legend.modal;

import org.json.JSONObject;

/**
 * An instructor of a session: {"name"}.
 */
public class LegendLeader {

    public String name;

    public LegendLeader() {
    }

    public LegendLeader(JSONObject json) {
        name = json.optString("name", null);
    }

    public String getName() {
        return name;
    }
}
