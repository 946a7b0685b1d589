/*
 * Web view screen for ES pages that need a logged-in member. gotoPage looks up the stored AppUser
 * for the module's provider id. With none, it shows the module's anonymous URL or, when that is
 * absent, opens the ES login screen, whose result returns through onActivityResult and reloads the
 * page. With a user, it puts the stored token into the URL and, while the config flag is unset,
 * registers the member's account through syncUser, which on success logs the login and sets the
 * flag.
 */
package com.albelix.esWeb;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albelix.config.Config;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.modal.AppUser;
import com.albelix.module.ESWebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

public class ESWebViewActivity extends ActivityWebView {
    private static final String TAG = ESWebViewActivity.class.getName();

    @Override
    protected void gotoPage(String url)
    {
        AppUser user = getESUser();

        if (user != null) {
            // The flag is set only in syncUser's success callback, so a failed sync is attempted
            // again on the next page load.
            if (!Config.getInstance().isESSyncUserId()) {
                syncUser(user);
            }
        }

        if (user == null) {
            ESWebModule mod = (ESWebModule) getModule();
            String url_anonymous = mod.getWebViewAnonymousUrl();
            // With no anonymous URL configured, the page cannot be shown without a login, so the
            // login screen is opened instead.
            if (url_anonymous == null) {
                ESLoginActivity.call(this, getModule());
            } else {
                super.gotoPage(url_anonymous);
            }
        } else {
            // "[TOKEN]" is replaced by the stored base64 token, URL encoded.
            url = url.replace("[TOKEN]", Uri.encode(user.getToken()));
            super.gotoPage(url);
        }

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "Activity result:"+ requestCode);

        // Returning from the ES login screen
        if(requestCode == 112) {
            // The login screen is expected to have stored a user; if none exists the screen closes
            // rather than opening login again.
            if(hasUser()) {
                Log.d(TAG, "Activity result: 1"+ requestCode);
                gotoPage(getModule().getWebViewUrl());
            } else {
                finish();
            }
        }
    }

    protected boolean hasUser() {
        return  getESUser() != null;

    }

    protected AppUser getESUser() {
        // The user is found only through the module's provider id, so a missing module or id means
        // no user.
        if (getModule() != null && getModule().getProviderIdAsString() != null) {
            return AppUser.getUserByProviderId(getModule().getProviderIdAsString());
        }
        return null;
    }

    private void syncUser(final AppUser user) {

        GSAddUserAccountApi api = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object response) {

                logSyncUser(user);
                // Setting the flag stops later gotoPage calls from syncing again.
                Config.getInstance().updateSyncESUserIdStatus(true);
            }

            // Failures are ignored here; the flag stays false and the sync is retried on a later
            // page load.
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            }
        });

        // The ES member id taken from the login token is sent as the external account id.
        api.addParam("externalId", user.getMemberId());

        if(getModule() != null) {
            api.addParam("providerId", getModule().getIdentityProviderId());
        }

        api.addParam("username", user.getUserName());
        api.addParam("sourceType", getSourceInfo().getSourceType());
        api.fire();
    }

    protected void logSyncUser(AppUser user) {

        // No listener is given, so the result of this log call is not reported back here.
        LogGsLoginApi api = new LogGsLoginApi(null);

        api.addParam("externalId", user.getMemberId());

        api.addParam("providerId", getModule().getIdentityProviderId());

        api.addParam("username", user.getUserName());
        api.addParam("sourceType", getSourceInfo().getSourceType());
        api.fire();
    }

}
