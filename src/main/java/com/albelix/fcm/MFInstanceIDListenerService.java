package com.albelix.fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.albelix.myfitapplib.App;

import java.io.IOException;

/**
 * Older token listener; it shares the same preference file and keys as MFFcmMessagingService, so
 * all of these classes read each other's stored id.
 */
public class MFInstanceIDListenerService extends FirebaseInstanceIdService {

    private static final String TAG = "MFInstanceIDListenerService";

    private static final String[] TOPICS = {"global"};

    protected static final String PREFS_FILE = "push_notification.xml";

    protected static final String PREFS_PUSH_REG_ID = "push_registration_id";
    protected static final String PREFS_PUSH_REG_NEXT_ATTEMPT = "push_registration_next_attempt";
    protected static final String PREFS_PUSH_LAST_REG = "push_last_registration";

    private static final long REG_BACKOFF_MINWAIT = 60000;   // 1 minute;
    private static final long REG_FORCE_REFRESH_AFTER_SECS = 2592000; // 30 days

    /**
     * Called if the InstanceID token is updated. Stores the token and subscribes
     * to the topics; on failure a retry is scheduled.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {

            // The token is fetched a second time inside the try so a failure here is caught and
            // leads to a scheduled retry.
            String token = FirebaseInstanceId.getInstance().getToken();

            // Save
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // Store a boolean that indicates whether the generated token has been
            // sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d("", "Failed to complete token refresh", e);
            // If an exception happened while fetching the new token or updating the registration data,
            // this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

            // Clearing the id makes getPushRegistrationId return null until a later registration
            // succeeds.
            clearPushRegistrationId();
            // 60 * 1000 ms is one minute, the same as REG_BACKOFF_MINWAIT.
            setPushRegistrationRetryNotBefore(60 * 1000);

        }
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        // The broadcast is sent on success and on failure alike, so listeners must check
        // sentTokenToServer to learn the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Stores the registration token and updates the user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        setPushRegistrationId(App.instance(),token);
        // Update the user
        App.instance().updateUser();

    }

    /**
     * Subscribe to the topics defined by the TOPICS constant.
     *
     * @param token registration token
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
        }
    }

    public static String getToken(){
        String token = null;
        try {
            token = FirebaseInstanceId.getInstance().getToken();
        }
        catch (Exception e){

        }
        return token;
    }

    /**
     * Stores the passed in pushRegistrationId in the application's shared preferences,
     * clears the next retry time and records the time of registration.
     *
     * @param pushRegistrationId The new registration id to be stored.
     */
    private void setPushRegistrationId(Context context, String pushRegistrationId) {

        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE, 0).edit();
        editor.putString(PREFS_PUSH_REG_ID, pushRegistrationId);
        editor.putLong(PREFS_PUSH_REG_NEXT_ATTEMPT, 0);
        editor.putLong(PREFS_PUSH_LAST_REG, System.currentTimeMillis());
        // commit blocks until the write is stored, unlike the apply calls used for the default
        // preferences.
        editor.commit();


    }

    static void clearPushRegistrationId() {
        SharedPreferences.Editor editor = App.instance().getSharedPreferences(PREFS_FILE, 0).edit();
        editor.putString(PREFS_PUSH_REG_ID, null);
        editor.commit();
    }
    public static String  getPushRegistrationId() {
        return App.instance().getSharedPreferences(PREFS_FILE, 0).getString(PREFS_PUSH_REG_ID, null);
    }

    static void setPushRegistrationRetryNotBefore(long delay) {
        SharedPreferences.Editor editor = App.instance().getSharedPreferences(PREFS_FILE, 0).edit();
        editor.putLong(PREFS_PUSH_REG_NEXT_ATTEMPT, System.currentTimeMillis() + delay);
        editor.commit();
    }
}
