/*
 * Drives SSOActivityWebView under Robolectric against a Backend started before each test and
 * stopped after it, checking how the web view gets and uses a provider token. Each test resets
 * Launcher, starts the app at MainActivity and opens a module by its title. It then either stores
 * an AppUser beforehand or completes the login activity the web view opens, handing that result
 * back by hand. The helpers read the shadow WebView's last URL and headers, replay that request
 * over HttpURLConnection, count backend requests by path, and feed the web view's client an HTTP
 * error status.
 */
package com.albelix.myfitapplib;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.EditText;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.blClass.BLLoginActivity;
import com.albelix.home.MainActivity;
import com.albelix.legend.LegendLoginActivity;
import com.albelix.modal.AppUser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;


@RunWith(RobolectricTestRunner.class)
public class SSOActivityWebViewTest {

    /**
     * These credentials are typed into BLLoginActivity or stored with the BL user in storeBLUser,
     * and BL_EMAIL becomes that user's name.
     */
    private static final String BL_EMAIL = "mia.koch@example.com";
    private static final String BL_PASSWORD = "Pilates#7";
    /**
     * These Legend credentials are typed into LegendLoginActivity, or saved with a refused token
     * in the last test.
     */
    private static final String LEGEND_EMAIL = "olivia.hart@example.com";
    private static final String LEGEND_PASSWORD = "Swim!2024";

    private Backend backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Launcher is reset before the Backend starts and the app launches, so each test begins
        // from Launcher's reset state.
        Launcher.reset();
        backend = Backend.start();
        // Every test opens its module from this MainActivity.
        home = Launcher.startApp(backend, MainActivity.class.getName(), false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void blPageOpensWithTheSignedInUsersFreshTokenInUrlAndHeader() throws Exception {
        // A stale token is stored first so the test can show that opening the page replaces it
        // rather than reusing it.
        storeBLUser("token-from-an-earlier-session");

        SSOActivityWebView sso = (SSOActivityWebView) Launcher.openModule(home, "Member page",
                SSOActivityWebView.class.getName(), false);
        // The page is not loaded at once, so waitFor blocks until the shadow WebView has recorded
        // a URL.
        waitFor(() -> web(sso).getLastLoadedUrl() != null);

        String token = AppUser.getUserByProviderId("6").getToken();
        // The stored token changed and /bl/auth was requested once, so opening the module fetched
        // one new token.
        assertNotEquals("token-from-an-earlier-session", token);
        assertEquals(1, calls("/bl/auth"));
        // The new token is sent twice: in the query string of /sso/6/member and as a Bearer
        // Authorization header.
        assertEquals(backend.url() + "/sso/6/member?token=" + token, web(sso).getLastLoadedUrl());
        assertEquals("Bearer " + token, web(sso).getLastAdditionalHttpHeaders().get("Authorization"));
        // fetch replays the same URL with the same headers, so a 200 whose body names the new
        // token shows the server accepted it.
        Page page = fetch(sso);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("Signed in as Mia Koch with the token " + token));
    }

    @Test
    public void withNoUserTheBLLoginOpensAndThenThePage() throws Exception {
        SSOActivityWebView sso = (SSOActivityWebView) Launcher.openModule(home, "Member page",
                SSOActivityWebView.class.getName(), false);
        // With no stored BL user, the web view starts BLLoginActivity instead of loading a page,
        // which is why the last URL is still null.
        BLLoginActivity login = (BLLoginActivity) Launcher.follow(sso, BLLoginActivity.class.getName(), false);
        assertNull(web(sso).getLastLoadedUrl());

        ((EditText) login.findViewById(R.id.bl_login_username)).setText(BL_EMAIL);
        ((EditText) login.findViewById(R.id.bl_login_password)).setText(BL_PASSWORD);
        // The click submits the typed credentials, and the activity finishes once the login is
        // done.
        login.findViewById(R.id.bl_login_button).performClick();
        waitFor(login::isFinishing);
        // Robolectric does not deliver activity results by itself, so the login's intent and
        // result code are passed back to the web view here. Only then does it load the page.
        shadowOf(sso).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        waitFor(() -> web(sso).getLastLoadedUrl() != null);

        Page page = fetch(sso);
        assertEquals(200, page.status);
        // The expected token is read after the login, from the user stored under provider id 6.
        assertTrue(page.body, page.body.contains("Signed in as Mia Koch with the token "
                + AppUser.getUserByProviderId("6").getToken()));
    }

