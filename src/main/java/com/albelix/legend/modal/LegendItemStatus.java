package com.albelix.legend.modal;

/**
 * The member's booking state of a Legend session or slot, from a reservation's reservationStatus.
 */
public enum LegendItemStatus {
    UNKNOWN,
    BOOKED,
    RESERVED,
    ON_WAITING,
    UNBOOKED,
    CANCELLED;

    /**
     * The state a reservationStatus names: "Confirmed" or "Booked", "Reserved" (held in an unpaid
     * order), "OnWaitingList", "Cancelled", "None"; UNKNOWN for anything else.
     */
    public static LegendItemStatus fromString(String status) {
        // A null status returns UNKNOWN here because a switch on a null String throws
        // NullPointerException.
        if (status == null) {
            return UNKNOWN;
        }
        switch (status) {
            // Matching is exact and case-sensitive. "Confirmed" and "Booked" both count as BOOKED.
            case "Confirmed":
            case "Booked":
                return BOOKED;
            case "Reserved":
                return RESERVED;
            case "OnWaitingList":
                return ON_WAITING;
            case "Cancelled":
                return CANCELLED;
            case "None":
                return UNBOOKED;
            default:
                return UNKNOWN;
        }
    }
}
