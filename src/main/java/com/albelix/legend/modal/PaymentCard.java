package com.albelix.legend.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored payment card of the member: {"identifier", "name"} (e.g. "Visa ending 4242"). The
 * payment screen adds a row with id "-1" that stands for "add a new card". isSelected and the
 * security code are what the member enters on the payment screen.
 */
public class PaymentCard {

    private String id;
    public String name;
    public boolean isSelected;
    /**
     * Set only through setCvvCode; it is never read from the JSON.
     */
    private String cvvCode;

    public PaymentCard() {
    }

    public PaymentCard(JSONObject json) throws JSONException {
        // identifier is required, so a card without one throws JSONException.
        id = json.getString("identifier");
        name = json.optString("name", null);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCvvCode() {
        return cvvCode;
    }

    public void setCvvCode(String cvvCode) {
        this.cvvCode = cvvCode;
    }
}
