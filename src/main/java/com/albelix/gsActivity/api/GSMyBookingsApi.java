/*
 * Requests the signed-in user's booking list, with credentials required, and gives the
 * deserialized BookingsData to the listener. The reply is first passed to the base class, then
 * parsed with ActivityBookingsSerializer. A null result or a parse exception sets code 1004 and
 * goes to handleErrorResponse. That method fills a missing title or description from per-code
 * tables. Codes 1002, 1004 and 1007 have booking-list texts, and any other code falls back to the
 * defaults.
 */
package com.albelix.gsActivity.api;

import com.albelix.config.Config;
import com.albelix.gsActivity.adapter.MyBookingsListAdapter;
import com.albelix.gsActivity.serializer.ActivityBookingsSerializer;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONObject;

public class GSMyBookingsApi extends GSBaseRequest
{
    /**
     * Holds the parsed bookings; only handleSuccessResponse assigns it.
     */
    private MyBookingsListAdapter.BookingsData list;
    public GSMyBookingsApi(MFRpcRequest.Listener listener)
    {
        super(null,listener);
        this.uri = Config.getInstance().getGSApi() + "/api/booking/list";
        this.isRequiredCredentials = 1;
    }

    public GSMyBookingsApi(String url, MFRpcRequest.Listener listener)
    {
        super(url,listener);
    }

    @Override
    public void willSendRequest()
    {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject jsonObject) {
        super.handleSuccessResponse(jsonObject);
        try{
            // Parse failures are swallowed on purpose so they fall through to the null check
            // below.
            list  = new ActivityBookingsSerializer().jsonDeserialize(jsonObject);
        }catch (Exception e){

        }

        if(list != null){
            listener.onSuccessResponse(this,list);
        }else{
            // Code 1004 makes the tables below pick the booking-list unknown-error texts.
            getError().setCode(1004);
            handleErrorResponse(getError());
        }
    }


    @Override
    public void handleErrorResponse(MFResponseError error)
    {
        if(listener!=null){
            // Texts already on the error are kept. For example, code 1004 with no title gets
            // gs_activity_unknown_error_title_booking_list.
            if (!error.hasErrorTitle()){
                error.setTitle(getErrorTitleFor(error.getCode()));
            }
            if (!error.hasErrorDescription()){
                error.setDescription(getErrorMessageFor(error.getCode()));
            }
            listener.onErrorResponse(this, error);
        }
    }

    // The following two methods are overriding the parent implementation.
    // We are overriding the parent error messages as we have our own pre-defined error message for each error code.
    @Override
    public String getErrorTitleFor(int code)
    {
        // Only these three codes have booking-list strings. For example, code 1007 returns the
        // invalid-login title, and 1003 falls to the default title.
        switch(code)
        {
            case 1002:
                return App.instance().getString(R.string.gs_activity_network_error_title_booking_list);
            case 1004:
                return App.instance().getString(R.string.gs_activity_unknown_error_title_booking_list);
            case 1007:
                return App.instance().getString(R.string.gs_activity_invalid_login_error_title_booking_list);
            default:
                return App.instance().getString(R.string.default_unknown_error_title);
        }
    }

    @Override
    public String getErrorMessageFor(int code)
    {
        switch(code)
        {
            case 1002:
                return App.instance().getString(R.string.gs_activity_network_error_description_booking_list);
            case 1004:
                return App.instance().getString(R.string.gs_activity_unknown_error_description_booking_list);
            case 1007:
                return App.instance().getString(R.string.gs_activity_invalid_login_error_description_booking_list);
            default:
                return App.instance().getString(R.string.default_unknown_error_message);
        }
    }
}
