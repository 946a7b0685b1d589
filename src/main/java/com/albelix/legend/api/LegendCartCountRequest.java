/*
 * Reads how many items the active order holds, stores it in count and passes the request itself to
 * the listener. A reply without the expected fields still counts as success. So does a 404, which
 * the base class maps to 1008; both leave count at its starting 0 on a fresh instance. Every other
 * error reaches the listener as a failure.
 */
package com.albelix.legend.api;

import com.android.volley.Request;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendCartCountRequest extends LegendBaseRequest {

    public String id;

    public int count = 0;

    public LegendCartCountRequest(final MFRpcRequest.Listener listener) {
        super(null, listener);

    }



    public LegendCartCountRequest(String legendBaseUrl, final MFRpcRequest.Listener listener) {
        super(null, listener);

        this.uri = legendBaseUrl + "/orders/active/orderitems/count";
        this.setRequestMethod(Request.Method.GET);


    }


    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jObj) {
        super.handleSuccessResponse(jObj);

        try {
            String identifier = jObj.getString("identifier");
            if (identifier != null) {
                this.id = identifier;
                // If itemCount is missing, id has already been set but count keeps its previous
                // value.
                this.count = jObj.getInt("itemCount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Runs whatever the parsing outcome, so a malformed reply is still reported as success.
        listener.onSuccessResponse(this, this);
    }

    @Override
    public void handleErrorResponse(MFResponseError e) {

        if (listener != null) {

            // no active cart found: report success with the default count
            if (e.getCode() == 1008) {
                listener.onSuccessResponse(this, this);

            } else {
                listener.onErrorResponse(this, e);
            }
        }

    }


    @Override
    public String getErrorTitleFor(int code) {

        // Uses the generic unknown-error title for every code, and getErrorMessageFor does the
        // same for the description.
        return App.instance().getString(R.string.default_error_title_unknown);

    }

    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.default_error_description_unknown);
    }
}
