package com.albelix.gsActivity.entity;

import org.json.JSONObject;

/**
 * What GS activities are grouped by: a site or an activity type (id and name), with the list's
 * filter and expansion state.
 */
public class ActivitySection {

    String id;
    String name;
    /**
     * A section is shown until the filter switches it off, and it starts collapsed.
     */
    public boolean canShow = true;
    public boolean isExpanded = false;

    public ActivitySection() {
    }

    /** Reads "id" and "name". */
    ActivitySection(JSONObject json) {
        // Missing keys give null rather than an empty string.
        id = json.optString("id", null);
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
}
