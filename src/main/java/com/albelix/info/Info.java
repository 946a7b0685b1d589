package com.albelix.info;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * One row of an info list: a category header (its name) or an article of that category (title,
 * summary, picture and HTML body). Relative picture paths are read against the list's base URL;
 * the body is styled by its own CSS file or, without one, by the list's default CSS file.
 */
@Parcel
public class Info {

    String id;
    String title;
    String summary;
    String image;
    String body;
    String cssUrl;
    boolean isHeader;
    /**
     * defaultCssUrl and infoBaseUrl never come from the JSON. The list sets them, and the parcel
     * carries them to the detail screen.
     */
    String defaultCssUrl;
    String infoBaseUrl;

    public Info() {
    }

    /** A header reads the category's id and name; an article needs id and title. */
    public Info(JSONObject json, boolean isHeader) throws JSONException {
        this.isHeader = isHeader;
        id = json.getString("id");
        // A header keeps summary, image, body and cssUrl null.
        if (isHeader) {
            title = json.getString("name");
        } else {
            title = json.getString("title");
            summary = optString(json, "summary");
            image = optString(json, "image");
            body = optString(json, "body");
            cssUrl = optString(json, "cssUrl");
        }
    }

    /**
     * Both a missing key and a JSON null give null. Plain optString would give an empty string for
     * a missing key.
     */
    private static String optString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /** A path without a scheme is taken as relative to base; null stays null. */
    private static String resolve(String base, String path) {
        // A path containing "://" is taken as absolute and returned unchanged.
        if (path == null || base == null || path.contains("://")) {
            return path;
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }

    public boolean getIsHeader() {
        return isHeader;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImage() {
        return resolve(infoBaseUrl, image);
    }

    public String getBody() {
        return body;
    }

    public String getCssPath() {
        // The article's own CSS is resolved against the base URL. The list default is returned
        // exactly as it was set.
        return cssUrl != null ? resolve(infoBaseUrl, cssUrl) : defaultCssUrl;
    }

    public void setDefaultCssUrl(String defaultCssUrl) {
        this.defaultCssUrl = defaultCssUrl;
    }

    public void setInfoBaseUrl(String infoBaseUrl) {
        this.infoBaseUrl = infoBaseUrl;
    }
}
