/*
 * Sends an activity log event to the active host's gslog endpoint, tagged with the event type name
 * and the app id. Replies, whether success or error, reach empty handlers, and the error texts are
 * empty strings. Every parameter passes through the addParam override. That override rewrites an
 * rURL value so its pw query parameter reads XXXXXX before the URL is stored.
 */
package com.albelix.gsClass.api;

import android.net.Uri;

import com.android.volley.VolleyError;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.GSErrorLog;

import java.util.Set;

import org.json.JSONObject;

public class GSLogApi extends MFBaseRequest {

    /**
     * The host comes from Preferences rather than the GS API setting. The parameters added here
     * also go through the overridden addParam.
     */
    public GSLogApi(MFRpcRequest.Listener requestListener, GSErrorLog.GSActivityLogTypes logType) {
        super(null, requestListener);
        uri = Preferences.getActiveHost(App.instance()) + "/events/gslog.php";
        addParam("evtType", logType.name());
        addParam("appid", Config.getAppId());
    }

    public GSLogApi(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void didReceiveErrorResponse(VolleyError error) {
        super.didReceiveErrorResponse(error);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {

    }

    @Override
    public void handleErrorResponse(MFResponseError error) {

    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return "";
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return "";
    }

    @Override
    public void addParam(String name, String value) {
        // Mask the password in a logged URL
        if (name.equals("rURL")) {
            super.addParam(name, updateQueryParameter(value, "pw", "XXXXXX"));
        } else {
            super.addParam(name, value);
        }
    }

    /**
     * Rebuilds the query with the same names and puts newValue in place of the matching one, so
     * path?user=a&pw=abc becomes path?user=a&pw=XXXXXX. The names come from a set and
     * getQueryParameter returns the first value, so a repeated name such as pw=1&pw=2 collapses to
     * a single entry.
     */
    public String updateQueryParameter(String originalUrl, String parameterToUpdate, String newValue) {
        try {
            Uri uri = Uri.parse(originalUrl);
            Set<String> queryParamNames = uri.getQueryParameterNames();

            // Create a new Uri.Builder to build the updated URL
            android.net.Uri.Builder builder = uri.buildUpon().clearQuery();

            // Append existing query parameters to the builder
            for (String paramName : queryParamNames) {
                if (paramName.equals(parameterToUpdate)) {
                    builder.appendQueryParameter(paramName, newValue);
                } else {
                    builder.appendQueryParameter(paramName, uri.getQueryParameter(paramName));
                }
            }

            // Build and return the updated URL
            return builder.build().toString();
        } catch (Exception exception) {
            exception.printStackTrace();
            return originalUrl; // Return the original URL in case of an exception
        }
    }
}
