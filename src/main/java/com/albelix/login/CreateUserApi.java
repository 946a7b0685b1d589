/*
 * Posts the current account id and the app installation id to users. A reply that carries an id is
 * turned into an MF AppUser, which is saved and passed to the listener. Any other reply reaches
 * the listener as an error.
 */
package com.albelix.login;

import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.modal.AppUser;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Creates the anonymous MF user of the current account on the SL API and stores it.
 */
public class CreateUserApi extends SLApiClient {

    public CreateUserApi(ResultListener listener) {
        super(listener);
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "users";
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        addBodyParam("accountId", Config.getCurrentAccountId());
        addBodyParam("appInstallationId", Config.getSLAppInstallationId());
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        // A reply without an id counts as a failure even when the error code is zero;
        // handleErrorResponse then gets getError() as it stands.
        String memberId = response.optString("id", null);
        if (getError().getCode() != 0 || memberId == null) {
            handleErrorResponse(getError());
            return;
        }
        // The account id from the reply wins and the current account is the fallback. The provider
        // id is the MF provider type, a colon and that account id.
        String accountId = response.optString("accountId", Config.getCurrentAccountId());
        AppUser user = new AppUser();
        user.setProviderId(AppUser.PROVIDER_TYPE_MF + ":" + accountId);
        user.setProviderType(AppUser.PROVIDER_TYPE_MF);
        user.setAccountId(accountId);
        // The one returned id serves as both the member id and the MF user id.
        user.setMemberId(memberId);
        user.setMfUserId(memberId);
        user.save();
        if (listener != null) {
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
