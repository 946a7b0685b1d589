package com.albelix.gsActivity.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The club's GS settings from the app backend: the identity provider its GS logins belong to.
 */
public class GSModuleTypeInfo {

    private final Integer identityProviderId;

    /** Reads "identityProviderId"; throws when it is missing. */
    public GSModuleTypeInfo(JSONObject json) throws JSONException {
        // getInt throws when the key is missing or not numeric, so a built object never holds a
        // null id.
        identityProviderId = json.getInt("identityProviderId");
    }

    public Integer getIdentityProviderId() {
        return identityProviderId;
    }
}
