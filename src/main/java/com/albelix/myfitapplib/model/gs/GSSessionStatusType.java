package com.albelix.myfitapplib.model.gs;

/**
 * The member's booking of a GS session, as the "bookingStatus" of a session document names it;
 * UNKNOWN when the member has none (or nobody is logged in).
 */
public enum GSSessionStatusType {
    UNKNOWN, BOOKED_PAID, BOOKED_UNPAID, BOOKED_WAITLIST;

    /** The constant of that name (any case); UNKNOWN for null or any other text. */
    public static GSSessionStatusType fromString(String name) {
        // A null name matches nothing and yields UNKNOWN, which also covers "not booked".
        for (GSSessionStatusType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
