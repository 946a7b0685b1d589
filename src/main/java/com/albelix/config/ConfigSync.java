/*
 * Fetches the server config from the active host's /AppConfig/getConfig, stores its "data" object
 * through Config.saveServerConfig, and then hands the shared Config instance to the listener. A
 * response without a readable "data" object is turned into an unknown-error response, so the
 * listener gets the error callback instead of the success one.
 */
package com.albelix.config;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the app's server config (settings, clubs and modules) and stores it in Config.
 */
public class ConfigSync extends MFBaseRequest {

    public ConfigSync(MFRpcRequest.Listener<Config> listener) {
        super(null, listener);
        // The host is read from Preferences when the request is built, so a host change applies to
        // the next sync.
        uri = Preferences.getActiveHost(App.instance()) + "/AppConfig/getConfig";
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        try {
            // getJSONObject throws JSONException when "data" is missing or not an object, and
            // saveServerConfig is then never called.
            Config.getInstance().saveServerConfig(json.getJSONObject("data"));
        } catch (JSONException e) {
            MFResponseError error = getError();
            error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
            // Going through handleErrorResponse delivers the error to the listener; the return
            // keeps the success callback from firing as well.
            handleErrorResponse(error);
            return;
        }
        if (listener != null) {
            listener.onSuccessResponse(this, Config.getInstance());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        // The same title and message come back for every error code.
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
