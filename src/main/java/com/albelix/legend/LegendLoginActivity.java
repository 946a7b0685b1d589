/*
 * Signs a user in to a Legend account and then chains follow-up requests that link it to the app's
 * own account. postSubmit sends the typed credentials to the Legend access-token endpoint, and the
 * loginRequest listener passes the returned user to slLogin. slLogin's success saves the linked id
 * and calls syncUser, whose success calls logSyncUser, which closes the activity on either
 * outcome. A Legend or SL failure shows a dialog and leaves the screen open, while a failure in
 * syncUser closes it. The Legend and SL steps log each outcome through the event logger.
 */
package com.albelix.legend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.albelix.accounts.SLLoginUserApi;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.legend.api.LegendLoginApi;
import com.albelix.login.BaseLoginActivity;
import com.albelix.login.LoginModal;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.SourceInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class LegendLoginActivity extends BaseLoginActivity {
    /**
     * Copied from the intent extra in onCreate; when true, the one-time migration notice may be
     * shown.
     */
    private boolean showMigrationAlert = false;
    /**
     * Starts the login screen for a result with request code 112, so the caller must match that
     * code in its result handling. The module is wrapped as a LegendModule parcel and the source
     * info as a SourceInfo parcel under fixed extra keys, and showMigrationAlert travels as a
     * plain boolean.
     */
    public static void call(Activity activity, Module module, SourceInfo sourceInfo, boolean showMigrationAlert) {
        Intent intent = new Intent(activity, LegendLoginActivity.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, module));
        intent.putExtra("showMigrationAlert", showMigrationAlert);
        intent.putExtra("SourceInfo_PARCEL_KEY", Parcels.wrap(SourceInfo.class, sourceInfo));

        activity.startActivityForResult(intent, 112);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The login modal is built from the module's login settings and attached before
        // super.onCreate runs, so getModule must already work here, before the base class's own
        // setup has run.
        LoginModal modal = new LoginModal();
        modal.setLoginSettings(getModule().getLoginSettings());
        this.setLoginModal(modal);

        super.onCreate(savedInstanceState);

        // A missing extra reads as false. After the notice is shown, the Config flag is set, so
        // later launches skip it even when showMigrationAlert is true.
        this.showMigrationAlert = getIntent().getExtras().getBoolean("showMigrationAlert");
        if (this.showMigrationAlert && !Config.getInstance().didTriggerLegendOldLoginUserMigration()) {
            this.showDialog(getString(R.string.legend_force_logout_for_migration_title), getString(R.string.legend_force_logout_for_migration_message));
            Config.getInstance().updateTriggerLegendOldLoginUserMigration(true);
        }

        EditText userNameView = this.getUserNameView();
        userNameView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        userNameView.setHint(getString(R.string.email_address_hint));
    }

    /**
     * Returns the member id of the stored user for this module's provider, or null when getBLUser
     * returns none.
     */
    public String getMemberId()  {
        AppUser blUser = getBLUser();
        if (blUser != null)
            return blUser.getMemberId();
        return null;
    }

    public String getUserName()  {
        return usernameText;
    }

    /**
     * Sends the entered credentials to the Legend access-token URL, and the result arrives in
     * loginRequest. The credentials are set both through the setters and as request parameters,
     * and providerId tags the request with the module's provider.
     */
    public void postSubmit()  {
        LegendLoginApi api = new LegendLoginApi(Config.getInstance().getLegendAccessTokenUrl(), loginRequest);
        // 1 = POST
        api.setRequestMethod(1);
        api.setUsername(usernameText);
        api.setPassword(passwordText);
        api.addParam("username", usernameText);
        api.addParam("password", passwordText);
        api.providerId = getModule().getProviderIdAsString();
        api.fire();
    }

    /**
     * Looks up the stored user by the module's provider id. It returns null when there is no
     * module or no provider id, and otherwise returns whatever the lookup yields.
     */
    protected AppUser getBLUser() {
        AppUser user = null;

        if (getModule() != null && getModule().getProviderIdAsString() != null)
            user = AppUser.getUserByProviderId(getModule().getProviderIdAsString());

        return user;
    }

    /**
     * Links a freshly signed-in Legend user to the app account through SLLoginUserApi, and sends
     * nothing when appUser is null. The body carries the current app user's member id as id,
     * omitted when there is none. It also carries an externalIdentity object with the Legend
     * member id, the provider id (only when the module has one) and type 1, plus a profile holding
     * the user name.
     */
    protected void slLogin(final AppUser appUser) {
        final Runnable handler = new Runnable() {
            @Override
            public void run() {
                SLLoginUserApi api = new SLLoginUserApi(new SLApiClient.ResultListener() {
                    @Override
                    public void onSuccessResponse(SLApiClient apiClient, final Object response) {
                        runOnUiThread(new Runnable() {
                            public void run( ) {
                                // A failure while saving or syncing closes the activity, and the
                                // success event is still logged.
                                try {
                                    // The response's member id becomes the Legend user's mfUserId,
                                    // the user is saved, and syncUser starts the account sync. A
                                    // null response skips saving and syncing.
                                    AppUser user = (AppUser)response;
                                    if (user != null) {
                                        appUser.setMfUserId(user.getMemberId());
                                        appUser.save();
                                        SLLoginUserApi.afterLogin();

                                        syncUser();
                                    }
                                } catch (final Exception e) {
                                    finishActivity();
                                }

                                KinesisEventLog eventLog = getEventLogger();
                                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_SUCCESS.getValue());
                                eventLog.addHeaderParam("sourceId", null);
                                eventLog.save();

                                eventLog.submit();
                            }
                        });
                    }

                    @Override
                    public void onErrorResponse(final SLApiClient apiClient, final MFResponseError error) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // IllegalArgumentException and IllegalStateException from
                                // showDialog are ignored so the failure event below is still
                                // logged.
                                hideProgressWheel(true);
                                try {
                                    showDialog(error.getTitle(), error.getDescription());
                                } catch (IllegalArgumentException e) {
                                } catch (IllegalStateException e) {
                                }

                                KinesisEventLog eventLog = getEventLogger();
                                eventLog.setApiError(error);

                                eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_FAILED.getValue());
                                eventLog.addHeaderParam("sourceId", null);
                                eventLog.save();

                                eventLog.submit();
                            }
                        });
                    }
                });

                AppUser mfUser = AppUser.getMFUserForCurrentAccount();
                if (mfUser != null)
                    api.addBodyParam("id", mfUser.getMemberId());
                // A JSONException while building either object drops only that body parameter, and
                // the request is still fired.
                try {
                    JSONObject externalIdentity = new JSONObject();
                    externalIdentity.put("id", appUser.getMemberId());
                    Module module = getModule();
                    if (module != null && module.getProviderIdAsString() != null)
                        externalIdentity.put("providerId", appUser.getProviderId());
                    externalIdentity.put("type", 1);
                    api.addBodyParam("externalIdentity", externalIdentity);
                } catch (JSONException e) {
                }

                try {
                    JSONObject profile = new JSONObject();
                    profile.put("username", appUser.getUserName());
                    api.addBodyParam("profile", profile);
                } catch (JSONException e) {
                }

                api.fire();
            }
        };

        if (appUser != null)
            handler.run();
    }

    /**
     * Receives the Legend access-token result from postSubmit. As a field initialiser it exists
     * before postSubmit hands it to the request. On success it starts slLogin and logs the
     * external member id, user name, request duration and URL, with httpStatus recorded as 200
     * rather than read from the response.
     */
    MFRpcRequest.Listener loginRequest = new MFRpcRequest.Listener<AppUser>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, AppUser response) {
            slLogin(response);

            KinesisEventLog eventLog = getEventLogger();
            eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_LOGIN_SUCCESS.getValue());
            eventLog.addHeaderParam("sourceId", null);
            eventLog.addHeaderParam("externalIdentityId", response.getMemberId());
            eventLog.addHeaderParam("username", usernameText);
            eventLog.addApiParam("duration", request.executionTime);
            eventLog.addApiParam("url", request.getUrl());
            eventLog.addApiParam("success", true);
            eventLog.addApiParam("httpStatus",  200);
            eventLog.save();

            eventLog.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest failedRequest, MFResponseError error) {
            // On failure the wheel is hidden and the error is shown, with the same two exception
            // types from showDialog ignored. The error event records the duration, URL and typed
            // user name.
            hideProgressWheel(true);

            try {
                showDialog(error.getTitle(), error.getDescription());
            } catch (IllegalArgumentException e) {
            } catch (IllegalStateException e) {
            }

            KinesisEventLog eventLog = getEventLogger();
            eventLog.setApiError(error);

            eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_LOGIN_ERROR.getValue());
            eventLog.addHeaderParam("sourceId", null);

            eventLog.addApiParam("duration", failedRequest.executionTime);
            eventLog.addApiParam("url", failedRequest.getUrl());

            eventLog.addHeaderParam("username", usernameText);

            eventLog.save();

            eventLog.submit();
        }
    };

    /**
     * Registers the stored Legend user with the GS account service. Success calls logSyncUser and
     * then marks the sync status in Config, and failure closes the activity. externalId is added
     * only when a stored user exists, and providerId only when a module exists. This providerId is
     * the identity provider id, not the provider id used for the stored-user lookup.
     */
    private void syncUser() {
        GSAddUserAccountApi api = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object response) {
                logSyncUser();
                Config.getInstance().updateSyncBLUserIdStatus(true);
            }

            @Override
            public void onErrorResponse(MFRpcRequest failedRequest, MFResponseError error) {
                finishActivity();
            }
        });


        AppUser user = getBLUser();
        if (user != null)
            api.addParam("externalId", user.getMemberId());

        if (getModule() != null)
            api.addParam("providerId", getModule().getIdentityProviderId());

        api.addParam("username", user.getUserName());
        api.addParam("sourceType", getSourceInfo().getSourceType());

        api.fire();
    }

    /**
     * Reports the completed GS login, and the activity closes on both success and failure, ending
     * the chain started by postSubmit. It sends the same externalId, identity provider id, user
     * name and source type as syncUser.
     */
    protected void logSyncUser() {
        LogGsLoginApi api = new LogGsLoginApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object response) {
                finishActivity();
            }

            @Override
            public void onErrorResponse(MFRpcRequest failedRequest, MFResponseError error) {
                finishActivity();
            }
        });

        AppUser user = getBLUser();
        if (user != null)
            api.addParam("externalId", user.getMemberId());
        api.addParam("providerId", getModule().getIdentityProviderId());
        api.addParam("username", user.getUserName());
        api.addParam("sourceType", getSourceInfo().getSourceType());

        api.fire();
    }
}
