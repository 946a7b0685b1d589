/*
 * Reads one basket line from a Legend order JSON object into flat fields, lifting the ordered
 * session's or slot's id, name, start date and reservation id out of the nested orderedItem
 * object.
 */
package com.albelix.legend.modal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A line of a Legend order (the basket): {"identifier", "itemType" ("Session" or "FacilityUse"),
 * "price", "orderedItem": {"identifier" (the session or slot), "name", "startDate",
 * "reservationIdentifier"}}.
 */
public class OrderItem {

    public String id;
    public String itemType;
    public String itemId;
    public String reservationId;
    public String name;
    public String startDate;
    public double price;

    public OrderItem(JSONObject json) throws JSONException {
        // identifier and orderedItem are required here: getString and getJSONObject throw
        // JSONException when either is missing, so such a line fails to parse. The other keys fall
        // back to null, and price falls back to 0.
        id = json.getString("identifier");
        itemType = json.optString("itemType", null);
        price = json.optDouble("price", 0);
        JSONObject ordered = json.getJSONObject("orderedItem");
        itemId = ordered.optString("identifier", null);
        reservationId = ordered.optString("reservationIdentifier", null);
        name = ordered.optString("name", null);
        startDate = ordered.optString("startDate", null);
    }

    public String getId() {
        return id;
    }

    public String getItemType() {
        return itemType;
    }

    public String getReservationId() {
        return reservationId;
    }

    public String getItemId() {
        return itemId;
    }
}
