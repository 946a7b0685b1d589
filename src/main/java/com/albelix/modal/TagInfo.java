package com.albelix.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tag that a deep link points at: the module it opens.
 */
public class TagInfo {

    private final Long moduleId;

    public TagInfo(JSONObject tag) throws JSONException {
        // A missing "moduleId" throws, so every TagInfo has a non-null id.
        moduleId = tag.getLong("moduleId");
    }

    public Long getModuleId() {
        return moduleId;
    }
}
