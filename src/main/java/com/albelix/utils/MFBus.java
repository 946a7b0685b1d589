package com.albelix.utils;

/**
 * Flags that one screen raises for another to act on when it shows again.
 */
public class MFBus {

    private static MFBus instance;
    /**
     * The flag lives only in memory and is read and written without a lock. It stays set until a
     * screen sets it back to false, and it is false again after the process restarts.
     */
    private boolean needToUpdateLegendBookingsList;

    public static synchronized MFBus getInstance() {
        if (instance == null) {
            instance = new MFBus();
        }
        return instance;
    }

    public boolean isNeedToUpdateLegendBookingsList() {
        return needToUpdateLegendBookingsList;
    }

    public void setNeedToUpdateLegendBookingsList(boolean needToUpdate) {
        needToUpdateLegendBookingsList = needToUpdate;
    }
}
