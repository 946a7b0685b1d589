package com.albelix.checkin.api;

import com.albelix.checkin.InterFitUser;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * The InterFit servlet's memberDataAction: the signed-in member's data (name, birthday, member
 * id). The listener gets an InterFitUser; a session the servlet no longer knows is error 1007.
 */
public class GetMemberInfo extends InterFitRequest {

    public GetMemberInfo(String baseUrl, Listener<InterFitUser> listener) {
        super(baseUrl, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // Without memberId the answer is not member data, so it becomes an unknown error rather
        // than an empty InterFitUser.
        if (response == null || !response.has("memberId")) {
            MFResponseError error = new MFResponseError();
            error.setCode(MFResponseError.MF_RESPONSE_UNKNOWN_ERROR);
            handleErrorResponse(error);
        } else if (listener != null) {
            listener.onSuccessResponse(this, new InterFitUser(response));
        }
    }
}
