package com.albelix.fcm;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One push message as the app shows it: title, body, the link its tap opens, the message id
 * (mrid) the server logs it under, the unread badge of a conversation, and the message's data.
 */
public class MFNotification {

    private String title;
    private String body;
    private String link;
    private String mrid;
    /**
     * 0 while no badge was set.
     */
    private int badge;
    private Map<String, String> data;

    public MFNotification() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMrid() {
        return mrid;
    }

    public void setMrid(String mrid) {
        this.mrid = mrid;
    }

    public int getBadge() {
        return badge;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    /** A message is shown only when it has something to say: a body with text in it. */
    public boolean isAValidMessage() {
        // A body of spaces only does not count. A title alone is never enough.
        return body != null && body.trim().length() > 0;
    }

    /** The message as the event log records it. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so unset fields are missing
            // from the JSON rather than null.
            json.put("title", title);
            json.put("body", body);
            json.put("link", link);
            json.put("mrid", mrid);
            json.put("badge", badge);
            if (data != null) {
                // The data map becomes a nested object of its entries.
                json.put("data", new JSONObject(data));
            }
        } catch (JSONException e) {
            // On a failure the fields put so far are still returned.
            e.printStackTrace();
        }
        return json;
    }
}
