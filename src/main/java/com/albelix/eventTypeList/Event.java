package com.albelix.eventTypeList;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * One event type of the SL API (an item of /eventTypes): its name, picture, short and HTML
 * descriptions, where its times come from (eventSource; "NONE" when it has no times) and the
 * URL of its times, which the MF class list asks for. Relative picture and CSS paths are read
 * against the list's base URL; without its own CSS file the list's default one styles it.
 */
@Parcel
public class Event {

    String id;
    String name;
    String image;
    String shortDescription;
    String longDescription;
    String cssUrl;
    String eventSource;
    boolean showFavourite;
    String eventTypeUrl;
    String eventBaseUrl;
    public String defaultCssUrl;

    public Event() {
    }

    /** id and name are required; the other fields may be missing. */
    public Event(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        image = optString(json, "image");
        shortDescription = optString(json, "shortDescription");
        longDescription = optString(json, "longDescription");
        cssUrl = optString(json, "cssUrl");
        // A missing or null eventSource becomes "NONE", so getEventSource never returns null from
        // this constructor.
        eventSource = json.isNull("eventSource") ? "NONE" : json.optString("eventSource", "NONE");
        showFavourite = json.optBoolean("showFavourite", false);
        // eventBaseUrl and defaultCssUrl are not in the item; until their setters run, image and
        // CSS paths stay unresolved and a missing CSS gives null.
        eventTypeUrl = optString(json, "eventTypeUrl");
    }

    private static String optString(JSONObject json, String key) {
        // isNull is checked first so a JSON null gives null rather than text.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /** A path without a scheme is taken as relative to base; null stays null. */
    private static String resolve(String base, String path) {
        // Paths with a scheme are returned as they are, and without a base nothing is joined.
        if (path == null || base == null || path.contains("://")) {
            return path;
        }
        // Exactly one slash is added when neither side has one: base "a/b" and path "c.png" give
        // "a/b/c.png".
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return resolve(eventBaseUrl, image);
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getCssPath() {
        // The event's own CSS wins; the list's default is used only when it has none.
        return cssUrl != null ? resolve(eventBaseUrl, cssUrl) : defaultCssUrl;
    }

    public String getEventSource() {
        return eventSource;
    }

    public boolean getShowFavourite() {
        return showFavourite;
    }

    public String getEventTypeUrl() {
        return eventTypeUrl;
    }

    public void setEventBaseUrl(String eventBaseUrl) {
        this.eventBaseUrl = eventBaseUrl;
    }

    public void setDefaultCssUrl(String defaultCssUrl) {
        this.defaultCssUrl = defaultCssUrl;
    }
}
