/*
 * Reads a club account's default identity provider id from account JSON; the constructor throws
 * JSONException when that key is missing.
 */
package com.albelix.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A club account's public info.
 */
public class MFAccount {

    private final String identityProviderId;

    public MFAccount(JSONObject data) throws JSONException {
        identityProviderId = data.getString("defaultIdentityProvider");
    }

    public String getIdentityProviderId() {
        return identityProviderId;
    }
}
