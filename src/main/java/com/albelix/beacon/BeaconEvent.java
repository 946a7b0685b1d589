package com.albelix.beacon;

import org.json.JSONObject;

/**
 * One event of a beacon config: when it fires (ENTER or LEAVE), the notification it shows (title,
 * message, link) and its refire rule: within refireAfter seconds of a fire in the same
 * refireAfterScope it does not fire again.
 */
public class BeaconEvent {

    public enum Event {
        ENTER, LEAVE;

        /** The event of that name (any case), or null. */
        static Event fromString(String name) {
            // Case is ignored, so "enter" and "Enter" both give ENTER; a null or unknown name
            // gives null.
            for (Event event : values()) {
                if (event.name().equalsIgnoreCase(name)) {
                    return event;
                }
            }
            return null;
        }
    }

    private Event event;
    private String refireAfterScope;
    private Integer refireAfter;
    private String title;
    private String message;
    private String url;

    /**
     * Package-private: only BeaconConfig builds these, after it has checked the event name.
     */
    BeaconEvent(JSONObject json) {
        event = Event.fromString(json.optString("event"));
        refireAfterScope = BeaconConfig.optString(json, "refireAfterScope");
        // A missing or JSON-null value stays null rather than 0.
        refireAfter = json.isNull("refireAfter") ? null : Integer.valueOf(json.optInt("refireAfter"));
        title = BeaconConfig.optString(json, "title");
        message = BeaconConfig.optString(json, "message");
        url = BeaconConfig.optString(json, "url");
    }

    public Event getEvent() {
        return event;
    }

    public String getRefireAfterScope() {
        return refireAfterScope;
    }

    public Integer getRefireAfter() {
        return refireAfter;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }
}
