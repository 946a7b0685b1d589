/*
 * Feeds push messages and a new token straight into MFFcmMessagingService. It then checks what
 * reaches the NotificationManager, the Config store and the local Backend. setUp starts the app on
 * the home screen before building the service, so each test runs with both the app and the backend
 * ready. The message helper builds a RemoteMessage from alternating key and value strings. Shown
 * notifications are read through Robolectric's shadow, taps are replayed from each PendingIntent's
 * saved intents, and waitFor pumps the main looper until asynchronous backend effects appear,
 * failing after 20 seconds.
 */
package com.albelix.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.module.Module;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.App;
import com.albelix.utils.KinesisEventLog;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;


@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Backend backend;
    private MFFcmMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
        // The app is started on the home screen before the service is built, so the service runs
        // with the app and backend already set up.
        Launcher.startApp(backend, MainActivity.class.getName(), false);
        service = Robolectric.buildService(MFFcmMessagingService.class).create().get();
        // Shadow of the system notification manager; every assertion about shown notifications
        // reads from it.
        notifications = shadowOf((android.app.NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void moduleLinkShowsNotificationWhoseTapOpensTheModule() throws Exception {
        // A message with a prefix and a module link yields exactly one notification: the prefix
        // becomes its title and the message becomes its text.
        service.onMessageReceived(message("message", "Yoga starts at 6 tonight", "prefix", "Albelix",
                "link", "myfitapp://module/1", "mrid", "m-1"));

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Albelix", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Yoga starts at 6 tonight", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        Activity opened = Launcher.follow(Robolectric.buildActivity(
                Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get(),
                ActivityWebView.class.getName(), false);
        assertEquals(ActivityWebView.class, opened.getClass());
        assertEquals(Long.valueOf(1), ((Module) Parcels.unwrap(opened.getIntent().getParcelableExtra(Module.PARCEL_KEY))).getId());
    }

    @Test
    public void conversationMessagesShareOneNotificationAndAMessageWithNoBodyIsDropped() throws Exception {
        // Two messages for the same conversation link arrive, carrying badges 1 and 2.
        service.onMessageReceived(message("title", "Front desk", "message", "Your locker is ready",
                "link", "myfitapp://conversations/21", "badge", "1", "mrid", "c-1"));
        service.onMessageReceived(message("title", "Coach Anna", "message", "See you at 6",
                "link", "myfitapp://conversations/21", "badge", "2", "mrid", "c-2"));

        // Config keeps both messages in arrival order, each rendered as its title, a space, and
        // then its message.
        assertEquals(2, Config.getInstance().getAllConversationNotificationList().size());
        assertEquals("Coach Anna See you at 6", Config.getInstance().getAllConversationNotificationList().get(1).toString());
        // The two messages share one notification: the count stays at 1, and id 237 holds the
        // latest text plus a summary built from badge 2.
        assertEquals(1, notifications.size());
        Notification conversation = notifications.getNotification(237);
        assertEquals("Coach Anna See you at 6", conversation.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("2 unread messages.", conversation.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        // No conversation screen exists: the tap opens the home screen.
        Intent[] stack = shadowOf(conversation.contentIntent).getSavedIntents();
        // The PendingIntent carries a stack of exactly one intent.
        assertEquals(1, stack.length);
        assertEquals(MainActivity.class.getName(), stack[0].getComponent().getClassName());

        // A message with a link but no message body shows nothing new, so the count is still 1.
        service.onMessageReceived(message("link", "myfitapp://module/1", "mrid", "m-2"));
        assertEquals(1, notifications.size());
        // Instead of a notification, a PUSH_OPEN_FAILED event whose sourceId is the message's
        // mrid, m-2, must reach the kinesis records. The event arrives asynchronously, so the test
        // polls for it.
        final int failed = KinesisEventLog.ServerLogEventType.PUSH_OPEN_FAILED.getValue();
        waitFor(() -> {
            JSONArray records = backend.seed("kinesis").getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                JSONObject header = records.getJSONObject(i).getJSONObject("header");
                if (header.getInt("eventType") == failed && "m-2".equals(header.getString("sourceId"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aLinkWithoutHostIsShownAndStillOpensAfterALaterNotification() throws Exception {
        // A link with no scheme or host, news/3, still produces a notification.
        service.onMessageReceived(message("message", "New opening hours", "link", "news/3", "mrid", "n-1"));
        service.onMessageReceived(message("message", "Yoga starts at 6 tonight", "link", "myfitapp://module/1", "mrid", "m-1"));

        // The count is 2, so the later notification does not replace the older one.
        assertEquals(2, notifications.size());
        Notification older = null;
        // The test does not rely on the order of getAllNotifications and finds the older
        // notification by its text instead.
        for (Notification shown : notifications.getAllNotifications()) {
            if ("New opening hours".equals(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
                older = shown;
            }
        }
        // Clearing the queue makes getNextStartedActivity return the intent that this send starts,
        // not one left over from setUp.
        shadowOf(App.instance()).clearNextStartedActivities();
        older.contentIntent.send();
        // The raw link travels unchanged as the DEEP_LINK_PARCEL_KEY extra, so the older
        // PendingIntent still opens its own link after a newer notification has been posted.
        assertEquals("news/3", shadowOf(App.instance()).getNextStartedActivity().getStringExtra("DEEP_LINK_PARCEL_KEY"));
    }

    @Test
    public void newTokenRegistersTheDeviceAndCreatesItsSnsEndpoint() throws Exception {
        // A new token has to lead to a device registration and an SNS endpoint on the backend.
        service.onNewToken("token-1");

        JSONArray devices = backend.seed("push").getJSONArray("devices");
        // Waits until the device entry holds the token and Config has both an installation id and
        // an endpoint ARN.
        waitFor(() -> "token-1".equals(devices.getJSONObject(0).optString("devtoken"))
                && Config.getInstance().getAppInstallationId() != null && Config.getInstance().getEndPointArnForSNS() != null);
        assertEquals(1, devices.length());
        assertEquals("token-1", devices.getJSONObject(0).getString("devtoken"));
        // The locally stored installation id and ARN must match what the backend registered.
        assertEquals(devices.getJSONObject(0).getString("appInstallationId"), Config.getInstance().getAppInstallationId());
        JSONObject endpoint = backend.seed("push").getJSONArray("endpoints").getJSONObject(0);
        assertEquals("token-1", endpoint.getString("token"));
        assertEquals(endpoint.getString("arn"), Config.getInstance().getEndPointArnForSNS());
        // The service also reports the latest token as its registration id.
        assertEquals("token-1", MFFcmMessagingService.getPushRegistrationId());
    }

    private static RemoteMessage message(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        // Pairs the arguments as key, value; for example ("a","1","b","2") gives {a=1, b=2}. A
        // repeated key keeps its last value, and an odd count throws at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    /** Runs the main looper until the condition holds (at most 20 seconds). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            // Fails with "Timed out" once the deadline has passed while the condition is still
            // false.
            assertTrue("Timed out", System.currentTimeMillis() < deadline);
            // Each pass advances the looper by 50 ms of scheduled time and then sleeps 20 ms of
            // real time for background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
