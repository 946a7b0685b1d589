/*
 * Covers two flows for a GS user: a pending SL login being resumed when MainActivity is set up,
 * and LogoutManager signing that user out. Sign-out is tested both when the user starts it and in
 * a forced case with no MF user. setUp clears Realm, AWS credentials, AppSync clients, the
 * configured user and the PendingTasksManager instance, then starts the app so an MF user exists.
 * Each test first saves the GS user with a pending login. Outcomes are read from the Backend's
 * seed data or the stored AppUsers through await, which the other utils tests also use.
 */
package com.albelix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.albelix.aws.AWSConfig;
import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.rpc.MFResponseError;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/** Pending logins resumed by PendingTasksManager, and sign-out through LogoutManager. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    /** The GS module's identity provider (modules.json) and a GS member of users.json. */
    private static final String GS_PROVIDER = "5";

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        AWSConfig.getInstance().clearCredentials();
        AppSyncClientFactory.clear();
        Config.getInstance().clearUser();
        // No PendingTasksManager instance is kept from an earlier test.
        PendingTasksManager.instance = null;
        backend = Backend.start();
        // The app is started here because every test needs the MF user that start-up creates.
        Launcher.startApp(backend, MainActivity.class.getName(), false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void pendingSLLoginIsResumedWhenHomeResumesAndLeavesTheList() throws Exception {
        AppUser mfUser = AppUser.getMFUserForCurrentAccount();
        saveGsUserWithPendingLogin();

        // The user comes back to the home screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up a new MainActivity triggers the resume, and the wait runs until no pending SL
        // login is left.
        await(() -> !Config.getInstance().hasAnyPendingSLUserLogin());

        // The server's record of the MF user now holds exactly one identity: member id gs-1001
        // under provider 5.
        JSONArray identities = backend.find("sl", "users", "id", mfUser.getMemberId()).getJSONArray("identities");
        assertEquals(1, identities.length());
        assertEquals("gs-1001", identities.getJSONObject(0).getString("id"));
        assertEquals(GS_PROVIDER, identities.getJSONObject(0).getString("providerId"));
    }

    @Test
    public void userStartedLogoutClearsStoredUserAndServerIdentity() throws Exception {
        AppUser mfUser = AppUser.getMFUserForCurrentAccount();
        saveGsUserWithPendingLogin();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> !Config.getInstance().hasAnyPendingSLUserLogin());

        // Index 0 holds success and index 1 the error. The error is written first, so once success
        // is non-null, both are set.
        final Object[] result = new Object[2];
        LogoutManager.logout(GS_PROVIDER, new LogoutManager.Listener() {
            @Override
            public void onLogoutCompletionHandler(Boolean success, MFResponseError error) {
                result[1] = error;
                result[0] = success;
            }
        });
        // The member's conversations exist already (the splash chain made them): the handler is
        // still told that the logout completed.
        await(() -> result[0] != null);

        // The logout succeeded with no error, and the GS user is gone locally. The MF user is
        // unchanged, and the server lists no identities for it.
        assertEquals(Boolean.TRUE, result[0]);
        assertNull(result[1]);
        assertNull(AppUser.getUserByProviderId(GS_PROVIDER));
        assertEquals(mfUser.getMemberId(), AppUser.getMFUserForCurrentAccount().getMemberId());
        assertEquals(0, backend.find("sl", "users", "id", mfUser.getMemberId()).getJSONArray("identities").length());
    }

    @Test
    public void forcedLogoutOfAUserWhoseLoginIsPendingLogsItsEventAndClearsItLocally() throws Exception {
        saveGsUserWithPendingLogin();
        // No MF user on this device: the SL API knows no user to sign out and answers 404.
        AppUser.removeUserByProvider(AppUser.getMFUserForCurrentAccount().getProviderId());
        Config.getInstance().clearUser();

        // With a null listener, the outcome shows only in the stored users and the event records.
        LogoutManager.logout(GS_PROVIDER, null);
        await(() -> AppUser.getUserByProviderId(GS_PROVIDER) == null);
        // Exactly one GS_FORCED_LOGOUT record must reach the event stream.
        await(() -> forcedLogoutEvents() == 1);
    }

    /**
     * Saves a GS user for the current account with member id gs-1001 and marks its provider as
     * having a pending SL login. The resume and logout tests rely on both.
     */
    private void saveGsUserWithPendingLogin() {
        AppUser gsUser = new AppUser();
        gsUser.setProviderId(GS_PROVIDER);
        gsUser.setMemberId("gs-1001");
        gsUser.setUserName("anna.berg");
        gsUser.setProviderType("gs");
        gsUser.setAccountId(Config.getCurrentAccountId());
        gsUser.save();
        Config.getInstance().addPendingSLUserLogin(GS_PROVIDER);
    }

    /** The GS_FORCED_LOGOUT records the event stream received. */
    private int forcedLogoutEvents() throws Exception {
        JSONArray records = backend.seed("kinesis").getJSONArray("records");
        int count = 0;
        synchronized (records) {
            for (int i = 0; i < records.length(); i++) {
                JSONObject header = records.getJSONObject(i).getJSONObject("header");
                // optInt returns 0 when a header has no eventType, so such a record is counted
                // only if GS_FORCED_LOGOUT's value is 0.
                if (header.optInt("eventType") == KinesisEventLog.ServerLogEventType.GS_FORCED_LOGOUT.getValue()) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        // The 20 000 ms deadline is measured from the first check.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            // The test fails once a check runs after the deadline has passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Each round advances main looper time by 50 ms and sleeps 20 ms of real time so
            // background threads can make progress. A condition that already holds returns without
            // idling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
