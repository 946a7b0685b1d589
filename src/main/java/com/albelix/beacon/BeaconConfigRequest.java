/*
 * Requests the server's beacon configuration for one beacon, identified by uuid, major and minor,
 * and turns the JSON reply into a BeaconConfig for the listener. Server errors and parse failures
 * both reach the listener's error callback with getError(), and every error code resolves to the
 * same title and message text.
 */
package com.albelix.beacon;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class BeaconConfigRequest extends MFBaseRequest {


    public BeaconConfigRequest(Listener<BeaconConfig> listener, String beaconId, Integer major, Integer minor) {
        super(null, listener);

        // The host comes from the stored active-host preference at construction time, so a later
        // host change does not affect a request already built.
        this.uri = Preferences.getActiveHost(App.instance())+"/beacon/config/";

        this.addParam("uuid", beaconId);
        this.addParam("uuid", beaconId);
        this.addParam("major", major);
        this.addParam("minor", minor);

    }



    @Override
    public void willSendRequest() {
        super.willSendRequest();


    }

    @Override
    public void handleSuccessResponse(JSONObject json) {


        try {
            // If parsing throws, the listener is called with an error instead, so
            // callers always get either success or error.
            BeaconConfig beaconConfig = new BeaconConfig(json);
            this.listener.onSuccessResponse(this, beaconConfig);
        } catch (Exception e) {
            this.listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        this.listener.onErrorResponse(this, getError());
    }

    @Override
    public String getErrorMessageFor(int errCode) {

        // Returns the same string resource as getErrorTitleFor for every code, so title and
        // message shown to the user are identical.
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    @Override
    public String getErrorTitleFor(int errCode) {

        return App.instance().getString(R.string.default_unknown_error_title);

    }



}
