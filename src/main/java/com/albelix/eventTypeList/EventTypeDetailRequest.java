/*
 * Fetches a single event by id with a GET on "eventTypes/<id>". It builds an Event from the
 * response's "data" object and applies "baseUrl" and "defaultCssUrl" from "config". The result
 * goes to the listener, and the activity reads it from news. If "data" cannot be parsed, code 1005
 * with not-found strings is written into the shared error and the error path runs. The error
 * handler also swaps in not-found text when the shared error's code is 1008.
 */
package com.albelix.eventTypeList;

import android.util.Log;

import com.albelix.aws.SLApiClient;
import com.albelix.config.Config;
import com.albelix.mfClass.api.MFBookingBaseRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONObject;

public class EventTypeDetailRequest extends MFBookingBaseRequest {
    /**
     * Remains null unless "data" parsed into an Event. The null check at the end of
     * handleSuccessResponse depends on this.
     */
    public Event news = null;
    public String newsItemId;
    public String xApiKey;
    public EventTypeDetailRequest(SLApiClient.ResultListener listener) {
        super(listener);

    }
    public EventTypeDetailRequest (String apiKey, SLApiClient.ResultListener listener) {
        super(listener);
    }

    /**
     * The id stored here becomes the last segment of the request path.
     */
    public EventTypeDetailRequest(SLApiClient.ResultListener listener, String newsItemId) {
        super(listener);
        Preferences.getActiveHost(App.instance());
        Config.getInstance().getSlApiUrl();
        this.newsItemId = newsItemId;
    }

    @Override
    public String getPath() {
        // For example, id "42" gives "eventTypes/42".
        return "eventTypes/"+newsItemId;
           }
    /**
     * Only fills the shared error object. Delivery happens through the news == null check in
     * handleSuccessResponse.
     */
    private void trowNoDataFoundError(){
        getError().setCode(1005);
        getError().setTitle(App.instance().getResources().getString(R.string.NEWS_DETAIL_404_ERROR_TITLE));
        getError().setDescription(App.instance().getResources().getString(R.string.NEWS_DETAIL_404_ERROR_DESCRIPTION));

    }
    @Override
    public void willSendRequest() {
       // GET is set before the base call, so the base call already sees it.
       httpMethodName = "GET";
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        try {
            // A missing "data" or an Event constructor failure jumps to the outer catch. news then
            // stays null, and the error path follows.
            JSONObject items = response.getJSONObject("data");

                news = new Event(items);

            // Config problems are caught on their own, so the event is still delivered. For
            // example, "baseUrl" present without "defaultCssUrl" sets the base URL only.
            try {
                JSONObject configobject = response.getJSONObject("config");
                Log.d("defaultCssUrl","defaultCssUrl");
                if(configobject != null) {
                    news.setEventBaseUrl(configobject.getString("baseUrl"));
                    news.defaultCssUrl = configobject.getString("defaultCssUrl");
                   }

                Log.d("defaultCssUrl",configobject.toString());

            } catch ( Exception e) {
                e.printStackTrace();
            }

            if (listener != null) {
                listener.onSuccessResponse(this, this);
            }
        } catch (Exception e) {
            trowNoDataFoundError();
        }
        // Reached after the catch above. Passing getError() sends the 1005 not-found error to the
        // listener.
        if(news == null){
            handleErrorResponse(getError());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // The check reads the shared error, not the argument. When handleSuccessResponse passes
        // that same shared object, the rewritten 1008 text reaches the listener.
        if(getError().getCode() == 1008) {
            getError().setTitle(App.instance().getResources().getString(R.string.NEWS_DETAIL_404_ERROR_TITLE));
            getError().setDescription(App.instance().getResources().getString(R.string.NEWS_DETAIL_404_ERROR_DESCRIPTION));
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        // Every code gets the same description string.
        String errorDescription;
                errorDescription = App.instance().getString(R.string.club_search_default_error_message_title);
        return errorDescription;
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        // Every code gets the same title string.
        String errorTitle;
                errorTitle = App.instance().getString(R.string.default_unknown_error_message);
        return errorTitle;
    }
}
