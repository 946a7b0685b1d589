/*
 * Sends a booking through the shared GS request base and turns the answer into a success callback
 * or an error with localized texts. The base handleSuccessResponse runs first and may record an
 * error code. A non-zero code, or an answer that fails the document check, goes to
 * handleErrorResponse. That method keeps any title or description already set and fills the gaps
 * from the two text lookups.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsActivity.entity.GSActivityBook;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

/**
 * GET {gsApi}/api/activity/book (activityId, bookableItemId, startTimeUTC): books a slot; the
 * member must be logged in. A BOOKING_SUCCESS document reaches the listener as a GSActivityBook.
 */
public class ActivityBookApi extends GSBaseRequest {

    public ActivityBookApi(MFRpcRequest.Listener listener) {
        super(null, listener);
        uri = Config.getInstance().getGSApi() + "/api/activity/book";
        // A stored login is mandatory here, unlike the read-only requests, which use the
        // if-available mode.
        isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        // The base parse reports failures through getError(); zero means no error so far.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        if (!"BOOKING_SUCCESS".equals(response.optString("responseDocType")) || !response.has("bookingRef")) {
            // Neither switch below matches 1004, so it gets the unknown-error title and
            // description.
            getError().setCode(1004);
            handleErrorResponse(getError());
            return;
        }
        if (listener != null) {
            // The listener receives a GSActivityBook built from the whole answer, not the request
            // itself.
            listener.onSuccessResponse(this, new GSActivityBook(response));
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // With no listener the error is dropped and no strings are looked up.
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
        // Only 1002 and 1007 have booking-specific texts; every other code falls back to the
        // unknown-error strings.
        switch (errorCode) {
            case 1002:
                return App.instance().getString(R.string.gs_activity_network_error_title_book);
            case 1007:
                return App.instance().getString(R.string.gs_activity_invalid_login_error_title_book);
            default:
                return App.instance().getString(R.string.gs_activity_unknown_error_title_book);
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        switch (errorCode) {
            case 1002:
                return App.instance().getString(R.string.gs_activity_network_error_description_book);
            case 1007:
                return App.instance().getString(R.string.gs_activity_invalid_login_error_description_book);
            default:
                return App.instance().getString(R.string.gs_activity_unknown_error_description_book);
        }
    }
}
