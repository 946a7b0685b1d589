package com.albelix.module;

import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONException;
import org.parceler.Parcel;

/**
 * The event type list module; it carries only the common module fields.
 */
@Parcel
public class EventTypeModule extends Module {

    public EventTypeModule() {

    }

    /**
     * The class has no keys of its own. The inherited readIO does all parsing.
     */
    public EventTypeModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }
}
