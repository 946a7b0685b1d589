/*
 * Base for GS API calls; it chooses how each request authenticates before sending and turns
 * transport failures and server error documents into one shared MFResponseError. fire() looks up
 * the stored AppUser for providerId, decodes its access token and keeps it only if its exp lies
 * more than JWTOffset seconds ahead. If the API accepts JWTs and no valid token exists, it fetches
 * one via GSGetToken and re-runs fire() on success. It then adds a bearer header or user and
 * password headers, or fails early with code 1007 when a required user is missing. Subclasses call
 * super.handleSuccessResponse and then check getError().getCode() to detect a server error
 * document.
 */
package com.albelix.gsClass.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.albelix.config.Config;
import com.albelix.gsClass.modal.GSApiCapabilities;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.DateUtils;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.MFResponseFactory;
import com.albelix.utils.Utils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GSBaseRequest extends MFRpcRequest {
    /**
     * Selects the stored AppUser used for tokens, credentials and log headers. When null, the
     * token check is skipped.
     */
    public String providerId = null;

    public static final int AUTHENTICATION_NOT_REQUIRED = 0;
    public static final int AUTHENTICATION_REQUIRED = 1;
    public static final int AUTHENTICATION_REQUIRED_IF_AVAILABLE = 2;

    /**
     * Subclasses set one of the three constants above; with the default, the request is sent
     * without credentials.
     */
    protected int isRequiredCredentials = AUTHENTICATION_NOT_REQUIRED; //this is default value
    /**
     * Created on first use by getError() and kept for the request's lifetime, so a code set before
     * a token retry is still present afterwards.
     */
    private MFResponseError error;
    protected com.albelix.module.Module module;

    public String kGSAuthTypePrivateToken = "GSPrivateToken";
    public String kGSAuthTypePassword = "GSUserPassword";
    public String kGSAuthTypeNone = "GSAnonymous";
    /**
     * Overwritten in fire() with the scheme actually applied, and written to the event log as the
     * authType header.
     */
    public String authType = kGSAuthTypeNone;//initial value is none

    public String apiVer;
    /**
     * Held in seconds since the epoch; getEventLoggerForRequest multiplies it by 1000 before
     * formatting.
     */
    public Long tokenExpireTime; // logged as the token expiry if available

    public GSBaseRequest(String uri, Listener listener) {
        super(uri, listener);
    }

    /**
     * Counts the token fetches made for this request; fetchPublicToken stops after two.
     */
    public int tokenRetryCount = 0;
    /**
     * Static, so the same safety margin in seconds applies to every request.
     */
    public static int JWTOffset = 60;

    @Override
    public void fire() {
        String accessToken = null;

        // The token request skips the check; with no valid token it would otherwise start another
        // token fetch for itself.
        if (this instanceof  GSGetToken){
            //do nothing
        }else if (providerId!=null) {
            AppUser user = AppUser.getUserByProviderId(providerId);
            if (user != null) {

                if (user.getAccessToken() != null) {

                    try {
                        // A token that fails to decode, or that lacks a numeric exp, throws into
                        // the catch and leaves accessToken null.
                        String decodedData = Utils.decoded(user.getAccessToken());
                        JSONObject jsonObject = new JSONObject(decodedData);
                        Long tokenTimeExpire = jsonObject.getLong("exp");

                        Date currentDate = new Date();
                        Long currenTime = currentDate.getTime() / 1000;

                        // the token counts as expired JWTOffset seconds before its real expiry
                        Long bufTime = tokenTimeExpire - JWTOffset;
                        // For example, exp 1000 gives a cutoff of 940: at 939 seconds the token is
                        // used, and at 940 or later it counts as expired.
                        if (bufTime > currenTime) {
                            accessToken = user.getAccessToken();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                // Without JWT support, a missing or stale token is not refreshed, and the password
                // headers below are used instead.
                if (GSApiCapabilities.getInstance().isAcceptsJWTToken()){

                    if (accessToken==null) { //no valid access token

                        fetchPublicToken();
                        // Nothing is sent on this call; the token callback calls fire() again,
                        // which re-reads the stored token.
                        return;
                    }
                }
            }
        }

        // AUTHENTICATION_REQUIRED_IF_AVAILABLE passes this check without a user and is then sent
        // without credential headers.
        if (isRequiredCredentials == AUTHENTICATION_REQUIRED && AppUser.getUserByProviderId(providerId) == null) {
            this.getError().setCode(1007);
            this.handleErrorResponse(this.getError());
            return;
        }

        if(GSApiCapabilities.getInstance().isAcceptsJWTToken() && accessToken!=null) {
            this.addHeader("Authorisation", "Bearer " + accessToken);
            authType = kGSAuthTypePrivateToken;
        }else {
            // Credentials are added only if a user is stored, but authType is marked as password
            // either way.
            if (isRequiredCredentials != AUTHENTICATION_NOT_REQUIRED) {
                AppUser user = AppUser.getUserByProviderId(providerId);
                if (user != null) {
                    this.addHeader("user", user.getUserName());
                    this.addHeader("pw", user.getPassword());
                }
                authType = kGSAuthTypePassword;
            }
        }

        super.fire();
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();

        // Runs on every send after the parent's setup, adding the API key header and the device
        // locale string, e.g. "en_GB".
        this.addHeader("AuthenticationKey", Config.getInstance().getGSApiKey());
        this.addParam("locale", Locale.getDefault().toString());
    }

    @Override
    public void didReceiveErrorResponse(VolleyError err) {

        Log.d("didReceiveErrorResponse", err.getClass().getName());

        NetworkResponse resp = err.networkResponse;

        if (resp != null) {
            // 400 and 404 get their own codes here, but the type checks below run afterwards and
            // replace the code whenever the error type matches one of them.
            this.getError().setHttpStatusCode(err.networkResponse.statusCode);
            if (err.networkResponse.statusCode == 400) {
                this.getError().setCode(1011);
            } else if (err.networkResponse.statusCode == 404) {
                this.getError().setCode(1008);
            }
        }

        if (resp != null && resp.data != null) {
            String msg = new String(resp.data);
            // Bodies of 1000 characters or more are dropped rather than stored.
            if (msg.length() < 1000) {
                this.getError().setResponseBody(msg);
            }
        }

        if (err instanceof NoConnectionError) {
            NoConnectionError nce = (NoConnectionError) err;
            String msg = nce.getMessage();

            // Only a no-connection error whose message names an SSL protocol or handshake
            // exception gets 1009; any other no-connection error becomes 1002.
            if (msg != null && (msg.contains("SSLProtocolException") || msg.contains("SSLHandshakeException"))) {
                this.getError().setCode(1009);
            } else {
                this.getError().setCode(1002);
            }
        } else if (err instanceof NetworkError) {
            this.getError().setCode(1002);
        } else if (err instanceof ServerError) {
            this.getError().setCode(1004);
        } else if (err instanceof AuthFailureError) {
            // reported as a general error rather than an invalid login
            this.getError().setCode(1004);
        } else if (err instanceof ParseError) {
            this.getError().setCode(1004);
        } else if (err instanceof TimeoutError) {
            this.getError().setCode(1006);
        }
        // Every path ends here, so subclasses see each transport failure through their
        // handleErrorResponse.
        this.handleErrorResponse(this.getError());

    }

    @Override
    public void handleSuccessResponse(JSONObject responseBody) {

        try {
            // A response without apiVer or responseDocType throws JSONException, which skips the
            // whole check and leaves the error code untouched.
            this.apiVer = responseBody.getString("apiVer");

            String responseDocType = responseBody.getString("responseDocType");
            if (responseDocType.equals("ERROR_RESPONSE")) {

                String serverSideErrorCode = responseBody.getString("errorCode");
                this.getError().setServerSideErrorCode(serverSideErrorCode);

                // An invalid login logs the user out and removes them. The next fire() then finds
                // no user, and a credentials-required request fails with 1007 without contacting
                // the server.
                if (serverSideErrorCode.equals("INVALID_LOGIN")) {
                    this.getError().setCode(1007);
                     LogoutManager.logout(providerId,null);//also delete user if unauthorised

                    AppUser.removeUserByProvider(providerId);
                } else {
                    this.getError().setCode(1004);
                }
                // The transport itself succeeded, so 200 is recorded alongside the server's error
                // code and the full body.
                this.getError().setHttpStatusCode(200);
                this.getError().setResponseBody(responseBody.toString());

                // optString gives an empty string when the field is absent.
                this.getError().setTitle(responseBody.optString("errorTitle"));
                this.getError().setDescription(responseBody.optString("errorDescription"));
            }
        } catch (JSONException e) {
        } catch (NullPointerException e) {

        }
    }

    public MFResponseError getError() {
        if (this.error == null) {
            this.error = new MFResponseError();
        }
        return this.error;
    }

    public void fetchPublicToken() {

        // The counter starts at 0: the first and second calls raise it to 1 and 2 and fetch, while
        // a third call finds 2 and fails with 1012 instead.
        if (tokenRetryCount > 1) {
            this.getError().setCode(1012);
            this.getError().setTitle(App.instance().getResources().getString(R.string.default_error_title_unknown));
            this.getError().setDescription(App.instance().getResources().getString(R.string.default_error_description_unknown));
            this.getError().setErrorDescriptionClient("Token Retry Count Exceeded");
            handleErrorResponse(getError());
            return;
        }
        tokenRetryCount++;
        GSGetToken gsTokenRequest = new GSGetToken(new Listener<GSGetToken>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, GSGetToken response) {
                // Re-running fire() repeats the whole token check, so if the stored token is still
                // not valid another fetch starts, until the retry limit stops it.
                GSBaseRequest.this.fire();
                // Kinesis call for new access token generation
                KinesisEventLog eventLoggerForTokenResponse = getEventLoggerForRequest((GSBaseRequest) request);
                // The log describes the token request passed in, not this one, so its url and
                // duration are those of the token call.
                eventLoggerForTokenResponse.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_TOKEN_SUCCESS.getValue());
                eventLoggerForTokenResponse.addHeaderParam("sourceId", null);
                eventLoggerForTokenResponse.addApiParam("success", true);
                eventLoggerForTokenResponse.addApiParam("httpStatus", 200);
                eventLoggerForTokenResponse.save();
                eventLoggerForTokenResponse.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                // A token failure goes straight to this request's listener, so a subclass's
                // handleErrorResponse does not fill in its default titles.
                GSBaseRequest.this.listener.onErrorResponse(GSBaseRequest.this, error);

                // Kinesis call for failure of access token generation
                KinesisEventLog eventLoggerForTokenResponse = getEventLoggerForRequest((GSBaseRequest) request);
                eventLoggerForTokenResponse.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_TOKEN_FAILURE.getValue());
                eventLoggerForTokenResponse.addHeaderParam("sourceId", null);
                eventLoggerForTokenResponse.setApiError(error);

                eventLoggerForTokenResponse.save();
                eventLoggerForTokenResponse.submit();
            }
        });

        // The token request carries the same providerId, so its user lookup and log headers refer
        // to the same user.
        gsTokenRequest.providerId = providerId;
        gsTokenRequest.fire();
    }

    /**
     * Passes a success with no error object, or the given error object, on to triggerServerLog.
     */
    public MFResponseFactory.GSResponseServerLog serverLogCallback = new MFResponseFactory.GSResponseServerLog() {
        @Override
        public void logSuccessResponse() {
            triggerServerLog(null);
        }
        @Override
        public void logErrorResponse(MFResponseFactory.GSResponseError errorObject) {
            triggerServerLog(errorObject);
        }
    };

    public KinesisEventLog getEventLogger() {
        KinesisEventLog eventLogger = new KinesisEventLog();
        eventLogger.addHeaderParam("sourceTypeId", new Integer (EventSourceType.NATURAL.getValue()));

        AppUser user = AppUser.getUserByProviderId(providerId);
        if(user != null) {
            // The member id fills both identity headers; the provider header below is added only
            // when a module is set.
            eventLogger.addHeaderParam("externalIdentityId", user.getMemberId());
            eventLogger.addHeaderParam("memberId", user.getMemberId());
        }

        if(module != null) {
            eventLogger.setModule(module);
            eventLogger.addHeaderParam("externalIdentityProvider", providerId);
        }

        return eventLogger;
    }

    public KinesisEventLog getEventLoggerForRequest(GSBaseRequest request) {
        KinesisEventLog eventLogger = getEventLogger();
        if(request != null) {
            eventLogger.addApiParam("url", request.getUrl());
            eventLogger.addApiParam("duration", request.getExecutionTime());

            eventLogger.addHeaderParam("authType", request.authType);
            if(request.tokenExpireTime != null) {
                // The stored seconds are turned into milliseconds for Date before ISO 8601
                // formatting.
                String tokenExpiryDate = DateUtils.getISO8601StringFromDate(new Date(request.tokenExpireTime *1000));
                eventLogger.addHeaderParam("tokenExpiry", tokenExpiryDate);
            }

            // For POST the parameters are logged as the body, otherwise as params, with the other
            // field set to null.
            if (request.getRequestMethod() == com.android.volley.Request.Method.POST) {
                eventLogger.addApiParam("body", request.postParams);
                eventLogger.addApiParam("params", null);
            } else {
                eventLogger.addApiParam("body", null);
                eventLogger.addApiParam("params", request.postParams);
            }
            eventLogger.addApiParam("apiVer", request.apiVer);
        }
        return eventLogger;
    }

    private void triggerServerLog(final MFResponseFactory.GSResponseError errorObject) {
    }
}
