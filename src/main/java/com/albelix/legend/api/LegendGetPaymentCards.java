/*
 * Reads the current contact's payment methods from /contacts/current/paymentmethods, turning each
 * object in the response's "data" array into a PaymentCard appended to rows. An empty result gets
 * code 1005 and the not-found strings; it can come from an empty array or from a parse failure
 * before the first card. Otherwise the listener receives the rows list itself.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.PaymentCard;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegendGetPaymentCards extends LegendBaseRequest {

    public ArrayList<PaymentCard> rows = new ArrayList<PaymentCard>();

    public LegendGetPaymentCards(Listener listener) {
        super(null, listener);
    }


    public LegendGetPaymentCards(String baseUrl, Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/contacts/current/paymentmethods";
        // Set in the constructor rather than in willSendRequest, so the flag is in place as soon
        // as the request object exists.
        this.isArrayRequest = true;
        this.setRequestMethod(0);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        try {
            JSONArray array = response.getJSONArray("data");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject item = array.getJSONObject(i);
                    // There is no per-item catch here. A JSONException or NullPointerException
                    // from one item stops the loop, but the cards parsed before it stay in rows.
                    PaymentCard card = new PaymentCard(item);
                    rows.add(card);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Partial results count as success; only a completely empty rows list becomes an error.
        if (rows.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString(R.string.legend_get_payment_cards_not_found_title));
            getError().setDescription(App.instance().getString(R.string.legend_get_payment_cards_not_found_message));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, rows);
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
        return App.instance().getString(R.string.legend_get_payment_cards_unknwon_error_message);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_payment_cards_unknown_error_title);
    }
}
