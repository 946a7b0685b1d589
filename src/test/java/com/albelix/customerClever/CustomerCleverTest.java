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
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


@RunWith(RobolectricTestRunner.class)
public class CustomerCleverTest {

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
    public void blUserWithAnIncompleteProfileGetsItFetchedThenThePageShowsTheMember() throws Exception {
        storeBLUser();

        CustomerCleverWebViewActivity page = open();
        waitFor(() -> lastUrl(page) != null);

        assertEquals(1, calls("/bl/auth"));
        assertEquals(1, calls("/bl/profile"));
        assertEquals(backend.url() + "/customerclever?firstname=Mia&lastname=Koch&membership_number=A-5531&location=1",
                lastUrl(page));
        String body = fetch(lastUrl(page));
        assertTrue(body, body.contains("Rewards of Mia Koch") && body.contains("membership_number: A-5531"));
    }

    @Test
    public void legendUserAsTheLoginLeftItGetsTheContactFetchedThenThePageShowsTheMember() throws Exception {
        AppUser user = new AppUser();
        user.setProviderId("7");
        user.setProviderType("legend");
        user.setAccountId(Config.getCurrentAccountId());
        user.setUserName("olivia.hart@example.com");
        user.setPassword("Swim!2024");
        user.setMemberId("LC-3001");
        user.setFirstName("Olivia");
        user.setLastName("Hart");
        user.setToken(legendToken("olivia.hart@example.com", "Swim!2024"));
        user.save();

        CustomerCleverWebViewActivity page = open();
        waitFor(() -> lastUrl(page) != null);

        assertEquals(1, calls("/legend/api/contacts/current"));
        assertEquals(backend.url() + "/customerclever?firstname=Olivia&lastname=Hart&membership_number=100234&location=LS-1",
                lastUrl(page));
        String body = fetch(lastUrl(page));
        assertTrue(body, body.contains("Rewards of Olivia Hart") && body.contains("membership_number: 100234"));
    }

    @Test
    public void pageAskingForTheCameraGetsItOnceThePermissionIsGranted() throws Exception {
        storeBLUser();
        CustomerCleverWebViewActivity page = open();
        CameraRequest camera = new CameraRequest();

        shadowOf((WebView) page.findViewById(R.id.webview)).getWebChromeClient().onPermissionRequest(camera);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertEquals(null, camera.granted);

        shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);
    }

    /** A page's request for the camera, recording what it is granted. */
    private static final class CameraRequest extends PermissionRequest {
        String[] granted;

        @Override
        public Uri getOrigin() {
            return Uri.parse("http://127.0.0.1/customerclever");
        }

        @Override
        public String[] getResources() {
            return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            granted = new String[0];
        }
    }

    /** A BL member with credentials only, stored for the club's account. */
    private static void storeBLUser() {
        AppUser user = new AppUser();
        user.setProviderId("6");
        user.setProviderType("bl");
        user.setAccountId(Config.getCurrentAccountId());
        user.setUserName("mia.koch@example.com");
        user.setPassword("Pilates#7");
        user.save();
    }

    /** A member's token from Legend's token URL, as an earlier login in the app got it. */
    private String legendToken(String email, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/legend/oauth/token").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "client_id=legend-albelix-app&client_secret=Lg5pX9vR2cT&grant_type=password&username="
                + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream();
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return new JSONObject(scanner.next()).getString("access_token");
        }
    }

    private CustomerCleverWebViewActivity open() throws Exception {
        return (CustomerCleverWebViewActivity) Launcher.openModule(home, "Rewards",
                CustomerCleverWebViewActivity.class.getName(), false);
    }

    private static String lastUrl(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream();
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return scanner.next();
        }
    }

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
