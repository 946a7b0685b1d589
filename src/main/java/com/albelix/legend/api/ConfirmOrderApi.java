/*
 * Sends a PATCH to the order's URI; the constructor adds no body, so the caller must add its
 * parameters before sending. Success only requires the answer to carry an "identifier", which is
 * checked and then dropped. Without it, the request reports code 1004 with the generic
 * confirm-order texts. handleErrorResponse fills any missing title or description before passing
 * the error on to the listener.
 */
package com.albelix.legend.api;

import com.android.volley.Request;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Places the order (basket) that holds nothing to pay for: PATCH /orders/{id} with the caller's
 * orderStatus "Active", as LegendCancelOrderRequest changes a reservation. Success is an answer
 * that names the order.
 */
public class ConfirmOrderApi extends LegendBaseRequest {

    public ConfirmOrderApi(String baseUrl, String cartId, MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/orders/" + cartId;
        this.rootKey = null;
        // Volley's PATCH constant is used here instead of MFRPCMethod.
        setRequestMethod(Request.Method.PATCH);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        // A local variable, so the request object keeps nothing from the answer.
        String identifier = null;
        try {
            identifier = response.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // A missing identifier, whether absent or unparseable, counts as a failure even on an HTTP
        // success.
        if (identifier == null) {
            getError().setCode(1004);
            getError().setTitle(getErrorTitleFor(1004));
            getError().setDescription(getErrorMessageFor(1004));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Both texts are replaced unless both are already present.
        if (!error.hasErrorTitle() || !error.hasErrorDescription()) {
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_confirm_order_unknown_error_title);
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_confirm_order_unknown_error_message);
    }
}
