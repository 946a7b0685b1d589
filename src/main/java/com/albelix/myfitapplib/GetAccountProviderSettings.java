package com.albelix.myfitapplib;

import com.albelix.module.Module;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

/**
 * The settings of one identity provider of the account, from the app's backend:
 * GET "<active host>/AccountPub/providerSettings/<providerId>". The answer's data object is the
 * module JSON of the provider (e.g. a BL or Legend module), handed to the listener as that Module.
 */
public class GetAccountProviderSettings extends MFBaseRequest {

    public GetAccountProviderSettings(String providerId, MFRpcRequest.Listener<Module> listener) {
        // The host is read once, here, so a later change of the active host does not affect this
        // request. providerId is appended as given.
        super(Preferences.getActiveHost(App.instance()) + "/AccountPub/providerSettings/" + providerId, listener);
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        // Three cases all end in the no-data error below: no reply, a reply without a "data"
        // object, or data that Module.getModule does not turn into a module.
        JSONObject data = json == null ? null : json.optJSONObject("data");
        Module module = data == null ? null : Module.getModule(data);
        if (module != null) {
            if (listener != null) {
                listener.onSuccessResponse(this, module);
            }
        } else {
            // The code is set and the error goes through handleErrorResponse, so the listener sees
            // this the same way as any other failed request.
            MFResponseError error = getError();
            error.setCode(MFResponseError.MF_RESPONSE_NO_DATA_FOUND);
            handleErrorResponse(error);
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
