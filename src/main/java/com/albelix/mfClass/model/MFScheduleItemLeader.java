package com.albelix.mfClass.model;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The trainer who leads an event ("leader" of an event document).
 */
@Parcel
public class MFScheduleItemLeader {

    String name;

    public MFScheduleItemLeader() {
    }

    public MFScheduleItemLeader(JSONObject json) {
        // A JSON null name stays null instead of becoming the text "null".
        name = json.isNull("name") ? null : json.optString("name", null);
    }

    public String getName() {
        return name;
    }
}
