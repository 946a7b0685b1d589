package com.albelix.gsClass.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member's GS balances: cashless credit and loyalty points.
 */
public class GSUserProfile {

    private final float cashlessBalance;
    private final int loyaltyPoints;
    private final String currency;

    /** Reads "cashlessBalance", "loyaltyPoints" and "currency"; throws when the credit is missing. */
    public GSUserProfile(JSONObject json) throws JSONException {
        // The balance is narrowed from double to float, so it may not keep every digit the JSON
        // gave.
        cashlessBalance = (float) json.getDouble("cashlessBalance");
        // A profile without points reads as zero points, not as an error.
        loyaltyPoints = json.optInt("loyaltyPoints");
        currency = json.optString("currency", null);
    }

    public float getCashlessBalance() {
        return cashlessBalance;
    }

    public int getLoyaltyPoints() {
        return loyaltyPoints;
    }

    public String getCurrency() {
        return currency;
    }
}
