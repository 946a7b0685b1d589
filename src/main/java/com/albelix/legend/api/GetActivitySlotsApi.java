/*
 * Fetches one page of slots in a POST whose filter parameters the caller adds.
 * handleSuccessResponse reads the paging counts, turns each item into an ActivitySlot, and also
 * parses the first item as a LegendScheduleItem. A missing key or bad slot makes the whole page
 * error 1004. An empty page is reported with its own texts, which handleErrorResponse keeps.
 */
package com.albelix.legend.api;

import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the slots of facility uses: POST /facility-uses/slots with the caller's
 * locationIds, activityIds, dateFrom, dateEnd, pageSize and pageNo (a search beside
 * GET /facility-uses/slots/{id}). The answer: "totalRecords", "currentPage" and the slots
 * ("items"); scheduleItem is the facility use of the first. A page without slots is error 1005.
 */
public class GetActivitySlotsApi extends LegendBaseRequest {

    /**
     * Built from the first slot's own JSON and stays null when the page has no items.
     */
    public LegendScheduleItem scheduleItem;
    /**
     * Both counts come from the server as they are; a caller can compare loaded slots against
     * totalRecords to decide on another page.
     */
    public int totalRecords;
    public int currentPage;
    public ArrayList<ActivitySlot> slots = new ArrayList<>();

    public GetActivitySlotsApi(String baseUrl, MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/facility-uses/slots";
        this.rootKey = null;
        setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
        accessType = kLegendAuthTypePrivateIfUserExist;
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        boolean error = false;
        try {
            // getInt throws when either count is missing, which fails the page as 1004.
            totalRecords = response.getInt("totalRecords");
            currentPage = response.getInt("currentPage");
            JSONArray items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // A slot without "identifier" throws and aborts the whole page, keeping the slots
                // added so far.
                slots.add(new ActivitySlot(items.getJSONObject(i)));
            }
            if (items.length() > 0) {
                scheduleItem = new LegendScheduleItem(items.getJSONObject(0),
                        LegendActivityScheduleDetails.BookableItemType.ACTIVITY);
            }
        } catch (JSONException e) {
            error = true;
            e.printStackTrace();
        } catch (NullPointerException e) {
            error = true;
            e.printStackTrace();
        }
        if (error) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else if (slots.size() == 0) {
            // Its own title and description are set, so handleErrorResponse leaves them.
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_activity_slots_404_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_activity_slots_404_error_message));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Only the 1004 path reaches this without texts of its own.
        if (!error.hasErrorTitle() || !error.hasErrorDescription()) {
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
        }
        if (listener != null) {
            listener.onErrorResponse(this, error);
        }
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_activity_slots_unknown_error_title);
    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_activity_slots_unknown_error_message);
    }
}
