/*
 * Fetches an account from the active host's /AccountPub/account path, sending the app id as a
 * parameter. The listener gets an MFAccount built from the response's data object. Both the data
 * object and its defaultIdentityProvider string must be present. Otherwise no account is built,
 * and a 1004 error with texts from getErrorTitleFor and getErrorMessageFor goes to the listener
 * through handleErrorResponse.
 */
package com.albelix.api;

import com.albelix.config.Config;
import com.albelix.courses.CourseItem;
import com.albelix.home.HomeLayout;
import com.albelix.modal.MFAccount;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.ShareFriends;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAccountInfoApi extends MFBaseRequest {


    public ArrayList<CourseItem> courses = new ArrayList<>() ;

    public JSONObject banners = new JSONObject();
    public ShareFriends shareFriends = null ;
    public HomeLayout homeLayout;
    public GetAccountInfoApi(MFRpcRequest.Listener listener, String accountId) {

        super(null, listener);
        // Example: accountId "7" gives "<active host>/AccountPub/account/7", appended as given.
        uri = Preferences.getActiveHost(App.instance()) + "/AccountPub/account/"+accountId;
    }

    public GetAccountInfoApi(String path, MFRpcRequest.Listener listener) {
        super(path, listener);
    }



    @Override
    public void willSendRequest() {
        super.willSendRequest();

        // appid is added on each send, after the base class's own setup.
        addParam("appid", Config.getAppId());

    }

    @Override
    public void handleSuccessResponse(JSONObject json) {

        MFAccount mfAccount = null;
        try {
            JSONObject accountJSON = json.getJSONObject("data");
            // Required field; its absence is treated as a parsing failure
            accountJSON.getString("defaultIdentityProvider");
            if(accountJSON != null){
                mfAccount = new MFAccount(accountJSON);
            }

        } catch (JSONException e) {

        }

        // Only JSONException is caught, so a missing field leaves mfAccount null and this check
        // sends the request down the error branch.
        if(mfAccount != null){
            if(listener != null)
                listener.onSuccessResponse(this,mfAccount);
        }else{
            MFResponseError error = getError();
            error.setCode(1004);
            error.setTitle(getErrorTitleFor(error.getCode()));
            error.setDescription(getErrorMessageFor(error.getCode()));
            handleErrorResponse(error);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError error) {
        listener.onErrorResponse(this,error);
    }

    @Override
    public String getErrorTitleFor(int errorCode) {
        return com.albelix.myfitapplib.App.instance().getString(com.albelix.myfitapplib.R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorMessageFor(int errorCode) {
        return com.albelix.myfitapplib.App.instance().getString(com.albelix.myfitapplib.R.string.default_unknown_error_message);
    }
}
