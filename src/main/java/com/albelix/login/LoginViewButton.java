package com.albelix.login;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * An extra button of a login screen (e.g. "Register"): its label and the page it opens.
 */
@Parcel
public class LoginViewButton {

    public String label;
    public String url;

    public LoginViewButton() {

    }

    public LoginViewButton(JSONObject jsonObject) {
        // Absent keys leave the field null. The label is both the button text and the title of the
        // page it opens.
        label = jsonObject.optString("label", null);
        url = jsonObject.optString("url", null);
    }
}
