package com.albelix.legend.modal;

import org.json.JSONObject;

/**
 * The type (category) of a Legend activity: {"identifier", "name"}.
 */
public class LegendActivityType extends LegendActivitySection {

    public LegendActivityType() {
    }

    /**
     * Read like any section, so a type starts shown and closed.
     */
    public LegendActivityType(JSONObject json) {
        super(json);
    }
}
