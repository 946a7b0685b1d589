/*
 * Base for requests whose Authorization header depends on accessType: none for public, the stored
 * public token for protected, the current user's access token for private. fire checks a token's
 * exp claim. When the token is missing, expired or unreadable, it fires an SLGetPublicToken whose
 * success callback fires this request again, and a retry counter caps that loop. Volley failures
 * and ERROR_RESPONSE bodies are folded into one lazily created MFResponseError with numeric codes
 * before handleErrorResponse runs.
 */
package com.albelix.api;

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
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.MFResponseFactory;
import com.albelix.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SLBaseRequest extends MFRpcRequest {

    /**
     * Starts null; always reach it through getError().
     */
    private MFResponseError error;
    protected int accessType = PRIVATE_ACCESS;
    /**
     * Counts every fire on this object, including ones that reached the network.
     */
    public int retryCount = 0;
    /**
     * Seconds since the epoch, from the exp claim of the token fire last inspected.
     */
    public Long tokenExpireTime;
    public String authType;
    /**
     * Copied onto each token request made by refreshUserToken and fetchPublicToken.
     */
    public String providerId;

    public static final int PUBLIC_ACCESS = 1;      // No token attached
    public static final int PROTECTED_ACCESS = 2;   // Public token attached
    public static final int PRIVATE_ACCESS = 3;     // User token attached

    public SLBaseRequest(String path, Listener listener) {
        super(path, listener);
    }

    @Override
    public void fire() {
        Log.d("willSendRequest","willSendRequest 5");

        // Report an authentication error if the retry limit is exceeded
        if(retryCount > 2){
            getError().setCode(1007);
            getError().setTitle(App.instance().getString(R.string.sl_apis_authantication_error_title));
            getError().setDescription(App.instance().getString(R.string.sl_apis_authantication_error_message));
            getError().setServerSideErrorCode("SERVER_REQUEST_NOT_CALLED");
            // error is non-null here because the getError() calls above created it.
            listener.onErrorResponse(this, error);
            return;
        }

        Boolean isTokenExpired = false;
        String token = null;

        // If we are calling protected API. We need to attach the public token into the header
        if(accessType == PROTECTED_ACCESS){
            String internalPublicToken = Config.getSLPublicToken();

            if(internalPublicToken != null) {
                try {
                    // Get the payload of Public Token
                    String payload = Utils.decoded(internalPublicToken);
                    JSONObject jsonPayload = new JSONObject(payload);
                    tokenExpireTime = jsonPayload.getLong("exp");

                    // Check if token is already expired
                    Long currentTime = new Date().getTime()/1000;
                    // Inclusive, in whole seconds: exp 500 against a current time of 500 counts as
                    // expired.
                    if(tokenExpireTime <= currentTime){
                        this.invalidateUser();
                        isTokenExpired = true;
                    }else{
                        token = internalPublicToken;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // If we are calling private API. We need to attach a user Token into the header
        else if(accessType == PRIVATE_ACCESS){
            AppUser appUser = AppUser.getMFUserForCurrentAccount();

            // With no current user no token can be obtained, so the request fails at once instead
            // of fetching one.
            if(appUser == null){
                getError().setCode(1007);
                getError().setTitle(App.instance().getString(R.string.sl_apis_authantication_error_title));
                getError().setDescription(App.instance().getString(R.string.sl_apis_authantication_error_message));
                getError().setServerSideErrorCode("SERVER_REQUEST_NOT_CALLED");
                listener.onErrorResponse(this, error);
                return;
            }

            // A null access token leaves token null and routes the flow to refreshUserToken.
            if(appUser != null && appUser.getAccessToken() != null){
                try {
                    // Get the payload of the user Token
                    String payload = Utils.decoded(appUser.getAccessToken());
                    JSONObject jsonPayload = new JSONObject(payload);
                    tokenExpireTime = jsonPayload.getLong("exp");

                    // Check if Token is already expired
                    Long currentTime = new Date().getTime()/1000;
                    if(tokenExpireTime <= currentTime){
                        this.invalidateUser();
                        isTokenExpired = true;
                    }else{
                        token = appUser.getAccessToken();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // If we need a new token for a protected or private call
        if(accessType != PUBLIC_ACCESS && token == null){

            // If we calling protected api, we need to fetch a public token
            if(accessType == PROTECTED_ACCESS){
                fetchPublicToken();
            }
            // Otherwise refresh the user token
            else{
                refreshUserToken();
            }
        }else{

            // If token is valid at this point
            if(token != null){
                // The token is sent as the whole header value, with no scheme prefix.
                addHeader("Authorization", token);
            }
            super.fire();
        }

        // Increment retry counter
        retryCount += 1;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void didReceiveErrorResponse(VolleyError volleyError) {

        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null) {
            getError().setHttpStatusCode(volleyError.networkResponse.statusCode);
            // The status is recorded whenever a response exists; only 401, 400 and 404 also set a
            // code here, which stops the Volley error type below from overriding it.
            if(volleyError.networkResponse.statusCode == 401){
                this.invalidateUser();
                getError().setCode(1007);
            }
            else if(volleyError.networkResponse.statusCode == 400){
                getError().setCode(1011);
            }
            else if(volleyError.networkResponse.statusCode == 404){
                getError().setCode(1008);
            }
        }

        String jsonErrorString = null;
        if(volleyError.networkResponse != null && volleyError.networkResponse.data != null){
            jsonErrorString = new String(volleyError.networkResponse.data);
            // Bodies of 1000 characters or more are not stored but are still parsed.
            if(jsonErrorString.length() < 1000)
                getError().setResponseBody(jsonErrorString);
        }


        if(jsonErrorString != null){
            try {
                // getString throws at the first missing key, so later fields are skipped: a body
                // with code and title but no userMessage keeps the title and leaves the
                // description unset.
                JSONObject errorJSON = new JSONObject(jsonErrorString);

                String code = errorJSON.getString("code");
                Utils.logB("MFRpcRequestError code",code);
                getError().setServerSideErrorCode(code);

                String title = errorJSON.getString("title");
                if(title != null && title.length() > 0){
                    getError().setTitle(title);
                    Utils.logB("MFRpcRequestError title",title);
                }
                String userMsg = errorJSON.getString("userMessage");
                if(userMsg != null && userMsg.length() > 0) {
                    getError().setDescription(userMsg);
                    Utils.logB("MFRpcRequestError userMessage",userMsg);
                }
                String devMessage = errorJSON.getString("developerMessage");
                if(devMessage != null && devMessage.length() > 0) {
                    Utils.logB("MFRpcRequestError developerMessage",devMessage);
                }
                String requestId = errorJSON.getString("requestId");
                if(requestId != null && requestId.length() > 0) {
                    Utils.logB("MFRpcRequestError requestId",requestId);
                }
            } catch (JSONException e) {

            } catch (NullPointerException e){

            }
        }

        // Setup error code
        if(getError().getCode() == 0) {
            // Reached only when no code was set yet, e.g. a 500 ServerError ends as 1004.
            // NoConnectionError is tested before NetworkError because Volley's NoConnectionError
            // is a subclass of it.
            if (volleyError instanceof NoConnectionError)
            {
                // Volley raises this message for a 401 without a challenge header, so it is
                // treated as an auth failure. A null cause or message counts as a connection error.
                if(volleyError.getCause() != null && "No authentication challenges found".equalsIgnoreCase(volleyError.getCause().getMessage())){
                    this.invalidateUser();
                    getError().setCode(1007);

                }else{
                    getError().setCode(1002);
                }

            }
            else if (volleyError instanceof NetworkError) {
                getError().setCode(1002);
            } else if (volleyError instanceof ServerError) {
                getError().setCode(1004);
            } else if (volleyError instanceof AuthFailureError) {
                this.invalidateUser();
                getError().setCode(1007);
            } else if (volleyError instanceof ParseError) {
                getError().setCode(1004);
            } else if (volleyError instanceof TimeoutError) {
                getError().setCode(1006);
            }
        }

        // The subclasses shown override handleErrorResponse to add default texts and notify the
        // listener.
        handleErrorResponse(getError());
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {

        try {
            // Only ERROR_RESPONSE bodies are acted on; other bodies, or a missing responseDocType,
            // leave the error as it was. The listener is not called here, so subclasses call this
            // first and then parse.
            String responseDocType = json.getString("responseDocType");
            if(responseDocType.equals("ERROR_RESPONSE")){

                String eCode = json.getString("errorCode");
                // INVALID_LOGIN becomes the auth code 1007; every other server error code becomes
                // 1004.
                if(eCode.equals("INVALID_LOGIN")){
                    getError().setCode(1007);
                }else{
                    getError().setCode(1004);
                }

                getError().setTitle(json.optString("errorTitle"));
                getError().setDescription(json.optString("errorDescription"));
            }
        } catch (JSONException e) {

        } catch (NullPointerException e){

        }
    }

    /**
     * Called when a token is found expired and on auth failures: 401, AuthFailureError and the
     * no-challenge connection error.
     */
    public void invalidateUser(){
    }

    /**
     * Creates the error on first use so fire, the error handlers and subclasses all fill one
     * object per request.
     */
    public MFResponseError getError() {
        if (error == null) {
            error = new MFResponseError();
        }
        return error;
    }

    /**
     * Forwards log events to triggerServerLog, passing null for success.
     */
    public MFResponseFactory.GSResponseServerLog serverLogCallback = new MFResponseFactory.GSResponseServerLog() {
        @Override
        public void logSuccessResponse() {
        triggerServerLog(null);
        }
        @Override
        public void logErrorResponse(MFResponseFactory.GSResponseError error) {
        triggerServerLog(error);
        }
    };

    private void triggerServerLog(MFResponseFactory.GSResponseError errorResponse) {
    }


    /**
     * On success this request fires again and re-reads the current user's token; on failure the
     * token request's error goes to this request's listener.
     */
    public void refreshUserToken(){
        SLGetPublicToken retryRequest = new SLGetPublicToken(new Listener<SLGetPublicToken>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, SLGetPublicToken responseObj) {
                SLBaseRequest.this.fire();
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                SLBaseRequest.this.listener.onErrorResponse(SLBaseRequest.this,error);
            }
        });
        retryRequest.providerId = providerId;
        retryRequest.fire();
    }

    /**
     * The repeated fire picks up the public token that SLGetPublicToken stored in Config.
     */
    public void fetchPublicToken(){

        SLGetPublicToken retryRequest = new SLGetPublicToken(new Listener<SLGetPublicToken>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, SLGetPublicToken responseObj) {
                SLBaseRequest.this.fire();
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            SLBaseRequest.this.listener.onErrorResponse(SLBaseRequest.this,error);
            }
        });
        retryRequest.providerId = providerId;
        retryRequest.fire();
    }
}
