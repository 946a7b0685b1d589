/*
 * Fetches the booking list from the GS API and looks for the booking whose bookingRef matches the
 * field the caller set. A matching entry that has an activity object is turned into a
 * GSScheduleItem through readFromBookingResponse and delivered as the success payload. Entries
 * that fail to parse are skipped one at a time. If nothing matches, the shared error is passed on
 * unchanged.
 */
package com.albelix.gsClass.api;

import android.util.Log;

import com.albelix.config.Config;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBookingsRequest extends GSBaseRequest {

    /**
     * Must be set before the response arrives; its default of 0 only matches a booking whose ref
     * is 0.
     */
    public int bookingRef;


    public MyBookingsRequest(MFRpcRequest.Listener requestListener) {
        super(null, requestListener);
        uri = Config.getInstance().getGSApi() + "/api/booking/list";
        isRequiredCredentials=1;
    }

    public MyBookingsRequest(String inProviderId, MFRpcRequest.Listener responseListener) {
        super(inProviderId, responseListener);
    }

    @Override
    public void willSendRequest() {
        super.willSendRequest();
    }

    @Override
    public void handleSuccessResponse(JSONObject response) {
        super.handleSuccessResponse(response);

        JSONArray bookingList;
        GSScheduleItem returnItem = null;

        try {
            try {
                bookingList = response.getJSONArray("bookings");
                int l = bookingList.length();
                Log.d("onSuccessResponse 5", Integer.toString(bookingRef ));

                // The loop does not stop at a match, so when refs are duplicated the last matching
                // entry wins.
                for (int i = 0; i < l; i++)
                    try {
                        JSONObject object = bookingList.getJSONObject(i);

                        // A missing or non-integer bookingRef throws, and the inner catch skips
                        // just this entry.
                        int ref = object.getInt("bookingRef");

                        Log.d("onSuccessResponse", Integer.toString(ref ));

                        if (ref == bookingRef) {
                            // Bookings without an activity are skipped
                            object.getJSONObject("activity");
                            returnItem = new GSScheduleItem();
                            returnItem.readFromBookingResponse(object);
                        }
                    } catch (Exception ex)
                    {

                    }

            } catch (JSONException e) {
                Log.d("ERROR",e.toString());
                e.printStackTrace();
            }
        }catch (Exception ex)
        {

        }

        if (returnItem != null) {
            listener.onSuccessResponse(this, returnItem);
        } else  {
            // No code or text is added here, so the listener receives whatever the base handling
            // left on the error.
            handleErrorResponse(getError());
        }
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
