package com.albelix.gsClass.modal;

import com.albelix.config.Config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the GS login screen shows besides its form, from the "gsLoginSettings" object of the
 * server config: a text above the form ("loginText") and up to four link buttons ("buttons").
 */
public class GSLoginSettings {

    private static GSLoginSettings instance;

    public static synchronized GSLoginSettings getInstance() {
        if (instance == null) {
            instance = new GSLoginSettings();
        }
        return instance;
    }

    private JSONObject settings() {
        JSONObject settings = Config.getInstance().getServerConfig().optJSONObject("gsLoginSettings");
        // An empty object stands in when the config has no "gsLoginSettings", so the getters
        // return null rather than failing.
        return settings != null ? settings : new JSONObject();
    }

    /** The buttons, at most four (the screen has four places); null when there are none. */
    public ArrayList<GSLoginButton> getButtons() {
        JSONArray list = settings().optJSONArray("buttons");
        if (list == null || list.length() == 0) {
            return null;
        }
        ArrayList<GSLoginButton> buttons = new ArrayList<>();
        // Stops at four and ignores further entries; six in the config give four buttons.
        for (int i = 0; i < list.length() && buttons.size() < 4; i++) {
            buttons.add(new GSLoginButton(list.optJSONObject(i)));
        }
        return buttons;
    }

    public String getLoginText() {
        return settings().optString("loginText", null);
    }
}
