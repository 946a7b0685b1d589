/*
 * Requests a profile from the GS API and hands the listener a GSUserProfile built from the whole
 * reply. The reply is accepted only when responseDocType equals GETPROFILE_RESPONSE. Any other
 * value, a missing key or a null response leaves the profile null, which is reported as code 1005
 * with the empty-list title and description.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.gsClass.modal.GSUserProfile;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSGetProfile extends GSBaseRequest {

    public GSGetProfile(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Config.getInstance().getGSApi() + "/api/GetProfile";
        isRequiredCredentials=1;
    }

    public GSGetProfile(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        // Null doubles as the failure flag. Because the construction runs inside the try, a
        // JSONException or NullPointerException raised while building the profile also ends in the
        // error path.
        GSUserProfile returnedProfileObject=null;
        try{
            String result = response.getString("responseDocType");
            if(result.equals("GETPROFILE_RESPONSE")){
                returnedProfileObject = new GSUserProfile(response);
            }
        }catch (JSONException | NullPointerException e){

        }

        if(returnedProfileObject==null){
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.GS_LIST_MSGTITLE_EMPTY));
            getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_EMPTY));
            handleErrorResponse(getError());
        } else {
            if (listener != null) {
                // Unlike the list requests, the payload here is the parsed profile rather than
                // this request.
                listener.onSuccessResponse(this, returnedProfileObject);
            }
            return;
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if(listener != null) {
            listener.onErrorResponse(this, error);
        }
        return;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
