/*
 * Fetches one schedule item by id with a GET on "events/<itemid>" and parses the response's "data"
 * object into item. A missing "data" object or a null response is reported as error 1004;
 * otherwise the listener gets success. Errors without a title or description get localized text
 * chosen by code, the same way as for the list request.
 */
package com.albelix.mfClass.api;

import com.albelix.config.Config;
import com.albelix.mfClass.model.MFScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MFGetSingleItem extends MFBookingBaseRequest{
    public MFScheduleItem item;
    public ArrayList<MFScheduleItem> list;

    public String xApiKey;
    /**
     * Only the two-argument constructor sets this; with the one-argument constructor the path
     * becomes "events/null".
     */
    public String itemid;

    public MFGetSingleItem(ResultListener listener) {
        super(listener);
        list = new ArrayList<>();
    }
    public MFGetSingleItem(ResultListener listener,String app_code) {
        super(listener);
        list = new ArrayList<>();
        itemid = app_code;
        Preferences.getActiveHost(App.instance());
        Config.getInstance().getSlApiUrl();
    }
    @Override
    public String getPath() {
        // For itemid "42" the path is "events/42".
        return  "events" + "/" + itemid;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        httpMethodName = "GET";
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        boolean isUnknownError = false;

        try {

            JSONObject data = response.getJSONObject("data");
            try {
                // An IOException here is only logged, so the listener can receive success while
                // item is not set.
                item = new MFScheduleItem(data);
            } catch (IOException e) {
                e.printStackTrace();
            }


        } catch (JSONException e) {
            isUnknownError = true;
            e.printStackTrace();
        }catch (NullPointerException e1){
            isUnknownError = true;
            e1.printStackTrace();
        }


        // There is no empty-result check here, unlike the list request; only a missing "data"
        // object or a null response leads to 1004.
        if(isUnknownError){
            this.getError().setCode(1004);
            handleErrorResponse(getError());
        }
        else {

            if (listener !=null) {
                listener.onSuccessResponse(this, this);
            }
        }
    }


    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Missing title and description are filled only when someone will receive them; without a
        // listener the error is dropped.
        if (listener  != null) {
            if (!error.hasErrorTitle()) {
                error.setTitle(getErrorTitleFor(error.getCode()));
            }
            if (!error.hasErrorDescription()) {
                error.setDescription(getErrorMessageFor(error.getCode()));
            }

            listener.onErrorResponse(this, error);
        }


    }

    /**
     * Unlisted codes fall back to the unknown-error description; 1004 resolves to that same text.
     */
    public String getErrorMessageFor(int code) {
        String message = App.instance().getString(R.string.bl_api_unknown_error_description);
        switch (code) {
            case 1002:

                message = App.instance().getString(R.string.default_no_networks_error_message);
                break;
            case 1004:
                message = App.instance().getString(R.string.bl_api_unknown_error_description);
                break;

            case 1007:
                message = App.instance().getString(R.string.bl_unauthorised_request_description);
                break;
        }
        return message;
    }
    public String getErrorTitleFor(int code) {
        String message = App.instance().getString(R.string.bl_api_unknown_error_title);
        switch (code) {
            case 1002:
                message = App.instance().getString(R.string.default_no_networks_error_title);
                break;
            case 1004:
                message = App.instance().getString(R.string.bl_api_unknown_error_title);
                break;
            case 1007:
                message = App.instance().getString(R.string.bl_unauthorised_request_title);
                break;
        }
        return message;
    }


}
