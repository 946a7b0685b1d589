/*
 * Holds the settings of the check-in module: a service base URL with its username and password, a
 * registration URL, and the scan view's title and message. readIO lets Module read the shared
 * fields first and then reads each of this module's keys in its own try block, so a missing key
 * leaves only its own field null.
 */
package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The check-in module: the InterFit servlet URL with its service account, the registration page
 * and the texts of the scan view.
 */
@Parcel
public class CheckInModule extends Module {

    private String baseUrl;
    private String password;
    private String scanViewTitle;
    private String scanViewMessage;
    private String regUrl;
    private String username;

    /**
     * No-argument constructor that Parceler uses to create the instance before it fills the
     * fields.
     */
    public CheckInModule() {

    }

    public CheckInModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        // A missing key throws JSONException, which is dropped here. The field stays null and the
        // next key is still tried.
        try {
            baseUrl = jsonObject.getString("baseUrl");
        } catch (JSONException ex) {

        }

        try {
            password = jsonObject.getString("password");
        } catch (JSONException ex) {

        }

        try {
            scanViewTitle = jsonObject.getString("scanViewTitle");
        } catch (JSONException ex) {

        }

        try {
            scanViewMessage = jsonObject.getString("scanViewMessage");
        } catch (JSONException ex) {

        }

        try {
            regUrl = jsonObject.getString("regUrl");
        } catch (JSONException ex) {

        }

        try {
            username = jsonObject.getString("username");
        } catch (JSONException ex) {

        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPassword() {
        return password;
    }

    public String getRegUrl() {
        return regUrl;
    }

    public String getUsername() {
        return username;
    }
}
