package com.albelix.gsActivity.serializer;

import com.albelix.gsActivity.adapter.MyBookingsListAdapter;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the booking list answer ("bookings", each with its booked "activity", and "globalInfo")
 * into the bookings list's data.
 */
public class ActivityBookingsSerializer {

    /** Throws when the answer has no "bookings" (an error document). */
    public MyBookingsListAdapter.BookingsData jsonDeserialize(JSONObject json) throws JSONException {
        MyBookingsListAdapter.BookingsData data = new MyBookingsListAdapter.BookingsData();
        JSONArray bookings = json.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            GSScheduleItem item = new GSScheduleItem();
            item.readFromBookingResponse(bookings.getJSONObject(i));
            data.bookings.add(item);
        }
        try {
            data.globalInfo = new GSGlobalInfo(json.optJSONObject("globalInfo"));
        } catch (IOException e) {
            data.globalInfo = null;
        }
        return data;
    }
}
