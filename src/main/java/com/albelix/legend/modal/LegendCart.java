/*
 * Parses the order once at construction and formats its total for display; only "identifier" is
 * required.
 */
package com.albelix.legend.modal;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's active Legend order (the basket): {"identifier", "orderItems": [...],
 * "totalPaymentDue": {"price", "priceCurrency"}}.
 */
public class LegendCart {

    private String id;
    private List<OrderItem> items = new ArrayList<>();
    private double totalPrice;
    private String currency;

    public LegendCart(JSONObject json) throws JSONException {
        id = json.getString("identifier");
        // A missing "orderItems" gives an empty list, because the loop condition checks for null.
        JSONArray lines = json.optJSONArray("orderItems");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            items.add(new OrderItem(lines.getJSONObject(i)));
        }
        JSONObject total = json.optJSONObject("totalPaymentDue");
        // Without "totalPaymentDue", the total is 0 in "GBP".
        totalPrice = total != null ? total.optDouble("price", 0) : 0;
        currency = total != null ? total.optString("priceCurrency", "GBP") : "GBP";
    }

    public String getId() {
        return id;
    }

    public List<OrderItem> getItems() {
        return items;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    /** E.g. "£12.00". */
    public String getTotalPriceToDisplay() {
        // UK number style with the order's currency: 12.5 with "GBP" gives "£12.50", and with
        // "EUR" gives "€12.50".
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
        format.setCurrency(Currency.getInstance(currency));
        return format.format(totalPrice);
    }
}
