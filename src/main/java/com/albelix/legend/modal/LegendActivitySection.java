package com.albelix.legend.modal;

import org.json.JSONObject;

/**
 * A group of the activity list: a site or an activity type, by its identifier and name. canShow
 * is the site filter's tick (sites start shown); isExpanded whether the group is open.
 */
public class LegendActivitySection {

    public String id;
    public String name;
    /**
     * Starts true, so a group shows until the filter unticks it.
     */
    public boolean canShow = true;
    public boolean isExpanded = false;

    public LegendActivitySection() {
    }

    public LegendActivitySection(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** From {"identifier", "name"}. */
    public LegendActivitySection(JSONObject json) {
        // Missing keys give a null id or name.
        this(json.optString("identifier", null), json.optString("name", null));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
