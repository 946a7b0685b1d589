/*
 * Fetches one activity and parses it into scheduleItem, and into globalInfo when it is present. It
 * then hands the request itself to the listener, which reads both public fields from it. A
 * base-class error or a failed activity parse ends in handleErrorResponse. A failed globalInfo
 * parse only leaves globalInfo null, and the request still succeeds.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.io.IOException;

import org.json.JSONObject;

/**
 * GET {gsApi}/api/activity/info (activityId, globalInfo): one activity ("activity") and, when
 * asked, the settings ("globalInfo"); member-specific when a login is stored. The listener gets
 * the request itself with scheduleItem and globalInfo.
 */
public class ActivityInfo extends GSBaseRequest {

    public GSScheduleItem scheduleItem;
    public GSGlobalInfo globalInfo;

    public ActivityInfo(MFRpcRequest.Listener listener) {
        super(null, listener);
        uri = Config.getInstance().getGSApi() + "/api/activity/info";
        isRequiredCredentials = AUTHENTICATION_REQUIRED_IF_AVAILABLE;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        try {
            // Any IOException while parsing the activity is reported as 1005, which maps to the
            // no-data title and description below.
            scheduleItem = new GSScheduleItem(response.optJSONObject("activity"));
        } catch (IOException e) {
            getError().setCode(1005);
            handleErrorResponse(getError());
            return;
        }
        try {
            // The settings are optional: a parse failure clears globalInfo instead of failing the
            // request, so listeners must allow null.
            globalInfo = new GSGlobalInfo(response.optJSONObject("globalInfo"));
        } catch (IOException e) {
            globalInfo = null;
        }
        if (listener != null) {
            // The request itself is the result; scheduleItem is set by now, and globalInfo is
            // parsed or null.
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            // Keeps any title or description already on the error and fills only the missing ones
            // from the code.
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
        // 1005 means the activity could not be parsed; every other code gets the generic texts.
        if (errorCode == 1005) {
            return App.instance().getString(R.string.default_error_description_no_data);
        }
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        if (errorCode == 1005) {
            return App.instance().getString(R.string.default_error_title_no_data);
        }
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}