    @Test
    public void withNoUserTheLegendLoginOpensAndThenThePage() throws Exception {
        SSOActivityWebView sso = (SSOActivityWebView) Launcher.openModule(home, "Legend member page",
                SSOActivityWebView.class.getName(), false);
        // This follows the same flow as the BL test, but through LegendLoginActivity with its own
        // view ids, and the token is read back under provider id 7.
        LegendLoginActivity login = (LegendLoginActivity) Launcher.follow(sso, LegendLoginActivity.class.getName(), false);

        ((EditText) login.findViewById(R.id.login_username)).setText(LEGEND_EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(LEGEND_PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        shadowOf(sso).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        waitFor(() -> web(sso).getLastLoadedUrl() != null);

        Page page = fetch(sso);
        assertEquals(200, page.status);
        assertTrue(page.body, page.body.contains("Signed in as Olivia Hart with the token "
                + AppUser.getUserByProviderId("7").getToken()));
    }

    @Test
    public void legendTokenThePageRefusesIsDroppedAndTheLoginOpensInsteadOfAReload() throws Exception {
        // The token's exp claim is the current time in seconds plus 3600, one hour ahead. The
        // fetch below confirms the page still answers it with 401.
        String refused = unsignedJwt(new JSONObject().put("sub", "LC-3001").put("token_use", "member")
                .put("exp", System.currentTimeMillis() / 1000 + 3600));
        // The legend user is saved directly with that token, so no login runs before the page
        // opens.
        AppUser user = new AppUser();
        user.setProviderId("7");
        user.setProviderType("legend");
        user.setUserName(LEGEND_EMAIL);
        user.setPassword(LEGEND_PASSWORD);
        user.setToken(refused);
        user.save();
        SSOActivityWebView sso = (SSOActivityWebView) Launcher.openModule(home, "Legend member page",
                SSOActivityWebView.class.getName(), false);
        waitFor(() -> web(sso).getLastLoadedUrl() != null);
        // This first confirms that the server refuses the token, before the client's reaction is
        // tested.
        assertEquals(401, fetch(sso).status);
        ((WebView) sso.findViewById(R.id.webview)).loadUrl("about:blank");

        // pageAnswered reports a 401 to the web view's client for whatever URL was loaded last,
        // here about:blank.
        pageAnswered(sso, 401);
        // The wait ends when either the web view loads something new or an activity is queued to
        // start, whichever the client does.
        waitFor(() -> !"about:blank".equals(web(sso).getLastLoadedUrl()) || shadowOf(sso).peekNextStartedActivity() != null);

        // The URL stayed at about:blank, the stored token was cleared and the next started
        // activity is the legend login. So the refused token led to a login, not a reload.
        assertEquals("about:blank", web(sso).getLastLoadedUrl());
        assertNull(AppUser.getUserByProviderId("7").getToken());
        assertEquals(LegendLoginActivity.class, Launcher.follow(sso, LegendLoginActivity.class.getName(), false).getClass());
    }

    /**
     * Joins three dot-separated parts: URL-safe Base64 without padding of a header naming alg
     * none, the same encoding of the claims JSON, and a literal x.
     */
    private static String unsignedJwt(JSONObject claims) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".x";
    }

    /**
     * Saves a BL user under provider id 6, the id the test later reads back through
     * getUserByProviderId.
     */
    private void storeBLUser(String token) {
        AppUser user = new AppUser();
        user.setProviderId("6");
        user.setProviderType("bl");
        user.setUserName(BL_EMAIL);
        user.setPassword(BL_PASSWORD);
        user.setToken(token);
        user.save();
    }

    /** What the web view's client hears when the page it loaded answers with this status. */
    private static void pageAnswered(SSOActivityWebView sso, int status) {
        // The request reports the last loaded URL as a main-frame GET, with no redirect, no
        // gesture and no headers.
        final Uri url = Uri.parse(web(sso).getLastLoadedUrl());
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // The body is empty, because only the status is passed on to the client.
        InputStream body = new ByteArrayInputStream(new byte[0]);
        // Calls the client installed on the web view directly, with the status and reason text, as
        // the web view would on an HTTP error.
        web(sso).getWebViewClient().onReceivedHttpError((WebView) sso.findViewById(R.id.webview), request,
                new WebResourceResponse("text/html", "UTF-8", status, "Unauthorized", Collections.emptyMap(), body));
        // Runs the main looper so any work the client posted happens before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Wraps the activity's R.id.webview, whose shadow records loaded URLs, extra headers and the
     * installed client.
     */
    private static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /**
     * Holds the status and body text of one fetched response.
     */
    private static final class Page {
        final int status;
        final String body;

        Page(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Requests the page the web view last loaded, with the headers it sent. */
    private static Page fetch(Activity activity) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(web(activity).getLastLoadedUrl()).openConnection();
        // Copies the extra headers the web view was given, such as Authorization, so the server
        // sees the same request the page would send.
        for (Map.Entry<String, String> header : web(activity).getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on a status of 400 or more, so those bodies
        // are read from the error stream instead.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The \A delimiter matches only at the start of the input, so next() returns the whole
        // body. An empty body gives an empty string.
        try (Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            return new Page(status, scanner.hasNext() ? scanner.next() : "");
        }
    }

    /**
     * Counts the recorded requests whose path equals the argument. For example, a single token
     * fetch gives 1 for /bl/auth.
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
