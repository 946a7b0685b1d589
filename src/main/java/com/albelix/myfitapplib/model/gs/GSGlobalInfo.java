package com.albelix.myfitapplib.model.gs;

import android.text.InputType;

import java.io.IOException;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The booking system's settings that come with its lists ("globalInfo" / "config"): whether
 * loyalty points, cashless credit and self registration are offered, and the labels and keyboard
 * types (android.text.InputType values) of the login fields.
 */
@Parcel
public class GSGlobalInfo {

    boolean loyaltyEnabled;
    boolean cashlessEnabled;
    boolean allowsSelfRegistration;
    String authUserLabel;
    String authPassLabel;
    /**
     * These defaults also apply to the no-argument constructor; a parcel read then overwrites
     * them.
     */
    public int authUserKbType = InputType.TYPE_CLASS_TEXT;
    public int authPassKbType = InputType.TYPE_CLASS_TEXT;

    public GSGlobalInfo() {
    }

    /**
     * Keys: loyaltyEnabled, cashlessEnabled, allowsSelfRegistration, authUserLabel, authPassLabel,
     * authUserKbType, authPassKbType; a missing key keeps the default (off, no label, text).
     */
    public GSGlobalInfo(JSONObject json) throws IOException {
        // A null object is refused outright rather than producing a settings object with every
        // feature off.
        if (json == null) {
            throw new IOException("No global info");
        }
        // A missing key leaves the feature off, so an older reply never turns on loyalty, cashless
        // or self registration.
        loyaltyEnabled = json.optBoolean("loyaltyEnabled", false);
        cashlessEnabled = json.optBoolean("cashlessEnabled", false);
        allowsSelfRegistration = json.optBoolean("allowsSelfRegistration", false);
        // A missing label stays null, not an empty string.
        authUserLabel = json.optString("authUserLabel", null);
        authPassLabel = json.optString("authPassLabel", null);
        authUserKbType = json.optInt("authUserKbType", InputType.TYPE_CLASS_TEXT);
        authPassKbType = json.optInt("authPassKbType", InputType.TYPE_CLASS_TEXT);
    }

    public boolean isLoyaltyEnabled() {
        return loyaltyEnabled;
    }

    public boolean isCashlessEnabled() {
        return cashlessEnabled;
    }

    public boolean isAllowsSelfRegistration() {
        return allowsSelfRegistration;
    }

    public String getAuthUserLabel() {
        return authUserLabel;
    }

    public String getAuthPassLabel() {
        return authPassLabel;
    }
}
