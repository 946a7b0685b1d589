package com.albelix.myfitapplib.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model that fills its fields from a server JSON object.
 */
public interface JSONReadable {

    /**
     * JSONException covers malformed or missing required keys; IOException covers data that parses
     * but is unusable.
     */
    void readIO(JSONObject jsonObject) throws IOException, JSONException;
}
