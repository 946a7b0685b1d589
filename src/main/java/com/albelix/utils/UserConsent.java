/*
 * Posts whether the user consents to notifications to the subscription endpoint on the active
 * host, identified by app id, installation id and device UUID. The consent value is read from
 * Config when the request is built, and the outcome updates Config's dirty flag: cleared on
 * success, set on failure.
 */
package com.albelix.utils;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.network.DeviceUuidFactory;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To register a user's consent status with respect to push notifications.
 */
public class UserConsent extends MFBaseRequest {
    public UserConsent(MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = Preferences.getActiveHost(App.instance()) + "/AppInstallation/addSubscription";
        // 1 = POST
        this.setRequestMethod(1);

        // All params are fixed at construction, so a consent change made afterwards is not carried
        // by this request.
        addParam("appid", Config.getAppId());
        DeviceUuidFactory mUuidFactory = new DeviceUuidFactory(App.instance());
        addParam("appInstallationId", Config.getInstance().getAppInstallationId());
        addParam("uid", mUuidFactory.getDeviceUuid().toString());
        // The stored consent flag is sent as a boolean subscribed param.
        if (Config.getInstance().getNotificationUserConsent()) {
            addParam("subscribed", true);
        } else {
            addParam("subscribed", false);
        }
    }

    /**
     * This constructor adds no params and does not call setRequestMethod, so the base class's
     * default method applies.
     */
    public UserConsent(String uri, MFRpcRequest.Listener listener) {
        super(uri, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        try {
            // The data value is read and discarded; a missing data key is caught, so any success
            // response clears the dirty flag.
            response.getString("data");
        } catch (JSONException e) {
        }
        Config.getInstance().setUserConsentDirty(false);
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Leaves consent marked dirty, recording that the server may not hold the current choice.
        Config.getInstance().setUserConsentDirty(true);
    }

    @Override
    public String getErrorMessageFor(int paramInt) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int paramInt) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

}
