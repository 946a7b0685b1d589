/*
 * Fetches the ES password-reset page URL from the host saved in preferences. The URI is fixed at
 * construction. On success the reply's data.resetPasswordUrl is stored and the request object
 * itself is handed to the listener, which reads the value through getResetPWUrl. If the value
 * cannot be read, or the call fails, the error gets a title and description chosen by error code
 * and is passed to the listener.
 */
package com.albelix.esWeb;

import android.util.Log;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class ESResetPasswordUrlRequest extends MFBaseRequest {
    /**
     * Read by a field initialiser, which runs before the constructor, so the host in effect at
     * creation decides the URI.
     */
    private String baseUrl = Preferences.getActiveHost(App.instance());
    private String resetPWUrl;

    public ESResetPasswordUrlRequest(MFRpcRequest.Listener listener) {
        super(null, listener);
        uri = baseUrl + "/EasySolution/getResetPasswordUrl";
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            try {
                // getString throws for a missing key; resetPWUrl then stays null and the check
                // below turns the reply into an error.
                resetPWUrl = data.getString("resetPasswordUrl");
                Log.d("resetPWUrl url",resetPWUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a listener a found URL is only stored.
            if (listener != null && resetPWUrl != null) {
                listener.onSuccessResponse(this, this);
            }
        } catch (Exception e) {

        }
        // Catches replies lacking either the "data" object or the URL, since both leave the field
        // null.
        if (resetPWUrl == null) {
            handleErrorResponse(getError());
        }
    }

    public String getResetPWUrl() {
        return resetPWUrl;
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Errors are reported only through the listener; with none, nothing happens.
        if (listener != null) {
            if (!error.hasErrorTitle()) {
                error.setTitle(getErrorTitleFor(error.getCode()));
            }
            if (!error.hasErrorDescription()) {
                error.setDescription(getErrorMessageFor(error.getCode()));
            }

            listener.onErrorResponse(this, error);
        }
    }


    @Override
    public String getErrorTitleFor(int errorCode) {
        // Only 1002 differs, getting the no-network title; 1004 and the default branch return the
        // same reset-failure title.
        switch (errorCode) {

            case 1002:
                return App.instance().getString(R.string.default_no_networks_error_title);

            case 1004:
                return App.instance().getString(R.string.es_get_reset_password_url_faild_title);

            default:
                return App.instance().getString(R.string.es_get_reset_password_url_faild_title);
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        // 1002 maps to the no-network message; all other codes share the reset-failure message.
        switch (errorCode) {

            case 1002:
                return App.instance().getString(R.string.default_no_networks_error_message);

            case 1004:
                return App.instance().getString(R.string.es_get_reset_password_faild_message);

            default:
                return App.instance().getString(R.string.es_get_reset_password_faild_message);
        }
    }

}
