package com.albelix.gsActivity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One day of an activity's availability: its bookable items, each with its slots of that day, the
 * last bookable time (epoch seconds) and whether any slot has spaces left.
 */
public class SingleDayPicker {

    public ArrayList<BookableItem> bookableItems = new ArrayList<>();
    public long maxBookableTime;
    public boolean hasAnySlotHaveSpaces;
    private final LinkedHashMap<String, List<GSSlot>> slots = new LinkedHashMap<>();

    /**
     * Reads "maxBookableTime" and "bookableItems" (each a bookable item with its "slots");
     * currency is the activity's.
     */
    public SingleDayPicker(JSONObject json, String currency) {
        maxBookableTime = json.optLong("maxBookableTime");
        JSONArray items = json.optJSONArray("bookableItems");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject itemJson = items.optJSONObject(i);
            BookableItem item = new BookableItem(itemJson);
            List<GSSlot> itemSlots = new ArrayList<>();
            JSONArray slotsJson = itemJson.optJSONArray("slots");
            for (int s = 0; slotsJson != null && s < slotsJson.length(); s++) {
                GSSlot slot = new GSSlot(slotsJson.optJSONObject(s), item, currency);
                hasAnySlotHaveSpaces |= slot.hasSpaces();
                itemSlots.add(slot);
            }
            bookableItems.add(item);
            slots.put(item.getId(), itemSlots);
        }
    }

    /** The slots of the bookable item with this id on this day (empty when it has none). */
    public List<GSSlot> getSlots(String bookableItemId) {
        List<GSSlot> itemSlots = slots.get(bookableItemId);
        return itemSlots != null ? itemSlots : new ArrayList<GSSlot>();
    }
}
