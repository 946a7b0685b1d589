/*
 * Fetches one facility-use slot by id and turns the JSON reply into a LegendScheduleItem of the
 * activity type, which it hands to the listener. The constructor builds a GET URL and asks the
 * base class for the user's token when a stored user exists, or the public token when none does.
 * Token handling, retries and HTTP error mapping all run in LegendBaseRequest before
 * handleSuccessResponse is reached. Any failure while parsing the reply becomes error 1005 and is
 * delivered through handleErrorResponse.
 */
package com.albelix.legend.api;

import com.android.volley.Request;
import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendActivityDetailApi extends LegendBaseRequest {

    public ArrayList<LegendScheduleItem> list = new ArrayList<>();


    /**
     * Sets no uri or request method, unlike the three-argument form.
     */
    public LegendActivityDetailApi(final MFRpcRequest.Listener listener) {
        super(null, listener);

    }

    public LegendActivityDetailApi(String legendBaseUrl, String categoryId, final MFRpcRequest.Listener listener) {
        super(null, listener);

        this.uri = legendBaseUrl + "/facility-uses/slots/" + categoryId;
        this.setRequestMethod(Request.Method.GET);

        this.accessType = kLegendAuthTypePrivateIfUserExist;
    }


    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jObj) {
        // The base call only records an ERROR_RESPONSE document on the shared error object. It
        // neither notifies the listener nor stops the parsing below.
        super.handleSuccessResponse(jObj);

        LegendScheduleItem item = null;
        try {
            // getString throws JSONException when "identifier" is absent, so a reply without it
            // lands in the catch and ends as error 1005.
            String identifier = jObj.getString("identifier");

            if (identifier != null) {
                item = new LegendScheduleItem(jObj, LegendActivityScheduleDetails.BookableItemType.ACTIVITY);
                // If getActivity() returns null, this line throws NullPointerException, which is
                // caught below and treated like bad JSON.
                item.setTitle(item.getActivity().getName());
                item.setSlot(new ActivitySlot(jObj));
                item.didUpdateActivity = true;

            }
        } catch (JSONException e) {
            e.printStackTrace();
            item = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            item = null;
        }

        if (item == null) {
            getError().setCode(1005);
            this.getError().setTitle(App.instance().getString(R.string.legend_single_class_item_unknown_error_title));
            this.getError().setDescription(App.instance().getString(R.string.legend_single_class_item_unknown_error_message));
            this.handleErrorResponse(getError());

        } else if (listener != null) {
            listener.onSuccessResponse(this, item);

        }

    }

    @Override
    public void handleErrorResponse(MFResponseError e) {

        if (listener != null) {
            listener.onErrorResponse(this, e);
        }

    }


    @Override
    public String getErrorTitleFor(int code) {

        // Every code gets the same single-item title, and getErrorMessageFor does the same for the
        // message.
        return App.instance().getString(R.string.legend_single_class_item_unknown_error_title);

    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_single_class_item_unknown_error_message);
    }
}
