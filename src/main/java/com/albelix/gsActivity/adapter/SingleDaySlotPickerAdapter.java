package com.albelix.gsActivity.adapter;

import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.gsActivity.entity.GSSlot;
import com.albelix.gsActivity.entity.SingleDayPicker;
import com.albelix.module.Module;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The slots of one day as the slot picker shows them: a column per bookable item, its slots from
 * top to bottom, each labelled with its start (in the site's time zone) and, when the module
 * shows density, its spaces left.
 */
public class SingleDaySlotPickerAdapter {

    private final TimeZone timeZone;
    private final Module module;
    private SingleDayPicker day;
    private List<BookableItem> items = new ArrayList<>();

    public SingleDaySlotPickerAdapter(String timeZone, Module module) {
        // Without a time zone, labels use the device's zone.
        this.timeZone = timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
        this.module = module;
    }

    /** Shows the day's slots of these bookable items; (null, null) shows nothing. */
    public void setSlots(SingleDayPicker day, List<BookableItem> items) {
        this.day = day;
        // A null list becomes an empty one, so the counts below never dereference null.
        this.items = items != null ? items : new ArrayList<BookableItem>();
    }

    public int getColumnCount() {
        // Without a day there are no columns, even when items are set.
        return day == null ? 0 : items.size();
    }

    public String getColumnTitle(int column) {
        return items.get(column).getName();
    }

    public int getSlotCount(int column) {
        // The column must be in 0..getColumnCount()-1; only getSlotInfo checks the range.
        return day == null ? 0 : day.getSlots(items.get(column).getId()).size();
    }

    /** The slot at that place; null for a place with none. */
    public GSSlot getSlotInfo(int column, int row) {
        // Out-of-range places give null instead of throwing, so getSlotLabel can return "".
        if (day == null || column < 0 || column >= items.size()) {
            return null;
        }
        List<GSSlot> slots = day.getSlots(items.get(column).getId());
        return row >= 0 && row < slots.size() ? slots.get(row) : null;
    }

    public String getSlotLabel(int column, int row) {
        GSSlot slot = getSlotInfo(column, row);
        if (slot == null) {
            return "";
        }
        // A new formatter on each call, because SimpleDateFormat keeps state and is not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(timeZone);
        // startTime is in epoch seconds and Date takes milliseconds. For example, 3600 becomes
        // 3,600,000 ms, labelled 01:00 in UTC.
        String label = format.format(new Date(slot.getStartTime() * 1000));
        // Density is shown only when the module flag is exactly TRUE; null counts as off.
        if (module != null && Boolean.TRUE.equals(module.getShowActivityDensity()) && slot.getAvailabilityInfo() != null) {
            label += "\n" + slot.getAvailabilityInfo();
        }
        return label;
    }
}
