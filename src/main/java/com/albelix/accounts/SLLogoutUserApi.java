/*
 * Posts to users/logout on the SL API and hands the outcome to its listener. The base class reads
 * the reply first; if it leaves a non-zero error code, the reply goes down the error path,
 * otherwise the listener gets the raw JSON.
 */
package com.albelix.accounts;

import com.albelix.aws.SLApiClient;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Unlinks a provider's identity (the body's externalIdentity) from the MF user on the SL API.
 */
public class SLLogoutUserApi extends SLApiClient {

    public SLLogoutUserApi(ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "users/logout";
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        // A reply that arrives as a success can still carry an error code, and then it is reported
        // exactly like a failed request.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, response);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}
