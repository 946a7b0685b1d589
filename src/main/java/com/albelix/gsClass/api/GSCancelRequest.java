/*
 * Sends a cancel call to the GS API and turns the JSON reply into either a success or an error
 * callback on the listener. After the base handling runs, a nonzero code on the shared error goes
 * straight to the error path. Otherwise the reply counts as success only when responseDocType is
 * exactly CANCEL_SUCCESS, and any other value or a missing key sets code 1004. Before the error
 * callback runs, a missing title or description is filled in from the cancel-specific string
 * lookups.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSCancelRequest extends GSBaseRequest {

    public boolean paymentRequired = false;
    public int bookingRef;

    /**
     * Maps a status text to a constant. fromString matches case-insensitively and falls back to
     * None for null or unmatched input, so "booked" yields Booked and "Cancelled" yields None.
     */
    public enum GSBookingSuccessStatus {

        Booked("Booked"), BookedOnWaitingList("BookedOnWaitingList"), None("None");

        private final String name;

        GSBookingSuccessStatus(String s) {
            name = s;
        }

        /**
         * This is an overload taking a String, not an override of Object.equals. It compares
         * case-sensitively, so Booked.equals("booked") is false, and null gives false.
         */
        public boolean equals(String otherName) {
            return otherName == null ? false : name.equals(otherName);
        }

        public String toString() {
            return name;
        }

        public static GSBookingSuccessStatus fromString(String status) {
            if (status != null) {
                for (GSBookingSuccessStatus b : GSBookingSuccessStatus.values()) {
                    if (status.equalsIgnoreCase(b.name)) {
                        return b;
                    }
                }
            }
            return None;
        }
    }

    public GSBookingSuccessStatus bookingSuccessStatus = GSBookingSuccessStatus.None;

    /**
     * Builds the URL from the configured GS API base plus /api/cancel. The other constructor
     * leaves uri and isRequiredCredentials as the base constructor sets them.
     */
    public GSCancelRequest(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Config.getInstance().getGSApi() + "/api/cancel";
        isRequiredCredentials = 1;
    }

    public GSCancelRequest(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        // The base handler may already have recorded a failure; checking it first keeps the
        // doc-type test below from overwriting that code.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        // Starts out as failed, so a missing key or a null response, both caught below, falls
        // through to code 1004.
        boolean errorOccurred = true;
        try {
            String result = response.getString("responseDocType");
            if (result.equals("CANCEL_SUCCESS")) {
                errorOccurred = false;
            }
        } catch (JSONException | NullPointerException e) {

        }

        if (errorOccurred) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else {
            if (listener != null) {
                listener.onSuccessResponse(this, this);
            }
            return;
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            // Only fills in gaps, so a title or description already on the error is kept. Both
            // lookups give the same string for every code.
            if (!error.hasErrorTitle()) {
                error.setTitle(getErrorTitleFor(error.getCode()));
            }
            if (!error.hasErrorDescription()) {
                error.setDescription(getErrorMessageFor(error.getCode()));
            }
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        switch (errorCode) {
            case 1002:
                return App.instance().getString(R.string.GS_CANCEL_MSG_UNKNOWN_ERROR);
            case 1004:
                return App.instance().getString(R.string.GS_CANCEL_MSG_UNKNOWN_ERROR);
            case 1007:
                return App.instance().getString(R.string.GS_CANCEL_MSG_UNKNOWN_ERROR);
            default:
                return App.instance().getString(R.string.GS_CANCEL_MSG_UNKNOWN_ERROR);
        }

    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        switch (errorCode) {
            case 1002:
                return App.instance().getString(R.string.GS_CANCEL_MSGTITLE_UNKNOWN_ERROR);
            case 1004:
                return App.instance().getString(R.string.GS_CANCEL_MSGTITLE_UNKNOWN_ERROR);
            case 1007:
                return App.instance().getString(R.string.GS_CANCEL_MSGTITLE_UNKNOWN_ERROR);
            default:
                return App.instance().getString(R.string.GS_CANCEL_MSGTITLE_UNKNOWN_ERROR);
        }
    }
}
