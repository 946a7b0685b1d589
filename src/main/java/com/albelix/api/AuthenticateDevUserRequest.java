/*
 * Asks the active host to enable the console for a user id and reports success only when the
 * response's data.status is true. A missing data object or status field records a 1005 not-found
 * error through trowNoDataFoundError. Every other outcome goes to handleErrorResponse, which hands
 * the listener the shared object from getError().
 */
package com.albelix.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class AuthenticateDevUserRequest extends MFBaseRequest {

    /**
     * Stays false unless data.status parses as true, so any parse failure keeps the request on the
     * error path.
     */
    public boolean status = false;

    public AuthenticateDevUserRequest(MFRpcRequest.Listener listener, String userID) {
        super(null, listener);
        // Example: userID "42" gives "<active host>/Console/enableConsole/42"; the id is appended
        // as given.
        uri = Preferences.getActiveHost(App.instance()) + "/Console/enableConsole/" + userID;
    }

    public AuthenticateDevUserRequest(String path, MFRpcRequest.Listener listener) {
        super(path, listener);
    }

    private void trowNoDataFoundError() {
        getError().setCode(1005);
        getError().setTitle(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_TITLE));
        getError().setDescription(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_DESCRIPTION));
    }


    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        try {
            JSONObject dataObject = json.getJSONObject("data");
            status = dataObject.getBoolean("status");

        }catch (Exception e){
            trowNoDataFoundError();
        }
        // A parsed false status keeps whatever error was already recorded, and a true status with
        // no listener also ends in handleErrorResponse.
        if(listener != null && status){
            listener.onSuccessResponse(this,this);
        }else {
            handleErrorResponse(getError());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if(listener != null)
            listener.onErrorResponse(this,getError());
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return com.albelix.myfitapplib.App.instance().getString(com.albelix.myfitapplib.R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return com.albelix.myfitapplib.App.instance().getString(com.albelix.myfitapplib.R.string.default_unknown_error_message);
    }

}
