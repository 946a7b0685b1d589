/*
 * Builds and posts system notifications that open the app when tapped. The string overloads all
 * lead to the seven-argument version, which starts ModuleLoaderActivity with the URL and source
 * details. The MFNotification version routes conversation links through MFRouter to an activity
 * stack, shows them under one fixed ID with an inbox summary, and opens ModuleLoaderActivity for
 * anything else. A shared atomic counter supplies notification IDs and PendingIntent request
 * codes.
 */
package com.albelix.fcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.util.Log;

import com.albelix.config.Config;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.splash.ModuleLoaderActivity;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.LogManager;
import com.albelix.utils.MFRouter;
import com.albelix.utils.SourceInfo;
import com.shockwave.pdfium.R;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.parceler.Parcels;

public class NotificationManager {
    /**
     * All overloads share this counter as both notification ID and PendingIntent request code;
     * incrementAndGet makes the first ID 1 and keeps IDs distinct across threads.
     */
    private static final AtomicInteger notificationId = new AtomicInteger(0);

    private static final String TAG = NotificationManager.class.getName();

    /**
     * This channel is used for notifications built from plain strings; the MFNotification path
     * uses PERSONAL_COMM_CHANNEL_ID instead.
     */
    public static final String DEFAULT_CHANNEL_ID = "NEWS";

    public static final String PERSONAL_COMM_CHANNEL_ID = "PERSONAL_COMM";

    /**
     * Both short overloads pass null for the missing sourceId, meta1 and meta2, which are then
     * left out of the intent extras.
     */
    public static void sendNotification(String message, String title, String url, EventSourceType sourceType){
        sendNotification(message,title,url,sourceType,null,null,null);
    }

    public static void sendNotification(String message, String title, String url, EventSourceType sourceType, String sourceId) {
        sendNotification(message,title,url,sourceType,sourceId,null,null);
    }

    public static void sendNotification(String message, String title, String url, EventSourceType sourceType,String sourceId, String meta1, String meta2) {
        Log.d(TAG, "Going to display notification to device");

        Log.d(TAG, "Title: " + title);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "URL: " + url);

        // Opening the notification starts ModuleLoaderActivity with the URL as deep link. The
        // source type and ids go in as extras, both as single values and bundled in a SourceInfo.
        Intent intent = new Intent(App.instance(), ModuleLoaderActivity.class);
        intent.putExtra("DEEP_LINK_PARCEL_KEY", url);
        intent.putExtra(EventSourceType.PARCEL_KEY, Parcels.wrap(sourceType));


        if(sourceId != null)
            intent.putExtra(LogManager.SOURCE_ID_PARCEL_KEY, sourceId);
        if(meta1 != null)
            intent.putExtra(LogManager.META1_PARCEL_KEY, meta1);
        if(meta2 != null)
            intent.putExtra(LogManager.META2_PARCEL_KEY, meta2);

        SourceInfo sourceInfo = new SourceInfo();
        sourceInfo.setSourceId(sourceId);
        sourceInfo.setMeta1(meta1);
        sourceInfo.setMeta2(meta2);
        sourceInfo.setSourceType(sourceType.getValue());


