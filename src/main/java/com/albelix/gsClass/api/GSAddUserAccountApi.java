/*
 * Sends a create request to the active host's end-user identity endpoint for the default club. On
 * success it marks both the GS and ES user-id sync statuses as done, then notifies the listener
 * with no response object. On error it swaps in generic title and description text for code 1008
 * before passing the request's own error on.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class GSAddUserAccountApi extends MFBaseRequest {

    public GSAddUserAccountApi(MFRpcRequest.Listener listener ) {
        // The URI and club parameter are built only here; the second constructor leaves the
        // address entirely to the caller's URL.
        super(null, listener);
        uri = Preferences.getActiveHost(App.instance()) + "/endUserIdentity/create";
        addParam("club", Config.getInstance().getDefaultClubId());
    }

    public GSAddUserAccountApi(String url, MFRpcRequest.Listener listener) {
        super(url, listener);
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
    public void handleSuccessResponse(JSONObject responseBody) {

        try {
            Config.getInstance().updateSyncGSUserIdStatus(true);
            Config.getInstance().updateSyncESUserIdStatus(true);
            this.listener.onSuccessResponse(this, null);
        } catch (Exception e) {
            // A failure while updating the config or inside the listener only fills in the error
            // code and texts; no listener callback follows it.
            trowNoDataFoundError();
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {

        // Only code 1008 gets its title and description replaced with the 404 strings. The
        // listener receives getError(), not the error argument.
        if (getError().getCode() == 1008) {
            getError().setTitle(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_TITLE));
            getError().setDescription(App.instance().getResources().getString(R.string.INFO_DETAIL_404_ERROR_DESCRIPTION));
        }

        if(listener != null) {
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public String getErrorMessageFor(int code) {
        // Returns the same text for every code; the title method below does the same.
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
