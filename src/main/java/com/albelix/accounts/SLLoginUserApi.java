package com.albelix.accounts;

import com.albelix.aws.AWSConfig;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Links a provider's identity (the body's externalIdentity) to the MF user on the SL API. Success
 * hands back the SL user as an AppUser whose member id is the SL user's id.
 */
public class SLLoginUserApi extends SLApiClient {

    public SLLoginUserApi(ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
    }

    /**
     * After a provider login was linked: the cached AWS credentials were issued for the user as it
     * was, so they are dropped and the next SL call gets new ones; the app installation is flagged
     * for its next update, which tells AppSync of the changed user.
     */
    public static void afterLogin() {
        // Dropping the provider makes the next getCredentialsProvider call build a new one, so no
        // identity cached for the old user is reused.
        AWSConfig.getInstance().clearCredentials();
        Config.updateNeedToUpdateAppInstallation(true);
    }

    @Override
    public String getPath() {
        return "users/login";
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        String memberId = response.optString("id", null);
        // super.handleSuccessResponse may record an error code; that, or a reply without an id,
        // goes to the error listener instead of producing a user.
        if (getError().getCode() != 0 || memberId == null) {
            handleErrorResponse(getError());
        } else if (listener != null) {
            AppUser user = new AppUser();
            user.setMemberId(memberId);
            listener.onSuccessResponse(this, user);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}
