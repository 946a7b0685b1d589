/*
 * Obtains a public token with a client_credentials grant, sent as a form-encoded POST to the
 * configured public auth URL. A Basic header is built from the client id and a value derived from
 * the client secret. Because its access type is PUBLIC_ACCESS, SLBaseRequest.fire sends it without
 * looking for a token, so fetching a token does not itself trigger another fetch. A returned
 * access_token is saved with Config.setSLPublicToken, and SLBaseRequest reads it from there when
 * the waiting request fires again.
 */
package com.albelix.api;

import android.util.Base64;

import com.android.volley.Request;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.Utils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SLGetPublicToken extends SLBaseRequest {

    public SLGetPublicToken(Listener listener) {
        super(null, listener);

        url = Config.getInstance().getSlPublicAuthUrl();
        rootKey = null;
        setRequestMethod(Request.Method.POST);

        requestContentType = MFRpcRequest.MFRpcRequestContentType.xWwwFormUrlencoded;

        accessType = PUBLIC_ACCESS;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();

        addParam("grant_type","client_credentials");

        String clientId = Config.getInstance().getSlClientId();
        String clientSecret = Config.getInstance().getSlClientSecret();

        // The value from getThakkolFrom must also be non-null before the header and accountId are
        // added; otherwise only grant_type is sent.
        if(clientId != null || clientSecret != null){

            String thakkolFromSecret = Utils.getThakkolFrom(clientSecret);

            if (thakkolFromSecret != null){
               String accountID = Config.getCurrentAccountId();
                // accountId is sent only when a current account is configured.
                if(accountID != null)
                    addParam("accountId", accountID);
                // Example: client id "abc" and derived value "xyz" give "abc:xyz", sent as "Basic
                // YWJjOnh5eg==".
                String up = clientId + ":" + thakkolFromSecret;
                try {
                    // Base64.NO_WRAP keeps the encoded text on one line with no trailing newline.
                    addHeader("Authorization", "Basic " + Base64.encodeToString(up.getBytes("UTF-8"), Base64.NO_WRAP));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        // The base handler first records any ERROR_RESPONSE details, which handleErrorResponse
        // keeps if both texts are present.
        super.handleSuccessResponse(json);
        Boolean allDataAssigned = false;
        try {
            String token = json.getString("access_token");

            if(token != null){
                // Protected requests read this stored token on each fire until its exp claim has
                // passed.
                Config.setSLPublicToken(token);
                allDataAssigned = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if(allDataAssigned == false){
            handleErrorResponse(getError());
        }else
            if(listener != null)
                this.listener.onSuccessResponse(this, this);
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {

        // If either text is missing, both are replaced with the public-token error resources and
        // the code becomes 1004.
        if(!error.hasErrorDescription() || !error.hasErrorTitle()){
            getError().setCode(1004);
            error.setTitle(R.string.sl_get_public_token_error_title);
            error.setDescription(R.string.sl_get_public_token_error_message);
        }

        if(listener != null)
            listener.onErrorResponse(this,error);
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.sl_get_public_token_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.sl_get_public_token_error_title);
    }
}
