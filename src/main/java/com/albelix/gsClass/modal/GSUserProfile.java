package com.albelix.gsClass.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in member's GS profile: name, cashless credit and loyalty points.
 */
public class GSUserProfile {

    private final String firstName;
    private final String lastName;
    private final float cashlessBalance;
    private final int loyaltyPoints;
    private final String currency;

    /** Reads "firstName", "lastName", "cashlessBalance", "loyaltyPoints" and "currency". */
    public GSUserProfile(JSONObject json) throws JSONException {
        firstName = json.optString("firstName", "");
        lastName = json.optString("lastName", "");
        cashlessBalance = (float) json.getDouble("cashlessBalance");
        loyaltyPoints = json.optInt("loyaltyPoints");
        currency = json.optString("currency", null);
    }

    public String getFullName() {
        return (firstName + " " + lastName).trim();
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
