package com.albelix.checkin.api;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

/**
 * Stores a pass the check-in partner issued with the app's backend: the caller sends it as a POST
 * to "<active host>/CheckInPass/save" (externalId, providerId, checkInId, entryPassCode,
 * locationId, validUntil). The listener gets no value.
 */
public class SavePass extends MFBaseRequest {

    public SavePass(Listener<Object> listener) {
        // No request method is set here, unlike GetBeaconConfig; the caller chooses it along with
        // the params.
        super(Preferences.getActiveHost(App.instance()) + "/CheckInPass/save", listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        if (listener != null) {
            // The answer body is ignored; success only means the backend accepted the pass.
            listener.onSuccessResponse(this, null);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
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
