/*
 * Requests a link for capturing a new payment method from
 * /contacts/current/paymentmethodcapturelink and stores its "redirectUrl" field. The success
 * callback runs whenever a response arrives here, even if the field is missing, in which case it
 * receives null.
 */
package com.albelix.legend.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendGetNewCardUrlRequest extends LegendBaseRequest {

    /**
     * Stays null until a response carrying a redirectUrl string is handled.
     */
    public String redirectUrl;

    public LegendGetNewCardUrlRequest(Listener listener) {
        super(null, listener);
    }


    public LegendGetNewCardUrlRequest(String baseUrl, Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/contacts/current/paymentmethodcapturelink";
        this.setRequestMethod(0);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        try {
            // A missing key throws JSONException here, which is only logged, and the listener is
            // still called with the current value.
            redirectUrl = response.getString("redirectUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (listener != null) {
            listener.onSuccessResponse(this, redirectUrl);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError errorResponse) {
        if (listener != null) {
            listener.onErrorResponse(this, errorResponse);
        }
    }

    @Override
    public String getErrorMessageFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_new_payment_card_api_error_message);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_new_payment_card_api_error_title);
    }
}
