package com.albelix.mfClass.model;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The places of an event ("reservation.availability"): free places, capacity, people booked and
 * people on the waiting list; -1 where the document does not say.
 */
@Parcel
public class MFAvailability {

    int available = -1;
    int capacity = -1;
    int attendees = -1;
    int waitlist = -1;

    public MFAvailability() {
    }

    public MFAvailability(JSONObject json) {
        // optInt gives -1 when a key is missing or its value is not a number, the same -1 the
        // field starts with.
        available = json.optInt("available", -1);
        capacity = json.optInt("capacity", -1);
        attendees = json.optInt("attendees", -1);
        waitlist = json.optInt("waitlist", -1);
    }

    public int getAvailable() {
        return available;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getAttendees() {
        return attendees;
    }

    public int getWaitlist() {
        return waitlist;
    }
}
