package com.albelix.mfClass.model;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The kind of class an event is an occurrence of ("type" of an event document); its id marks a
 * favourite, which then covers every event of the type.
 */
@Parcel
public class MFScheduleItemType {

    public String id;

    public MFScheduleItemType() {
    }

    public MFScheduleItemType(JSONObject json) throws JSONException {
        // getString throws when "id" is missing, so the constructor fails rather than leaving a
        // type without an id.
        id = json.getString("id");
    }
}
