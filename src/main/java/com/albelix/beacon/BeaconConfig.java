/*
 * Parses one beacon's JSON into fields that have getters only, and turns each usable event entry
 * into a BeaconEvent. A missing value and a JSON null both come out as null, so callers test for
 * null rather than for an empty string or zero.
 */
package com.albelix.beacon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the app's backend says about one beacon: its id, the location it stands at, its
 * identifiers (uuid, major, minor) and the events it fires on entering or leaving.
 */
public class BeaconConfig {

    private String id;
    private String locationId;
    private String uuid;
    private Integer major;
    private Integer minor;
    private List<BeaconEvent> events = new ArrayList<>();

    public BeaconConfig(JSONObject json) {
        id = optString(json, "id");
        locationId = optString(json, "locationId");
        uuid = optString(json, "uuid");
        // isNull is also true for an absent key, so a missing major is null, never 0.
        major = json.isNull("major") ? null : Integer.valueOf(json.optInt("major"));
        minor = json.isNull("minor") ? null : Integer.valueOf(json.optInt("minor"));
        JSONArray eventsJson = json.optJSONArray("events");
        for (int i = 0; eventsJson != null && i < eventsJson.length(); i++) {
            JSONObject event = eventsJson.optJSONObject(i);
            // Only object entries whose event name matches ENTER or LEAVE, in any case, are kept:
            // "Leave" is kept, while "exit" and a non-object entry are dropped.
            if (event != null && BeaconEvent.Event.fromString(event.optString("event")) != null) {
                events.add(new BeaconEvent(event));
            }
        }
    }

    static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getId() {
        return id;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getUuid() {
        return uuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public List<BeaconEvent> getEvents() {
        return events;
    }
}
