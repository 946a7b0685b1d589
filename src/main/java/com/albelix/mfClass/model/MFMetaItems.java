package com.albelix.mfClass.model;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The "meta" object of an event list answer: how many events matched the request.
 */
public class MFMetaItems {

    public int total;

    public MFMetaItems(JSONObject meta) throws IOException {
        // 0 when "total" is missing or not a number.
        total = meta.optInt("total", 0);
    }
}
