package com.albelix.mfClass.model;

/**
 * The member's booking of an event ("userStatus" of an event document). NONE when nobody is
 * logged in to the booking system, UNKNOWN when the document names no (or no known) status.
 */
public enum MFSessionStatusType {
    UNKNOWN, NONE, UNBOOKED, AVAILABLE, BOOKED, BOOKED_WAITLIST, CANCELLED, OVERLAP, CHANGED;

    /** The constant of that name (any case); UNKNOWN for null or any other text. */
    public static MFSessionStatusType getFromString(String name) {
        // Case is ignored but spelling is not: "booked-waitlist" does not match BOOKED_WAITLIST
        // and gives UNKNOWN.
        for (MFSessionStatusType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
