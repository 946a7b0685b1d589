/*
 * Deletes one stored payment method of the current contact by appending its id to the
 * paymentmethods path. Any successful response is passed on without parsing, and errors go
 * straight to the listener.
 */
package com.albelix.legend.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class LegendPaymentCardRemoveApi extends LegendBaseRequest {

    public LegendPaymentCardRemoveApi(MFRpcRequest.Listener listener) {
        super(null, listener);
    }

    public LegendPaymentCardRemoveApi(String baseUrl, String paymentMethodId, Listener listener) {
        super(null, listener);
        // For example, id "pm7" gives baseUrl + "/contacts/current/paymentmethods/pm7".
        this.url = baseUrl + "/contacts/current/paymentmethods/" + paymentMethodId;
        this.setRequestMethod(3);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // The body is not inspected: reaching this method counts as success, and the request
        // itself is the result.
        super.handleSuccessResponse(response);

        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError responseError) {

        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }
    }

    /**
     * Both texts ignore the code and always give the generic remove-card strings.
     */
    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_remove_card_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_remove_card_unknown_error_title);
    }
}
