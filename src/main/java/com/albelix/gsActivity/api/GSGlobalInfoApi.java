/*
 * Fetches the booking system's settings without a login and delivers them wrapped in a
 * GlobalInfoSerializer. A base-class error goes straight to handleErrorResponse, and a
 * GSGlobalInfo parse failure becomes code 1005. Either way the error keeps any texts already on it
 * and otherwise gets the generic unknown-error strings, since both lookups ignore the code.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsActivity.serializer.GlobalInfoSerializer;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.io.IOException;

import org.json.JSONObject;

/**
 * GET {gsApi}/api/globalInfo: the booking system's settings (login labels and keyboards,
 * loyalty and cashless); sent without credentials. The listener gets a GlobalInfoSerializer.
 */
public class GSGlobalInfoApi extends GSBaseRequest {

    public GSGlobalInfoApi(MFRpcRequest.Listener listener) {
        super(null, listener);
        uri = Config.getInstance().getGSApi() + "/api/globalInfo";
        // No credentials are attached, even when a login is stored.
        isRequiredCredentials = AUTHENTICATION_NOT_REQUIRED;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        try {
            // Any IOException from building the settings goes to the catch below, where it is
            // reported as no data.
            GSGlobalInfo globalInfo = new GSGlobalInfo(response.optJSONObject("globalInfo"));
            if (listener != null) {
                // The listener is told only after parsing succeeds, and it receives the
                // serializer, not this request.
                listener.onSuccessResponse(this, new GlobalInfoSerializer(globalInfo));
            }
        } catch (IOException e) {
            // Here 1005 gets the same generic strings as any other code, unlike the no-data texts
            // in ActivityInfo and ActivityList.
            getError().setCode(1005);
            handleErrorResponse(getError());
        }
    }

    @Override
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
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}
