/*
 * Fetches module-type settings from the active host and gives the listener a GSModuleTypeInfo
 * built from the reply's "data" object. Network failures are passed on from
 * didReceiveErrorResponse. A missing or unreadable data object is reported through
 * throwNoDataFoundError with code 1005. handleErrorResponse forwards an error unchanged. Unlike
 * the GS requests, this class extends MFBaseRequest and takes its host from Preferences rather
 * than Config.
 */
package com.albelix.gsActivity.api;

import com.android.volley.VolleyError;
import com.albelix.gsActivity.entity.GSModuleTypeInfo;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFBaseRequest;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class GSModuleTypeApi extends MFBaseRequest
{
    public GSModuleTypeApi(MFRpcRequest.Listener listener)
    {
        super(null,listener);
        this.uri = Preferences.getActiveHost(App.instance()) + "/gsSettings/config";
    }

    public GSModuleTypeApi(String url, MFRpcRequest.Listener listener)
    {
        super(url,listener);
    }

    /**
     * Nothing is thrown here. The method sets code 1005 and the localized no-data texts on the
     * shared error, then notifies the listener if one is set.
     */
    private void throwNoDataFoundError()
    {
        getError().setCode(1005);
        getError().setTitle(App.instance().getResources().getString(R.string.default_error_title_no_data));
        getError().setDescription(App.instance().getResources().getString(R.string.default_error_description_no_data));

        if(listener!=null){
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public void didReceiveErrorResponse(VolleyError error)
    {
        // The base class handles the Volley error first, so the listener receives the error after
        // that step.
        super.didReceiveErrorResponse(error);

        if(listener!=null){
            listener.onErrorResponse(this, getError());
        }
    }

    @Override
    public void willSendRequest()
    {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonData)
    {
        GSModuleTypeInfo gsModuleTypeInfo=null;
        JSONObject info=null;

        try {
            // getJSONObject throws when "data" is missing or is not an object. Any exception from
            // the GSModuleTypeInfo constructor is also caught below.
            info = jsonData.getJSONObject("data");
            gsModuleTypeInfo=new GSModuleTypeInfo(info);

        } catch (Exception e)
        {
            // throwNoDataFoundError already notifies the listener, so nothing more
            // is reported on this path.
            throwNoDataFoundError();
            return;
        }

        if(gsModuleTypeInfo!=null){
            listener.onSuccessResponse(this,gsModuleTypeInfo);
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

    @Override
    public String getErrorMessageFor(int code)
    {
        // The same fixed strings are used whatever the code.
        return App.instance().getString(R.string.club_search_default_error_message_title);
    }

    @Override
    public String getErrorTitleFor(int code)
    {
        return App.instance().getString(R.string.default_unknown_error_message);
    }
}
