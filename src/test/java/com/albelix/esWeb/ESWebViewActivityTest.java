/*
 * Drives the member-area web module end to end against a local Backend that is started fresh for
 * each test, with Launcher reset first. The first test goes from the home screen to the module and
 * then to the login screen. It hands the login's result back to the web screen by hand, then
 * checks the stored AppUser, the backend's sessions and identities, and the URL the WebView
 * loaded. The second test builds the login screen directly from a module read out of the backend's
 * seed and checks the empty-name validation and the wrong-password dialog. submit fills and taps
 * the form, and waitFor pumps the main looper while the asynchronous work completes.
 */
package com.albelix.esWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.module.ESWebModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ESWebViewActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        // Launcher.reset runs before Backend.start, so each test starts from Launcher's reset
        // state rather than whatever the previous test left behind.
        Launcher.reset();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        // Pairs with the fresh Backend.start in setUp, so no test sees another's backend.
        backend.stop();
    }

    @Test
    public void withoutUserLogsInAndShowsTheMemberPageWithTheToken() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        ESWebViewActivity web = (ESWebViewActivity) Launcher.openModule(home, "Member area",
                ESWebViewActivity.class.getName(), false);
        // With no user logged in, the web screen starts the login screen; the cast fails if follow
        // lands on any other screen.
        final ESLoginActivity login = (ESLoginActivity) Launcher.follow(web, ESLoginActivity.class.getName(), false);

        submit(login, "lena.koch", "Sauna#2024");
        // Login completes asynchronously, so the test waits for the login screen to finish before
        // it reads the result.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // Robolectric does not pass activity results between screens, so the login's result code
        // and intent are delivered to the web screen by hand; this is what lets the web screen go
        // on to load the member page.
        shadowOf(web).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        AppUser user = AppUser.getUserByProviderId("9");
        assertEquals("4711", user.getMemberId());
        assertEquals("ES", user.getProviderType());
        // The stored token must match a session the es part of the backend created.
        assertNotNull(backend.find("es", "sessions", "conStr", user.getToken()));
        // The sl user of the current account must carry the member id as its first identity, and
        // es must know a matching end-user identity.
        JSONObject slUser = backend.find("sl", "users", "id", AppUser.getMFUserForCurrentAccount().getMemberId());
        assertEquals("4711", slUser.getJSONArray("identities").getJSONObject(0).getString("id"));
        assertNotNull(backend.find("es", "endUserIdentities", "externalId", "4711"));
        // The expected URL is the backend's member page with the token passed through Uri.encode,
        // so a token holding '+' would appear as %2B.
        assertEquals(backend.url() + "/es/member?token=" + Uri.encode(user.getToken()),
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void loginRefusesAnEmptyUserNameBeforeAnyCallAndStoresNoUserForAWrongPassword() throws Exception {
        Launcher.useBackend(backend);
        // Module id 4 is read from the seed, expanded, and wrapped as an ESWebModule parcel, so
        // the login screen can be started without going through the home screen.
        Module module = Module.getModule(backend.expand(backend.find("modules", "modules", "id", "4")));
        Intent intent = new Intent(App.instance(), ESLoginActivity.class)
                .putExtra(Module.PARCEL_KEY, Parcels.wrap(ESWebModule.class, module));
        final ESLoginActivity login = Robolectric.buildActivity(ESLoginActivity.class, intent).setup().get();

        submit(login, "", "Sauna#2024");
        // An empty user name is caught on the device: the field shows the mandatory error and the
        // backend has logged no request at all.
        assertEquals(login.getString(R.string.es_activity_login_username_mandatory_error),
                ((EditText) login.findViewById(R.id.gs_login_username)).getError().toString());
        assertTrue(backend.requests().isEmpty());

        submit(login, "lena.koch", "wrong");
        // A wrong password is refused by the backend, and the screen reports this by adding a
        // dialog fragment tagged loginError.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.getFragmentManager().findFragmentByTag("loginError") != null;
            }
        });
        DialogFragment error = (DialogFragment) login.getFragmentManager().findFragmentByTag("loginError");
        assertEquals(login.getString(R.string.es_invalid_logon_error_title), error.getArguments().getString("title"));
        // After the refusal, no user exists for provider id "9" and the es seed holds no session.
        assertNull(AppUser.getUserByProviderId("9"));
        assertEquals(0, backend.seed("es").getJSONArray("sessions").length());
    }

    /**
     * Fills both fields and taps login; passing an empty string leaves that field empty.
     */
    private static void submit(ESLoginActivity login, String username, String password) {
        ((EditText) login.findViewById(R.id.gs_login_username)).setText(username);
        ((EditText) login.findViewById(R.id.gs_login_password)).setText(password);
        login.findViewById(R.id.gs_login_btn_login).performClick();
    }

    /** Runs the main looper until the condition holds (at most 30 seconds). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // Each pass advances the looper by 50 ms of scheduled time and then sleeps 10 ms of real
        // time, so background threads can post their results.
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Reaching the deadline only ends the loop and does not fail the test; the final idle runs
        // anything still queued, and the caller's assertions report the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
