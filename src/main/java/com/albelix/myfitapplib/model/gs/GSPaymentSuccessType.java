package com.albelix.myfitapplib.model.gs;

/**
 * How the GS payment page ended, as its JavaScript bridge reports it ("status" of the payment
 * screen's result). UNKNOWN stands for no status or one the app does not know.
 */
public enum GSPaymentSuccessType {
    SUCCESS, FAILED, ABORTED, UNKNOWN;

    /** The constant of that name (any case); UNKNOWN for null or any other text. */
    public static GSPaymentSuccessType getFromString(String status) {
        // equalsIgnoreCase(null) is false, so a null status matches no constant and falls through
        // to UNKNOWN. The text "unknown" maps to UNKNOWN as well.
        for (GSPaymentSuccessType type : values()) {
            if (type.name().equalsIgnoreCase(status)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
