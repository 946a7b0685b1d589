/*
 * Fetches one class session by id from /sessions/{itemId} and builds a LegendScheduleItem from the
 * whole response. The response counts only if it has an "identifier". A missing identifier or a
 * parse failure gives an error with code 1005 and the single-item strings. On success the listener
 * receives the item itself rather than this request.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendGetSingleItem extends LegendBaseRequest {

    public ArrayList<LegendScheduleItem> list = new ArrayList<LegendScheduleItem>();


    public LegendGetSingleItem(Listener listener) {
        super(null, listener);
    }


    public LegendGetSingleItem(String baseUrl,String itemId, Listener listener) {
        super(null, listener);
        this.uri = baseUrl+"/sessions/" + itemId;
        this.setRequestMethod(0);
        // Uses the same access type value as the session list request.
        accessType = 8003;
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        LegendScheduleItem legendScheduleItem=null;
        try {
            // getString throws when the key is absent, so a missing identifier reaches the catch
            // and leaves legendScheduleItem null, which selects the error branch.
            String id = response.getString("identifier");
            if (id!=null) {
                legendScheduleItem = new LegendScheduleItem(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        if (legendScheduleItem == null) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_single_class_item_unknown_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_single_class_item_unknown_error_message));
            handleErrorResponse(getError());
        } else if (listener != null){
            listener.onSuccessResponse(this, legendScheduleItem);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError errorResponse) {
        if (listener != null) {
            listener.onErrorResponse(this, errorResponse);
        }
    }

    @Override
    public String getErrorMessageFor(int statusCode) {
        // statusCode is not consulted; every status gets the same message.
        return App.instance().getString(R.string.legend_single_class_item_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_single_class_item_unknown_error_title);
    }
}
