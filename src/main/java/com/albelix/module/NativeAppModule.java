/*
 * Holds the package name, store link and display name read from the module's JSON; each key is
 * optional, and a missing key leaves its field as it was, null for a new module.
 */
package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A module that opens another app, or its store page when the app is not installed.
 */
@Parcel
public class NativeAppModule extends Module {

    private String androidPackageName;
    private String playStoreUrl;
    private String friendlyName;

    public NativeAppModule() {

    }

    public NativeAppModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        try {
            // getString throws JSONException for an absent key; the empty catch lets the remaining
            // keys still be read.
            androidPackageName = jsonObject.getString("androidPackageName");
        } catch (JSONException ex) {

        }

        try {
            playStoreUrl = jsonObject.getString("playStoreUrl");
        } catch (JSONException ex) {

        }

        try {
            friendlyName = jsonObject.getString("friendlyName");
        } catch (JSONException ex) {

        }
    }

    public String getAndroidPackageName() {
        return androidPackageName;
    }

    public String getPlayStoreUrl() {
        return playStoreUrl;
    }
}
