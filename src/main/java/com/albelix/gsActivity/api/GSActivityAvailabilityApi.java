/*
 * Fetches slot availability for one activity and wraps the answer in a SingleDayPicker held in
 * singleDayModal. The currency comes from the answer, or is null when the answer has none. The tag
 * is a caller-set number, returned through getTag so a listener holding several of these requests
 * can match each answer to its day. Every error code gets the generic unknown-error title and
 * description.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsActivity.entity.SingleDayPicker;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

/**
 * GET {gsApi}/api/activity/availability (activityId, fromUTC, toUTC in epoch seconds): the slots
 * of an activity's bookable items in that window, member-specific when a login is stored. The
 * listener gets the request itself with singleDayModal; the tag names the day asked for.
 */
public class GSActivityAvailabilityApi extends GSBaseRequest {

    public boolean isSingleModel = true;
    public SingleDayPicker singleDayModal;
    /**
     * Only handed back through getTag, for the listener to match the answer.
     */
    private int tag;
    private String activityId;

    public GSActivityAvailabilityApi(MFRpcRequest.Listener listener) {
        super(null, listener);
        uri = Config.getInstance().getGSApi() + "/api/activity/availability";
        isRequiredCredentials = AUTHENTICATION_REQUIRED_IF_AVAILABLE;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        if (getError().getCode() != 0) {
            handleErrorResponse(getError());
            return;
        }
        // Built from the whole answer; optString with a null default gives null, not an empty
        // string, when currency is absent.
        singleDayModal = new SingleDayPicker(response, response.optString("currency", null));
        if (listener != null) {
            // The listener gets the request itself, so it reads singleDayModal and getTag from the
            // same object.
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Fills only missing error texts, and only when a listener exists.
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
        // Every code maps to the same generic message.
        return App.instance().getString(R.string.default_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }
}
