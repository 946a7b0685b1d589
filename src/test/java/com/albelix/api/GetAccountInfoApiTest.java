/*
 * Robolectric tests for GetAccountInfoApi against a local Backend, started for each test and set
 * as the app's active host in the default preferences. Each request delivers into the listener,
 * which stores the account or the error in atomic references. fireAndWait runs the main looper
 * until one of them is set or 15 seconds pass. The tests check the request path, common query
 * parameters and User-Agent, 404 and offline handling, and how each Volley error type maps to an
 * MFResponseError code.
 */
package com.albelix.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.albelix.backend.Backend;
import com.albelix.modal.MFAccount;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GetAccountInfoApiTest {

    private Backend backend;
    /**
     * JUnit makes a fresh instance for each test, so both references start empty every time.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    private final AtomicReference<MFResponseError> error = new AtomicReference<>();
    private final MFRpcRequest.Listener<MFAccount> listener = new MFRpcRequest.Listener<MFAccount>() {
        @Override
        public void onErrorResponse(MFRpcRequest caller, MFResponseError e) {
            error.set(e);
        }

        @Override
        public void onSuccessResponse(MFRpcRequest caller, MFAccount account) {
            answer.set(account);
        }
    };

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        // commit writes synchronously, so the request fired afterwards already sees the backend's
        // URL.
        PreferenceManager.getDefaultSharedPreferences(App.instance()).edit()
                .putString(Preferences.ACTIVE_HOST, backend.url()).commit();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private void fireAndWait(MFRpcRequest request) throws InterruptedException {
        request.fire();
        long deadline = System.currentTimeMillis() + 15_000;
        // On timeout the loop simply ends, and the test's own assertions then fail on the empty
        // result.
        while (answer.get() == null && error.get() == null && System.currentTimeMillis() < deadline) {
            // idle runs the tasks queued on the main looper, which is where the listener callbacks
            // are posted.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void accountReachesListenerWithCommonParams() throws Exception {
        fireAndWait(new GetAccountInfoApi(listener, "acc-albelix"));

        assertEquals("6", ((MFAccount) answer.get()).getIdentityProviderId());
        Backend.Request sent = backend.requests().get(0);
        assertEquals("/AccountPub/account/acc-albelix", sent.path);
        // The appId and appid spellings are both expected in the query.
        for (String param : new String[]{"c", "locale", "uid", "app", "appId", "appid", "appver"}) {
            assertNotNull(param, sent.query.get(param));
        }
        assertEquals(App.instance().getString(com.albelix.myfitapplib.R.string.app_id), sent.query.get("appid"));
        assertNotNull(sent.header("User-Agent"));
    }

    @Test
    public void unknownAccountIsApi404() throws Exception {
        fireAndWait(new GetAccountInfoApi(listener, "no-such-account"));
        assertEquals(MFResponseError.API_404, error.get().getCode());
    }

    @Test
    public void noConnectionIsNoNetwork() throws Exception {
        // With the server stopped the connection fails, and that must be reported as no network
        // rather than as a server error.
        backend.stop();
        fireAndWait(new GetAccountInfoApi(listener, "acc-albelix"));
        assertEquals(MFResponseError.MF_REQUEST_NO_NETWORK, error.get().getCode());
    }

    @Test
    public void volleyErrorsMapToTheirCodes() {
        assertEquals(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR, codeFor(new ServerError()));
        assertEquals(MFResponseError.MF_REQUEST_TIME_OUT, codeFor(new TimeoutError()));
        // A NoConnectionError whose cause mentions SSLHandshakeException must map to the SSL code,
        // not to no-network.
        assertEquals(MFResponseError.SSL_HANDSHAKE_EXCEPTION,
                codeFor(new NoConnectionError(new Exception("javax.net.ssl.SSLHandshakeException: bad cert"))));
        // A ServerError carrying a 404 status maps to API_404, while one with no response maps to
        // the unknown-error code.
        assertEquals(MFResponseError.API_404,
                codeFor(new ServerError(new NetworkResponse(404, new byte[0], false, 0, null))));
    }

    private int codeFor(VolleyError volleyError) {
        // Cleared first so the returned code comes from this call only. The error path is invoked
        // directly, with no network involved.
        error.set(null);
        new GetAccountInfoApi(listener, "acc-albelix").didReceiveErrorResponse(volleyError);
        return error.get().getCode();
    }
}
