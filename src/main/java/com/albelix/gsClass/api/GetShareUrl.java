/*
 * Asks the active host to create a deep link, at either the fixed createDeepLink path or a path
 * given by the caller, and passes the listener a DeepLinkInfo built from the reply. A reply counts
 * as usable only when it has a url key and DeepLinkInfo is built without throwing. Otherwise the
 * shared error gets the deep-link-failed title and description and goes to the error callback.
 */
package com.albelix.gsClass.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.splash.DeepLinkInfo;

import org.json.JSONObject;

public class GetShareUrl extends MFBaseRequest {

    public GetShareUrl(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Preferences.getActiveHost(App.instance()) + "/Gladstone/createDeepLink/";
    }

    /**
     * The first argument is a path appended to the host, not a provider id; both constructors pass
     * null as the provider id to the base.
     */
    public GetShareUrl(String path, MFRpcRequest.Listener responseListener) {
        super(null, responseListener);
        uri = Preferences.getActiveHost(App.instance()) + path;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        boolean parseError = false;
        DeepLinkInfo deepLinkInfo = null;
        try {
            String url = response.getString("url");
            if (url != null) {
                parseError = false;
                deepLinkInfo = new DeepLinkInfo((response));
            }
        } catch (Exception e) {
            parseError = true;
        }

        if (parseError || deepLinkInfo == null) {
            getError().setTitle(App.instance().getResources().getString(R.string.create_deep_link_failed_title));
            getError().setDescription(App.instance().getResources().getString(R.string.create_deep_link_failed_message));

            handleErrorResponse(getError());
        } else {
            listener.onSuccessResponse(this, deepLinkInfo);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            // Sends the request's own error rather than the argument; when called from
            // handleSuccessResponse here, the two are the same object.
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {

        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
