package com.albelix.gsActivity.utils;

/**
 * Holds, for the life of the process, whether a booking changed since the bookings lists last
 * loaded: detail screens set it after a booking or cancellation, lists clear it after a reload.
 */
public class GSBus {

    private static GSBus instance;

    private boolean needToUpdateBookingsList = false;

    public static synchronized GSBus getInstance() {
        if (instance == null) {
            instance = new GSBus();
        }
        return instance;
    }

    public boolean isNeedToUpdateBookingsList() {
        return needToUpdateBookingsList;
    }

    public void setNeedToUpdateBookingsList(boolean needToUpdateBookingsList) {
        this.needToUpdateBookingsList = needToUpdateBookingsList;
    }
}
