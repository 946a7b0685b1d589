/*
 * Posts a login record for the default club to the active host's AppLogin/log endpoint. On any
 * success reply it marks the GS user id as synced in Config and notifies the listener with a null
 * payload, without reading the reply. On error, a code of 1008 has its title and description
 * replaced by the not-found texts before the listener gets the shared error.
 */
package com.albelix.gsClass.api;

import com.android.volley.Request;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class LogGsLoginApi extends MFBaseRequest {
    public LogGsLoginApi(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Preferences.getActiveHost(App.instance()) + "/AppLogin/log";
        setRequestMethod(Request.Method.POST);
        // The club id is added at construction, so it reflects Config when the request is built,
        // not when it is sent.
        addParam("club", Config.getInstance().getDefaultClubId());
    }


    public LogGsLoginApi(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }


    /**
     * Fills the shared error with code 1005 and the not-found title and description; it does not
     * call the listener itself.
     */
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
    public void handleSuccessResponse(JSONObject response) {
        try {
            // The sync flag is set before the listener runs, so the listener already sees the
            // updated Config. An exception thrown by the listener also lands in the catch below.
            Config.getInstance().updateSyncGSUserIdStatus(true);
            listener.onSuccessResponse(this, null);
        } catch (Exception e) {
            trowNoDataFoundError();
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Tests the code on the stored error, not on the argument.
        if (getError().getCode() == 1008) {

            getError().setTitle(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_TITLE));
            getError().setDescription(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_DESCRIPTION));
        }
        if (listener != null) {
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {

        return App.instance().getString(R.string.default_unknown_error_message);
    }


}
