/*
 * Hosts a payment page in a WebView for the user linked to the module's identity provider, and
 * reports payment lifecycle events to an event log. A caller starts it through call(), which packs
 * the url and module into a WebModule extra. onCreate clears cookies, fills the auth headers with
 * loadWebParams before super.onCreate, installs a client that records the first intercepted url,
 * exposes a JavaScript bridge and logs a triggered event. When the stored JWT is stale, fetchToken
 * requests a new one; on success or failure it rebuilds the headers and reloads the url. The urls
 * list is shared between the web client and the send*Event methods.
 */
package com.albelix.myfitapplib.gs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.albelix.config.Config;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.api.GSGetToken;
import com.albelix.gsClass.modal.GSApiCapabilities;
import com.albelix.modal.AppUser;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.DateUtils;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class GSActivityPayment extends ActivityWebView {
    public static final int REQUEST_PAYMENT = 21;
    /**
     * Set true when a token fetch fails. loadWebParams then sends the stale token instead of
     * fetching again, which stops the error callback's own loadWebParams call from starting
     * another fetch.
     */
    public Boolean fetchTokenFailed = false;
    /**
     * Holds the starting url plus at most one url intercepted by PaymentWebViewClient. The
     * send*Event methods report url and redirectUrl only when it has exactly two entries.
     */
    private List<String> urls = new ArrayList<>();

    /**
     * Copies only the module's id and identity provider id into a new WEB_VIEW WebModule, wrapped
     * with Parceler under "Module_PARCEL_KEY". The result returns to the calling activity's
     * onActivityResult under requestCode.
     */
    public static void call(Activity activity, String title, String url, Module module, int requestCode) {
        Intent i = new Intent(activity, GSActivityPayment.class);
        WebModule m = new WebModule();
        m.setWebViewUrl(url);
        m.setId(module.id);
        m.setType(Module.ModuleType.WEB_VIEW);
        m.setName(title);
        m.setIdentityProviderId(module.getIdentityProviderId());
        i.putExtra("Module_PARCEL_KEY", Parcels.<WebModule>wrap(WebModule.class, m));
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // removeAllCookies and flush exist only from API 21, so older devices keep any cookies
        // from earlier sessions.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }

        // Runs before super.onCreate so the headers map is filled before the base activity
        // continues. It may also start an async token fetch that later reloads the page.
        loadWebParams();
        super.onCreate(savedInstanceState);
        myWebView.setWebViewClient(new PaymentWebViewClient());
        // url is read only after super.onCreate and becomes the first entry of urls.
        urls.add(url);

        // The page's JavaScript reaches GSPaymentWebViewJavascriptBridge under the name
        // NativeBridge.
        myWebView.addJavascriptInterface(new GSPaymentWebViewJavascriptBridge(this), "NativeBridge");

        //Payment triggered event
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_PAYMENT_TRIGGERED.getValue());
        // getQueryParameter returns null for an absent key, so any identifier below may be null.
        Uri uri = Uri.parse(url);
        String topUpIdString = uri.getQueryParameter("topUpId");
        String bookingRef = uri.getQueryParameter("bookingRef");

        JSONObject params = new JSONObject();

        eventLogger.addApiParam("url", url);

        // params gets only the keys that are present. For "...?topUpId=7&useCashless=true" it
        // holds {"topupId":"7","useCashless":"true"}. The key here is "topupId", while the body
        // uses "topUpId".
        if (topUpIdString != null) {
            try {
                params.put("topupId", topUpIdString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (bookingRef != null) {
            try {
                params.put("bookingRef", bookingRef);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (uri.getQueryParameter("useCashless") != null) {
            try {
                params.put("useCashless", uri.getQueryParameter("useCashless"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        eventLogger.addApiParam("params", params);
        // sourceId prefers topUpId over bookingRef. If neither is present, no sourceId header is
        // added.
        if (topUpIdString != null) {
            eventLogger.addHeaderParam("sourceId", topUpIdString);
        } else if (bookingRef != null) {
            eventLogger.addHeaderParam("sourceId", bookingRef);
        }

        // Body params are added even when null, unlike the params JSON above.
        eventLogger.addBodyParam("bookingRef", bookingRef);
        eventLogger.addBodyParam("topUpId", topUpIdString);
        eventLogger.addBodyParam("usePoints", uri.getQueryParameter("usePoints"));
        eventLogger.addBodyParam("useCashless", uri.getQueryParameter("useCashless"));

        // Same save-then-submit order as every other event in this class.
        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Builds the request headers from the provider's stored user. With JWT support it sends a
     * bearer token, and without it it sends the user name and password. The API key header is
     * added in every case, even when no user exists.
     */
    private void loadWebParams() {
        AppUser user = getGSUser();
        if (user != null) {
            if (GSApiCapabilities.getInstance().isAcceptsJWTToken() && user != null) {
                // With JWT support but a null access token, no auth header is set at all.
                if (user.getAccessToken() != null) {
                    String validAccessToken = null;
                    try {
                        // Decodes the token to a JSON payload and reads exp in seconds. The token
                        // counts as valid while exp minus JWTOffset is still after the current
                        // time in seconds. For example, with exp=1000, an offset of 60 and
                        // now=900: 940 > 900, so the token is valid.
                        String payload = Utils.decoded(user.getAccessToken());
                        JSONObject json = new JSONObject(payload);
                        Long exp = json.getLong("exp");
                        Long currentTime = new Date().getTime() / 1000;
                        if (exp - GSBaseRequest.JWTOffset > currentTime) {
                            validAccessToken = user.getAccessToken();
                        }

                    } catch (Exception e) {
                        // Any decode or parse failure leaves validAccessToken null, so the token
                        // is treated as expired.
                        e.printStackTrace();
                    }
                    if (validAccessToken == null) {
                        // After a failed fetch, the stale token is still sent so the page can
                        // load.
                        if (fetchTokenFailed) {
                            headers.put("Authorisation", "Bearer " + user.getAccessToken());
                        } else {
                            fetchToken();
                        }
                    } else {
                        headers.put("Authorisation", "Bearer " + validAccessToken);
                    }
                }
            } else {
                headers.put("user", user.getUserName());
                headers.put("pw", user.getPassword());
            }
        }
        // Config key added on every call, including when user is null.
        headers.put("AuthenticationKey", Config.getInstance().getGSApiKey());
    }


    /**
     * Shows the progress wheel until one callback hides it. Both callbacks rerun loadWebParams and
     * reload the url, so the page is shown whether or not the fetch works.
     */
    public void fetchToken() {
        showProgressWheel();
        MFRpcRequest.Listener<GSGetToken> listener = new MFRpcRequest.Listener<GSGetToken>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, GSGetToken result) {
                // Cleared before loadWebParams so that call rereads the user's token rather than
                // falling back.
                fetchTokenFailed = false;
                GSActivityPayment.this.hideProgressWheel(true);
                GSActivityPayment.this.flashMessage.hide(true);
                loadWebParams();
                gotoPage(url);

                KinesisEventLog eventLogger = getEventLoggerForRequest((GSBaseRequest) request);
                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_TOKEN_SUCCESS.getValue());
                // Token events carry no payment identifier.
                eventLogger.addHeaderParam("sourceId", null);
                eventLogger.addApiParam("success", true);
                eventLogger.addApiParam("httpStatus", 200);
                eventLogger.save();
                eventLogger.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                // Set before loadWebParams so that call takes the fallback branch instead of
                // calling fetchToken again.
                fetchTokenFailed = true;
                GSActivityPayment.this.hideProgressWheel(true);
                GSActivityPayment.this.flashMessage.hide(true);
                loadWebParams();
                gotoPage(url);

                KinesisEventLog eventLogger = getEventLoggerForRequest((GSBaseRequest) request);
                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_TOKEN_FAILURE.getValue());
                eventLogger.addHeaderParam("sourceId", null);
                eventLogger.setApiError(error);
                eventLogger.save();
                eventLogger.submit();
            }
        };
        GSGetToken request = new GSGetToken(listener);
        // The token is requested for the same provider whose user getGSUser looks up.
        request.providerId = getModule().getProviderIdAsString();
        request.fire();
    }


    /**
     * True when a user is stored for the module's provider id.
     */
    protected boolean hasGSCredential() {
        return getGSUser() != null;
    }

    protected AppUser getGSUser() {
        // Looks up the user by the module's provider id and returns null when none is stored.
        AppUser appUser = AppUser.getUserByProviderId(getModule().getProviderIdAsString());
        if (appUser != null) {
            return appUser;
        } else {
            return null;
        }
    }


    /**
     * Adds request details to a fresh base log: url, duration, auth type, token expiry and api
     * version. tokenExpireTime is in seconds, so it is multiplied by 1000 for Date's milliseconds
     * before ISO-8601 formatting.
     */
    public KinesisEventLog getEventLoggerForRequest(GSBaseRequest request) {
        KinesisEventLog log = getEventLogger();
        if (request != null) {
            log.addApiParam("url", request.getUrl());
            log.addApiParam("duration", request.getExecutionTime());
            log.addHeaderParam("authType", request.authType);
            if (request.tokenExpireTime != null) {
                log.addHeaderParam("tokenExpiry", DateUtils.getISO8601StringFromDate(new Date(request.tokenExpireTime * 1000)));
            }

            // 1 is the POST request method
            if (request.getRequestMethod() == 1) {
                log.addApiParam("body", request.postParams);
                log.addApiParam("params", null);
            } else {
                log.addApiParam("body", null);
                log.addApiParam("params", request.postParams);
            }
            log.addApiParam("apiVer", request.apiVer);

        }
        return log;
    }

    @Override
    public KinesisEventLog getEventLogger() {
        KinesisEventLog log = new KinesisEventLog();
        log.setModule(getModule());
        log.addHeaderParam("externalIdentityProvider", getModule().getProviderIdAsString());
        log.setSourceInfo(getSourceInfo());

        AppUser appUser = getGSUser();
        if (appUser != null) {
            log.addHeaderParam("externalIdentityId", appUser.getMemberId());
            log.addHeaderParam("memberId", appUser.getMemberId());
        }
        WebModule module = getModule();
        if (module != null) {
            log.setModule(module);
        }

        return log;
    }

    /**
     * Logs a payment success event. It reparses the identifiers from url the same way onCreate
     * does, but carries no params JSON.
     */
    public void sendPaymentSuccessEvent() {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_PAYMENT_SUCCESS.getValue());
        eventLogger.addHeaderParam("sourceId", null);

        // Exactly two entries means the starting url plus the first intercepted navigation. With
        // one entry, neither url field is added.
        if (urls.size() == 2) {
            eventLogger.addApiParam("url", urls.get(0));
            eventLogger.addApiParam("redirectUrl", urls.get(1));
        }

        Uri uri = Uri.parse(url);
        String topUpIdString = uri.getQueryParameter("topUpId");
        String bookingRef = uri.getQueryParameter("bookingRef");

        if (topUpIdString != null) {
            // A non-null id here replaces the null sourceId set above.
            eventLogger.addHeaderParam("sourceId", topUpIdString);
        } else if (bookingRef != null) {
            eventLogger.addHeaderParam("sourceId", bookingRef);
        }

        eventLogger.addBodyParam("bookingRef", bookingRef);
        eventLogger.addBodyParam("topUpId", topUpIdString);
        eventLogger.addBodyParam("usePoints", uri.getQueryParameter("usePoints"));
        eventLogger.addBodyParam("useCashless", uri.getQueryParameter("useCashless"));

        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Like sendPaymentSuccessEvent, but uses the abort event type and also records the title and
     * message passed in by the caller.
     */
    public void sendPaymentAbortedEvent(String paymentResultTitle, String paymentResultMessage) {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_PAYMENT_ABORT.getValue());
        eventLogger.addHeaderParam("sourceId", null);

        if (urls.size() == 2) {
            eventLogger.addApiParam("url", urls.get(0));
            eventLogger.addApiParam("redirectUrl", urls.get(1));
        }

        Uri uri = Uri.parse(url);
        String topUpIdString = uri.getQueryParameter("topUpId");
        String bookingRef = uri.getQueryParameter("bookingRef");

        if (topUpIdString != null) {
            eventLogger.addHeaderParam("sourceId", topUpIdString);
        } else if (bookingRef != null) {
            eventLogger.addHeaderParam("sourceId", bookingRef);
        }

        eventLogger.addBodyParam("bookingRef", bookingRef);
        eventLogger.addBodyParam("topUpId", topUpIdString);
        eventLogger.addBodyParam("usePoints", uri.getQueryParameter("usePoints"));
        eventLogger.addBodyParam("useCashless", uri.getQueryParameter("useCashless"));

        // Either value may be null; they are logged as given.
        eventLogger.addBodyParam("failureTitle", paymentResultTitle);
        eventLogger.addBodyParam("failureMessage", paymentResultMessage);


        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Like sendPaymentAbortedEvent, differing only in the failure event type.
     */
    public void sendPaymentFailureEvent(String paymentResultTitle, String paymentResultMessage) {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_PAYMENT_FAILURE.getValue());
        eventLogger.addHeaderParam("sourceId", null);

        if (urls.size() == 2) {
            eventLogger.addApiParam("url", urls.get(0));
            eventLogger.addApiParam("redirectUrl", urls.get(1));
        }

        Uri uri = Uri.parse(url);
        String topUpIdString = uri.getQueryParameter("topUpId");
        String bookingRef = uri.getQueryParameter("bookingRef");

        if (topUpIdString != null) {
            eventLogger.addHeaderParam("sourceId", topUpIdString);
        } else if (bookingRef != null) {
            eventLogger.addHeaderParam("sourceId", bookingRef);
        }
        eventLogger.addBodyParam("bookingRef", bookingRef);
        eventLogger.addBodyParam("topUpId", topUpIdString);
        eventLogger.addBodyParam("usePoints", uri.getQueryParameter("usePoints"));
        eventLogger.addBodyParam("useCashless", uri.getQueryParameter("useCashless"));

        eventLogger.addBodyParam("failureTitle", paymentResultTitle);
        eventLogger.addBodyParam("failureMessage", paymentResultMessage);


        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Web client that records navigations into urls and otherwise defers to MyWebViewClient.
     */
    private class PaymentWebViewClient extends MyWebViewClient {
        private PaymentWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("shouldOverrideUrl", url);
            // Only the first intercepted url is kept. Later navigations are still passed to super
            // but not recorded.
            if (urls.size() < 2) {
                urls.add(url);
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
