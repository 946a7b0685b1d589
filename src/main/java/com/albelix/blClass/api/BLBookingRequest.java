/*
 * Books a session through the "/book" endpoint, with credentials required. After the base class
 * checks the "Success" flag, a successful response fills bookingId, the status texts, the booking
 * status and the payment flag. The listener then receives this request as its result. Any failure
 * goes to handleErrorResponse, which fills a missing title or description from the code before
 * calling the listener.
 */
package com.albelix.blClass.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONException;
import org.json.JSONObject;

public class BLBookingRequest extends BLBaseRequest {


    /**
     * Booking outcome, read from the response's "Status" string.
     */
    public enum BLBookingSuccessStatus {
        Booked("Booked"),
        BookedOnWaitingList("BookedOnWaitingList"),
        None("None");

        private final String name;

        BLBookingSuccessStatus(String name) {
            this.name = name;
        }

        /**
         * Overload that compares the wire name exactly and is case-sensitive, unlike fromString.
         */
        public boolean equals(String otherName) {
            return (otherName == null) ? false : name.equals(otherName);
        }

        /**
         * Matches case-insensitively and falls back to None for null or unknown text; for example
         * "booked" gives Booked and "Cancelled" gives None.
         */
        public static BLBookingSuccessStatus fromString(String text) {
            if (text != null) {
                for (BLBookingSuccessStatus status : BLBookingSuccessStatus.values()) {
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
    public BLBookingSuccessStatus bookingSuccessStatus = BLBookingSuccessStatus.None;

    public String successMsg;
    public String successTitle;

    public String getSuccessMsg() {
        return successMsg;
    }

    public String getSuccessTitle() {
        return successTitle;
    }

    public BLBookingRequest(Listener listener) {
        super(null, listener);
        // This runs before any setter can assign baseUrl; willSendRequest builds the URI again
        // from the base URL set by then.
        this.uri = baseUrl + "/book";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    public BLBookingRequest(String baseUrl, Listener listener) {
        super(null, listener);
        setBaseUrl(baseUrl);
        // Set here so the URI is usable right after this constructor; willSendRequest rebuilds it
        // anyway.
        this.uri = this.baseUrl + "/book";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    @Override
    public void willSendRequest() {
        // Rebuilt before the parent runs, so a base URL set after construction is the one used.
        this.uri = this.baseUrl + "/book";
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        super.handleSuccessResponse(jsonObject);

        // A non-zero code means the base class found "Success" false, so the booking fields are
        // not read.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }

        boolean isSuccess = false;
        try {
            // Every key below is read with a throwing getter. One missing key ends the block with
            // isSuccess still false, and the request fails with 1004. Fields assigned before that
            // key keep their values.
            if (jsonObject.getBoolean("Success")) {
                bookingId = jsonObject.getString("BookingId");
                successMsg = jsonObject.getString("statusMsg");
                successTitle = jsonObject.getString("statusTitle");
                String status = jsonObject.getString("Status");
                bookingSuccessStatus = BLBookingSuccessStatus.fromString(status);
                paymentRequired = jsonObject.getBoolean("PaymentRequired");
                isSuccess = true;
            }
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
     * Fills only a missing title or description, so text from the server or set earlier wins; with
     * no listener nothing happens.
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

        // Codes 1002, 1004 and 1007 get their own booking strings; any other code falls back to
        // the 1004 text.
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

        // Uses the same grouping of codes as the titles and returns the matching description
        // strings.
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
