package com.albelix.checkin.api;

import com.albelix.checkin.InterFitUser;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * The InterFit servlet's authenticateAction: the member's and the module's credentials give an
 * auth token and the member id, which become the signed-in session (InterFitUser.instance()).
 * The listener gets the InterFitUser.
 */
public class LoginApi extends InterFitRequest {

    public LoginApi(String baseUrl, Listener listener) {
        super(baseUrl, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        InterFitUser user = response == null ? null : new InterFitUser(response);
        // No token means there is no session to save. It is reported as an unknown error and
        // nothing is stored.
        if (user == null || user.getAuthToken() == null) {
            MFResponseError error = new MFResponseError();
            error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
            handleErrorResponse(error);
            return;
        }
        // The session is saved before the listener runs, so anything the listener starts already
        // finds it through InterFitUser.instance().
        user.saveSession();
        if (listener != null) {
            listener.onSuccessResponse(this, user);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // On login, a refused request means wrong credentials rather than an expired session, so
        // the texts set by InterFitRequest are replaced.
        if (error.getCode() == MFResponseError.AUTHENTICATION_ERROR) {
            error.setTitle(R.string.interfit_login_failed_title);
            error.setDescription(R.string.interfit_login_failed_message);
        }
        super.handleErrorResponse(error);
    }
}
