/*
 * Turns Volley request outcomes into one shared MFResponseError for booking API calls, built on
 * SLApiClient. Before each send it adds the device locale as a body parameter.
 * didReceiveErrorResponse fills the error from the HTTP status, the JSON error body and then the
 * Volley error type, and always ends by handing the error to handleErrorResponse.
 * handleSuccessResponse only fills that same error when the response carries "Success": false, and
 * notifies no one, so subclasses call it first and then decide what to report. The error is
 * created lazily on first access and lives as long as the request object.
 */
package com.albelix.mfClass.api;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.albelix.aws.SLApiClient;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.utils.MFResponseFactory;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base request.
 * Implements callback to functions: didReceiveErrorResponse and handleSuccessResponse
 * Specific request decides how to handle these each way as per the requirement.
 * */

public abstract class MFBookingBaseRequest extends SLApiClient{
    public static final int AUTHENTICATION_REQUIRED = 1;
    public static final int AUTHENTICATION_REQUIRED_IF_AVAILABLE = 2;
    public static final int AUTHENTICATION_NOT_REQUIRED = 0;

    protected com.albelix.module.Module module;
    protected String baseUrl;
    /**
     * Reached only through getError(), so every step writes into the same instance and values set
     * earlier (such as the HTTP status) survive later steps.
     */
    private MFResponseError error;
    protected int isRequiredCredentials = AUTHENTICATION_NOT_REQUIRED;


    /**
     * constructor
     * @param listener is used to pass error or success to the caller.
     *                 Caller can use it as per requirement.
     * */
    public MFBookingBaseRequest(ResultListener listener){
        super(listener);
    }

    public void willSendRequest() {
        super.willSendRequest();
        // Locale.toString() gives language and region joined by an underscore, for example
        // "en_US".
        addBodyParam("locale", Locale.getDefault().toString());
    }

    @Override
    public void fire() {
        super.fire();
    }

    public void didReceiveErrorResponse(VolleyError volleyError) {
        // Status mapping: 401 becomes 1007, 400 becomes 1011 and 404 becomes 1008. Other statuses
        // keep only the HTTP status here, and the error type checks below can still overwrite the
        // code.
        if(volleyError.networkResponse != null) {
            getError().setHttpStatusCode(volleyError.networkResponse.statusCode);
            if (volleyError.networkResponse.statusCode == 401) {
                //401 from server is equivalent to UNAUTHORIZED_ERROR authentication error by server here.
                getError().setCode(1007);
            } else if (volleyError.networkResponse.statusCode == 400) {
                getError().setCode(1011);
            } else if (volleyError.networkResponse.statusCode == 404) {
                getError().setCode(1008);
            }
        }

        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

            // Decoded with the platform default charset.
            String responseBody = new String(volleyError.networkResponse.data );
            try {

                JSONObject errorData = new JSONObject(responseBody);

                // getString throws when a key is missing. A body without "statusCode" therefore
                // skips title and description as well, and that exception is swallowed.
                String statusCode = errorData.getString("statusCode");

                this.getError().setServerSideErrorCode(statusCode);

                String title = errorData.getString("code");
                // Only non-empty server values replace whatever title or description is already
                // set.
                if (title != null && title.length() > 0) {
                    getError().setTitle(title);
                }

                String description = errorData.getString("message");
                if (description != null && description.length() > 0) {
                    getError().setDescription(description);
                }



            } catch (JSONException | NullPointerException e) {
                // Not a valid JSON
            }
        }


        // Runs after the status mapping and overrides its code; a 404 delivered as a ServerError
        // ends as 1004, not 1008. In Volley NoConnectionError is a subclass of NetworkError, so it
        // must be tested first to pick out the auth case.
        if (volleyError instanceof NoConnectionError) {
            // A NoConnectionError without a cause or message is treated as a network error.
            if(volleyError.getCause() != null
                    && "No authentication challenges found".equalsIgnoreCase(volleyError.getCause().getMessage()))
                //this is auth error,not a network error
                getError().setCode(1007);

            else
                getError().setCode(1002);
        } else if (volleyError instanceof NetworkError) {
            getError().setCode(1002);
        } else if (volleyError instanceof ServerError) {
            getError().setCode(1004);
        } else if (volleyError instanceof AuthFailureError) {
            getError().setCode(1007);

            // Replaces any title and description parsed from the response body.
            getError().setTitle(App.instance().getString(R.string.bl_unauthorised_request_title));
            getError().setDescription(App.instance().getString(R.string.bl_unauthorised_request_description));
        } else if (volleyError instanceof ParseError) {
            getError().setCode(1004);
        } else if (volleyError instanceof TimeoutError) {
            getError().setCode(1006);
        }

        handleErrorResponse(this.getError());

    }

    public void handleSuccessResponse(JSONObject response) {

        try {
            // getBoolean throws when "Success" is absent; the exception is swallowed and nothing
            // is set, so bodies without that flag pass through untouched.
            boolean isSuccess = response.getBoolean("Success");
            if (!isSuccess) {
                String errorCode = response.getString("ErrorCode");
                this.getError().setServerSideErrorCode(errorCode);
                // "INVALID_LOGIN" maps to 1007; any other server code maps to 1004.
                if (errorCode.equals("INVALID_LOGIN")) {
                    getError().setCode(1007);
                } else {
                    getError().setCode(1004);
                }

                // optString yields an empty string when the key is absent, so the title can be set
                // to "".
                String title = response.optString("ErrorTitle");
                getError().setTitle(title);


                String description = response.optString("ErrorDescription");
                getError().setDescription(description);
            }
        } catch (JSONException | NullPointerException e) {

        }
    }

    @Override
    public MFResponseError getError() {
        if (error == null) {
            error = new MFResponseError();
        }
        return error;
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    private void triggerServerLog(MFResponseFactory.GSResponseError error){

    }
    /**
     * A successful response passes null, so triggerServerLog receives an error object only for
     * failures.
     */
    public MFResponseFactory.GSResponseServerLog serverLogCallback = new MFResponseFactory.GSResponseServerLog() {
        // log data
        @Override
        public void logSuccessResponse(){
            triggerServerLog(null);
        }
        @Override
        public void logErrorResponse(MFResponseFactory.GSResponseError error){
            triggerServerLog(error);
        }
    };


}
