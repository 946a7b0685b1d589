/*
 * Robolectric tests of the Rewards web page. The page loads a backend URL carrying the member's
 * first name, last name, membership number and location, taken from whichever club login is
 * available. Two tests get that member either through the BL login that the page starts itself or
 * through an earlier login in the Legend classes module. Each then checks the loaded URL and
 * fetches it over HTTP to see the backend's answer. Two more tests hand the page's WebChromeClient
 * a CameraRequest and check which resources are granted, depending on whether the Android camera
 * permission is held.
 */
package com.albelix.customerClever;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.blClass.BLLoginActivity;
import com.albelix.home.MainActivity;
import com.albelix.legend.LegendActivityScheduleList;
import com.albelix.legend.LegendLoginActivity;
import com.albelix.myfitapplib.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class CustomerCleverTest {

    /**
     * A new backend is started in setUp and stopped in tearDown, so the request counts cover only
     * this test.
     */
    private Backend backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
        home = Launcher.startApp(backend, MainActivity.class.getName(), false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void freshInstallAsksForTheClubsLoginThenThePageShowsTheMember() throws Exception {
        CustomerCleverWebViewActivity page = open();
        // With no member stored, opening the page starts the BL login right away and loads nothing
        // yet.
        BLLoginActivity login = (BLLoginActivity) Launcher.follow(page, BLLoginActivity.class.getName(), false);
        assertEquals(null, lastUrl(page));
        ((EditText) login.findViewById(R.id.bl_login_username)).setText("mia.koch@example.com");
        ((EditText) login.findViewById(R.id.bl_login_password)).setText("Pilates#7");
        login.findViewById(R.id.bl_login_button).performClick();
        waitFor(login::isFinishing);
        // Only after the login result comes back does the page build and load its URL, so the test
        // waits for a loaded URL.
        shadowOf(page).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        waitFor(() -> lastUrl(page) != null);

        assertEquals(backend.url() + "/customerclever?firstname=Mia&lastname=Koch&membership_number=A-5531&location=1",
                lastUrl(page));
        // The URL is fetched directly to show that the backend answers for exactly those
        // parameters.
        String body = fetch(lastUrl(page));
        assertTrue(body, body.contains("Rewards of Mia Koch") && body.contains("membership_number: A-5531"));
    }

    @Test
    public void memberLoggedInAtLegendGetsTheContactFetchedThenThePageShowsTheMember() throws Exception {
        // A member logs in through Legend's own schedule list and login screen, not through the
        // page.
        Activity list = Launcher.openModule(home, "Legend classes", LegendActivityScheduleList.class.getName(), false);
        waitFor(() -> ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.login) != null);
        shadowOf(list).clickMenuItem(R.id.login);
        Activity login = Launcher.follow(list, LegendLoginActivity.class.getName(), false);
        ((EditText) login.findViewById(R.id.login_username)).setText("olivia.hart@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("Swim!2024");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);

        // The Rewards page opens without a login screen, because a Legend member is already
        // stored.
        CustomerCleverWebViewActivity page = open();
        waitFor(() -> lastUrl(page) != null);

        // Exactly one call to Legend's current-contact endpoint supplies the name and number used
        // in the URL.
        assertEquals(1, calls("/legend/api/contacts/current"));
        assertEquals(backend.url() + "/customerclever?firstname=Olivia&lastname=Hart&membership_number=100234&location=LS-1",
                lastUrl(page));
        String body = fetch(lastUrl(page));
        assertTrue(body, body.contains("Rewards of Olivia Hart") && body.contains("membership_number: 100234"));
    }

    @Test
    public void pageAskingForTheCameraGetsItOnceThePermissionIsGranted() throws Exception {
        CustomerCleverWebViewActivity page = open();
        CameraRequest camera = new CameraRequest();

        // The WebView's permission callback is called directly, as if the page had asked. Idling
        // the main looper then runs any work the callback posted.
        shadowOf((WebView) page.findViewById(R.id.webview)).getWebChromeClient().onPermissionRequest(camera);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // While the Android permission is still pending, the page's request stays unanswered.
        assertEquals(null, camera.granted);

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // This plays back the answer to the system permission dialog, using the request code and
        // permissions from the activity's last request. The page's request is granted only then.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);
    }

    @Test
    public void pageAskingForTheMicrophoneAndTheHeldCameraGetsTheCameraOnly() throws Exception {
        CustomerCleverWebViewActivity page = open();
        // The camera permission is already held, so the test sees no system request and an
        // immediate answer.
        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest both = new CameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);

        shadowOf((WebView) page.findViewById(R.id.webview)).getWebChromeClient().onPermissionRequest(both);
        shadowOf(Looper.getMainLooper()).idle();
        // The grant is narrowed to video capture, so audio capture is left out.
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, both.granted);
    }

    /** A page's request for the camera, recording what it is granted; like Android's, it is answered once. */
    private static final class CameraRequest extends PermissionRequest {
        private final String[] resources;
        /**
         * This field stays null until the request is answered. deny() records an empty array, so
         * null means unanswered and empty means denied.
         */
        String[] granted;

        CameraRequest(String... resources) {
            // With no arguments, the request asks for video capture only.
            this.resources = resources.length > 0 ? resources : new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public Uri getOrigin() {
            // A fixed local origin, so any check the page makes on the origin has a URL to read.
            return Uri.parse("http://127.0.0.1/customerclever");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] resources) {
            // A second answer throws, so a test fails if the page is granted or denied twice.
            if (granted != null) {
                throw new IllegalStateException("already answered");
            }
            granted = resources;
        }

        @Override
        public void deny() {
            grant(new String[0]);
        }
    }

    /**
     * Opens the Rewards module from home each time, so every test starts the page through the
     * app's own module launch.
     */
    private CustomerCleverWebViewActivity open() throws Exception {
        return (CustomerCleverWebViewActivity) Launcher.openModule(home, "Rewards",
                CustomerCleverWebViewActivity.class.getName(), false);
    }

    private static String lastUrl(Activity page) {
        // Returns null until the page's WebView has loaded something.
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Fails unless the answer is HTTP 200, then reads the whole body. The "\\A" delimiter makes
     * the Scanner return the stream as one token, and an empty body makes next() throw.
     */
    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream();
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

    /**
     * Counts recorded requests whose path matches exactly.
     */
    private int calls(String path) {
        int count = 0;
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

}
