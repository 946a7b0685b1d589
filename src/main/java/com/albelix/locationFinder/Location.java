package com.albelix.locationFinder;

import java.util.TimeZone;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A club location (site): its id at the check-in partner, its name and its address. Handed to the
 * check-in screens as the "PARCEL_KEY_Location" extra and read from the JSON of passes.
 */
@Parcel
public class Location {

    String locationId;
    String name;
    String address;
    String postCode;
    String city;
    /** The location's time zone id (e.g. "Europe/Berlin"); null when its JSON names none. */
    String timeZone;

    public Location() {
    }

    public Location(JSONObject json) {
        locationId = optString(json, "locationId");
        name = optString(json, "name");
        address = optString(json, "address");
        postCode = optString(json, "postCode");
        city = optString(json, "city");
        timeZone = optString(json, "timeZone");
    }

    private static String optString(JSONObject json, String key) {
        // isNull comes first so that a JSON null gives null rather than the text "null". An absent
        // key also gives null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getLocationId() {
        return locationId;
    }

    public String getName() {
        return name;
    }

    /** The time zone the location's times are shown in: its own, else the device's. */
    public TimeZone getTimeZone() {
        // An id that Java does not recognise gives GMT, not the device's zone.
        return timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();
    }

    /** "Name, street, city": the partner row of a pass just issued. */
    public String getFullAddressForRecentCheckInCode() {
        return join(", ", name, address, city);
    }

    /** "Street, city": the address line under the name in the list of older passes. */
    public String getFullAddressForCheckInCode() {
        return join(", ", address, city);
    }

    /** "Street, post code city". */
    public String getFullAddressWithPostCode() {
        // The post code and city are joined with a space first, so a missing pair leaves no stray
        // comma. For example, "Main St", "10115", "Berlin" gives "Main St, 10115 Berlin", and with
        // no post code it gives "Main St, Berlin".
        return join(", ", address, join(" ", postCode, city));
    }

    /**
     * Null and empty parts are skipped, and the separator goes only between kept parts. If every
     * part is missing, the result is "".
     */
    private static String join(String separator, String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (part != null && part.length() > 0) {
                if (text.length() > 0) {
                    text.append(separator);
                }
                text.append(part);
            }
        }
        return text.toString();
    }
}
