/*
 * Cancels a reservation by sending a PATCH to the current contact's reservation path, using the
 * base class's default private access. A reply counts as success only when it carries an
 * identifier, and the request itself is then passed to the listener. Failures from parsing and
 * from the base class's error mapping both reach handleErrorResponse. There, the cancel-order
 * title and message replace the texts whenever either one is missing.
 */
package com.albelix.legend.api;

import com.android.volley.Request;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendCancelOrderRequest extends LegendBaseRequest {
    public ArrayList<LegendScheduleItem> list = new ArrayList<>();

    public LegendCancelOrderRequest(final MFRpcRequest.Listener listener) {
        super(null, listener);

    }

    public LegendCancelOrderRequest(String legendBaseUrl, String reservationId, final MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = legendBaseUrl + "/contacts/current/reservations/" + reservationId;
        this.rootKey = null;
        this.setRequestMethod(Request.Method.PATCH);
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
            // A missing identifier throws and leaves isSuccess false, which gives 1004.
            String identifier = jObj.getString("identifier");
            if (identifier != null) {
                isSuccess = true;

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (!isSuccess) {
            getError().setCode(1004);
            this.getError().setTitle(App.instance().getString(R.string.legend_cancel_order_unknown_error_title));
            this.getError().setDescription(App.instance().getString(R.string.legend_cancel_order_unknown_error_message));
            this.handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }

    }

    @Override
    public void handleErrorResponse(MFResponseError e) {

        // If either text is missing, both are replaced together. The code goes on the shared error
        // and the texts on e; every call from this class and the base passes getError(), so they
        // are the same object.
        if (!e.hasErrorDescription() || !e.hasErrorTitle()) {
            getError().setCode(1004);
            // These overloads take string resource ids rather than resolved text.
            e.setTitle(R.string.legend_cancel_order_unknown_error_title);
            e.setDescription(R.string.legend_cancel_order_unknown_error_message);
        }
        if (listener != null) {
            listener.onErrorResponse(this, e);
        }
    }


    @Override
    public String getErrorTitleFor(int code) {

        // Every code maps to the same cancel-order title, and getErrorMessageFor does the same for
        // the message.
        return App.instance().getString(R.string.legend_cancel_order_unknown_error_title);

    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_cancel_order_unknown_error_message);
    }
}
