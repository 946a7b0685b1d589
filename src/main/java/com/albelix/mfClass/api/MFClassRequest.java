/*
 * Requests a list of schedule items from the "events" path and reports the result to the listener.
 * By default it sends a POST. If setFromEventType(true) and setEventTypeUrl were called before
 * sending, it sends a GET carrying the query parameters of that URL. On success it runs the base
 * flag check, parses "result" into list and "meta" into itemData, and then reports one of three
 * outcomes: an empty list as 1005, a parse failure as 1004, or success. Errors without a title or
 * description get localized text chosen by code.
 */
package com.albelix.mfClass.api;

import android.net.Uri;
import android.util.Log;

import com.albelix.config.Config;
import com.albelix.home.HomeLayout;
import com.albelix.mfClass.model.MFMetaItems;
import com.albelix.mfClass.model.MFScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MFClassRequest extends MFBookingBaseRequest {
    public MFMetaItems itemData;
    /**
     * Items are appended and never cleared, so reusing an instance for a second response adds to
     * the earlier items.
     */
    public ArrayList<MFScheduleItem> list;

    public Boolean isFromEventType;
    public String eventTypeUrl;
    public HomeLayout homeLayout;
    public GSGlobalInfo config;
    public String xApiKey;
    public MFClassRequest(ResultListener listener) {
        super(listener);
        list = new ArrayList<>();
        isFromEventType =false;
        config = new GSGlobalInfo();
        Preferences.getActiveHost(App.instance());
        Config.getInstance().getSlApiUrl();
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        // isFromEventType is a Boolean and is unboxed here, so it must not be null.
        if(!isFromEventType){
            httpMethodName = "POST";
        }
        else { // Append query parameter
            JSONObject params = new JSONObject();

            try {
                // Building a URL rejects a null or malformed eventTypeUrl; the exception is
                // swallowed, so no query parameters are added but the method still becomes GET.
                URL url = new URL(eventTypeUrl);
                final Uri uri = Uri.parse(eventTypeUrl);


                // For "...?type=yoga&level=2" this adds type=yoga and level=2. getQueryParameter
                // returns only the first value of a repeated name.
                for (final String name : uri.getQueryParameterNames())
                {
                    if(name!= null) {

                        final String value = uri.getQueryParameter(name);
                        if(value!= null)
                            addQueryParam(name, value);
                    }
                }

            } catch (Exception ex) {

            }
            httpMethodName = "GET";
        }
        Log.d("test event","test");
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // The base check records server errors but does not stop the parsing below.
        super.handleSuccessResponse(response);
        boolean isUnknownError = false;

        try {
            // A missing "result" throws JSONException and a null response throws
            // NullPointerException; both mark the response as an unknown error.
            JSONArray results = response.getJSONArray("result");

            int count = results.length();

            for(int i = 0; i < count; i++) {
                JSONObject data = results.getJSONObject(i);

                try {
                    // An item that throws IOException is skipped, and the remaining items are
                    // still added.
                    MFScheduleItem item = new MFScheduleItem(data);
                    this.list.add(item);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            isUnknownError = true;
            e.printStackTrace();
        }catch (NullPointerException e1){
            isUnknownError = true;
            e1.printStackTrace();
        }
        try {
            JSONObject meta = response.getJSONObject("meta");
            if(meta!= null){
                itemData =  new MFMetaItems(meta);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The empty check wins over the parse-failure check. If "result" is missing, the list
        // stays empty and the listener gets 1005; 1004 is reported only when some items parsed
        // before a failure.
        if(list.size()==0){
            this.getError().setCode(1005);
            this.getError().setTitle(App.instance().getString(R.string.GS_LIST_MSGTITLE_EMPTY));
            this.getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_EMPTY));
            handleErrorResponse(getError());
        }
        else if(isUnknownError){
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
        // Without a listener the error is dropped.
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

    public void setEventTypeUrl(String url){
        eventTypeUrl = url;
    }

    @Override
    public String getPath() {
        return  "events";
    }

    public void setFromEventType(Boolean value) {
        isFromEventType = value;
    }
    /**
     * Codes without a case here, such as 1005, 1006, 1008 or 1011, fall back to the unknown-error
     * text.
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
    /**
     * Title lookup uses the same code mapping as getErrorMessageFor.
     */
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
