/*
 * Requests a developer token by POST from the configured API's /devToken endpoint and turns the
 * reply into an AmazonCognitoCredential. Because access is PROTECTED_ACCESS, SLBaseRequest.fire
 * attaches the public token first, fetching one when needed. willSendRequest signs the caller's
 * identity: the member id, or "unauthenticated" when there is no current user, goes out with an
 * HMAC of that same text. The credential goes to the listener on success; otherwise
 * handleErrorResponse supplies default texts.
 */
package com.albelix.api;

import com.android.volley.Request;
import com.albelix.aws.AmazonCognitoCredential;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.HmacString;
import com.albelix.views.TriangleView;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAWSDeveloperToken extends SLBaseRequest {

    public AmazonCognitoCredential cognitoCredential;

    public GetAWSDeveloperToken(MFRpcRequest.Listener listener) {
        super(null, listener);

        uri = Config.getInstance().getSlApiUrl() + "/devToken";
        rootKey = null;
        accessType = PROTECTED_ACCESS;
        setRequestMethod(Request.Method.POST);

    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        // The HMAC key is whatever TriangleView.animateWithDuration returns for Config's getEsId
        // value; it is used only as the key.
        String encryptionKey = new TriangleView().animateWithDuration(Config.getInstance().getEsId());
        AppUser appUser = Config.getInstance().getCurrentUser();
        if(appUser != null){
            addParam("userIdentityId",appUser.getMemberId());
            try {
                // If the HMAC throws, the signature parameter is left out while userIdentityId is
                // still sent.
                addParam("signature", HmacString.calculateRFC2104HMAC(appUser.getMemberId(),encryptionKey));
            } catch (Exception e) {
            }
        }else{
            addParam("userIdentityId","unauthenticated");
            try {
                addParam("signature", HmacString.calculateRFC2104HMAC("unauthenticated",encryptionKey));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        // The base handler runs first so an ERROR_RESPONSE body has already filled in code and
        // texts before this class decides success.
        super.handleSuccessResponse(json);

        try{
            // getString throws when token is absent, skipping the credential. optString returns an
            // empty string for a missing identityId, so that alone does not block it.
            String token = json.getString("token");
            String identityId = json.optString("identityId");
            if(token != null && identityId != null){
                cognitoCredential = new AmazonCognitoCredential(token,identityId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if(cognitoCredential != null){
            this.listener.onSuccessResponse(this, cognitoCredential);
        }else{
            if(listener != null)
                handleErrorResponse(getError());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {

        // If either the title or the description is absent, both are replaced with the generic
        // message-list resources.
        if(!error.hasErrorDescription() || !error.hasErrorTitle()){
            getError().setCode(1004);
            error.setTitle(R.string.message_list_unknown_error_title);
            error.setDescription(R.string.message_list_unknown_error_message);
        }

        if(listener != null)
            listener.onErrorResponse(this,error);
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.message_list_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.message_list_unknown_error_title);
    }

}
