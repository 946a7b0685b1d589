/*
 * Registers this app installation with the SL API by POSTing to "appInstallations".
 * willSendRequest adds app, device, platform, version and account to the body. A response without
 * error and with an "id" has that id stored through Config.setSLAppInstallationId, where
 * AppSyncDataProvider reads it; anything else goes to the listener's error callback.
 */
package com.albelix.personalComm.api;

import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.network.DeviceUuidFactory;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Registers this installation of the app with the SL API and keeps the id it gets back.
 */
public class AppInstallationApi extends SLApiClient {

    public AppInstallationApi(ResultListener listener) {
        super(listener);
        // Set here so every request from this client is a POST.
        httpMethodName = "POST";
    }

    @Override
    public String getPath() {
        return "appInstallations";
    }

    @Override
    public void willSendRequest() {
        // Parameters are added after the base class prepares the request, just before it is sent.
        super.willSendRequest();
        addBodyParam("appId", Config.getAppId());
        // The device id comes from DeviceUuidFactory, sent as its UUID text.
        addBodyParam("deviceId", new DeviceUuidFactory(App.instance()).getDeviceUuid().toString());
        addBodyParam("platform", "android");
        addBodyParam("appVersion", App.instance().getVersion());
        addBodyParam("accountId", Config.getCurrentAccountId());
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // The base handler may set an error code on getError() before the id is read.
        super.handleSuccessResponse(response);
        String id = response.optString("id", null);
        // A set error code or a missing "id" both end in the error callback, and nothing is
        // stored.
        if (getError().getCode() != 0 || id == null) {
            handleErrorResponse(getError());
            return;
        }
        // Stored before the listener runs, so the listener can already read it back from Config.
        Config.setSLAppInstallationId(id);
        if (listener != null) {
            listener.onSuccessResponse(this, id);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }
}
