/*
 * Fetches the list of top-up packages from the GS API and returns them to the listener as an
 * ArrayList of GSTopUp. The reply is first checked for responseDocType equal to
 * GETTOPUPS_RESPONSE, and only then is the topUps array read. A doc-type mismatch or a missing key
 * reports code 1004, and a matching reply with no readable items reports 1005 with the empty-list
 * texts. Otherwise the list itself is the success payload.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.gsClass.modal.GSTopUp;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSGetTopUpListApi extends GSBaseRequest {

    /**
     * Items are appended, so the list holds clean results for only one response per request
     * object.
     */
    public ArrayList<GSTopUp> list =  new ArrayList<>();
    public GSGetTopUpListApi(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Config.getInstance().getGSApi() + "/api/gettopups";
        isRequiredCredentials=1;
    }

    public GSGetTopUpListApi(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        JSONArray packageList;
        boolean errorOccurred=false;
        try{
            String result = response.getString("responseDocType");
            if(!result.equals("GETTOPUPS_RESPONSE")){
                errorOccurred=true;
            }
        }catch (JSONException e){
            errorOccurred=true;
            e.printStackTrace();
        }catch (NullPointerException e){
            errorOccurred=true;
        }
        if(!errorOccurred){
            // Parse failures here keep whatever items were read so far
            try{
                // A failure partway through the array leaves the earlier items in place, since
                // errorOccurred is not set here. For example, a failure at index 3 of 5 keeps
                // items 0 to 2, and the call still reports success.
                packageList = response.getJSONArray("topUps");
                for (int i = 0; i < packageList.length(); i++) {
                    JSONObject object = packageList.getJSONObject(i);
                    GSTopUp transformObject = new GSTopUp(object);
                    list.add(transformObject);
                }
            }catch (JSONException e){
                e.printStackTrace();
            } catch (NullPointerException e){
            }
        }

        // The doc-type failure is tested before emptiness, so a wrong doc type gives 1004 even
        // though the list is also empty.
        if(errorOccurred) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        }else if(list.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString( R.string.GS_LIST_MSGTITLE_EMPTY));
            getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_EMPTY));
            handleErrorResponse(getError());
        } else {
            if (listener != null) {
                listener.onSuccessResponse(this, list);
            }
        }
        return;
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        if(listener != null) {
            listener.onErrorResponse(this, error);
        }
        return;
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_title);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
