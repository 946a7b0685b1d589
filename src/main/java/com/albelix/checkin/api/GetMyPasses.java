/*
 * Fetches the member's saved passes from the app's backend and hands them to the listener as
 * CheckInPass objects, one per object in the answer's "data" array. An empty result is sent
 * through handleErrorResponse as API_404, which attaches the no-passes title and message to any
 * error with that code before passing it on.
 */
package com.albelix.checkin.api;

import com.albelix.checkin.CheckInPass;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The member's saved passes (externalId, providerId) from the app's backend: GET
 * "<active host>/CheckInPass/getMyPasses". The listener gets the passes, each with its location;
 * a member without passes is error 1008.
 */
public class GetMyPasses extends MFBaseRequest {

    public GetMyPasses(Listener<ArrayList<CheckInPass>> listener) {
        // The host is read once, when the request is built, so changing the active host later does
        // not affect a request that already exists.
        super(Preferences.getActiveHost(App.instance()) + "/CheckInPass/getMyPasses", listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        ArrayList<CheckInPass> passes = new ArrayList<>();
        // A null response, or a missing or non-array "data", gives null here; the loop then runs
        // zero times and the request ends in the empty case.
        JSONArray data = response == null ? null : response.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject pass = data.optJSONObject(i);
            // Entries that are not objects are skipped, so a "data" of one object and one number
            // gives a list of one pass.
            if (pass != null) {
                passes.add(new CheckInPass(pass));
            }
        }
        // The code is set on the error object that getError() returns, so handleErrorResponse
        // recognises it below and adds the no-passes texts.
        if (passes.isEmpty()) {
            getError().setCode(MFResponseError.API_404);
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, passes);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // This test checks only the code, so a 404 reported by the server gets the same no-passes
        // texts as an empty list.
        if (error.getCode() == MFResponseError.API_404) {
            error.setTitle(R.string.check_in_no_passes_title);
            error.setDescription(R.string.check_in_no_passes_message);
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    /** Unused: MFResponseError fills its own texts from its code. */
    @Override
    public String getErrorTitleFor(int errorCode) {
        return null;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return null;
    }
}
