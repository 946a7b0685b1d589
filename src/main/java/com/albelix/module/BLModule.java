/*
 * Holds the settings of a BL booking module, read from its JSON and carried between Android
 * components by Parceler. The JSON constructor hands off to readIO, which lets Module read the
 * shared fields first and then picks up this module's own keys one at a time. A missing or
 * mistyped key leaves its field at the default, which is null for strings and "" for both filter
 * texts, and does not stop later keys from being read.
 */
package com.albelix.module;

import com.albelix.login.LoginViewButton;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The BL booking modules (BL_CLASS, BL_MY_BOOKINGS, BL_MY_FAVOURITE): the BL API with its key,
 * the class filters, and the login view's title and extra buttons.
 */
@Parcel
public class BLModule extends Module {

    private String baseUrl;
    public ArrayList<LoginViewButton> buttons = new ArrayList<LoginViewButton>();
    private String apiKey;
    private String favouriteFilters = "";
    private String filters = "";
    private String loginViewTitle;

    /**
     * No-argument constructor that Parceler uses to create the instance before it fills the
     * fields.
     */
    public BLModule() {

    }

    public BLModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        try {
            baseUrl = jsonObject.getString("baseUrl");
        } catch (JSONException ex) {

        }

        try {
            apiKey = jsonObject.getString("apiKey");
        } catch (JSONException ex) {

        }

        try {
            // getJSONObject throws for a value that is not an object, so filters keeps "" unless
            // the key holds a JSON object, which is stored as its text form.
            filters = jsonObject.getJSONObject("filters").toString();
        } catch (JSONException ex) {

        }

        try {
            favouriteFilters = jsonObject.getJSONObject("favouriteTemplate").toString();
        } catch (JSONException ex) {

        }

        try {
            loginViewTitle = jsonObject.getString("loginViewTitle");
        } catch (JSONException ex) {

        }

        // Buttons are appended to the list that already exists, so a second readIO call adds to
        // it. An element that fails to parse keeps the buttons read before it and skips the rest.
        try {
            JSONArray buttonList = jsonObject.getJSONArray("buttons");
            for (int i = 0; i < buttonList.length(); i++) {
                buttons.add(new LoginViewButton(buttonList.getJSONObject(i)));
            }
        } catch (JSONException ex) {

        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getLoginViewTitle() {
        return loginViewTitle;
    }

    /**
     * The class filters as JSON text ("" when the module has none).
     */
    public String getFilters() {
        return filters;
    }
}
