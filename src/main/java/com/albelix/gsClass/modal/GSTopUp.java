package com.albelix.gsClass.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cashless top-up the member can buy: id, name (which tells the credit it adds) and price.
 */
public class GSTopUp {

    private final String id;
    private final String name;
    private final float price;
    private final String currency;

    /** Reads "id", "name", "price" and "currency"; throws when id or price is missing. */
    public GSTopUp(JSONObject json) throws JSONException {
        id = json.getString("id");
        // A missing name or currency is kept as null, not as an empty string.
        name = json.optString("name", null);
        // The price is narrowed from double to float, so it may not keep every digit the JSON
        // gave.
        price = (float) json.getDouble("price");
        currency = json.optString("currency", null);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
