package com.albelix.gsActivity.entity;

import org.json.JSONObject;

/**
 * The answer to an activity booking: its booking reference, whether it must be paid before it
 * holds, and the whole answer (logged).
 */
public class GSActivityBook {

    private final int bookingRef;
    private final boolean paymentRequired;
    private final JSONObject successResponseObject;

    /** Reads "bookingRef" and "paymentRequired" of a BOOKING_SUCCESS document. */
    public GSActivityBook(JSONObject response) {
        // optInt gives 0 when the key is missing or not a number. ActivityBookApi checks only that
        // the key is present.
        bookingRef = response.optInt("bookingRef");
        // A booking is taken as needing no payment unless the answer says so.
        paymentRequired = response.optBoolean("paymentRequired", false);
        successResponseObject = response;
    }

    public int getBookingRef() {
        return bookingRef;
    }

    public boolean isPaymentRequired() {
        return paymentRequired;
    }

    public JSONObject getSuccessResponseObject() {
        return successResponseObject;
    }
}
