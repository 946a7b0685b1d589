/*
 * Runs at most one pending account task per call to run, checked in a fixed order: create a server
 * user when no app user exists for the current account and the active club has an account id, else
 * send the first queued SL login whose local user exists, else log in a GS user of the active
 * account that has no member id yet. The single shared instance keeps an isRunning flag that is
 * set before a request is fired and cleared by that request's success and error callbacks, so a
 * call made while a request is outstanding does nothing. Successful SL logins leave the queue,
 * while failed ones stay and are picked again on a later run.
 */
package com.albelix.utils;

import android.content.Context;

import com.albelix.accounts.SLLoginUserApi;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.gsActivity.api.GSLogin;
import com.albelix.gsClass.modal.GSApiCapabilities;
import com.albelix.login.CreateUserApi;
import com.albelix.modal.AppUser;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class PendingTasksManager {

    /**
     * Created lazily by getInstance and shared by all callers, so isRunning below is one flag for
     * every caller in the process.
     */
    static PendingTasksManager instance;

    /**
     * True from the moment a request is fired until its callback runs; run returns at once while
     * it is set, which keeps two tasks from overlapping.
     */
    boolean isRunning = false;

    public static PendingTasksManager getInstance() {
        if (instance == null) {
            instance = new PendingTasksManager();
        }
        return instance;
    }

    /**
     * Each branch that fires a request returns right after, so one call starts at most one request
     * and any further task waits for a later call.
     */
    public void run(Context context) {
        if (isRunning) {
            return;
        }

        AppUser appUser = AppUser.getMFUserForCurrentAccount();

        Club currentClub = Config.getInstance().getActiveClub();
        if (appUser == null) {
            // Without an account id there is nothing to create a user for, so the call ends with
            // isRunning still false.
            if (currentClub != null && currentClub.getAccountId() != null) {
                isRunning = true;
                CreateUserApi createUserApi = new CreateUserApi(new SLApiClient.ResultListener() {
                    @Override
                    public void onSuccessResponse(SLApiClient request, Object object) {
                        // The installation update is flagged and then requested only after user
                        // creation succeeded; on error nothing beyond clearing the flag happens.
                        Config.updateNeedToUpdateAppInstallation(true);
                        AppSyncDataProvider.updateAppInstallationIfNeeded();
                        isRunning = false;
                    }

                    @Override
                    public void onErrorResponse(SLApiClient request, MFResponseError error) {
                        isRunning = false;
                    }
                });
                createUserApi.fire();
                return;
            } else {
                return;
            }
        } else {
            if (Config.getInstance().hasAnyPendingSLUserLogin()) {
                // Only the first queued provider id is handled per call; if no local user has that
                // id, control falls through to the GS check and the entry stays queued.
                final String userProviderId = Config.getInstance().getAllPendingSLUserLogin().get(0);
                final AppUser localUser = AppUser.getUserByProviderId(userProviderId);
                if (localUser != null) {
                    isRunning = true;
                    SLLoginUserApi apiRequest = new SLLoginUserApi(new SLApiClient.ResultListener() {
                        @Override
                        public void onSuccessResponse(SLApiClient request, Object object) {
                            // Removing the entry only on success keeps a failed login at the head
                            // of the queue, so the next run retries it.
                            Config.getInstance().removePendingSLUserLogin(userProviderId);
                            isRunning = false;
                        }

                        @Override
                        public void onErrorResponse(SLApiClient request, MFResponseError error) {
                            isRunning = false;
                        }
                    });

                    // The request's id is the current account user's member id, while
                    // externalIdentity below describes the queued local user; if the current user
                    // is null the id param is left out.
                    AppUser user = AppUser.getMFUserForCurrentAccount();
                    if (user != null) {
                        apiRequest.addBodyParam("id", user.getMemberId());
                    }

                    try {
                        JSONObject externalIdentityJson = new JSONObject();
                        externalIdentityJson.put("id", localUser.getMemberId());
                        if (userProviderId != null) {
                            externalIdentityJson.put("providerId", localUser.getProviderId());
                        }
                        externalIdentityJson.put("type", 1);
                        apiRequest.addBodyParam("externalIdentity", externalIdentityJson);
                    } catch (JSONException e) {
                    }

                    try {
                        JSONObject profileJson = new JSONObject();
                        profileJson.put("username", localUser.getUserName());
                        apiRequest.addBodyParam("profile", profileJson);
                    } catch (JSONException e) {
                    }

                    apiRequest.fire();
                    return;
                }
            }

            // This check runs only when no SL login was fired above.
            if (currentClub != null && currentClub.getAccountId() != null) {
                // A user found here is passed to gsLogin, which on success fills in its member id
                // and access token.
                AppUser accountUserWithoutMemberId = AppUser.anyGsUserWithoutMemberId(currentClub.getAccountId());
                if (accountUserWithoutMemberId != null) {
                    isRunning = true;
                    gsLogin(accountUserWithoutMemberId);
                    return;
                }
            }
        }

        // Reached only when no request was fired, leaving the manager idle.
        isRunning = false;
    }

    /**
     * Logs a GS user in with its stored user name and password; on success the returned member id
     * and access token are written into the stored user and its provider type becomes gs. Both
     * outcomes are recorded as a Kinesis event, and both clear isRunning.
     */
    public void gsLogin(final AppUser appUser) {
        GSLogin loginRequest = new GSLogin(new MFRpcRequest.Listener<AppUser>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, AppUser gsAccountUser) {
                // The stored user is re-read by provider id instead of using the passed object, so
                // the update lands on the current stored record.
                AppUser dbAppUser = AppUser.getUserByProviderId(appUser.getProviderId());
                // copyFromRealm returns an unmanaged copy, so the setters below change a detached
                // object rather than the live Realm record.
                dbAppUser = Realm.getDefaultInstance().copyFromRealm(dbAppUser);
                dbAppUser.setMemberId(gsAccountUser.getMemberId());
                dbAppUser.setAccessToken(gsAccountUser.getAccessToken());
                dbAppUser.setProviderType("gs");
                dbAppUser.save();
                KinesisEventLog logger = new KinesisEventLog();
                logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_LOGIN_SUCCESS.getValue());
                logger.addHeaderParam("sourceId", null);
                logger.addApiParam("success", true);
                logger.addApiParam("httpStatus", 200);
                logger.addApiParam("body", null);
                logger.addApiParam("params", null);
                // Only the part before the first ? is logged, so a URL ending in /login?user=a is
                // recorded as ending in /login.
                logger.addApiParam("url", request.getUrl().split("\\?")[0]);
                logger.save();
                logger.submit();
                isRunning = false;
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                KinesisEventLog logger = new KinesisEventLog();
                logger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_LOGIN_FAILURE.getValue());
                logger.addHeaderParam("sourceId", null);
                logger.addApiParam("url", request.getUrl().split("\\?")[0]);
                logger.setApiError(error);
                logger.addApiParam("body", null);
                logger.addApiParam("params", null);
                logger.save();
                logger.submit();
                isRunning = false;
            }
        });
        // The server's capability decides whether the credentials travel as request headers or as
        // ordinary params.
        if (GSApiCapabilities.getInstance().isAcceptsAuthViaHeader()) {
            loginRequest.addHeader("user", appUser.getUserName());
            loginRequest.addHeader("pw", appUser.getPassword());
        } else {
            loginRequest.addParam("user", appUser.getUserName());
            loginRequest.addParam("pw", appUser.getPassword());
        }
        loginRequest.providerId = appUser.getProviderId();
        loginRequest.fire();
    }
}
