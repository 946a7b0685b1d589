package com.albelix.accounts;

import com.albelix.aws.SLApiClient;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Links a provider's identity (the body's externalIdentity) to the MF user on the SL API.
 */
public class SLLoginUserApi extends SLApiClient {

    public SLLoginUserApi(ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "users/login";
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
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
