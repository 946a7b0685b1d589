package com.albelix.checkin.api;

import com.albelix.beacon.BeaconConfig;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The configs of ranged beacons (beacons: [{uuid, major, minor}], sourceType) from the app's
 * backend: POST "<active host>/beacon/configs", beside the one-beacon GET "/beacon/config/".
 * The listener gets the configs of the beacons the backend knows (maybe none).
 */
public class GetBeaconConfig extends MFBaseRequest {

    public GetBeaconConfig(Listener<ArrayList<BeaconConfig>> listener) {
        super(Preferences.getActiveHost(App.instance()) + "/beacon/configs", listener);
        // Sent as POST, unlike the one-beacon GET.
        setRequestMethod(MFRPCMethod.POST);
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        ArrayList<BeaconConfig> configs = new ArrayList<>();
        // A missing data array and entries that are not objects are skipped; they never fail the
        // request.
        JSONArray data = response == null ? null : response.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject config = data.optJSONObject(i);
            if (config != null) {
                configs.add(new BeaconConfig(config));
            }
        }
        // An empty list is still a success here, unlike GetMyPasses, which turns no passes into an
        // error.
        if (listener != null) {
            listener.onSuccessResponse(this, configs);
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
