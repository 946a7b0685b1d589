package com.albelix.mfClass.model;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The level an event is meant for ("level" of an event document), e.g. "Beginners".
 */
@Parcel
public class MFLevels {

    String name;

    public MFLevels() {
    }

    public MFLevels(JSONObject json) {
        // isNull comes first because optString would turn a JSON null into the text "null".
        name = json.isNull("name") ? null : json.optString("name", null);
    }

    public String getName() {
        return name;
    }
}
