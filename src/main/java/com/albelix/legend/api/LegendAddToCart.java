/*
 * Adds a bookable item to an order by POSTing to that order's item collection. Activities use the
 * facility-use endpoint and every other type uses the session endpoint. The request keeps the base
 * class's default private access, so fire() fails with 1013 unless a stored user with a password
 * exists. A successful reply must carry the item's identifier and
 * orderedItem.reservationIdentifier. Both are stored on the request, which is then passed to the
 * listener as its own result, and any missing field becomes error 1004.
 */
package com.albelix.legend.api;

import com.android.volley.Request;
import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendAddToCart extends LegendBaseRequest {

    public String id;
    public String reservationIdentifier;
    public ArrayList<LegendScheduleItem> list = new ArrayList<>();
    public LegendActivityScheduleDetails.BookableItemType bookableItemType = LegendActivityScheduleDetails.BookableItemType.CLASS;

    public LegendAddToCart(final MFRpcRequest.Listener listener) {
        super(null, listener);

    }
    /**
     * categoryId is placed in the path where the order id goes. type only chooses the endpoint and
     * the rootKey.
     */
    public LegendAddToCart(String legendBaseUrl, String categoryId, LegendActivityScheduleDetails.BookableItemType type, final MFRpcRequest.Listener listener) {
        super(null, listener);

        if (type == LegendActivityScheduleDetails.BookableItemType.ACTIVITY) {
            this.uri = legendBaseUrl + "/orders/" + categoryId + "/orderitems/facility-use";

            this.rootKey = null;
        } else {
            this.uri = legendBaseUrl + "/orders/" + categoryId + "/orderitems/session";

            // Session items use the "Session" root key, while the facility-use branch clears it to
            // null.
            this.rootKey = "Session";
        }


        this.setRequestMethod(Request.Method.POST);
    }


    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jObj) {
        super.handleSuccessResponse(jObj);

        boolean isSuccess = false;
        try {
            // getString and getJSONObject throw when a key is absent. A reply missing identifier,
            // orderedItem or its reservationIdentifier therefore leaves isSuccess false, and
            // neither field is assigned.
            String identifier = jObj.getString("identifier");
            JSONObject orderfromObject = jObj.getJSONObject("orderedItem");
            String reservationID = orderfromObject.getString("reservationIdentifier");
            if (identifier != null) {
                isSuccess = true;
                this.id = identifier;
                this.reservationIdentifier = reservationID;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (!isSuccess) {
            getError().setCode(1004);
            this.getError().setTitle(App.instance().getString(R.string.legend_add_to_cart_unknown_error_title));
            this.getError().setDescription(App.instance().getString(R.string.legend_add_to_cart_unknown_error_message));
            this.handleErrorResponse(getError());
        } else if (listener != null) {
            // The request itself is the result, and the listener reads id and
            // reservationIdentifier from it.
            listener.onSuccessResponse(this, this);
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

        // Every code maps to the same add-to-cart title, and getErrorMessageFor does the same for
        // the message.
        return App.instance().getString(R.string.legend_add_to_cart_unknown_error_title);

    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_add_to_cart_unknown_error_message);
    }
}
