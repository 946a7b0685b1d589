package com.albelix.home;

import com.albelix.module.Module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The location finder module; it carries only the common module fields.
 */
@Parcel
public class LocationFinderModule extends Module {

    public LocationFinderModule() {

    }

    public LocationFinderModule(JSONObject jsonObject) throws IOException, JSONException {
        // Fills only the common module fields.
        readIO(jsonObject);
    }
}
