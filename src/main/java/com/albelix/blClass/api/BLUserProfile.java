/*
 * Requests the profile endpoint and turns its answer into an AppUser plus the shared BLConfig,
 * handing the request itself to the listener as the result. Errors from the base handler, from
 * parsing, or passed in directly all go through handleErrorResponse. It fills in a missing title
 * or description from the error code before notifying.
 */
package com.albelix.blClass.api;

import com.albelix.blClass.model.BLConfig;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the signed-in user's profile and the account settings from "/profile" (GET, headers
 * apikey and token). On success the listener gets the request, whose user holds the profile
 * (AppUser.readFromBlApi) and BLConfig the settings.
 */
public class BLUserProfile extends BLBaseRequest {

    public AppUser user;

    public BLUserProfile(String baseUrl, Listener listener) {
        super(null, listener);
        setBaseUrl(baseUrl);
        // Built from this.baseUrl after setBaseUrl, so it uses whatever value that call stores
        // rather than the raw argument.
        this.uri = this.baseUrl + "/profile";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        super.handleSuccessResponse(jsonObject);
        // A non-zero error code left after the base handler ran turns this answer into an error.
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        try {
            user = new AppUser();
            user.readFromBlApi(jsonObject.getJSONObject("User"));
            BLConfig.getInstance().readFromJson(jsonObject);
        } catch (JSONException | NullPointerException e) {
            getError().setCode(1004);
            handleErrorResponse(getError());
            return;
        }
        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    public void handleErrorResponse(MFResponseError error) {
        if (listener != null) {
            // Texts already on the error are kept and only missing ones are filled from the code;
            // nothing is filled when there is no listener.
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
        // 1002 maps to the no-network strings and 1007 to the unauthorised ones, and every other
        // code gets the unknown-error strings; getErrorMessageFor uses the same mapping.
        switch (errorCode) {
            case 1002:
                return App.instance().getString(R.string.default_no_networks_error_title);
            case 1007:
                return App.instance().getString(R.string.bl_unauthorised_request_title);
            default:
                return App.instance().getString(R.string.bl_api_unknown_error_title);
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        switch (errorCode) {
            case 1002:
                return App.instance().getString(R.string.default_no_networks_error_message);
            case 1007:
                return App.instance().getString(R.string.bl_unauthorised_request_description);
            default:
                return App.instance().getString(R.string.bl_api_unknown_error_description);
        }
    }
}
