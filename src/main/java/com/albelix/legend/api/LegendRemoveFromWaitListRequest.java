/*
 * Takes a reservation off a session's waiting list, addressing it by session id and reservation id
 * in the path. Any success response is reported with the request itself, and errors are forwarded
 * unchanged to the listener.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class LegendRemoveFromWaitListRequest extends LegendBaseRequest {

    public ArrayList<LegendScheduleItem> list = new ArrayList<>();

    public LegendRemoveFromWaitListRequest(MFRpcRequest.Listener listener) {
        super(null, listener);
    }

    public LegendRemoveFromWaitListRequest(String baseUrl,
                                           String scheduledItemId,
                                           String reservationId,
                                           Listener listener) {
        super(null, listener);
        // The session id comes first, then the reservation id; for example, "S5" and "R9" give
        // baseUrl + "/sessions/S5/waitinglist/R9".
        this.url = baseUrl + "/sessions/" + scheduledItemId + "/waitinglist/" + reservationId;
        this.setRequestMethod(3);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // Nothing is parsed from the body, so callers learn only that the call succeeded.
        super.handleSuccessResponse(response);

        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError responseError) {

        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }
    }

    /**
     * The code is ignored, and the generic remove-from-waitlist message and title are always
     * returned.
     */
    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_remove_from_waitlist_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_remove_from_waitlist_unknown_error_title);
    }
}
