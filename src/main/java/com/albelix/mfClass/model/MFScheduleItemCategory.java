package com.albelix.mfClass.model;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A category of an event's type ("type.categories"), e.g. "Mind & body".
 */
@Parcel
public class MFScheduleItemCategory {

    String name;

    public MFScheduleItemCategory() {
    }

    public MFScheduleItemCategory(JSONObject json) {
        // Checked first so that a JSON null gives null rather than the text "null".
        name = json.isNull("name") ? null : json.optString("name", null);
    }

    public String getName() {
        return name;
    }
}
