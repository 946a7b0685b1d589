/*
 * Registers or updates this device with the push registration endpoint on the active host, sending
 * locale, app and device details, the listed clubs, the default club, push scope, push token and
 * notification switches, all gathered in the constructor. When the response reports success, the
 * returned installation id is stored in Config; the listener is then called with the request
 * itself.
 */
package com.albelix.utils;

import android.os.Build;

import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.fcm.MFInstanceIDListenerService;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.network.DeviceUuidFactory;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * To register/update a user and device info with the server.
 */
public class UserModal extends MFBaseRequest {
    public UserModal(MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = Preferences.getActiveHost(App.instance()) + "/push/register.php";

        addParam("loc", Locale.getDefault().toString());
        addParam("task", "registerAndroid");
        addParam("appid", Config.getAppId());
        addParam("appname", App.instance().getAppName());
        addParam("appver", App.instance().getVersion());
        DeviceUuidFactory mUuidFactory = new DeviceUuidFactory(App.instance());
        // The same device UUID is sent as both id and uid.
        addParam("id", mUuidFactory.getDeviceUuid().toString());
        addParam("uid", mUuidFactory.getDeviceUuid().toString());
        addParam("devname", "");
        addParam("devmodel", Build.MODEL);
        addParam("devver", Build.VERSION.RELEASE);
        addParam("gcmSupported", "true");

        // Any exception while collecting club ids leaves clubsonlist as an empty string rather
        // than aborting construction.
        String clubsOnList = "";
        try {
            clubsOnList = Club.getAllIdsAsString();
        } catch (Exception e) {
        }

        addParam("clubsonlist", clubsOnList);

        int defID = Config.getInstance().getDefaultClubId();
        // -1 means no default club and is sent as an empty string; a default of 12 is sent as
        // "12".
        String defaultClubId = defID != -1 ? Integer.toString(defID) : "";

        addParam("defclub", defaultClubId);

        String currentScope = Preferences.getPushScope(App.instance());

        // Only these two scopes add pushscope and clubssubscribed; any other stored value sends
        // neither. defaultClubOnly subscribes only the default club, which may be empty, and
        // allClubs subscribes the whole club list.
        if (currentScope.equals("defaultClubOnly")) {
            addParam("pushscope", "defaultClubOnly");
            addParam("clubssubscribed", defaultClubId);

        } else if (currentScope.equals("allClubs")) {
            addParam("pushscope", "allClubs");
            addParam("clubssubscribed", clubsOnList);
        }
        addParam("devtoken", MFInstanceIDListenerService.getPushRegistrationId());
        // Badge stays disabled and pushsupported stays yes either way; only alert and sound follow
        // NotificationUtils.isNotificationEnabled.
        if (NotificationUtils.isNotificationEnabled()) {
            addParam("pushalert", "enabled");
            addParam("pushbadge", "disabled");
            addParam("pushsound", "enabled");
            addParam("pushsupported", "yes");
        } else {
            addParam("pushalert", "disabled");
            addParam("pushbadge", "disabled");
            addParam("pushsound", "disabled");
            addParam("pushsupported", "yes");
        }
    }


    /**
     * Builds a request with none of the registration params added.
     */
    public UserModal(String uri, MFRpcRequest.Listener listener) {
        super(uri, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // Nothing is stored unless success is true and appInstallationId parses as an int; a
        // JSONException from either read skips the store.
        int appInstallationId = 0;
        try {
            if (response.getBoolean("success")) {
                appInstallationId = response.getInt("appInstallationId");
                Config.getInstance().setAppInstallationId(Integer.toString(appInstallationId));
            }

        } catch (JSONException e) {
        }
        // The listener hears of success even when the body reported failure, and the request
        // itself is passed as the result object.
        if (this.listener != null) {
            this.listener.onSuccessResponse(this, this);
        }
    }

    /**
     * Errors are not handled here, so the stored installation id keeps its previous value.
     */
    @Override
    public void handleErrorResponse(MFResponseError error) {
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
