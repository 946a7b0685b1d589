package com.albelix.checkin.api;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.nio.charset.StandardCharsets;

/**
 * A call of the check-in partner's (InterFit's) servlet at the module's base URL: the params,
 * servletAction among them, go as a form POST; the answer is JSON. A refused login or session
 * (HTTP 401) is error 1007, an unknown item (404) 1008; the HTTP status is kept on the error.
 */
abstract class InterFitRequest extends MFRpcRequest {

    InterFitRequest(String baseUrl, Listener listener) {
        super(baseUrl, listener);
        // The servlet is the base URL itself; the servletAction param chooses the action, not the
        // path.
        setUrl(baseUrl);
        setRequestMethod(MFRPCMethod.POST);
        // Params go form-encoded; only the answer is JSON.
        requestContentType = MFRpcRequestContentType.xWwwFormUrlencoded;
    }

    @Override
    public void didReceiveErrorResponse(VolleyError volleyError) {
        MFResponseError error = new MFResponseError();
        // Timeouts and failed connections carry no networkResponse, so they are told apart by
        // their error type below.
        NetworkResponse response = volleyError == null ? null : volleyError.networkResponse;
        if (response != null) {
            error.setHttpStatusCode(response.statusCode);
            if (response.data != null) {
                // The body is kept as UTF-8 text beside the status for whoever handles the error.
                error.setResponseBody(new String(response.data, StandardCharsets.UTF_8));
            }
            // 403 is treated like 401: both mean the session or login was refused. LoginApi
            // replaces these texts with its login-failed ones.
            if (response.statusCode == 401 || response.statusCode == 403) {
                error.setCode(MFResponseError.AUTHENTICATION_ERROR);
                error.setTitle(R.string.interfit_session_expired_title);
                error.setDescription(R.string.interfit_session_expired_message);
            } else if (response.statusCode == 404) {
                error.setCode(MFResponseError.API_404);
            } else {
                error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
            }
        } else if (volleyError instanceof TimeoutError) {
            error.setCode(MFResponseError.MF_REQUEST_TIME_OUT);
        } else if (volleyError instanceof NetworkError) {
            error.setCode(MFResponseError.MF_REQUEST_NO_NETWORK);
        } else {
            // not JSON, or no answer at all
            error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
        }
        // Every branch ends here, so subclass overrides such as LoginApi's see each error.
        handleErrorResponse(error);
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    /** Unused: MFResponseError fills its own texts from its code. */
    @Override
    public String getErrorTitleFor(int errorCode) {
        return null;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return null;
    }
}
