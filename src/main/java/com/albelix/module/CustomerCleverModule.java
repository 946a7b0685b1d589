package com.albelix.module;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcel;

/**
 * The Customer Clever module: a personalised page whose URL holds the placeholders [firstname],
 * [lastname], [membership_number] and [location].
 */
@Parcel
public class CustomerCleverModule extends Module {

    private String customerCleverUrl;

    public CustomerCleverModule() {

    }

    /**
     * Builds straight from JSON. The parcel reader uses the no-arg constructor instead.
     */
    public CustomerCleverModule(JSONObject jsonObject) throws IOException, JSONException {
        readIO(jsonObject);
    }

    @Override
    public final void readIO(JSONObject jsonObject) throws IOException, JSONException {
        // Module fields load first. A missing "customerCleverUrl" leaves the URL null without
        // failing the module.
        super.readIO(jsonObject);

        try {
            customerCleverUrl = jsonObject.getString("customerCleverUrl");
        } catch (JSONException ex) {

        }
    }

    public String getCustomerCleverUrl() {
        return customerCleverUrl;
    }
}
