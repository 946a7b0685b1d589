/*
 * Fetches the class session list from the GS API, parses it into GSScheduleItem objects held in
 * list, and parses globalInfo into config. The two parsing stages are independent: a broken or
 * absent globalInfo is ignored and config keeps its default, while a problem reading sessions
 * marks an error. The outcome is decided after both stages. An empty list reports code 1005 with
 * the empty-list texts, a read error after some items reports 1004, and otherwise the listener
 * gets this request as the success payload.
 */
package com.albelix.gsClass.api;

import com.albelix.config.Config;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.home.HomeLayout;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSClassRequest extends GSBaseRequest {
    /**
     * Items are appended rather than replaced, so a second response handled by the same request
     * object would add to the earlier items.
     */
    public ArrayList<GSScheduleItem> list =  new ArrayList<>();
    public GSGlobalInfo config =  new GSGlobalInfo();
    public HomeLayout homeLayout;

    public GSClassRequest(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Config.getInstance().getGSApi() + "/api/session";
        isRequiredCredentials = 2;
    }

    public GSClassRequest(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);
        boolean errorOccurred=false;
        JSONArray sessionList;
        try{
            JSONObject configResp = response.getJSONObject("globalInfo");
            // On any failure config keeps its previous value, which starts as an empty
            // GSGlobalInfo.
            config = new GSGlobalInfo(configResp);
        }catch (JSONException | NullPointerException e){
        } catch (IOException e) {
            e.printStackTrace();
        }

        try{
            sessionList = response.getJSONArray("sessions");
            for (int i = 0; i < sessionList.length(); i++) {

                JSONObject object = sessionList.getJSONObject(i);
                // A session whose GSScheduleItem construction throws IOException is dropped, and
                // the loop goes on with the next entry.
                try {
                    GSScheduleItem transformObject = new GSScheduleItem(object);
                    list.add(transformObject);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }catch (JSONException e){
            errorOccurred=true;
            e.printStackTrace();
        } catch (NullPointerException e){
            errorOccurred=true;
            e.printStackTrace();
        }

        // Emptiness is checked before errorOccurred, so a missing sessions array (which leaves the
        // list empty) reports 1005 rather than 1004. Code 1004 only arises when at least one item
        // was read before the read failed.
        if(list.size() == 0) {
            getError().setCode(1005);
            getError().setTitle(App.instance().getString( R.string.GS_LIST_MSGTITLE_EMPTY));
            getError().setDescription(App.instance().getString(R.string.GS_LIST_MSG_EMPTY));
            handleErrorResponse(getError());
        } else if (errorOccurred) {
            getError().setCode(1004);
            handleErrorResponse(getError());
        } else {
            if (listener != null) {
                listener.onSuccessResponse(this, this);
            }
            return;
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        // Passes the error through as given, with no title or description filled in here.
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
