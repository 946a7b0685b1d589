/*
 * Fetches the info list for one module from the active host and flattens the response into a
 * single list of Info objects, each category header followed by its articles. The optional base
 * and CSS URLs from the config object are copied onto every article. An empty or unreadable data
 * array is reported to the listener as error code 1005 with no-data texts, and network failures
 * are passed on through didReceiveErrorResponse.
 */
package com.albelix.info;

import com.android.volley.VolleyError;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoRequest extends MFBaseRequest {

    public InfoRequest(MFRpcRequest.Listener listener, long moduleId) {
        super(null, listener);
        // The module constructor ignores the base url argument and builds the uri as host +
        // "/info/list/" + moduleId.
        this.uri = Preferences.getActiveHost(App.instance()) + "/info/list/" + Long.toString(moduleId);
    }

    public InfoRequest(String url, MFRpcRequest.Listener listener) {
        super(url, listener);
    }

    /**
     * Fills the request's shared error object with code 1005 and the no-data texts, then sends it
     * to the listener.
     */
    private void throwNoDataFoundError() {
        getError().setCode(1005);
        getError().setTitle(App.instance().getResources().getString(R.string.default_error_title_no_data));
        getError().setDescription(App.instance().getResources().getString(R.string.default_error_description_no_data));
        if (listener != null) {
            listener.onErrorResponse(this, this.getError());
        }
    }

    @Override
    public void didReceiveErrorResponse(VolleyError error) {
        // The superclass fills the error object first, so the listener receives the populated
        // error.
        super.didReceiveErrorResponse(error);

        if (listener != null) {
            listener.onErrorResponse(this, this.getError());
        }
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {

    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        String baseUrl = null;
        String defaultCssUrl = null;
        try {
            // A missing config object or field leaves both URLs null, and the items are still
            // parsed.
            JSONObject config = response.optJSONObject("config");
            baseUrl = config.getString("baseUrl");
            defaultCssUrl = config.getString("defaultCssUrl");
        } catch (JSONException | NullPointerException ignored) {

        }

        try {
            JSONArray jsonItems = response.getJSONArray("data");
            int categoryCount = jsonItems.length();

            if (categoryCount > 0) {
                ArrayList<Info> array = new ArrayList<>();

                // news items are made of section headers and info articles
                for (int i = 0; i < categoryCount; i++) {

                    try {
                        JSONObject category = jsonItems.getJSONObject(i);
                        JSONArray items = category.getJSONArray("items");
                        int itemCount = items.length();

                        // category header
                        Info item = new Info(category, true);
                        array.add(item);

                        // category items
                        if (itemCount > 0) {
                            for (int j = 0; j < itemCount; j++) {
                                Info info = new Info(items.getJSONObject(j), false);
                                info.setDefaultCssUrl(defaultCssUrl);
                                info.setInfoBaseUrl(baseUrl);
                                array.add(info);
                            }
                        }

                    } catch (Exception ignored) {

                    }
                }
                if (listener != null) {
                    listener.onSuccessResponse(this, array);
                }
            } else {
                // A data array that is present but empty also counts as no data.
                throwNoDataFoundError();
            }
        } catch (Exception e) {
            // A missing or non-array "data" field ends here as well.
            throwNoDataFoundError();
        }
    }


    @Override
    public String getErrorMessageFor(int errorCode) {
        // Returns the same message for every error code.
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        // Returns the same title for every error code.
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
