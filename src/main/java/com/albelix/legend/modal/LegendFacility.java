package com.albelix.legend.modal;

import org.json.JSONObject;

/**
 * A facility (room, court, pool...): {"identifier", "name"}. The identifier "0" stands for "any
 * facility" in a slot's list of available facilities.
 */
public class LegendFacility {

    public String identifier;
    public String name;

    public LegendFacility() {
    }

    public LegendFacility(JSONObject json) {
        // Missing keys leave null fields. The "any facility" entry is told apart by the text "0".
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
