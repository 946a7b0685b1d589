/*
 * Fetches a page of class sessions from the /sessions endpoint, turns each entry of the response's
 * "items" array into a LegendScheduleItem in list, and records the paging fields.
 * handleSuccessResponse picks the outcome. An empty list is reported as a not-found error. A parse
 * failure that still yielded items is reported as a generic error. Otherwise the listener receives
 * this request itself, so callers read list, totalRecords and currentPage from it.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegendClassRequest extends LegendBaseRequest {

    /**
     * Items are appended on each handleSuccessResponse call and the list is not cleared in this
     * class, so a second response on the same instance adds to the earlier items.
     */
    public ArrayList<LegendScheduleItem> list = new ArrayList<LegendScheduleItem>();
    public int totalRecords = 0;
    public int currentPage = 1;

    public LegendClassRequest(Listener listener) {
        super(null, listener);
    }


    public LegendClassRequest(String baseUrl, Listener listener) {
        super(null, listener);
        this.uri = baseUrl+"/sessions";
        rootKey = null;
        this.setRequestMethod(1);
        accessType = 8003;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
        // Assigned after the base preparation, so it overrides any value super.willSendRequest
        // left in isArrayRequest.
        isArrayRequest = true;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        boolean error = false;
        try {
            // paging info is optional; missing values keep the defaults
            try {
                totalRecords = response.getInt("totalRecords");
                // If totalRecords is missing, getInt throws before this line, so currentPage also
                // keeps its default even when it is present.
                currentPage = response.getInt("currentPage");
            } catch (JSONException e) {
            }
            JSONArray array = response.getJSONArray("items");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject item = array.getJSONObject(i);
                try {
                    // An item whose constructor throws NullPointerException is skipped and the
                    // loop goes on. A JSONException from getJSONObject instead ends the whole loop
                    // through the outer catch and sets error.
                    LegendScheduleItem scheduleItem = new LegendScheduleItem(item);
                    list.add(scheduleItem);
                }catch (NullPointerException e){
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            error = true;
            e.printStackTrace();
        }catch (NullPointerException e){
            error = true;
            e.printStackTrace();
        }

        // Checked before error, so a failure that produced no items gets code 1005 with the
        // not-found strings rather than 1004. For example, a missing "items" key sets error but
        // leaves list empty, so this branch wins.
        if (list.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_class_list_404_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_class_list_404_error_message));
            handleErrorResponse(getError());
        } else if (error) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError errorResponse) {
        if (listener != null)
            listener.onErrorResponse(this, errorResponse);
    }

    @Override
    public String getErrorMessageFor(int statusCode) {
        // statusCode is not consulted; every status maps to the same message.
        return App.instance().getString(R.string.legend_class_list_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_class_list_unknown_error_title);
    }
}
