/*
 * Posts a booking to the GS Book endpoint and always requires a stored user. A successful reply
 * first goes through the base parsing for error documents. After that, only a BOOKING_SUCCESS
 * document carrying bookingRef, status and paymentRequired counts as success; it fills the public
 * fields and hands the request itself to the listener. Every other outcome ends in
 * handleErrorResponse, which fills any missing title and description from the per-code texts
 * before notifying the listener.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSBookingRequest extends GSBaseRequest {
    public boolean paymentRequired = false;

    /**
     * Stays None until a BOOKING_SUCCESS reply is parsed; an unknown status string also maps to
     * None.
     */
    public GSBookingSuccessStatus bookingSuccessStatus = GSBookingSuccessStatus.None;
    /**
     * Holds the raw body even when it turns out to be an error document.
     */
    public JSONObject successResponseObject;

    public int bookingRef;

    public GSBookingRequest(String url, MFRpcRequest.Listener listener) {
        super(url, listener);
    }

    public GSBookingRequest(Listener listener) {
        super(null, listener);
        this.uri = Config.getInstance().getGSApi()+ "/api/Book";
        // fire() fails with 1007 before sending if no user is stored for providerId.
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
        this.rootKey = null;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject responseBody) {
        super.handleSuccessResponse(responseBody);
        this.successResponseObject = responseBody;

        // A non-zero code here means the base class already found an error document, such as 1007
        // for an invalid login.
        if (this.getError().getCode() != 0) {
            handleErrorResponse(this.getError());
            return;
        }

        // Starts true, so a missing field, a null value or any other document type all fall
        // through to code 1004.
        boolean error = true;
        try {
            JSONObject response = responseBody;
            String responseDocType = response.getString("responseDocType");

            if (responseDocType.equals("BOOKING_SUCCESS")) {
                this.bookingRef = response.getInt("bookingRef");
                this.bookingSuccessStatus = GSBookingSuccessStatus.fromString(response.getString("status"));
                this.paymentRequired = response.getBoolean("paymentRequired");

                error = false;
            }
        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }

        if (error) {
            this.getError().setCode(1004);
            this.handleErrorResponse(this.getError());
        } else {
            if (this.listener != null) {
                // The request itself is passed as the response, so the listener can read
                // bookingRef, bookingSuccessStatus and paymentRequired.
                this.listener.onSuccessResponse(this, this);
            }
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // With no listener the error is dropped. Texts already set, such as those taken from an
        // error document, are kept.
        if (this.listener != null) {

            if (!error.hasErrorTitle()) {
                error.setTitle(this.getErrorTitleFor(error.getCode()));
            }
            if (!error.hasErrorDescription()) {
                error.setDescription(this.getErrorMessageFor(error.getCode()));
            }
            this.listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorTitleFor(int errorcode) {

        String errorTitle;

        // 1004 and every unlisted code, such as 1006 or 1011, share the unknown-error title.
        switch (errorcode) {

            case 1002:
                errorTitle = App.instance().getString(R.string.gs_activity_network_error_title_book);
                break;
            case 1004:
                errorTitle = App.instance().getString(R.string.gs_activity_unknown_error_title_book);
                break;
            case 1007:
                errorTitle = App.instance().getString(R.string.gs_activity_invalid_login_error_title_book);
                break;
            default:
                errorTitle = App.instance().getString(R.string.gs_activity_unknown_error_title_book);
                break;

        }

        return errorTitle;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {

        String errorMessage;

        // Follows the same code mapping as the titles above.
        switch (errorCode) {

            case 1002:
                errorMessage = App.instance().getString(R.string.gs_activity_network_error_description_book);

                break;
            case 1004:
                errorMessage = App.instance().getString(R.string.gs_activity_unknown_error_description_book);

                break;
            case 1007:

                errorMessage = App.instance().getString(R.string.gs_activity_invalid_login_error_description_book);

                break;
            default:
                errorMessage = App.instance().getString(R.string.gs_activity_unknown_error_description_book);
                break;

        }

        return errorMessage;
    }

    public enum GSBookingSuccessStatus {
        Booked("Booked"),
        BookedOnWaitingList("BookedOnWaitingList"),
        None("None");

        private final String name;

        private GSBookingSuccessStatus(final String name) {
            this.name = name;
        }

        /**
         * Overloads rather than overrides Object.equals, comparing a raw status string
         * case-sensitively.
         */
        public boolean equals(final String name) {
            return (name == null) ? false : this.name.equals(name);
        }

        /**
         * Matches case-insensitively, e.g. "booked" gives Booked; null or unmatched text gives
         * None.
         */
        public static GSBookingSuccessStatus fromString(final String textKey) {
            if (textKey == null) {
                return GSBookingSuccessStatus.None;
            }
            for (GSBookingSuccessStatus status : GSBookingSuccessStatus.values()) {
                if (textKey.equalsIgnoreCase(status.name)) {
                    return status;
                }
            }
            return GSBookingSuccessStatus.None;
        }

        /**
         * Returns the status string given to the constant, in the form the server sends.
         */
        public String toString() {
            return this.name;
        }
    }
}
