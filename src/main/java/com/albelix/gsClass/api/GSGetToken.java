/*
 * Obtains a JWT access token from the GS API for the stored user tied to providerId. Before
 * sending, that user's name and password go out as the user and pw headers. On reply, jwtToken is
 * written to the user's stored record inside a Realm transaction, and timeValidUntil goes into
 * tokenExpireTime. Success requires both a stored user and a readable jwtToken. Otherwise the
 * error path runs, setting code 1004 and the default texts only when no earlier code was set.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class GSGetToken extends GSBaseRequest {

    public GSGetToken(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Config.getInstance().getGSApi() + "/api/token";
        isRequiredCredentials = 1;
    }

    public GSGetToken(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        // When no stored user matches providerId, no headers are added and the request goes out
        // without them.
        final AppUser user = AppUser.getUserByProviderId(providerId);
        if (user != null) {
            addHeader("user", user.getUserName());
            addHeader("pw", user.getPassword());
        }
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        final AppUser user = AppUser.getUserByProviderId(providerId);
        boolean errorOccurred=true;
        if (user != null) {
            try {
                final String token = response.getString("jwtToken");
                if(token!=null) {
                    errorOccurred = false;
                    // executeTransaction runs the block synchronously and commits it, so the token
                    // is stored before the listener is notified below.
                    Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            AppUser user = AppUser.getUserByProviderId(providerId);
                            if (user != null)
                                user.setAccessToken(token);
                        }
                    });
                }
                // This is read after errorOccurred is cleared. A missing timeValidUntil is
                // therefore swallowed by the catch, the call still counts as success, and
                // tokenExpireTime keeps its earlier value.
                tokenExpireTime = response.getLong("timeValidUntil");
            } catch (JSONException | NullPointerException e) {
            }
        }
        // A success with no listener falls into the else branch, which then does nothing because
        // errorOccurred is false.
        if ((!errorOccurred) && (listener != null)) {
            listener.onSuccessResponse(this, this);
        } else {
            if (errorOccurred) {
                // Keeps any code and texts set by the base handling; only an error without a code
                // gets 1004.
                if (getError().getCode() == 0) {
                    getError().setCode(1004);
                    getError().setDescription(getErrorMessageFor(1004));
                    getError().setTitle(getErrorTitleFor(1004));
                }
                handleErrorResponse(getError());
            }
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
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}
