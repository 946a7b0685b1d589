/*
 * Base activity for the BL screens. It finds the stored user by the module's provider id and
 * renews that user's token by logging in again with the saved username and password. It also
 * fetches the user profile and builds event loggers that carry the module, provider and filter
 * data. tokenSuccessRetryCount and lastRetryTime, shared by refreshToken and its listener, stop a
 * loop of token refreshes. Results are passed on through the hooks didUpdatedToken,
 * didFailedToUpdatedToken, didUpdatedConfig and didFailedToUpdateConfig, which are empty here for
 * subclasses to override.
 */
package com.albelix.blClass;

import android.os.Bundle;

import com.albelix.blClass.api.BLLogin;
import com.albelix.blClass.api.BLUserProfile;
import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.config.Config;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.modal.AppUser;
import com.albelix.module.BLModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.DateUtils;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;

import io.realm.Realm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BLBaseActivity extends BaseActivity {

    /**
     * Time of the last refresh attempt in milliseconds, or 0 before the first one.
     */
    long lastRetryTime = 0;
    /**
     * Goes up by one per attempt and by one per success, and drops to 0 on a failure or when the
     * guard trips. Trace: attempt 1 gives 1, success gives 2, attempt 2 gives 3, success gives 4.
     * Attempt 3 within 60 s of attempt 2 then trips the guard.
     */
    int tokenSuccessRetryCount = 0;
    int tokenRetryCount = 0;

    protected BLModule getBlModule() {
        return (BLModule) getModule();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The member id is synced when a user is stored and Config has not yet recorded a sync.
        if (hasBlUser()) {
            if (!Config.getInstance().isBLSyncUserId()) {
                syncUserId();
            }
        }
    }

    /**
     * Logs in again with the stored credentials to get a new token. If no user is stored, the
     * attempt is counted but no request is sent and no hook is called.
     */
    protected void refreshToken() {
        // Guard against a refresh loop: after three or more attempts, a further attempt soon after
        // the last one logs the user out and reports a token error instead of logging in again.
        // The gap is compared in milliseconds from Date.getTime(), so 60 * 1000 is 60 seconds.
        if (tokenSuccessRetryCount >= 3 && new Date().getTime() - lastRetryTime < 60 * 1000) {
            tokenSuccessRetryCount = 0;
            LogoutManager.logout(getModule().getProviderIdAsString(), null);
            AppUser.removeUserByProvider(getModule().getProviderIdAsString());
            MFResponseError error = new MFResponseError();
            error.setTitle(this.getString(R.string.token_not_valid_title));
            error.setDescription(this.getString(R.string.token_not_valid_message));
            didFailedToUpdatedToken(error);

        } else {
            // The count and time are updated before the request is sent, so the guard measures
            // from the start of the previous attempt.
            tokenSuccessRetryCount += 1;
            lastRetryTime = new Date().getTime();
            final AppUser user = this.getBLUser();
            if (this.getBLUser() != null) {
                BLLogin request = new BLLogin(getBlModule().getBaseUrl(), new MFRpcRequest.Listener() {

                    @Override
                    public void onSuccessResponse(MFRpcRequest request, Object reply) {
                        tokenSuccessRetryCount += 1;
                        tokenRetryCount = 0;
                        // update db
                        AppUser user1 = Realm.getDefaultInstance().copyFromRealm(user);
                        user1.setToken(((AppUser) reply).getToken());
                        user1.setProviderType("bl");
                        user1.save();
                        didUpdatedToken();
                    }

                    @Override
                    public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                        // A failed login resets the counter, so the next refresh is never blocked
                        // by the guard.
                        tokenSuccessRetryCount = 0;
                        hideProgressWheel(true);
                        didFailedToUpdatedToken(error);
                        KinesisEventLog eventLog = getEventLogger();
                        eventLog.setApiError(error);
                        eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.BL_TOKEN_REFRESH_FAILURE.getValue());
                        eventLog.addHeaderParam("sourceId", null);
                        eventLog.addApiParam("duration", request.executionTime);
                        eventLog.addApiParam("url", request.getUrl());
                        eventLog.save();
                        eventLog.submit();
                    }
                });
                request.setRequestMethod(1);
                request.setUsername(user.getUserName());
                request.setPassword(user.getPassword());
                request.setProviderId(getModule().getIdentityProviderId());
                request.addHeader("apikey", getBlModule().getApiKey());
                request.fire();
            }
        }
    }

    protected boolean hasBlUser() {
        return getBLUser() != null;
    }

    /**
     * Returns null when there is no module or it has no provider id. Otherwise it returns the user
     * stored for that provider id.
     */
    protected AppUser getBLUser() {
        if (getModule() != null && getModule().getProviderIdAsString() != null)
            return AppUser.getUserByProviderId(getModule().getProviderIdAsString());
        else
            return null;
    }

    protected void updateBLConfig() {
        // The progress wheel is hidden in both callbacks of the profile request.
        showProgressWheel();
        if (hasBlUser()) {
            BLUserProfile request = new BLUserProfile(getBlModule().getBaseUrl(), new MFRpcRequest.Listener() {

                @Override
                public void onSuccessResponse(MFRpcRequest request, Object reply) {
                    hideProgressWheel(true);
                    didUpdatedConfig(request);
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    hideProgressWheel(true);
                    // Code 1007 on the profile request logs the user out and removes them before
                    // the failure hook runs.
                    if (error.getCode() == 1007) {
                        LogoutManager.logout(getModule().getProviderIdAsString(), null);
                        AppUser.removeUserByProvider(getModule().getProviderIdAsString());
                    }
                    didFailedToUpdateConfig(request, error);
                }
            });

            request.addHeader("apikey", getBlModule().getApiKey());
            request.addHeader("token", getBLUser().getToken());
            request.fire();
        }

    }

    /**
     * Empty hooks that subclasses override to react to token and profile results.
     */
    public void didUpdatedToken() {
    }

    public void didFailedToUpdatedToken(MFResponseError error) {
    }

    protected void didUpdatedConfig(MFRpcRequest request) {

    }

    protected void didFailedToUpdateConfig(MFRpcRequest request, MFResponseError error) {
    }

    @Override
    public KinesisEventLog getEventLogger() {
        // Each call builds a new logger. The filter starts as an empty JSON object and is replaced
        // by the module's filters only when they parse as JSON.
        KinesisEventLog eventLog = new KinesisEventLog();
        eventLog.setModule(getBlModule());
        eventLog.addHeaderParam("externalIdentityProvider", getBlModule().getProviderIdAsString());
        eventLog.setSourceInfo(getSourceInfo());
        AppUser blUser = getBLUser();
        if (blUser != null) {
            eventLog.addHeaderParam("externalIdentityId", blUser.getMemberId());
        }
        eventLog.addBodyParam("filter", new JSONObject());
        BLModule blModule = getBlModule();
        if (blModule != null) {
            try {
                JSONObject filterObj = new JSONObject(blModule.getFilters());
                eventLog.addBodyParam("filter", filterObj);
            } catch (JSONException e) {
            }
        }

        return eventLog;
    }

    /**
     * Copies a schedule item's identifiers, times, capacity, booking counts and price into the
     * event body. UserBookingId is sent as null when the item's booking id is empty.
     */
    public void addDetail(BLScheduleItem bookingItem, KinesisEventLog eventLog) {
        eventLog.addBodyParam("TimeslotID", bookingItem.getTimeSlotId());
        eventLog.addBodyParam("ActivityID", bookingItem.getActivityId());
        eventLog.addBodyParam("ActivityName", bookingItem.getTitle());
        eventLog.addBodyParam("ClubID", bookingItem.getSite().getId());
        eventLog.addBodyParam("ClubName", bookingItem.getSite().getName());
        eventLog.addBodyParam("StartTimeUTC", DateUtils.getISO8601StringFromDate(bookingItem.getSlot().getStartTime()));
        eventLog.addBodyParam("Capacity", bookingItem.getSlotsTotal());
        eventLog.addBodyParam("NumberOfBookings", bookingItem.getSlotsBooked());
        eventLog.addBodyParam("NumberOnWaitingList", bookingItem.getWaitListPos());
        eventLog.addBodyParam("NumberOfReservations", bookingItem.getWaitListCount());
        eventLog.addBodyParam("WaitingListEnabled", bookingItem.isWaitingListEnabled());
        eventLog.addBodyParam("UserBookingStatus", bookingItem.getBookingStatus().toString());
        if (bookingItem.getMyBookingId().length() > 0) {
            eventLog.addBodyParam("UserBookingId", bookingItem.getMyBookingId());
        } else {
            eventLog.addBodyParam("UserBookingId", null);
        }

        eventLog.addBodyParam("Price", bookingItem.getSlot().getPrice());
    }

    /**
     * Sends the member id, provider id, username and source type. On success it logs the login and
     * sets the Config flag, so later onCreate calls skip the sync. Errors are ignored, so the next
     * onCreate tries again.
     */
    private void syncUserId() {

        GSAddUserAccountApi request = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {

            @Override
            public void onSuccessResponse(MFRpcRequest request, Object reply) {
                logSyncUser();
                Config.getInstance().updateSyncBLUserIdStatus(true);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            }
        });
        AppUser user = getBLUser();
        if (user != null) {
            request.addParam("externalId", user.getMemberId());
        }
        if (getModule() != null) {
            request.addParam("providerId", getModule().getIdentityProviderId());
        }
        request.addParam("username", user.getUserName());
        request.addParam("sourceType", getSourceInfo().getSourceType());
        request.fire();
    }

    protected void logSyncUser() {
        // Built without a listener, so the result of this login-log request is not handled.
        LogGsLoginApi apiRequest = new LogGsLoginApi(null);
        AppUser user = getBLUser();
        if (user != null) {
            apiRequest.addParam("externalId", user.getMemberId());
        }
        apiRequest.addParam("providerId", getModule().getIdentityProviderId());
        apiRequest.addParam("username", user.getUserName());
        apiRequest.addParam("sourceType", getSourceInfo().getSourceType());

        apiRequest.fire();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

}
