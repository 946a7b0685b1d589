/*
 * Builds a reservation from the event document's "reservation" object.
 */
package com.albelix.mfClass.model;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * Whether an event takes bookings at all ("reservation.enabled") and its places.
 */
@Parcel
public class MFReservation {

    boolean enabled;
    public MFAvailability availability;

    public MFReservation() {
    }

    public MFReservation(JSONObject json) {
        enabled = json.optBoolean("enabled", false);
        // A missing or non-object "availability" leaves availability null, which readers must
        // check. A missing "enabled" gives false.
        JSONObject places = json.optJSONObject("availability");
        if (places != null) {
            availability = new MFAvailability(places);
        }
    }

    public boolean getEnabled() {
        return enabled;
    }
}
