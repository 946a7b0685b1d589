/*
 * Adds the parameters and headers that every call to this backend carries, and turns Volley
 * failures into an MFResponseError code. The parent's send path calls willSendRequest before it
 * builds the URL or body, so what is added here ends up in the query string or JSON body. On
 * failure, didReceiveErrorResponse fills the lazily created error object and then hands it to the
 * subclass through handleErrorResponse.
 */
package com.albelix.rpc;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.utils.MFResponseFactory;

import java.util.Locale;

abstract public class MFBaseRequest extends MFRpcRequest {

    /**
     * Created on first use by getError and reused afterwards, so one request instance keeps a
     * single error object; a code set earlier stays unless a later branch overwrites it.
     */
    private MFResponseError error = null;

    /**
     * Adapter given to response parsing code: success forwards null and failure forwards the
     * parsed error object, both to triggerServerLog.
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

    public MFBaseRequest(String uri, Listener listener) {

        super(uri, listener);

    }

    @Override
    public void fire() {
        super.fire();
    }


    @Override
    public void willSendRequest() {
        // The parent hook runs first; because addParam writes into a JSONObject, a name added here
        // replaces any value a parent or earlier call stored under the same name.
        super.willSendRequest();
        addParam("c", Config.getInstance().getDefaultClubId());
        addParam("locale", Locale.getDefault().toString());
        addParam("uid", Config.getUUID());
        addParam("app", Config.getAppIdentifier());
        addParam("appId", Config.getAppId());
        addParam("appid", Config.getAppId());
        addParam("appInstallationId", Config.getInstance().getAppInstallationId());
        addParam("appver", App.instance().getVersionCode());


        // The Authorization and appversion headers go out only when a bearer value is configured;
        // with null, the request is sent without either header.
        String MFSqHeader = Config.getInstance().getMFSqHeader();
        if (MFSqHeader != null) {
            addHeader("Authorization", "Bearer " + MFSqHeader);
            addHeader("appversion", App.instance().getVersion());
        }
    }


    @Override
    public void didReceiveErrorResponse(final VolleyError volleyError) {
        // The 404 check comes first, so the status wins over the error's type: a ServerError
        // carrying status 404 gets API_404 rather than MF_RESPONSE_UNKNOWN_ERROR. A type that no
        // branch matches sets no code.
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 404) {
            getError().setCode(MFResponseError.API_404);
        } else if (volleyError instanceof ServerError)
            getError().setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
        else if (volleyError instanceof com.android.volley.AuthFailureError)
            getError().setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
        else if (volleyError instanceof ParseError)
            getError().setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
        else if (volleyError instanceof com.android.volley.NoConnectionError) {
            // NoConnectionError must be tested before NetworkError, which it extends in Volley.
            // The SSL case is told apart only by the message text, and a null message falls
            // through to MF_REQUEST_NO_NETWORK.
            String msg = ((NoConnectionError) volleyError).getMessage();
            if (msg != null && (msg.contains("SSLProtocolException") || msg.contains("SSLHandshakeException"))) {
                getError().setCode(MFResponseError.SSL_HANDSHAKE_EXCEPTION);
            } else {
                getError().setCode(MFResponseError.MF_REQUEST_NO_NETWORK);
            }
        } else if (volleyError instanceof NetworkError) {
            getError().setCode(MFResponseError.MF_REQUEST_NO_NETWORK);
        } else if (volleyError instanceof com.android.volley.TimeoutError) {
            getError().setCode(MFResponseError.MF_REQUEST_TIME_OUT);
        }
        handleErrorResponse(this.error);
    }

    /**
     * The first call creates an error with code MF_ERROR_CODE_NULL; later calls return that same
     * instance.
     */
    public MFResponseError getError() {
        if (this.error == null) {
            this.error = new MFResponseError();
        }
        return this.error;
    }

    private void triggerServerLog(MFResponseFactory.GSResponseError errorObject) {
    }
}