        intent.putExtra("SourceInfo_PARCEL_KEY", Parcels.wrap(SourceInfo.class,sourceInfo));

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification ID is used as request code, so FLAG_CANCEL_CURRENT only cancels an
        // earlier pending intent for the same ID, and each intent fires only once.
        int id = notificationId.incrementAndGet();
        PendingIntent pIntent = PendingIntent.getActivity(App.instance(), id, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The app name is the default title; a non-empty title replaces it below.
        Notification.Builder notificationBuilder = new Notification.Builder(App.instance())
                .setSmallIcon(com.albelix.myfitapplib.R.drawable.ic_chat_white_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(App.instance().getResources(), com.albelix.myfitapplib.R.drawable.icon))
                .setContentTitle(App.instance().getResources().getString(R.string.app_name))
                .setContentText(message).setAutoCancel(true).setSound(alarmSound).setContentIntent(pIntent);

        if (!title.isEmpty())
            notificationBuilder.setContentTitle(title);
        // Notification channels exist only from Android O, so older versions skip the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(DEFAULT_CHANNEL_ID);
        }

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id/* ID of notification */,
                notificationBuilder.build());


    }
    /**
     * Conversation links are routed through MFRouter to get a full activity stack for the personal
     * communication module. Any other link, or no link, opens ModuleLoaderActivity with the link
     * and, when given, the SourceInfo.
     */
    public static void sendNotification(MFNotification mfNotification,SourceInfo sourceInfo) {


        // Check deep link

        MFRouter.MFRouterAction action = null;
        if(mfNotification.getLink() != null) {
            Uri uri = Uri.parse(mfNotification.getLink());
            String host = uri.getHost();
            // Only the link's host chooses the router action; without a link the action stays null
            // and the default path is taken.
            action = MFRouter.MFRouterAction.fromString(host);

        }
        ArrayList<Intent> intents= new ArrayList<>();
        if(action != null && action == MFRouter.MFRouterAction.Conversations)
        {
            intents = MFRouter.getActivities(App.instance(),
                    new Module(Module.ModuleType.PERSONAL_COMM),
                    new DeepLinkInfo(mfNotification.getLink()), sourceInfo, true);
        }
        else{
            Intent intent = new Intent(App.instance(), ModuleLoaderActivity.class);
            intent.putExtra("DEEP_LINK_PARCEL_KEY", mfNotification.getLink());
            if(sourceInfo != null)
                intent.putExtra("SourceInfo_PARCEL_KEY", Parcels.wrap(SourceInfo.class,sourceInfo));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intents.add(intent);

        }
        // PendingIntent.getActivities takes an array; the list order is kept, so the last intent
        // is the activity the user lands on.
        Intent[] stack = new Intent[intents.size()];
        int counter = 0;
        for(Intent intent: intents){
            stack[counter] = intent;
            counter++;
        }


        // All conversation notifications use the fixed ID 237, so each new one replaces the
        // previous one in the tray and FLAG_CANCEL_CURRENT cancels its old pending intent. Other
        // notifications take a new ID from the counter. Since name().toLowerCase() of
        // Conversations is conversations, this test matches the one above.
        int id = action != null && action.name().toLowerCase().equals("conversations")?237:notificationId.incrementAndGet();
        PendingIntent pIntent = PendingIntent.getActivities(App.instance(), id, stack, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Notification.Builder notificationBuilder = new Notification.Builder(App.instance())
                .setSmallIcon(com.albelix.myfitapplib.R.drawable.ic_chat_white_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(App.instance().getResources(), com.albelix.myfitapplib.R.drawable.icon))
                .setContentTitle(App.instance().getResources().getString(R.string.app_name))
                .setSound(alarmSound)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pIntent);
        // From Lollipop on, DEFAULT_ALL asks for the system default sound, vibration and lights.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
        }

        if(action != null && action.name().toLowerCase().equals("conversations"))
        {
            Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
            inboxStyle.setBigContentTitle("");
            String summaryText = "";
            // A badge of 1 gives the summary "1 unread message.", a badge of 3 gives "3 unread
            // messages.", and zero or less leaves the summary empty.
            if(mfNotification.getBadge() == 1)
            {
                summaryText =mfNotification.getBadge()+" unread message.";
            }
            else if(mfNotification.getBadge() > 1)
            {
                summaryText =mfNotification.getBadge()+" unread messages.";
            }
            inboxStyle.setSummaryText(summaryText);
            ArrayList<Spannable> conversationNotificationList = Config.getInstance().getAllConversationNotificationList();
            // Newest first, at most five lines
            for(int i=conversationNotificationList.size()-1;i>=0;i--)
            {

                // The newest entry, at the end of the list, becomes the collapsed text.
                if(i==conversationNotificationList.size()-1)
                {
                    notificationBuilder.setContentText(conversationNotificationList.get(i));


                }

                inboxStyle.addLine(conversationNotificationList.get(i));
                // The loop stops after adding the entry at index size - 5, so it adds at most five
                // lines: with seven entries, indices 6 down to 2 are shown; with three entries,
                // all of them are.
                if(i>conversationNotificationList.size()-5)
                {


                }
                else
                {
                    break;
                }


            }
            // The inbox style is set only when there is more than one entry; with a single entry,
            // the collapsed text alone shows it.
            if(conversationNotificationList.size()>1)
            {
                notificationBuilder.setStyle(inboxStyle);
            }



            notificationBuilder.setAutoCancel(true);
        }
        else{

            // Notifications that are not conversations show the body as their text.
            notificationBuilder.setContentText(mfNotification.getBody());

        }

        // Set last, so on both paths the MFNotification title replaces the app name default;
        // callers such as MFFcmMessagingService fill in a missing title beforehand.
        notificationBuilder.setContentTitle(mfNotification.getTitle());

        // On Android O and later, this path always uses the personal communication channel,
        // whether or not the notification is a conversation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(PERSONAL_COMM_CHANNEL_ID);
        }


        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an ID that is already shown, such as 237, updates that notification instead
        // of adding another.
        notificationManager.notify(id/* ID of notification */,

                notificationBuilder.build());

    }
}
