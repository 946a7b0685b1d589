package com.albelix.myfitapplib.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * One entry of a module's "templates" list, e.g. the share text for facebook (type "1").
 */
@Parcel
public class Template {

    public String name;
    public String type;

    /**
     * The parcel wrapper creates instances with this constructor and then fills name and type
     * itself.
     */
    public Template() {

    }

    /**
     * A missing key leaves its field null; a numeric type such as 1 is kept as the text "1".
     */
    public Template(JSONObject jsonObject) throws JSONException, IOException {
        // A missing key gives null here instead of an empty string.
        name = jsonObject.optString("name", null);
        type = jsonObject.optString("type", null);
    }
}
