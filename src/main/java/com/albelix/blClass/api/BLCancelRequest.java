/*
 * Cancels a booking through the "/cancel" endpoint, with credentials required. The flow matches
 * the booking request: the base class marks a false "Success" as an error, and this class then
 * reads the status message and title and reports this request to the listener. Any failure reaches
 * handleErrorResponse, which supplies a missing title or description for the code before notifying
 * the listener.
 */
package com.albelix.blClass.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class BLCancelRequest extends BLBaseRequest {

    /**
     * Same names and lookup rules as the booking request's status enum: case-insensitive, with
     * None for null or unknown text.
     */
    public enum BLBookingSuccessStatus {
        Booked("Booked"),
        BookedOnWaitingList("BookedOnWaitingList"),
        None("None");

        private final String name;

        BLBookingSuccessStatus(String name) {
            this.name = name;
        }

        public boolean equals(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        public static BLCancelRequest.BLBookingSuccessStatus fromString(String text) {
            if (text != null) {
                for (BLCancelRequest.BLBookingSuccessStatus status : BLCancelRequest.BLBookingSuccessStatus.values()) {
                    if (text.equalsIgnoreCase(status.name)) {
                        return status;
                    }
                }
            }
            return None;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public String bookingId;
    public boolean paymentRequired = false;
    public BLBookingRequest.BLBookingSuccessStatus bookingSuccessStatus = BLBookingRequest.BLBookingSuccessStatus.None;

    public String successMsg;
    public String successTitle;

    public String getSuccessMsg() {
        return successMsg;
    }

    public String getSuccessTitle() {
        return successTitle;
    }

    public BLCancelRequest(Listener listener) {
        super(null, listener);
        // baseUrl is still null at this point; willSendRequest builds the URI again from the base
        // URL set by then.
        this.uri = baseUrl + "/cancel";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    public BLCancelRequest(String baseUrl, Listener listener) {
        super(null, listener);
        setBaseUrl(baseUrl);
        this.uri = this.baseUrl + "/cancel";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    @Override
    public void willSendRequest() {
        // Rebuilt before the parent runs, so a base URL set after construction is used.
        this.uri = this.baseUrl + "/cancel";
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        super.handleSuccessResponse(jsonObject);

        // Non-zero here means the base class has already recorded a failed response.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }

        boolean isSuccess = false;
        try {
            // isSuccess is only set after both status strings are read, so a response with
            // "Success" true but no statusMsg or statusTitle still ends as error 1004.
            boolean success = jsonObject.getBoolean("Success");

            successMsg = jsonObject.getString("statusMsg");
            successTitle = jsonObject.getString("statusTitle");
            isSuccess = success;
        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }


        if(!isSuccess) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        }
        else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    /**
     * Only missing texts are filled; with no listener there is no callback.
     */
    public void handleErrorResponse(MFResponseError error) {

        if (listener != null) {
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
    public String getErrorTitleFor(int errorCode) {
        String messageTitle = null;

        // Codes 1002, 1004 and 1007 each have a string, and other codes use the 1004 text; these
        // are the same strings the booking request uses.
        switch (errorCode) {
            case 1002:
                messageTitle = App.instance().getString(R.string.gs_activity_network_error_title_book);
                break;
            case 1004:
                messageTitle = App.instance().getString(R.string.gs_activity_unknown_error_title_book);
                break;
            case 1007:
                messageTitle = App.instance().getString(R.string.gs_activity_invalid_login_error_title_book);
                break;
            default:
                messageTitle = App.instance().getString(R.string.gs_activity_unknown_error_title_book);
        }

        return messageTitle;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        String message = null;

        // Description counterpart to the title mapping above, with the same code grouping.
        switch (errorCode) {
            case 1002:
                message = App.instance().getString(R.string.gs_activity_network_error_description_book);
                break;
            case 1004:
                message = App.instance().getString(R.string.gs_activity_unknown_error_description_book);
                break;
            case 1007:
                message = App.instance().getString(R.string.gs_activity_invalid_login_error_description_book);
                break;
            default:
                message = App.instance().getString(R.string.gs_activity_unknown_error_description_book);
        }

        return message;
    }
}
