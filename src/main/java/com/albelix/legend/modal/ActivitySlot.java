/*
 * Parses one slot object, where only "identifier" is required and the other fields fall back to
 * defaults.
 */
package com.albelix.legend.modal;

import com.albelix.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookable time slot of a facility use: {"identifier", "startDate", "endDate",
 * "remainingAttendeeCapacity", "price"}.
 */
public class ActivitySlot {

    public String id;
    public Date startTime;
    public Date endTime;
    public int remainingAttendeeCapacity;
    public Double price;

    public ActivitySlot() {
    }

    public ActivitySlot(JSONObject json) throws JSONException {
        // Throws JSONException when "identifier" is missing, so the caller drops or fails the
        // slot.
        id = json.getString("identifier");
        startTime = DateUtils.getDateExtractFromISO8601String(json.optString("startDate", null));
        endTime = DateUtils.getDateExtractFromISO8601String(json.optString("endDate", null));
        // 0 when the key is absent or not a number.
        remainingAttendeeCapacity = json.optInt("remainingAttendeeCapacity", 0);
        // null when "price" is absent, which keeps "no price given" apart from a price of 0.
        price = json.has("price") ? json.getDouble("price") : null;
    }

    public String getId() {
        return id;
    }
}
