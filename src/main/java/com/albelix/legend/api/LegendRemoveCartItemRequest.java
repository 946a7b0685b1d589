/*
 * Removes one item from an order by putting the cart id and item id in the path. On success the
 * request itself goes to the listener without the body being read, and errors are forwarded
 * unchanged.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class LegendRemoveCartItemRequest extends LegendBaseRequest {

    public ArrayList<LegendScheduleItem> list = new ArrayList<>();

    public LegendRemoveCartItemRequest(MFRpcRequest.Listener listener) {
        super(null, listener);
    }

    public LegendRemoveCartItemRequest(String baseUrl,
                                       String cartIdentifier,
                                       String cartItemIdentifier,
                                       Listener listener) {
        super(null, listener);
        // For example, cart "C1" and item "I2" give baseUrl + "/orders/C1/orderitems/I2". Neither
        // id is checked, so a null id becomes the text "null".
        this.url = baseUrl + "/orders/" + cartIdentifier + "/orderitems/" + cartItemIdentifier;
        this.setRequestMethod(3);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        // The parent handler runs first, then the listener is told; with a null listener the
        // result goes nowhere.
        super.handleSuccessResponse(response);

        if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError responseError) {

        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }
    }

    /**
     * The code is ignored, and every error gets the generic cart-item-remove message and title.
     */
    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_cart_item_remove_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_cart_item_remove_unknown_error_title);
    }
}
