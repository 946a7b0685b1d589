/*
 * Sends the waiting-list POST for one session and reads the reservation's "identifier" from the
 * answer into id. If the identifier is missing, the request reports error 1004 with the generic
 * add-to-waitlist texts instead of success. handleErrorResponse fills in any missing title or
 * description before passing the error on to the listener.
 */
package com.albelix.legend.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the member on the waiting list of a full session: POST /sessions/{id}/waitinglist, the
 * counterpart of LegendRemoveFromWaitListRequest. id is the waiting-list reservation it answers
 * with.
 */
public class AddToWaitingList extends LegendBaseRequest {

    /**
     * Null until a successful answer names the reservation.
     */
    public String id;

    public AddToWaitingList(String baseUrl, String sessionId, MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/sessions/" + sessionId + "/waitinglist";
        this.rootKey = null;
        setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        try {
            // getString throws when the key is absent, leaving id null.
            id = response.getString("identifier");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Treats a missing identifier as a failed request, not as success.
        if (id == null) {
            getError().setCode(1004);
            getError().setTitle(getErrorTitleFor(1004));
            getError().setDescription(getErrorMessageFor(1004));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Server errors without both texts get the generic pair for every code.
        if (!error.hasErrorTitle() || !error.hasErrorDescription()) {
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_add_to_waitlist_unknown_error_title);
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_add_to_waitlist_unknown_error_message);
    }
}
