/*
 * Loads the user's bookings from "/mybookings", with credentials required. The "Sessions" array is
 * parsed into BLScheduleItem entries in list, and a non-empty list is reported as this request. An
 * empty list, a parse error or a transport error reaches handleErrorResponse, which fills missing
 * texts for the code and calls the listener.
 */
package com.albelix.blClass.api;

import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLMyBookingsRequest extends BLBaseRequest {

    public ArrayList<BLScheduleItem> list = new ArrayList<>();
    public boolean paymentRequired = false;
    public BLBookingRequest.BLBookingSuccessStatus bookingSuccessStatus = BLBookingRequest.BLBookingSuccessStatus.None;

    public BLMyBookingsRequest(Listener listener) {
        super(null, listener);
        // baseUrl is still null in this constructor; willSendRequest builds the URI again from the
        // base URL set by then.
        this.uri = baseUrl + "/mybookings";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    public BLMyBookingsRequest(String baseUrl, Listener listener) {
        super(null, listener);
        setBaseUrl(baseUrl);
        this.uri = this.baseUrl + "/mybookings";
        this.isRequiredCredentials = AUTHENTICATION_REQUIRED;
    }

    @Override
    public void willSendRequest() {
        // Rebuilt so a base URL set after construction is used.
        this.uri = this.baseUrl + "/mybookings";
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        super.handleSuccessResponse(jsonObject);

        // Cleared so a repeated response replaces earlier items instead of adding to them.
        list.clear();
        boolean isError = false;
        try {
            // The result of the base class's "Success" check is not consulted; only the array
            // decides.
            JSONArray jsonArray = jsonObject.getJSONArray("Sessions");
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject searchJson = jsonArray.getJSONObject(i);
                // Items that throw IOException are dropped, and parsing continues.
                try {
                    BLScheduleItem item = new BLScheduleItem(searchJson);
                    list.add(item);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isError = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            isError = true;
        }

        // Checked before isError, so no items at all, including a missing array, gives 1005 with
        // the bookings-specific empty texts. 1004 needs at least one item added before a later
        // failure.
        if (list.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.bl_my_bookings_404_error_title));
            getError().setDescription(App.instance().getString(R.string.bl_my_bookings_404_error_description));
            handleErrorResponse(getError());
        } else if (isError) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    /**
     * Keeps texts already set, such as the 1005 strings above, and fills only missing ones.
     */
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
    public String getErrorTitleFor(int errorCode) {
        String messageTitle = null;

        // Codes 1002, 1004 and 1007 are mapped; other codes fall back to the 1004 text.
        switch (errorCode) {
            case 1002:
                messageTitle = App.instance().getString(R.string.default_no_networks_error_title);
                break;
            case 1004:
                messageTitle = App.instance().getString(R.string.bl_api_unknown_error_title);
                break;
            case 1007:
                messageTitle = App.instance().getString(R.string.bl_unauthorised_request_title);
                break;
            default:
                messageTitle = App.instance().getString(R.string.bl_api_unknown_error_title);
        }

        return messageTitle;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        String message = null;

        switch (errorCode) {
            case 1002:
                message = App.instance().getString(R.string.default_no_networks_error_message);
                break;
            case 1004:
                message = App.instance().getString(R.string.bl_api_unknown_error_description);
                break;
            case 1007:
                message = App.instance().getString(R.string.bl_unauthorised_request_description);
                break;
            default:
                message = App.instance().getString(R.string.bl_api_unknown_error_description);
        }

        return message;
    }
}
