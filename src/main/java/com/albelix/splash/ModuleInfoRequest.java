/*
 * Fetches one module by id from the active host's "/Module/getModule/<id>". The "data" object of
 * the answer is turned into a Module through Module.getModule and handed to the listener. An
 * answer that yields no module becomes error 1004, with generic title and message texts. A 404
 * gets the info detail not-found texts instead.
 */
package com.albelix.splash;

import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one module by its id from the app's backend; the answer's data object is the module.
 */
public class ModuleInfoRequest extends MFBaseRequest {

    public ModuleInfoRequest(MFRpcRequest.Listener<Module> listener, Long moduleId) {
        // The base class gets no URL; the uri field is set just after, for example
        // "<host>/Module/getModule/42" for id 42.
        super(null, listener);
        uri = Preferences.getActiveHost(App.instance()) + "/Module/getModule/" + moduleId;
    }

    @Override
    public void handleSuccessResponse(JSONObject json) {
        Module module = null;
        try {
            // A missing or non-object "data" throws, and the catch leaves module null, so that
            // case joins the error branch below.
            module = Module.getModule(json.getJSONObject("data"));
        } catch (JSONException e) {
        }

        if (module != null) {
            if (listener != null)
                listener.onSuccessResponse(this, module);
        } else {
            MFResponseError error = getError();
            // The same getError() object is given its code, title and description, then passed on.
            error.setCode(1004);
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
            handleErrorResponse(error);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Only the 404 code gets its texts replaced; other errors reach the listener as they came.
        if (error.getCode() == MFResponseError.API_404) {
            error.setTitle(App.instance().getString(R.string.INFO_DETAIL_404_ERROR_TITLE));
            error.setDescription(App.instance().getString(R.string.INFO_DETAIL_404_ERROR_DESCRIPTION));
        }
        if (listener != null)
            listener.onErrorResponse(this, error);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
