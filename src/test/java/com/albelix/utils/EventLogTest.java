/*
 * Checks that three kinds of app event each reach the Backend exactly once: the event logged when
 * a module opens, a GSErrorLog fired for module 14, and KinesisEventLog records saved locally and
 * then sent by submit. Each check awaits the matching record in the Backend's seed lists, counted
 * by count. count looks for the field either in the record itself or in its header.
 */
package com.albelix.utils;

import static com.albelix.utils.SignOutTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.albelix.aws.AWSConfig;
import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.myfitapplib.ActivityWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** The app's events reach the server: module opens, the GS call log and the event stream. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // No Realm data, credentials, AppSync clients or user carry over from another test.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        AWSConfig.getInstance().clearCredentials();
        AppSyncClientFactory.clear();
        Config.getInstance().clearUser();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void moduleOpenGsLogAndSavedEventsReachTheServerOnce() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Launcher.openModule(home, "Welcome", ActivityWebView.class.getName(), false);
        // The module-open event is sent in the background, so the test awaits one appEvents record
        // with eventType 1, then checks its moduleId is 1.
        await(() -> count("events", "appEvents", "eventType", "1") == 1);
        assertEquals(1, count("events", "appEvents", "moduleId", "1"));

        // A BOOK_ERROR log for module 14 lands in gsEvents with the fields evtType and mod.
        GSErrorLog gsLog = new GSErrorLog(Config.getInstance().getModuleById(14));
        gsLog.setType(GSErrorLog.GSActivityLogTypes.BOOK_ERROR);
        gsLog.fire();
        await(() -> count("events", "gsEvents", "evtType", "BOOK_ERROR") == 1);
        assertEquals(1, count("events", "gsEvents", "mod", "14"));

        // Two saved events go out in the first submit. event-3 is saved afterwards, so the second
        // submit must send only it, and the final counts of 1 for event-1 and event-2 show nothing
        // was sent again.
        saveEvent("event-1");
        saveEvent("event-2");
        new KinesisEventLog().submit();
        await(() -> count("kinesis", "records", "sourceId", "event-2") == 1);
        saveEvent("event-3");
        new KinesisEventLog().submit();
        await(() -> count("kinesis", "records", "sourceId", "event-3") == 1);
        assertEquals(1, count("kinesis", "records", "sourceId", "event-1"));
        assertEquals(1, count("kinesis", "records", "sourceId", "event-2"));
    }

    private static void saveEvent(String sourceId) {
        // Saves an event locally with the schedule-detail-success type and the given sourceId
        // header. Nothing is sent until submit.
        KinesisEventLog event = new KinesisEventLog();
        event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_DETAIL_SUCCESS.getValue());
        event.addHeaderParam("sourceId", sourceId);
        event.save();
    }

    /** The records of the seed file's list whose field (in the record, or in a Kinesis record's header) has value. */
    private int count(String file, String list, String field, String value) throws Exception {
        JSONArray records = backend.seed(file).getJSONArray(list);
        int count = 0;
        // The count holds the array's lock while walking it, so it does not interleave with other
        // code that synchronizes on the same list.
        synchronized (records) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                // Kinesis records keep their fields under header, while other records keep them at
                // the top level.
                JSONObject fields = record.has("header") ? record.getJSONObject("header") : record;
                // optString with a null fallback means a record missing the field never matches.
                if (value.equals(fields.optString(field, null))) {
                    count++;
                }
            }
        }
        return count;
    }
}
