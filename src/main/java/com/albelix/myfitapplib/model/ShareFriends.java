package com.albelix.myfitapplib.model;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "share with friends" texts of an account or course list, from the "shareFriends" object of
 * a reply: none there is a JSONException (the texts are optional); one without its message is
 * unreadable (IOException).
 */
public class ShareFriends {

    private final String title;
    private final String message;
    private final String url;

    public ShareFriends(JSONObject response) throws JSONException, IOException {
        // This throws JSONException when "shareFriends" is missing or is not an object.
        JSONObject json = response.getJSONObject("shareFriends");
        // isNull is true both for a missing key and for a JSON null.
        if (json.isNull("message")) {
            throw new IOException("Share-friends data without a message");
        }
        message = json.getString("message");
        // A missing or null title or url stays null, never the text "null".
        title = json.isNull("title") ? null : json.optString("title");
        url = json.isNull("url") ? null : json.optString("url");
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
