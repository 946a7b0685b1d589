/*
 * Fetches the event list with a POST to the "eventTypes" path and turns each entry of the
 * response's "data" array into an Event. Each Event is stamped with the base URL and default CSS
 * URL read from the response's "config" object. Results and failures go back through the listener
 * given at construction. A response that yields no events is reported as an error with code 1005,
 * not as a success. For API errors, a missing title or description is filled in from per-code
 * string lookups.
 */
package com.albelix.eventTypeList;

import com.android.volley.VolleyError;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.mfClass.api.MFBookingBaseRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRequest extends MFBookingBaseRequest {

    /**
     * Holds the parsed events. Each success response replaces it with a fresh list, so callers
     * should read it from the response object handed to onSuccessResponse.
     */
    public ArrayList<Event> newsList = new ArrayList<Event>();
    public String xApiKey;

    public EventRequest(SLApiClient.ResultListener listener) {
        super(listener);
    }
    public EventRequest(SLApiClient.ResultListener listener, long clubId) {
        super(listener);
        Preferences.getActiveHost(App.instance());
        Config.getInstance().getSlApiUrl();
    }
    public EventRequest (String apiKey, SLApiClient.ResultListener listener) {
        super(listener);
    }

    /**
     * Writes code 1005 and the no-data strings into the shared error object from getError(), then
     * passes that object to the listener if one is set.
     */
    private void throwNoDataFoundError(){
        getError().setCode(1005);
        getError().setTitle(App.instance().getResources().getString(R.string.default_error_title_no_data));
        getError().setDescription(App.instance().getResources().getString(R.string.default_error_description_no_data));
        if(listener!= null){
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public void didReceiveErrorResponse(VolleyError error) {
        // The base class handles the Volley failure first, then the listener receives the shared
        // error object from getError().
        super.didReceiveErrorResponse(error);
        if (listener != null) {
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        // Set after the base call, so POST takes precedence over any method the base call sets.
        httpMethodName = "POST";
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        JSONArray data;
        String baseUrl = null;
        String defaultCssUrl = null;
        // If "config" is absent, optJSONObject gives null and the NullPointerException is caught.
        // If only "baseUrl" is present, baseUrl is set and defaultCssUrl stays null.
        try {
            JSONObject configOb = response.optJSONObject("config");
            baseUrl =configOb.getString("baseUrl");
            defaultCssUrl =configOb.getString("defaultCssUrl");
        } catch (JSONException e){

        } catch (NullPointerException e){

        }
        newsList = new ArrayList<Event>();
        // A missing or non-array "data" lands in the outer catch and leaves newsList empty, which
        // leads to the no-data error below.
        try {
        data = response.getJSONArray("data");
            int resultArraySize = data.length();
            if (resultArraySize > 0) {
                for (int i=0; i < resultArraySize; i++) {
                    // The per-item catch skips a bad entry without stopping the loop. For example,
                    // three entries whose second is not an object give two events.
                    try {
                        JSONObject requestItemJson = data.getJSONObject(i);
                        Event thisObject = new Event(requestItemJson);
                        thisObject.setDefaultCssUrl(defaultCssUrl);
                        thisObject.setEventBaseUrl(baseUrl);
                        newsList.add(thisObject);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
        }

        // Success requires at least one parsed event. This object is passed as both the request
        // and the response.
        if (newsList.size()!=0) {
            listener.onSuccessResponse(this, this);
        }
        else {
            throwNoDataFoundError();
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // A title or description sent by the server is kept; only missing ones are filled from the
        // code lookups. With no listener nothing happens.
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
        String errorDescription;
        // 1007 maps to the unauthorised text and 1002 to the no-network text. Every other code,
        // including 1004, gets the unknown-error text.
        switch (errorCode) {
            case 1007:
                errorDescription = App.instance().getString(R.string.bl_unauthorised_request_description);
                break;
            case 1002:
                errorDescription = App.instance().getString(R.string.default_no_networks_error_message);
                break;
            case 1004:

            default:
                errorDescription = App.instance().getString(R.string.bl_api_unknown_error_description);
                break;
        }
        return errorDescription;
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        String errorTitle;
        // Titles follow the same code mapping as getErrorMessageFor.
        switch (errorCode) {
            case 1007:
                errorTitle = App.instance().getString(R.string.bl_unauthorised_request_title);
                break;
            case 1002:
                errorTitle = App.instance().getString(R.string.default_no_networks_error_title);
                break;
            case 1004:
            default:
                errorTitle = App.instance().getString(R.string.bl_api_unknown_error_title);
                break;
        }
        return errorTitle;
    }
    @Override
    public String getPath() {

        return "eventTypes";

    }
}
