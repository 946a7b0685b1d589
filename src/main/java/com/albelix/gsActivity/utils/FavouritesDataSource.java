package com.albelix.gsActivity.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.gsClass.modal.GSScheduleItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's favourite GS classes and activities, kept on the device: a class by its series
 * (reservation id), an activity by its id, each with the document it was read from.
 */
public class FavouritesDataSource {

    private static final String STORE = "gs_favourites";
    private static final String ITEMS = "items";
    private final SharedPreferences prefs;

    public FavouritesDataSource(Context context) {
        prefs = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String key(GSScheduleItem item) {
        return item.getReservationId() != null ? "class:" + item.getReservationId() : "activity:" + item.getId();
    }

    private JSONObject items() {
        try {
            return new JSONObject(prefs.getString(ITEMS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public boolean isFavourite(GSScheduleItem item) {
        return items().has(key(item));
    }

    public void addToFavourites(GSScheduleItem item) {
        JSONObject items = items();
        try {
            items.put(key(item), item.getSource());
        } catch (JSONException e) {
            return;
        }
        prefs.edit().putString(ITEMS, items.toString()).apply();
    }

    public void delete(GSScheduleItem item) {
        JSONObject items = items();
        items.remove(key(item));
        prefs.edit().putString(ITEMS, items.toString()).apply();
    }

    /** The favourites in the order they were added. */
    public List<GSScheduleItem> getAll() {
        List<GSScheduleItem> all = new ArrayList<>();
        JSONObject items = items();
        for (Iterator<String> keys = items.keys(); keys.hasNext(); ) {
            try {
                all.add(new GSScheduleItem(new JSONObject(items.getString(keys.next()))));
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
        return all;
    }
}
