package com.albelix.gsActivity.entity;

import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A bookable time: start and end (epoch seconds), price and currency; for an activity also the
 * bookable item, its state and the spaces left. A class session has one slot, its own time.
 */
@Parcel
public class GSSlot {

    public enum GsActivitySlotStatus {
        GS_ACTIVITY_SLOT_AVAILABLE, GS_ACTIVITY_SLOT_FULL, GS_ACTIVITY_SLOT_BOOKED_BY_ME, GS_ACTIVITY_SLOT_UNAVAILABLE
    }

    long startTime;
    Long endTime;
    Float price;
    String currency;
    BookableItem bookableItem;
    GsActivitySlotStatus slotStatus = GsActivitySlotStatus.GS_ACTIVITY_SLOT_AVAILABLE;
    int spaces = -1;
    boolean showBook;
    GSScheduleItem activity;

    public GSSlot() {
    }

    /** A class session's slot. */
    public GSSlot(long startTime, Long endTime, Float price, String currency) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.price = price;
        this.currency = currency;
    }

    /**
     * A slot of an availability answer: "startTime", "endTime", "price" (absent when not known
     * before login), "status" (AVAILABLE, FULL, BOOKED_BY_ME, UNAVAILABLE) and "spaces".
     */
    public GSSlot(JSONObject json, BookableItem bookableItem, String currency) {
        startTime = json.optLong("startTime");
        endTime = json.has("endTime") ? json.optLong("endTime") : null;
        price = json.has("price") && !json.isNull("price") ? (float) json.optDouble("price") : null;
        spaces = json.optInt("spaces", -1);
        this.currency = currency;
        this.bookableItem = bookableItem;
        String status = json.optString("status", "AVAILABLE");
        for (GsActivitySlotStatus value : GsActivitySlotStatus.values()) {
            if (value.name().equals("GS_ACTIVITY_SLOT_" + status)) {
                slotStatus = value;
            }
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public BookableItem getBookableItem() {
        return bookableItem;
    }

    public GsActivitySlotStatus getSlotStatus() {
        return slotStatus;
    }

    /** "3 spaces left" for a slot that tells its spaces; else null. */
    public String getAvailabilityInfo() {
        if (spaces < 0) {
            return null;
        }
        return App.instance().getResources().getQuantityString(R.plurals.gs_slot_spaces_left, spaces, spaces);
    }

    /** Whether any space is left. */
    public boolean hasSpaces() {
        return spaces > 0;
    }

    public void setShowBook(boolean showBook) {
        this.showBook = showBook;
    }

    public void setActivity(GSScheduleItem activity) {
        this.activity = activity;
    }
}
