package com.albelix.module;

import com.albelix.news.NewsLayoutOptions;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The news list module: the layouts its list can switch between and the one it starts with.
 */
@Parcel
public class NewsModule extends Module {

    /**
     * Always set after readIO, by the JSON or by the fallback below.
     */
    public NewsLayoutOptions defaultLayout;
    /**
     * Starts empty so readIO can append to it; after readIO it always holds at least one layout.
     */
    public ArrayList<NewsLayoutOptions> supportedLayoutOptions = new ArrayList<NewsLayoutOptions>();

    public NewsModule() {

    }

    public NewsModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    /**
     * Layouts are named as NewsLayoutOptions.toString() gives them ("list", "grid"). Without a
     * usable default the first supported layout is used, else the list; without supported
     * layouts the default is the only one, so the list screen always has one to show.
     */
    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        super.readIO(jsonObject);

        // A missing or unknown name gives null here, which the fallback below replaces.
        defaultLayout = layoutNamed(jsonObject.optString("defaultLayout"));

        JSONArray options = jsonObject.optJSONArray("supportedLayoutOptions");
        if (options != null) {
            for (int i = 0; i < options.length(); i++) {
                NewsLayoutOptions option = layoutNamed(options.optString(i));
                // Unknown names are dropped and repeats kept once, in first-seen order: entries
                // naming A, an unknown name, then A again give just [A].
                if (option != null && !supportedLayoutOptions.contains(option)) {
                    supportedLayoutOptions.add(option);
                }
            }
        }

        // The fallback runs before the empty check so that the layout added below is the final
        // default. A default given in the JSON need not be among the supported layouts.
        if (defaultLayout == null) {
            defaultLayout = supportedLayoutOptions.isEmpty() ? NewsLayoutOptions.LIST_VIEW : supportedLayoutOptions.get(0);
        }
        if (supportedLayoutOptions.isEmpty()) {
            supportedLayoutOptions.add(defaultLayout);
        }
    }

    /**
     * Matches toString(), not name(), and exactly by case; a null name matches nothing and gives
     * null.
     */
    private static NewsLayoutOptions layoutNamed(String name) {
        for (NewsLayoutOptions option : NewsLayoutOptions.values()) {
            if (option.toString().equals(name)) {
                return option;
            }
        }
        return null;
    }
}
