package com.albelix.module;

import com.albelix.login.LoginViewButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A module's "loginSettings" object: what its login screen shows besides the two fields, a title
 * and extra buttons, in the same form as BLModule's loginViewTitle and buttons.
 */
@Parcel
public class LoginSettings {

    public String loginViewTitle;
    /**
     * After JSON parsing this is never null; an absent "buttons" key leaves it empty.
     */
    public ArrayList<LoginViewButton> buttons = new ArrayList<LoginViewButton>();

    public LoginSettings() {

    }

    public LoginSettings(JSONObject jsonObject) throws JSONException {
        // A missing key leaves the title null rather than an empty string.
        loginViewTitle = jsonObject.optString("loginViewTitle", null);
        JSONArray buttonList = jsonObject.optJSONArray("buttons");
        if (buttonList != null) {
            for (int i = 0; i < buttonList.length(); i++) {
                // getJSONObject throws for an entry that is not an object, which fails the whole
                // settings parse.
                buttons.add(new LoginViewButton(buttonList.getJSONObject(i)));
            }
        }
    }
}
