/*
 * Requests an activity price with credentials. The reply's price, description and optional pay
 * option are stored on the request itself, which is then passed to the listener as the result.
 * Each value is parsed in its own try block, so a missing pay option does not stop the price being
 * read. Success depends only on price being non-null afterwards; otherwise the shared error is
 * forwarded unchanged.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsActivity.entity.ActivitySection;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.modal.GSPayOption;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePrice extends GSBaseRequest {

    /**
     * These public fields are how the listener reads the result, since the request object itself
     * is passed on success.
     */
    public String price;
    public String priceDescription;
    public GSPayOption payOption = null;

    /**
     * String.compareTo is case-sensitive, so "Yoga" sorts before "aerobics" because uppercase
     * letters come first.
     */
    public static Comparator<ActivitySection> rowsSort = new Comparator<ActivitySection>()
    {
        @Override
        public int compare(ActivitySection row1, ActivitySection row2) {
            return row1.getName().compareTo(row2.getName());
        }
    };

    public UpdatePrice(MFRpcRequest.Listener listener) {
        super(null, listener);
        this.uri = Config.getInstance().getGSApi() + "/api/activity/price";
        this.isRequiredCredentials = 1;
    }

    public UpdatePrice(String url, MFRpcRequest.Listener listener) {
        super(url, listener);
    }

    @Override
    public void willSendRequest()
    {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject)
    {
        super.handleSuccessResponse(jsonObject);
        try{
            JSONObject payOptionJson = jsonObject.getJSONObject("payOption");
            payOption = new GSPayOption(payOptionJson);
        } catch (JSONException e) {
        }
        try{
            String responseDocType = jsonObject.getString("responseDocType");
            // Setting price to an empty string lets a GET_PRICE_OK reply count as success even
            // when the price key is absent. In that case the next block fails and leaves the empty
            // string in place.
            if(responseDocType != null && responseDocType.equals("GET_PRICE_OK")){price = "";}
        } catch (JSONException e) {
        }
        try{
            // If price exists but priceDescription is missing, price stays set, the description
            // stays null, and the reply still counts as success.
            price = jsonObject.getString("price");
            priceDescription = jsonObject.getString("priceDescription");
        }catch (JSONException | NumberFormatException e){
        }

        // price is null only when there is neither a price key nor a GET_PRICE_OK document type.
        if(price != null){
            listener.onSuccessResponse(this,this);
        }else{
            handleErrorResponse(getError());
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error)
    {
        if(listener!=null){
            listener.onErrorResponse(this, error);
        }
    }

    // The following two methods are overriding the parent implementation.
    @Override
    public String getErrorMessageFor(int code)
    {
        // The same fixed strings are returned for every code.
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    @Override
    public String getErrorTitleFor(int code)
    {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
