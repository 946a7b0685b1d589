/*
 * Shared base for the API requests in this package. It adds a locale parameter before sending, and
 * it turns transport failures and failed JSON responses into one MFResponseError that is created
 * on first use. That error is then handed to handleErrorResponse. Subclasses set uri and the
 * credential mode, and call super.handleSuccessResponse first. They then treat a non-zero error
 * code as failure and read their own fields from the same JSON. Both the success and error paths
 * write into that single error object, so values set earlier, such as the status code or a server
 * title, stay visible to later steps.
 */
package com.albelix.blClass.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.MFResponseFactory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BLBaseRequest extends MFRpcRequest {

    // This class is an abstract class which is being extended by other api based classes

    public static final int AUTHENTICATION_NOT_REQUIRED = 0;
    public static final int AUTHENTICATION_REQUIRED = 1;
    public static final int AUTHENTICATION_REQUIRED_IF_AVAILABLE = 2;

    protected Module module;
    protected int isRequiredCredentials = AUTHENTICATION_NOT_REQUIRED;
    /**
     * Read by subclasses that rebuild uri in willSendRequest, so it must be set before the request
     * is sent.
     */
    protected String baseUrl;
    private MFResponseError error;

    public BLBaseRequest(String url, Listener listener) {
        super(url, listener);
    }

    @Override
    public void fire() {
        super.fire();
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        // Locale.toString gives a form such as "en_US"; it is added after the parent's own
        // preparation.
        addParam("locale", Locale.getDefault().toString());
    }

    @Override
    public void didReceiveErrorResponse(VolleyError volleyError) {

        NetworkResponse networkResponse = volleyError.networkResponse;
        if (networkResponse != null) {
            // Recorded whenever a response exists, even if the body is empty or not JSON.
            getError().setHttpStatusCode(volleyError.networkResponse.statusCode);
        }

        if (networkResponse != null && networkResponse.data != null) {
            String jsonError = new String(networkResponse.data);
            try {
                JSONObject jsonObject = new JSONObject(jsonError);

                // getString throws when a key is missing, so a body without ErrorCode also skips
                // the title and description; the empty catches keep whatever was filled in so far.
                String serverSideErrorCode = jsonObject.getString("ErrorCode");
                getError().setServerSideErrorCode(serverSideErrorCode);

                String errorTitle = jsonObject.getString("ErrorTitle");
                if (errorTitle != null && errorTitle.length() > 0) {
                    getError().setTitle(errorTitle);
                }
                String errorDescription = jsonObject.getString("ErrorDescription");

                if (errorDescription != null && errorDescription.length() > 0) {
                    getError().setDescription(errorDescription);
                }


            } catch (JSONException e) {
            } catch (NullPointerException e) {
            }
        }

        // NoConnectionError extends Volley's NetworkError, so it must be tested before the
        // NetworkError branch or it would always map to 1002.
        if (volleyError instanceof NoConnectionError) {
            // This message on the cause is treated as an auth failure (1007). A null cause or null
            // message maps to 1002.
            if (volleyError.getCause() != null && "No authentication challenges found".equalsIgnoreCase(volleyError.getCause().getMessage())) {
                getError().setCode(1007);
            } else
                getError().setCode(1002);
        } else if (volleyError instanceof NetworkError) {
            getError().setCode(1002);
        } else if (volleyError instanceof ServerError) {
            getError().setCode(1004);
        } else if (volleyError instanceof AuthFailureError) {
            // These fixed strings overwrite any title or description read from the body above.
            getError().setCode(1007);
            getError().setTitle(App.instance().getString(R.string.bl_unauthorised_request_title));
            getError().setDescription(App.instance().getString(R.string.bl_unauthorised_request_description));
        } else if (volleyError instanceof ParseError) {
            getError().setCode(1004);
        } else if (volleyError instanceof TimeoutError) {
            getError().setCode(1006);
        }
        handleErrorResponse(getError());
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        try {
            // Only flags failure and never notifies the listener; a missing "Success" key throws
            // and leaves the code untouched. Example:
            // {"Success":false,"ErrorCode":"INVALID_LOGIN"} sets 1007, any other ErrorCode gives
            // 1004, and absent titles become empty strings through optString.
            if (!jsonObject.getBoolean("Success")) {
                String serverSideErrorCode = jsonObject.getString("ErrorCode");
                getError().setServerSideErrorCode(serverSideErrorCode);
                if (serverSideErrorCode.equals("INVALID_LOGIN")) {
                    getError().setCode(1007);
                }
                else {
                    getError().setCode(1004);
                }
                getError().setTitle(jsonObject.optString("ErrorTitle"));
                getError().setDescription(jsonObject.optString("ErrorDescription"));
            }
        } catch (JSONException e) {
        } catch (NullPointerException e) {
        }
    }

    private void triggerServerLog(MFResponseFactory.GSResponseError error) {
    }

    /**
     * Both callbacks forward to triggerServerLog; the success callback passes null in place of an
     * error.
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

    /**
     * Created once and reused, so every call during one request returns the same object.
     */
    public MFResponseError getError() {
        if(error == null) {
            error = new MFResponseError();
        }
        return error;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
