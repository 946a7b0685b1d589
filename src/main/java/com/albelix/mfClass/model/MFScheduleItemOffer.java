package com.albelix.mfClass.model;

import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * A price of an event ("offers"): the amount and its ISO 4217 currency code.
 */
@Parcel
public class MFScheduleItemOffer {

    Double price;
    String currency;

    public MFScheduleItemOffer() {
    }

    public MFScheduleItemOffer(JSONObject json) {
        // isNull is also true for a missing key, so both give null; a price that is not a number
        // gives NaN.
        price = json.isNull("price") ? null : json.optDouble("price");
        currency = json.isNull("currency") ? null : json.optString("currency", null);
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
