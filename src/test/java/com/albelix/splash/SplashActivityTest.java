/*
 * Checks app start-up through the splash chain against a Backend. It covers a fresh install
 * reaching MainActivity with seeded data, a failed first configuration load that offers a retry,
 * and a deep link routed by ModuleLoaderActivity. Each test resets Launcher and starts a Backend.
 * The retry test points Launcher at an already stopped Backend so requests fail, then switches
 * back to the running one before retrying.
 */
package com.albelix.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.module.Module;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void freshInstallReachesHomeWithSeedModules() throws Exception {
        // startApp runs the start-up flow and returns the activity it reaches, asserted here to be
        // MainActivity.
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);

        assertEquals(MainActivity.class, home.getClass());
        String screen = Launcher.describe(home);
        // describe returns the screen's text, which must include the module titles Welcome and
        // Club info.
        assertTrue(screen, screen.contains("Welcome") && screen.contains("Club info"));
        JSONArray installations = backend.seed("sl").getJSONArray("installations");
        JSONArray users = backend.seed("sl").getJSONArray("users");
        // Exactly one installation and one user exist on the server after start-up, and the app
        // stores their ids as its member id and installation id.
        assertEquals(1, installations.length());
        assertEquals(1, users.length());
        assertEquals(users.getJSONObject(0).getString("id"), AppUser.getMFUserForCurrentAccount().getMemberId());
        assertEquals(installations.getJSONObject(0).getString("id"), Config.getSLAppInstallationId());
        // The queued push registration reached the stand-in; the consent names its installation.
        JSONArray devices = backend.seed("push").getJSONArray("devices");
        assertEquals(1, devices.length());
        JSONArray consents = backend.seed("events").getJSONArray("subscriptions");
        Launcher.waitFor(() -> consents.length() == 1);
        assertEquals(devices.getJSONObject(0).getString("appInstallationId"),
                consents.getJSONObject(0).getString("appInstallationId"));
    }

    @Test
    public void failedFirstConfigShowsRetryThatGoesOn() throws Exception {
        // A Backend started and stopped at once gives a URL with nothing answering, so the first
        // configuration request fails.
        Backend closed = Backend.start();
        closed.stop();
        Launcher.useBackend(closed);
        // SplashActivity is built directly rather than through startApp, so the test can watch the
        // splash screen itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View retry = splash.findViewById(R.id.re_try);
        // Polls up to 300 rounds until retry is visible. Each round advances the main looper 50 ms
        // and sleeps 10 ms of real time so background work can finish.
        for (int i = 0; i < 300 && retry.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, retry.getVisibility());
        // The title shown is the no-network error title.
        assertEquals(splash.getString(R.string.default_error_title_no_networks),
                ((TextView) splash.findViewById(R.id.title)).getText().toString());

        // Retry is pressed only after Launcher points at the running Backend, so the retried load
        // succeeds and the chain goes on to MainActivity.
        Launcher.useBackend(backend);
        retry.performClick();
        assertEquals(MainActivity.class, Launcher.follow(splash, MainActivity.class.getName(), false).getClass());
    }

    @Test
    public void deepLinkOpensItsModuleThroughModuleLoader() throws Exception {
        Launcher.useBackend(backend);
        // The deep link URL travels as an extra under DEEP_LINK_PARCEL_KEY.
        Intent link = new Intent(App.instance(), ModuleLoaderActivity.class)
                .putExtra(ModuleLoaderActivity.DEEP_LINK_PARCEL_KEY, backend.url() + "/link/welcome");
        // follow waits for the module loader to start ActivityWebView and returns that activity.
        Activity opened = Launcher.follow(Robolectric.buildActivity(ModuleLoaderActivity.class, link).setup().get(),
                ActivityWebView.class.getName(), false);

        assertEquals(ActivityWebView.class, opened.getClass());
        // The opened module arrives as a Parceler-wrapped Module, and /link/welcome resolves to
        // the module with id 1.
        Module module = Parcels.unwrap(opened.getIntent().getParcelableExtra(Module.PARCEL_KEY));
        assertEquals(Long.valueOf(1), module.getId());
    }
}
