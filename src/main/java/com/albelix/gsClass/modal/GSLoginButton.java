package com.albelix.gsClass.modal;

import org.json.JSONObject;

/**
 * A link button of the GS login screen ("Forgot password"...): its label and the page it opens.
 */
public class GSLoginButton {

    private final String label;
    private final String url;

    /** Reads "label" and "url". */
    GSLoginButton(JSONObject json) {
        // Either is null when its key is missing.
        label = json.optString("label", null);
        url = json.optString("url", null);
    }

    public String getLabel() {
        return label;
    }

    public String getUrl() {
        return url;
    }
}
