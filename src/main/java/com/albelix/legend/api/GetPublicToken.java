package com.albelix.legend.api;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the public token of the Legend provider (OAuth client credentials grant, form POST to the
 * token URL, like the password login) and stores it in Config under providerId, for the requests
 * that may go without a member. Public itself, so it never needs a token of its own.
 */
public class GetPublicToken extends LegendBaseRequest {

    public GetPublicToken(String url, Listener listener) {
        super(null, listener);
        this.url = url;
        setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
        // The token URL takes form fields, not JSON.
        requestContentType = MFRpcRequest.MFRpcRequestContentType.xWwwFormUrlencoded;
        // Public access, so sending it never waits on a token itself.
        accessType = kLegendAuthTypePublic;
        // Key and secret are read from Config when the request is built; later changes in Config
        // do not reach it.
        addParam("client_id", Config.getInstance().getLegendClientKey());
        addParam("client_secret", Config.getInstance().getLegendSecretKey());
        addParam("grant_type", "client_credentials");
        addParam("scope", "api.public");
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        String token = null;
        try {
            token = response.getString("access_token");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Nothing is stored on failure. Title and description come from the generic defaults in
        // handleErrorResponse.
        if (token == null) {
            getError().setCode(1004);
            handleErrorResponse(getError());
            return;
        }
        // Stored before the listener runs, so the request that waited for it finds it.
        Config.setLegendPublicToken(providerId, token);
        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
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
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
