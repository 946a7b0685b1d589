/*
 * Sends a create request to the /orders endpoint and, on success, builds a LegendCart from the
 * whole response body. The response counts only if it has an "identifier" string. When it is
 * missing, or parsing throws, the error gets code 1005 and the create-order strings and goes to
 * handleErrorResponse, which forwards it to the listener. On success the listener receives the
 * cart object, not this request.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendCreateCart extends LegendBaseRequest {

    public ArrayList<LegendScheduleItem> list = new ArrayList<LegendScheduleItem>();


    public LegendCreateCart(Listener listener) {
        super(null, listener);
    }


    public LegendCreateCart(String baseUrl, Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/orders";
        rootKey = null;
        this.setRequestMethod(1);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        LegendCart cart = null;
        try {
            // getString throws JSONException when the key is absent, so a missing identifier
            // reaches the catch and leaves cart null, which selects the error branch below.
            String id = response.getString("identifier");
            if (id != null) {
                cart = new LegendCart(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (cart == null) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_create_order_unknown_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_create_order_unknown_error_message));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, cart);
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
        // statusCode is not consulted; all statuses share the create-order message.
        return App.instance().getString(R.string.legend_create_order_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_create_order_unknown_error_title);
    }
}
