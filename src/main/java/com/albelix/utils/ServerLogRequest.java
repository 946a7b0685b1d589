/*
 * Sends an app event to the logEvent endpoint on the active host, with the device UUID, app id and
 * default club id added in willSendRequest after the base class's own preparation. EventType gives
 * each event a fixed integer code and maps codes back to constants. Responses are ignored on both
 * success and failure.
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

import org.json.JSONObject;

/**
 * Request to track various events against the server.
 */
public class ServerLogRequest extends MFBaseRequest {

    public enum EventType {
        MODULE_OPEN(1),
        CLUB_SEARCH(2),
        BEACON_ENTER(3),
        BEACON_EXIT(4),
        NEWS_ARTICLE_VIEW(5),
        INFO_ARTICLE_VIEW(6),
        SHARE(7),
        CODE_SCAN(8),
        INTRATECH_CHECKIN_FAILURE(9);

        private final int value;

        private EventType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any code without a match, such as 42, yields
         * MODULE_OPEN rather than null.
         */
        public static EventType fromInt(int type) {
            for (EventType eType : EventType.values()) {
                if (eType.getValue() == type) {
                    return eType;
                }

            }
            return MODULE_OPEN;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The host is read from Preferences at construction, so the endpoint follows whichever host is
     * active at that moment.
     */
    public ServerLogRequest(MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = Preferences.getActiveHost(App.instance()) + "/logEvent/logAppEventV2";
    }

    /**
     * Takes the URI as given, without the host prefix the other constructor adds.
     */
    public ServerLogRequest(String uri, MFRpcRequest.Listener listener) {
        super(uri, listener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        addParam("deviceId", new DeviceUuidFactory(App.instance()).getDeviceUuid().toString());
        addParam("app", Config.getAppId());
        addParam("clubId", Config.getInstance().getDefaultClubId());
    }

    /**
     * Both response handlers are empty, so this class takes no action on any reply.
     */
    @Override
    public void handleSuccessResponse(JSONObject response) {
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
    }

    /**
     * The same title and message are returned for every error code.
     */
    @Override
    public String getErrorTitleFor(int paramInt) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorMessageFor(int paramInt) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
