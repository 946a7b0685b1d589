package com.albelix.news;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * One article of a news module: its title, summary, picture and HTML body. Relative picture
 * paths are read against the list's base URL; the body is styled by its own CSS file or, without
 * one, by the list's default CSS file.
 */
@Parcel
public class News {

    String id;
    String title;
    String summary;
    String image;
    String body;
    String publishDate;
    String cssUrl;
    String defaultCssUrl;
    String newsBaseUrl;

    public News() {
    }

    /** id and title are required; the other fields may be missing. */
    public News(JSONObject json) throws JSONException {
        // getString throws JSONException when id or title is missing.
        id = json.getString("id");
        title = json.getString("title");
        summary = optString(json, "summary");
        image = optString(json, "image");
        body = optString(json, "body");
        publishDate = optString(json, "publishDate");
        cssUrl = optString(json, "cssUrl");
    }

    static String optString(JSONObject json, String key) {
        // isNull covers both a missing key and JSON null, so either gives null rather than the
        // text "null".
        return json.isNull(key) ? null : json.optString(key);
    }

    /** A path without a scheme is taken as relative to base; null stays null. */
    static String resolve(String base, String path) {
        // Absolute URLs, and anything without a base, are returned unchanged.
        if (path == null || base == null || path.contains("://")) {
            return path;
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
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
        return resolve(newsBaseUrl, image);
    }

    public String getBody() {
        return body;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getCssPath() {
        // The article's own CSS is resolved against the base URL; the default CSS URL is used
        // exactly as set.
        return cssUrl != null ? resolve(newsBaseUrl, cssUrl) : defaultCssUrl;
    }

    /**
     * The list sets this and newsBaseUrl after parsing; the JSON constructor leaves both null.
     */
    public void setDefaultCssUrl(String defaultCssUrl) {
        this.defaultCssUrl = defaultCssUrl;
    }

    public void setNewsBaseUrl(String newsBaseUrl) {
        this.newsBaseUrl = newsBaseUrl;
    }
}
