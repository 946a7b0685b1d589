/*
 * Receives Firebase Cloud Messaging events. When a token is issued, onNewToken stores it in the
 * push_notification.xml preferences, updates the user and subscribes to the topics. If no SNS
 * endpoint ARN is configured, it also starts an endpoint creation task. Any exception marks the
 * token as unsent, clears the stored id and sets a one-minute retry time. Incoming messages are
 * merged from the notification and data payloads into an MFNotification; conversation links are
 * recorded and logged, invalid messages are logged as failed, and the rest are posted through
 * NotificationManager.
 */
package com.albelix.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFRouter;
import com.albelix.utils.SourceInfo;
import com.shockwave.pdfium.R;

import java.io.IOException;

public class MFFcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MFFcmMessagingService";

    /**
     * Topic names are kept without a prefix; subscribeTopics adds /topics/, so global becomes
     * /topics/global.
     */
    private static final String[] TOPICS = {"global"};

    /**
     * This file holds the registration id, the next attempt time and the last registration time;
     * it is separate from the default preferences that keep sentTokenToServer.
     */
    protected static final String PREFS_FILE = "push_notification.xml";

    protected static final String PREFS_PUSH_REG_ID = "push_registration_id";
    protected static final String PREFS_PUSH_REG_NEXT_ATTEMPT = "push_registration_next_attempt";
    protected static final String PREFS_PUSH_LAST_REG = "push_last_registration";

    private static final long REG_BACKOFF_MINWAIT = 60000;   // 1 minute;
    private static final long REG_FORCE_REFRESH_AFTER_SECS = 2592000; // 30 days

    /**
     * Called when a new token is issued. Stores it, subscribes to the topics and
     * updates the SNS endpoint; on failure a retry is scheduled.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        try {

            String token = s;

            // Save
            sendRegistrationToServer(token);

            // Subscribe to topic channels
            subscribeTopics(token);

            // Must run after sendRegistrationToServer, because awsSNSUpdate reads the registration
            // id that call has just stored.
            awsSNSUpdate();

            // Store a boolean that indicates whether the generated token has been
            // sent to the server.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d("", "Failed to complete token refresh", e);
            // If an exception happened while updating the registration data,
            // this ensures that we'll attempt the update at a later time.
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();

            // With the id cleared, a later awsSNSUpdate does nothing until a new token is stored;
            // the retry time becomes now plus 60 * 1000 = 60000 ms, one minute.
            clearPushRegistrationId();
            setPushRegistrationRetryNotBefore(60 * 1000);

        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived");

        MFNotification mfNotification = new MFNotification();

        // Fields from the notification payload are taken first; the data fields below only fill
        // what is still missing, except for conversation links.
        if(remoteMessage.getNotification() != null) {
            Log.d(TAG, remoteMessage.getNotification().toString());
            mfNotification.setTitle(remoteMessage.getNotification().getTitle());
            mfNotification.setBody(remoteMessage.getNotification().getBody());
        }
        if(remoteMessage.getData() != null) {
            Log.d(TAG, "Has Data");
            mfNotification.setData(remoteMessage.getData());
            // Despite its name, body holds the data's link value; it becomes the link at setLink
            // below, with url used instead when link is absent.
            String body = remoteMessage.getData().get("link");
            if(mfNotification.getBody() == null)
                mfNotification.setBody(remoteMessage.getData().get("message"));

            if(mfNotification.getTitle() == null) {
                String prefix = remoteMessage.getData().get("prefix");
                if(prefix != null)
                    mfNotification.setTitle(prefix);
            }

            mfNotification.setLink(body);

            // The mrid is later used as sourceId in the analytics events and in the SourceInfo
            // passed on.
            mfNotification.setMrid(remoteMessage.getData().get("mrid"));


            if(mfNotification.getLink() == null)
                mfNotification.setLink(remoteMessage.getData().get("url"));

            if(mfNotification.getLink() != null){
                Uri uri = Uri.parse(mfNotification.getLink());
                String host = uri.getHost();
                String moduleId = MFRouter.getModuleIdFromPathComponent(uri);
                // getHost can be null for a link without a host, so it is checked before toLowerCase.
                if(host != null && host.toLowerCase().equals("conversations"))
                {
                    // For conversation links, a data title overrides any title from the
                    // notification payload. The badge must parse as an integer, otherwise parseInt
                    // throws NumberFormatException out of this method.
                    String title = remoteMessage.getData().get("title");
                    String message = remoteMessage.getData().get("message");
                    if(title!= null)
                            mfNotification.setTitle(title.toString());
                    String badge = remoteMessage.getData().get("badge");
                    if(badge!= null)
                            mfNotification.setBadge(Integer.parseInt(badge.toString()));

                    // The module id parsed from the link, the title and the message are handed to
                    // Config; title and message may be null here.
                    com.albelix.config.Config.getInstance().addConversationNotification(moduleId,title,message);
                    sendConversationPushRecivedEvent(mfNotification);
                }
            }



        }
        // MFNotification decides validity; a message that fails is logged as PUSH_OPEN_FAILED and
        // not shown.
        if(mfNotification.isAValidMessage() == false){
            sendPushFailedEvent(mfNotification);
            return;
        }
        // When neither the payload nor the prefix gave a title, the app_name string is used.
        if(mfNotification.getTitle() == null)
            mfNotification.setTitle(getResources().getString(R.string.app_name));



        // The mrid goes into the SourceInfo, which NotificationManager uses when it builds the
        // notification's intents.
        NotificationManager.sendNotification(mfNotification,new SourceInfo(3,mfNotification.getMrid()));


    }

    /**
     * Records a push that failed validation. The event has source type PUSH_MESSAGE, event type
     * PUSH_OPEN_FAILED, the mrid as sourceId and the notification's JSON as payload, and it is
     * saved before it is submitted.
     */
    public void sendPushFailedEvent(MFNotification notification){

        KinesisEventLog analyticsEvent = new KinesisEventLog();
        analyticsEvent.addHeaderParam("sourceTypeId",EventSourceType.PUSH_MESSAGE.getValue());
        analyticsEvent.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.PUSH_OPEN_FAILED.getValue());
        // A failure while adding sourceId is ignored, so the event is still saved and submitted
        // without it.
        try{
            analyticsEvent.addHeaderParam("sourceId",notification.getMrid());
        }
        catch (Exception e){

        }
        analyticsEvent.addHeaderParam("payload",notification.toJSON());

        analyticsEvent.save();
        analyticsEvent.submit();
    }

    /**
     * Builds the same event shape as sendPushFailedEvent, but with type PC_NOTIFICATION_RECEIVED,
     * for messages whose link host is conversations.
     */
    public void sendConversationPushRecivedEvent(MFNotification notification){
        KinesisEventLog analyticsEvent = new KinesisEventLog();
        analyticsEvent.addHeaderParam("sourceTypeId",EventSourceType.PUSH_MESSAGE.getValue());
        analyticsEvent.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.PC_NOTIFICATION_RECEIVED.getValue());
        try{
            analyticsEvent.addHeaderParam("sourceId",notification.getMrid());
        }
        catch (Exception e){

        }
        analyticsEvent.addHeaderParam("payload",notification.toJSON());

        analyticsEvent.save();
        analyticsEvent.submit();
    }



    /**
     * Stores the registration token and updates the user.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        // Stores through App.instance() rather than this service, so it writes the same
        // preferences file that the static helpers read.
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
        // The token argument is not used; subscription goes by topic name only.
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + topic);
        }
    }

    /**
     * Creates an SNS endpoint only when a non-empty registration id is stored and Config has no
     * endpoint ARN yet. An existing ARN is left as it is, and an empty or cleared id does nothing.
     */
    public void awsSNSUpdate() {
        String endPointArnForSNS = Config.getInstance().getEndPointArnForSNS();
        String registrationId = getPushRegistrationId();

        if ( registrationId != null && registrationId.length() > 0 && endPointArnForSNS == null ) {
            new AWSCreateEndpointTask(this).execute(registrationId);
        }
    }

    /**
     * Returns null if Firebase throws, as well as whenever getToken itself returns null.
     */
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

        // Mode 0 is MODE_PRIVATE. Because commit writes synchronously, the values are saved before
        // updateUser runs; a next attempt time of 0 means there is no retry wait.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE, 0).edit();
        editor.putString(PREFS_PUSH_REG_ID, pushRegistrationId);
        editor.putLong(PREFS_PUSH_REG_NEXT_ATTEMPT, 0);
        editor.putLong(PREFS_PUSH_LAST_REG, System.currentTimeMillis());
        editor.commit();

    }

    static void clearPushRegistrationId() {
        SharedPreferences.Editor editor = App.instance().getSharedPreferences(PREFS_FILE, 0).edit();
        // Putting null removes the key, so getPushRegistrationId returns null afterwards.
        editor.putString(PREFS_PUSH_REG_ID, null);
        editor.commit();
    }
    public static String  getPushRegistrationId() {
        return App.instance().getSharedPreferences(PREFS_FILE, 0).getString(PREFS_PUSH_REG_ID, null);
    }

    /**
     * Stores an absolute time, not the delay: with now at 1,000,000 ms and a delay of 60,000, the
     * stored value is 1,060,000.
     */
    static void setPushRegistrationRetryNotBefore(long delay) {
        SharedPreferences.Editor editor = App.instance().getSharedPreferences(PREFS_FILE, 0).edit();
        editor.putLong(PREFS_PUSH_REG_NEXT_ATTEMPT, System.currentTimeMillis() + delay);
        editor.commit();
    }

}
