/*
 * Logs a user out of one login provider and clears the local data tied to that login. logout calls
 * the logout API. On success, or on a 404 for a provider whose login is still pending, removeUser
 * deletes the user, session config, credentials and stored messages. It then either creates
 * missing conversations for the remaining member or finishes directly. Every successful path ends
 * in logoutcompleted, which restarts the message subscription and reports true; an API failure
 * reports false with the error.
 */
package com.albelix.utils;

import com.albelix.accounts.SLLogoutUserApi;
import com.albelix.aws.AWSConfig;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.login.CreateMissingConversations;
import com.albelix.modal.AppUser;
import com.albelix.personalComm.PCMessage;
import com.albelix.rpc.MFResponseError;

import io.realm.Realm;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutManager {

    /**
     * A null handler marks a forced logout: the event is logged before the API call, and no result
     * is reported back.
     */
    public static void logout(final String providerId, final Listener logoutCompletionHandler){
        if (logoutCompletionHandler == null) {
            forceLogoutKinesisEvent(providerId);
        }
        SLLogoutUserApi logoutUserApi = new SLLogoutUserApi(new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient client, Object data) {
                removeUser(providerId,logoutCompletionHandler);
            }

            @Override
            public void onErrorResponse(SLApiClient client, MFResponseError error) {
                // A 404 (which SLApiClient reports as API_404) for a provider whose login is still
                // pending is treated as a logout, and local data is removed anyway.
                if (Config.getInstance().getAllPendingSLUserLogin().contains(providerId) && error.getCode() == MFResponseError.API_404) {
                    removeUser(providerId,logoutCompletionHandler);
                } else {
                    // Local data is left as it was on this path.
                    if (logoutCompletionHandler != null) {
                        logoutCompletionHandler.onLogoutCompletionHandler(false, error);
                    }
                }
            }
        });
        // The member id is sent only when the current account has an MF user; the other two body
        // params are always sent.
        AppUser mfUser = AppUser.getMFUserForCurrentAccount();
        if (mfUser != null) {
            logoutUserApi.addBodyParam("id", mfUser.getMemberId());
        }

        logoutUserApi.addBodyParam("externalIdentity",LogoutManager.externalIdentity(providerId));
        logoutUserApi.addBodyParam("profile", new JSONObject());
        logoutUserApi.fire();
    }
    /**
     * Returns an empty object when no user matches the provider id; otherwise it holds id,
     * providerId and type 1.
     */
    public static JSONObject externalIdentity(String providerId) {
        AppUser appUser = AppUser.getUserByProviderId(providerId);
        JSONObject extJsonObject = new JSONObject();
        if (appUser != null) {
            try {
                extJsonObject.put("id", appUser.getMemberId());
                extJsonObject.put("providerId", appUser.getProviderId());
                extJsonObject.put("type", 1);
            } catch (JSONException exception) {

            }

        }
        return extJsonObject;
    }

    /**
     * The steps run in a fixed order: drop the provider's user and session config, mark and push
     * the app installation update, then clear credentials. The message cleanup and conversation
     * check below work on whichever member is still current.
     */
    public static void removeUser(String providerId,final Listener logoutCompletionHandler) {
        AppUser.removeUserByProvider(providerId);
        Config.getInstance().clearUser();
        Config.getInstance().clearAllConversationNotification();
        Config.updateNeedToUpdateAppInstallation(true);
        AppSyncDataProvider.updateAppInstallationIfNeeded();
        AWSConfig.getInstance().clearCredentials();
        // Read after clearUser: the MF user of the current account, if one is left.
        AppUser currentUser = Config.getInstance().getCurrentUser();
        String userID = currentUser != null ? currentUser.getMemberId() : null;
        if (userID != null) {
            // Clears the sync times and then, in one transaction, deletes every PCMessage whose to
            // field equals that member id.
            AppSyncConversationMessageProvider.sharedInstance.removeAllSyncTime(userID);
            Realm realm = null;
            try {
                realm = Realm.getDefaultInstance();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        realm.where(PCMessage.class).equalTo("to", userID).findAll().deleteAllFromRealm();
                    }
                });
            }
            finally {
                // This runs in finally, so the conversation step still happens when the delete
                // throws, though the exception then propagates.
                if(realm != null)
                    realm.close();

                AppUser mfUser = AppUser.getMFUserForCurrentAccount();
                Club activeClub = Config.getInstance().getActiveClub();
                // Missing conversations are created once per member, tracked by a Config flag;
                // otherwise the logout completes at once.
                if (mfUser != null && activeClub != null && !Config.hasCreatedMissingConversationsFor(mfUser.getMemberId())) {
                    createConversations(activeClub.getAccountId(),mfUser.getMemberId(),logoutCompletionHandler);
                }
                else{
                    logoutcompleted(logoutCompletionHandler);
                }
            }
        }
        else{

            // Same check as in the finally block above, taken when no current member id remains.
            AppUser mfUser = AppUser.getMFUserForCurrentAccount();
            Club activeClub = Config.getInstance().getActiveClub();
            if (mfUser != null && activeClub != null && !Config.hasCreatedMissingConversationsFor(mfUser.getMemberId())) {
                createConversations(activeClub.getAccountId(),mfUser.getMemberId(),logoutCompletionHandler);
            }
            else{
                logoutcompleted(logoutCompletionHandler);
            }

        }
    }


    /**
     * Both responses end the logout, so the listener gets success either way. Only a successful
     * response marks the member as done, using the MF user current at response time rather than
     * memberId.
     */
    public static void createConversations(String accountId,String memberId,final Listener listner){
        CreateMissingConversations account = new CreateMissingConversations(accountId,memberId ,new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient client, Object data) {
                AppUser currentUser = AppUser.getMFUserForCurrentAccount();
                if (currentUser != null) {
                    Config.didCreatedMissingConversationsFor(currentUser.getMemberId());
                }
                logoutcompleted(listner);
            }

            @Override
            public void onErrorResponse(SLApiClient client, MFResponseError error) {
                logoutcompleted(listner);
            }
        });
        account.fire();

    }

    /**
     * The subscription restarts before the listener is told; the listener, if there is one, always
     * receives (true, null).
     */
    public static void logoutcompleted(Listener listener){
        AppSyncConversationMessageProvider.getInstance().restartSubScription();
        if (listener != null) {
            listener.onLogoutCompletionHandler(true,null);
        }
    }

    /**
     * Logs a forced logout event only when a user exists for the provider id. The provider type
     * picks the event type by exact, case-sensitive match: for example, gs gives GS_FORCED_LOGOUT,
     * while es or a null type stays FORCED_LOGOUT.
     */
    public static void forceLogoutKinesisEvent(String providerId) {
        // FORCED_LOGOUT
        AppUser appUser = AppUser.getUserByProviderId(providerId);

        if (appUser != null) {
            KinesisEventLog eventLog = new KinesisEventLog();
            eventLog.addHeaderParam("sourceTypeId", new Integer(EventSourceType.NATURAL.getValue()));
            eventLog.addHeaderParam("sourceId", null);
            KinesisEventLog.ServerLogEventType eventType = KinesisEventLog.ServerLogEventType.FORCED_LOGOUT;
            if (appUser.getProviderType() != null) {
                if (appUser.getProviderType().equals("legend")) {
                    eventType = KinesisEventLog.ServerLogEventType.LEGEND_FORCED_LOGOUT;
                }
                else if (appUser.getProviderType().equals("gs")) {
                    eventType = KinesisEventLog.ServerLogEventType.GS_FORCED_LOGOUT;
                }
                else if (appUser.getProviderType().equals("bl")) {
                    eventType = KinesisEventLog.ServerLogEventType.BL_FORCED_LOGOUT;
                }
                else if (appUser.getProviderType().equals("ES")) {
                    eventType = KinesisEventLog.ServerLogEventType.ES_FORCED_LOGOUT;
                }
            }

            eventLog.addHeaderParam("eventType", eventType.getValue());
            eventLog.save();
            eventLog.submit();
        }
    }

    public interface Listener<E>{
        void onLogoutCompletionHandler(Boolean success,  MFResponseError error);
    }
}
