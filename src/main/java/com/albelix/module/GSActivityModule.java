package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The GS activity booking module: how its activity list is grouped and whether all its groups
 * open expanded.
 */
@Parcel
public class GSActivityModule extends Module {

    public enum ListGrouping {
        SITES, TYPES
    }

    public enum ExpandMode {
        EXPAND_ALL
    }

    private ListGrouping defaultGrouping = ListGrouping.SITES;
    private ExpandMode expandMode;

    public GSActivityModule() {

    }

    public GSActivityModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        try {
            // optString falls back to "SITES" only when the key is absent; an unknown or wrongly
            // cased name throws in valueOf and is caught below, so defaultGrouping is always SITES
            // or TYPES and never null.
            defaultGrouping = ListGrouping.valueOf(jsonObject.optString("defaultGrouping", "SITES"));
        } catch (IllegalArgumentException ex) {
            defaultGrouping = ListGrouping.SITES;
        }

        try {
            // Any other text, or no key, leaves the mode null: groups start collapsed.
            expandMode = ExpandMode.valueOf(jsonObject.getString("expandMode"));
        } catch (JSONException | IllegalArgumentException ex) {

        }
    }

    public ListGrouping getDefaultGrouping() {
        return defaultGrouping;
    }

    /**
     * Null unless the JSON named EXPAND_ALL exactly.
     */
    public ExpandMode getExpandMode() {
        return expandMode;
    }
}
