package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A module that shows a web page. Serialised through its bean accessors (see
 * WebModule$$Parcelable), so facebookTemplate does not survive a parcel round trip.
 */
@Parcel(Parcel.Serialization.BEAN)
public class WebModule extends Module {

    private String webViewUrl;
    private String ssoTemplateString;
    /**
     * Primitive, so it is false when the JSON gives no value and never null in a parcel.
     */
    private boolean webViewAllowBottomBar;

    public WebModule() {

    }

    public WebModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        try {
            // A missing URL leaves webViewUrl null, and ActivityWebView then loads null.
            setWebViewUrl(jsonObject.getString("webViewUrl"));
        } catch (JSONException ex) {

        }

        try {
            // The SSO template is an object in the JSON and is kept as its text.
            setSsoTemplateString(jsonObject.getJSONObject("ssoTemplate").toString());
        } catch (JSONException ex) {

        }

        try {
            // A missing value leaves the bar hidden; true makes ActivityWebView show back, forward
            // and reload.
            setWebViewAllowBottomBar(jsonObject.getBoolean("webViewAllowBottomBar"));
        } catch (JSONException ex) {

        }
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getSsoTemplateString() {
        return ssoTemplateString;
    }

    public void setSsoTemplateString(String ssoTemplateString) {
        this.ssoTemplateString = ssoTemplateString;
    }

    public boolean isWebViewAllowBottomBar() {
        return webViewAllowBottomBar;
    }

    public void setWebViewAllowBottomBar(boolean webViewAllowBottomBar) {
        this.webViewAllowBottomBar = webViewAllowBottomBar;
    }

    /**
     * The SSO template as JSON, or null when the module has none.
     */
    public JSONObject getSSOTemplate() {
        // Parsed anew on each call, so every caller gets its own object; text that does not parse
        // also gives null.
        if (ssoTemplateString == null) {
            return null;
        }
        try {
            return new JSONObject(ssoTemplateString);
        } catch (JSONException ex) {
            return null;
        }
    }
}
