package com.albelix.splash;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A deep link into the app: the link the server made for sharing, or the one a notification or
 * another app opened.
 */
public class DeepLinkInfo {

    /** Kinds of item the server makes a share link for (the "typeId" of the request). */
    public static final int DEEP_LINK_TYPE_ACTIVITY = 1;
    public static final int DEEP_LINK_TYPE_CLASS = 2;

    private final String deepLinkUrl;

    public DeepLinkInfo(String url) {
        this.deepLinkUrl = url;
    }

    public DeepLinkInfo(JSONObject json) throws JSONException {
        // getString throws when "url" is missing or null.
        this.deepLinkUrl = json.getString("url");
    }

    public String getDeepLinkUrl() {
        return deepLinkUrl;
    }

    /** The link's query parameters as JSON text ({"u":"anna"} for ...?u=anna), or null when it has none. */
    public String getParams() {
        Uri uri = Uri.parse(deepLinkUrl);
        // A link without a query gives null, not "{}".
        if (uri.getQuery() == null) {
            return null;
        }
        JSONObject params = new JSONObject();
        try {
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated name only the first value is kept: ?a=1&a=2 gives {"a":"1"}.
                params.put(name, uri.getQueryParameter(name));
            }
        } catch (JSONException e) {
            // Any failure to build the JSON gives null, the same as a link without a query.
            return null;
        }
        return params.toString();
    }
}
