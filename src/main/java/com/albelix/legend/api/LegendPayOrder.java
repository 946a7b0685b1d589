/*
 * Pays an order with the stored card by targeting that order's storedcard payment path. A response
 * carrying an "identifier" counts as success. Otherwise the request raises error 1005 with the
 * payment-failed strings through handleErrorResponse.
 */
package com.albelix.legend.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendPayOrder extends LegendBaseRequest {

    public LegendPayOrder(MFRpcRequest.Listener listener) {
        super(null, listener);
    }

    public LegendPayOrder(String baseUrl, String orderId, Listener listener) {
        super(null, listener);
        // orderId is concatenated as given; for example, order "A1" gives baseUrl +
        // "/orders/A1/payments/storedcard".
        uri = baseUrl + "/orders/" + orderId + "/payments/storedcard";
        this.rootKey = null;
        setRequestMethod(0);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        boolean success = false;

        try {
            // getString throws when "identifier" is absent, so success stays false and the failure
            // path runs.
            String paymentId = response.getString("identifier");

            if (null != paymentId) {
                success = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (!success) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_payment_failed_title));
            getError().setDescription(App.instance().getString(R.string.legend_payment_failed_message));
            handleErrorResponse(getError());

        } else if (listener != null) {
            // The payment id is not kept, so the listener receives the request itself as the
            // result.
            listener.onSuccessResponse(this, this);
        }

    }

    @Override
    public void handleErrorResponse(MFResponseError responseError) {

        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_payment_failed_message);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_payment_failed_title);
    }

}
