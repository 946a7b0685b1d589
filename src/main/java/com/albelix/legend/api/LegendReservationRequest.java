/*
 * Books a reservation on a session by sending to that session's reservations path. A success
 * response must carry an "identifier", which is stored in reservationId before the listener is
 * told. Without it, the request reports code 1004 through handleErrorResponse. handleErrorResponse
 * also fills in the generic reservation-failed text whenever an error lacks a title or a
 * description.
 */
package com.albelix.legend.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendReservationRequest extends LegendBaseRequest {

    /**
     * Set from the response "identifier". Read it only after onSuccessResponse, because a failed
     * parse leaves it null or at its earlier value.
     */
    public String reservationId;

    public LegendReservationRequest(MFRpcRequest.Listener listener) {
        super(null, listener);
    }

    public LegendReservationRequest(String baseUrl, String sessionIdentifier, Listener listener) {
        super(null, listener);
        // For example, session "X3" gives baseUrl + "/sessions/X3/reservations".
        this.uri = baseUrl + "/sessions/" + sessionIdentifier + "/reservations";
        this.rootKey = null;
        this.setRequestMethod(1);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        boolean success = false;

        try {
            // Assigned straight to the field, so the listener can read the id from the request it
            // is handed.
            reservationId = response.getString("identifier");

            if (null != reservationId) {
                success = true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // On failure, code 1004 and the generic texts are set on getError() and then routed
        // through handleErrorResponse. That method sees both texts present and leaves them as they
        // are.
        if (!success) {
            getError().setCode(1004); //  reservation failed error code
            getError().setTitle(App.instance().getString(R.string.legend_reservation_unknown_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_reservation_unknown_error_message));
            handleErrorResponse(getError());

        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }

    }

    @Override
    public void handleErrorResponse(MFResponseError responseError) {

        // Defaults apply only when either text is missing. The title and description are set by
        // resource id on responseError, while code 1004 goes on getError().
        if (!responseError.hasErrorDescription() || !responseError.hasErrorTitle()) {
            //  reservation failed error code
            getError().setCode(1004);
            responseError.setTitle(R.string.legend_reservation_unknown_error_title);
            responseError.setDescription(R.string.legend_reservation_unknown_error_message);
        }

        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_reservation_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_reservation_unknown_error_title);
    }
}
