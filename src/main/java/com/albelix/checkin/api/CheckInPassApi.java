package com.albelix.checkin.api;

import com.albelix.checkin.CheckInPass;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * The InterFit servlet's chekinAction: checks the signed-in member in at a site (siteId) and
 * answers the entry pass. The listener gets a CheckInPass; a session the servlet no longer knows
 * is error 1007, an unknown site 1008.
 */
public class CheckInPassApi extends InterFitRequest {

    public CheckInPassApi(String baseUrl, Listener<CheckInPass> listener) {
        super(baseUrl, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        CheckInPass pass = response == null ? null : new CheckInPass(response);
        // A pass without its entry code or validity can't be shown. It goes to handleErrorResponse
        // as an unknown error instead of being reported as a success.
        if (pass == null || pass.getEntryPassCode() == null || pass.getValidity() == null) {
            MFResponseError error = new MFResponseError();
            error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
            handleErrorResponse(error);
        } else if (listener != null) {
            listener.onSuccessResponse(this, pass);
        }
    }
}
