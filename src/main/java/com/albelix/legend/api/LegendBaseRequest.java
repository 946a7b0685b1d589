/*
 * Shared base for the Legend API requests. Before sending, it picks a bearer token according to
 * accessType, refreshes expired tokens and re-fires itself. fire() reads the stored user or public
 * token and checks its expiry, then either adds the Authorization header and sends, or catches an
 * expiry exception and starts a login or public-token request whose success calls fire() again,
 * with retryCount capping these re-entries. didReceiveErrorResponse turns status codes, the error
 * body and the Volley error type into numeric codes on one error object per request, calls fire()
 * again after clearing tokens on a 401, and passes the rest to handleErrorResponse, which each
 * subclass shown overrides to reach the listener.
 */
package com.albelix.legend.api;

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
import com.albelix.legend.utils.ExpiredPublicTokenException;
import com.albelix.legend.utils.ExpiredUserTokenException;
import com.albelix.legend.utils.UserNotValidException;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.MFResponseFactory;
import com.albelix.utils.Utils;

import io.realm.Realm;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LegendBaseRequest extends MFRpcRequest {

    public static final int AUTHENTICATION_REQUIRED = 1;
    /**
     * Access types read by fire(). Public sends no token, private needs the stored user's token,
     * and private-if-user-exist uses the user's token when a user is stored and the public token
     * otherwise. Protected always uses the public token.
     */
    public static final int kLegendAuthTypePublic = 8001;
    public static final int kLegendAuthTypePrivate = 8002;
    public static final int kLegendAuthTypePrivateIfUserExist = 8003;
    public static final int kLegendAuthTypeProtected = 8004;
    /**
     * Both the stored AppUser lookup and the public token lookup key on this value, so set it
     * before fire().
     */
    public String providerId;
    public String authType;
    public int accessType = kLegendAuthTypePrivate;
    /**
     * Expiry, in epoch seconds, of the last token checked; each token check overwrites it.
     */
    public Long tokenExpireTime;
    /**
     * Counts every fire() on this instance, including re-fires after a token refresh or a 401.
     */
    protected int retryCount = 0;
    private MFResponseError error;
    /**
     * Sends both the success and the error server-log callbacks to triggerServerLog, with null
     * standing for success.
     */
    public MFResponseFactory.GSResponseServerLog serverLogCallback = new MFResponseFactory.GSResponseServerLog() {
        @Override
        public void logSuccessResponse() {
            triggerServerLog(null);
        }

        @Override
        public void logErrorResponse(MFResponseFactory.GSResponseError e) {
            triggerServerLog(e);
        }
    };


    public LegendBaseRequest(String uri, final MFRpcRequest.Listener listener) {
        super(uri, listener);
    }


    @Override
    public void fire() {
        // The counter is checked before it is incremented. Calls made with retryCount 0 to 3
        // proceed, and the fifth call on the same instance fails with 1015. Nothing in this class
        // resets it.
        if (retryCount > 3) {
            getError().setCode(1015);
            this.getError().setTitle(App.instance().getString(R.string.default_unknown_error_title));
            this.getError().setDescription(App.instance().getString(R.string.default_unknown_error_message));
            listener.onErrorResponse(this, error);
            return;
        }
        retryCount++;

        String token = null;
        try {
            if (this.accessType == kLegendAuthTypePrivate) {
                // A stored user without a password counts as absent, which gives 1013 before any
                // network call.
                AppUser user = getLegendUser();
                if (user == null) {
                    getError().setCode(1013);
                    this.getError().setTitle(App.instance().getString(R.string.legend_authantication_error_title));
                    this.getError().setDescription(App.instance().getString(R.string.legend_authantication_error_message));
                    getError().setServerSideErrorCode("SERVER_REQUEST_NOT_CALLED");
                    listener.onErrorResponse(this, error);
                    return;
                } else {
                    // Throws instead of returning null when the token is missing or expired, so
                    // the catch blocks below choose the refresh.
                    token = getUserToken(user);
                }
            } else if (this.accessType == kLegendAuthTypeProtected) {
                token = getPublicToken();
            } else if (this.accessType == kLegendAuthTypePrivateIfUserExist) {
                // An expired user token throws here and goes to refreshUserToken; it does not fall
                // back to the public token. The public token is used only when no user is stored.
                if (getLegendUser() != null) {
                    token = getUserToken();
                }
                if (token == null) {
                    token = getPublicToken();
                }
            }

            // Both token getters throw rather than return null. This check therefore only fires
            // for an accessType, other than public, that none of the branches above handles.
            if (token == null && this.accessType != kLegendAuthTypePublic) {
                getError().setCode(1007);
                this.getError().setTitle(App.instance().getString(R.string.legend_authantication_error_title));
                this.getError().setDescription(App.instance().getString(R.string.legend_authantication_error_message));
                getError().setServerSideErrorCode("SERVER_REQUEST_NOT_CALLED");
                listener.onErrorResponse(this, error);
                return;
            }

            if (token != null) {
                this.addHeader("Authorization", String.format("Bearer %s", token));
            }
            super.fire();

        } catch (ExpiredUserTokenException e) {
            // Logs in with the stored credentials. The success handler saves the new token and
            // calls fire() again, which counts toward retryCount.
            refreshUserToken();
        } catch (ExpiredPublicTokenException e) {
            // Fetches a new public token. The success handler calls fire() again, which reads the
            // public token from Config afresh.
            refreshPublicToken();
        } catch (UserNotValidException e) {
            // Reached only when the second getLegendUser() lookup in the private-if-user-exist
            // branch finds no user. The private branch reports a missing user as 1013 itself.
            getError().setCode(1014);
            this.getError().setTitle(App.instance().getString(R.string.legend_authantication_error_title));
            this.getError().setDescription(App.instance().getString(R.string.legend_authantication_error_message));
            getError().setServerSideErrorCode("SERVER_REQUEST_NOT_CALLED");
            listener.onErrorResponse(this, error);
        }

    }

    /**
     * Reads "exp" in seconds from the decoded token. A token that cannot be decoded, or has no
     * "exp", is treated as expired.
     */
    private String getPublicToken() throws ExpiredPublicTokenException {
        String token = Config.getLegendPublicToken(providerId);
        if (token == null) {
            throw new ExpiredPublicTokenException("");
        }

        try {
            String decoded = Utils.decoded(token);

            JSONObject jsonObject = new JSONObject(decoded);
            tokenExpireTime = jsonObject.getLong("exp");

        } catch (Exception e) {
            e.printStackTrace();
            throw new ExpiredPublicTokenException("");
        }

        // Milliseconds are divided by 1000 to match exp, which is in seconds.
        Long timeNow = new Date().getTime() / 1000;

        // Equality counts as expired: exp 1000 with now 1000 fails. An expired public token also
        // clears the stored public tokens and the user's token.
        if (tokenExpireTime <= timeNow) {
            invalidateUser();
            throw new ExpiredPublicTokenException("");
        }

        return token;
    }

    /**
     * Unlike getPublicToken, an expired user token invalidates nothing here; the refresh in fire()
     * replaces it.
     */
    private String getUserToken(AppUser user) throws ExpiredUserTokenException, UserNotValidException {
        if (user == null) {
            throw new UserNotValidException("");
        }

        if (user.getToken() == null) {
            throw new ExpiredUserTokenException("");
        }

        try {
            String decoded = Utils.decoded(user.getToken());

            JSONObject jsonObject = new JSONObject(decoded);
            // Decoded the same way as the public token, so an undecodable user token, or one
            // without exp, counts as expired.
            tokenExpireTime = jsonObject.getLong("exp");

        } catch (Exception e) {
            e.printStackTrace();
            throw new ExpiredUserTokenException("");
        }

        Long timeNow = new Date().getTime() / 1000;

        if (tokenExpireTime <= timeNow) {
            throw new ExpiredUserTokenException("");
        }
        return user.getToken();
    }

    /**
     * Looks the user up again instead of reusing an earlier result.
     */
    private String getUserToken() throws ExpiredUserTokenException, UserNotValidException {
        AppUser user = getLegendUser();
        return getUserToken(user);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }


    /**
     * A user without a password is reported as null, and refreshUserToken needs that password to
     * log in again.
     */
    private AppUser getLegendUser() {
        AppUser user = AppUser.getUserByProviderId(providerId);
        if (user != null && user.getPassword() != null) {
            return user;
        } else {
            return null;
        }
    }

    protected void invalidateUser() {

        // Public tokens are cleared even when no user is stored, so the next public-token lookup
        // finds none and triggers a refresh.
        Config.removeLegendPublicTokens();

        if (providerId != null && getLegendUser() != null) {

            // The user is fetched again inside the transaction, so the managed Realm object is
            // changed while the write is open.
            Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    getLegendUser().setToken(null);
                }
            });

        }

    }

    protected void removeLegendUser() {
        // Logs the provider out first, then deletes the stored user for providerId.
        LogoutManager.logout(providerId, null);
        AppUser.removeUserByProvider(providerId);
    }

    @Override
    public void didReceiveErrorResponse(VolleyError error) {

        NetworkResponse networkResponse = error.networkResponse;

        if (networkResponse != null) {
            this.getError().setHttpStatusCode(error.networkResponse.statusCode);
            // A 401 clears the stored tokens, so the fire() below finds them missing, takes the
            // refresh path and counts toward retryCount. A public request skips this retry and
            // falls through to body parsing.
            if (error.networkResponse.statusCode == 401) {
                invalidateUser();
                getError().setCode(1007);

                // retry once the stored tokens are invalidated
                if (this.accessType != kLegendAuthTypePublic) {
                    fire();
                    return;
                }
            } else if (error.networkResponse.statusCode == 400) {
                this.getError().setCode(1011);

            } else if (error.networkResponse.statusCode == 404) {

                // 404 becomes 1008, which LegendCartCountRequest reports as success with an empty
                // count.
                this.getError().setCode(1008);
            }

        }
        if (networkResponse != null) {
            if (networkResponse.data != null) {
                String errorString = new String(networkResponse.data);
                // Bodies of 1000 characters or more are still parsed but are not kept on the
                // error.
                if (errorString.length() < 1000) {
                    getError().setResponseBody(errorString);
                }
                try {
                    JSONObject errorJson = new JSONObject(errorString);


                    // getString throws on the first missing key, so later fields are skipped while
                    // earlier ones stay applied. For example, a body with code and title but no
                    // userMessage keeps the server code and title and leaves the description
                    // unchanged.
                    String code = errorJson.getString("code");
                    Utils.logB("MFRpcRequestError code", code);
                    getError().setServerSideErrorCode(code);

                    String title = errorJson.getString("title");
                    if (title != null && title.length() > 0) {
                        getError().setTitle(title);
                        Utils.logB("MFRpcRequestError title", title);
                    }

                    String userMessage = errorJson.getString("userMessage");
                    if (userMessage != null && userMessage.length() > 0) {
                        getError().setDescription(userMessage);
                        Utils.logB("MFRpcRequestError userMessage", userMessage);
                    }

                    String developerMessage = errorJson.getString("developerMessage");
                    if (developerMessage != null && developerMessage.length() > 0) {
                        Utils.logB("MFRpcRequestError developerMessage", developerMessage);
                    }

                    String requestId = errorJson.getString("requestId");
                    if (requestId != null && requestId.length() > 0) {
                        Utils.logB("MFRpcRequestError requestId", requestId);
                    }
                } catch (JSONException excetion) {
                } catch (NullPointerException excetion) {

                }
            }
        }

        Log.d("didReceiveErrorResponse", error.getClass().getName());
        // The Volley error type is consulted only when no code is set yet. A code set by a status
        // above, or by an earlier attempt on this same error object, takes precedence.
        if (getError().getCode() == 0) {
            // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be tested
            // first. A cause with this message is handled as an authentication failure and clears
            // the tokens.
            if (error instanceof NoConnectionError) {
                Throwable cause = error.getCause();
                if (cause != null && "No authentication challenges found".equalsIgnoreCase(cause.getMessage())) {
                    this.invalidateUser();
                    getError().setCode(1007);
                } else {
                    getError().setCode(1002);
                }
            } else if (error instanceof NetworkError) {
                getError().setCode(1002);
            } else if (error instanceof ServerError) {
                getError().setCode(1004);
            } else if (error instanceof AuthFailureError) {
                this.invalidateUser();
                getError().setCode(1007);
            } else if (error instanceof ParseError) {
                getError().setCode(1004);
            } else if (error instanceof TimeoutError) {
                getError().setCode(1006);
            }


        }


        // The subclasses' handleErrorResponse overrides deliver this error to the listener.
        this.handleErrorResponse(this.getError());
    }

    @Override
    public void handleSuccessResponse(JSONObject jObj) {

        // Only records an ERROR_RESPONSE document on the error object, with INVALID_LOGIN giving
        // 1007 and anything else 1004. It does not call the listener, so subclasses carry on with
        // their own parsing. A reply without responseDocType throws, and the exception is ignored.
        try {
            String eventType = jObj.getString("responseDocType");
            if (eventType.equals("ERROR_RESPONSE")) {
                if (jObj.getString("errorCode").equals("INVALID_LOGIN")) {
                    getError().setCode(1007);
                } else {
                    getError().setCode(1004);
                }
                getError().setTitle(jObj.optString("errorTitle"));
                getError().setDescription(jObj.optString("errorDescription"));
                return;
            }

        } catch (JSONException e) {
        } catch (NullPointerException e) {

        }
    }

    /**
     * Created on first use and kept for the life of the request, so every attempt and callback
     * writes to the same object.
     */
    public MFResponseError getError() {
        if (error == null) {
            error = new MFResponseError();
        }
        return error;
    }

    private void refreshUserToken() {
        // The login request gets this request's providerId and, when a stored user exists, its
        // username and password.
        LegendLoginApi legendLoginApi = new LegendLoginApi(Config.getInstance().getLegendAccessTokenUrl(), new Listener<AppUser>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, AppUser user) {
                KinesisEventLog log = new KinesisEventLog();
                log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_REFRESH_TOKEN_SUCCESS.getValue());
                log.addHeaderParam("sourceId", null);
                log.addApiParam("url", request.getUrl());
                log.addApiParam("duration", request.getExecutionTime());
                log.addApiParam("url", request.getUrl());
                log.addApiParam("success", true);
                log.addApiParam("httpStatus", 200);
                log.save();
                log.submit();
                AppUser userFromDB = getLegendUser();
                if (userFromDB != null) {
                    // copyFromRealm returns an unmanaged copy that can be changed outside a
                    // transaction, and save() is then called on that copy.
                    AppUser userCopy = Realm.getDefaultInstance().copyFromRealm(userFromDB);
                    userCopy.setToken(user.getToken());
                    userCopy.save();
                }

                // Re-fires this request so getUserToken reads the new token; retryCount bounds how
                // often this loop can run.
                fire();
                return;
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                KinesisEventLog log = new KinesisEventLog();
                log.setApiError(error);
                log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_REFRESH_TOKEN_FAILURE.getValue());
                log.addHeaderParam("sourceId", null);
                log.addApiParam("duration", request.getExecutionTime());
                log.addApiParam("url", request.getUrl());
                log.save();
                log.submit();

                // Copies the login failure onto this request's error and reports it as this
                // request's own failure, without going through handleErrorResponse.
                getError().setCode(error.getCode());
                getError().setTitle(error.getTitle());
                getError().setDescription(error.getDescription());
                listener.onErrorResponse(LegendBaseRequest.this, LegendBaseRequest.this.getError());
            }
        });

        AppUser user = getLegendUser();
        if (user != null) {
            legendLoginApi.addParam("username", user.getUserName());
            legendLoginApi.addParam("password", user.getPassword());
        }
        legendLoginApi.providerId = providerId;
        legendLoginApi.fire();
    }

    private void refreshPublicToken() {
        GetPublicToken publicTokenApi;
        publicTokenApi = new GetPublicToken(Config.getInstance().getLegendAccessTokenUrl(), new Listener<GetPublicToken>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, GetPublicToken data) {
                KinesisEventLog log = new KinesisEventLog();
                log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_PUBLIC_API_SUCCESS.getValue());
                log.addHeaderParam("sourceId", null);
                log.addApiParam("url", request.getUrl());
                log.addApiParam("duration", request.getExecutionTime());
                log.addApiParam("url", request.getUrl());
                log.addApiParam("success", true);
                log.addApiParam("httpStatus", 200);
                log.save();
                log.submit();
                // Re-fires this request; fire() looks the public token up in Config again.
                fire();
                return;
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                KinesisEventLog log = new KinesisEventLog();
                log.setApiError(error);
                log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_PUBLIC_API_FAILURE.getValue());
                log.addHeaderParam("sourceId", null);
                log.addApiParam("duration", request.getExecutionTime());
                log.addApiParam("url", request.getUrl());
                log.save();
                log.submit();

                // Copies the token failure onto this request's error and reports it straight to
                // the listener.
                getError().setCode(error.getCode());
                getError().setTitle(error.getTitle());
                getError().setDescription(error.getDescription());
                listener.onErrorResponse(LegendBaseRequest.this, LegendBaseRequest.this.getError());

            }
        });
        publicTokenApi.providerId = providerId;
        publicTokenApi.fire();

    }

    private void triggerServerLog(MFResponseFactory.GSResponseError error) {
    }
}
