/*
 * Fetches the current contact's reservations and turns each one into a LegendScheduleItem for the
 * listener. handleSuccessResponse walks the "data" array and skips cancelled entries. For each
 * remaining entry it copies the status, offered actions, reservation id and active order id onto
 * the item. It always keeps classes, and keeps activities only when
 * reservationForFacilityUseEnabled is true. An empty result is reported as error 1008 through
 * handleErrorResponse rather than as success, whether it comes from no data, from every entry
 * being filtered out or from a parse failure.
 */
package com.albelix.legend.api;

import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.LegendItemStatus;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegendMyBookings extends LegendBaseRequest {

    /**
     * Filled by handleSuccessResponse and passed to the listener. It is never cleared, so a second
     * response handled by the same instance appends to the earlier items.
     */
    public ArrayList<LegendScheduleItem> list = new ArrayList<LegendScheduleItem>();

    /**
     * Must be set before the response is handled. With the default false, ACTIVITY items are
     * dropped and only CLASS items are kept.
     */
    public boolean reservationForFacilityUseEnabled = false;

    public LegendMyBookings(MFRpcRequest.Listener listener) {
        super(null, listener);
    }

    public LegendMyBookings(String baseUrl, MFRpcRequest.Listener listener) {
        super(null, listener);
        // For example, base "/api" yields "/api/contacts/current/reservations".
        this.uri = baseUrl + "/contacts/current/reservations";
        this.rootKey = null;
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
            // A missing "data" array throws JSONException to the outer catch, which leaves list
            // empty and leads to the 1008 error below.
            JSONArray data = response.getJSONArray("data");

            int maxIter = data.length();
            for (int i = 0; i < maxIter; i++) {

                JSONObject reservation = data.getJSONObject(i);

                // This lookup sits outside the per-item try, so a reservation without
                // "reservationFor" ends the whole loop; items already added are kept.
                JSONObject activity = reservation.getJSONObject("reservationFor");

                // Only NullPointerException is caught per item, so such an entry is logged and
                // skipped while later entries are still parsed.
                try {
                    LegendScheduleItem item = new LegendScheduleItem(activity);

                    try {
                        // Each optional field has its own try, so a missing key leaves that
                        // property as the constructor set it without discarding the item.
                        String status = reservation.getString("reservationStatus");

                        // Cancelled entries are skipped before any other field is read, and the
                        // comparison ignores case, so "CANCELLED" is skipped too.
                        if (status.equalsIgnoreCase("Cancelled")) {
                            continue;
                        }

                        item.setBookingStatusFromString(status);
                    } catch (JSONException e) {
                    }

                    try {

                        JSONArray actions = reservation.getJSONArray("potentialAction");

                        // Each known action string turns on one button flag. Unknown strings are
                        // ignored, and flags are only ever set here, never cleared.
                        for (int j = 0; j < actions.length(); j++) {

                            String action = actions.getString(j);
                            if (action.equals("ShowBook")) {
                                item.showBook = true;
                            } else if (action.equals("ShowAddToWaitingList")) {
                                item.showAddToWaitingList = true;
                            } else if (action.equals("ShowRemoveFromWaitingList")) {
                                item.showRemoveFromWaitList = true;
                            } else if (action.equals("ShowCancelBooking")) {
                                item.showCancel = true;
                            }
                        }
                    } catch (JSONException e) {
                    }

                    try {
                        String identifier = reservation.getString("identifier");
                        item.setReservationId(identifier);
                    } catch (JSONException e) {
                    }

                    try {
                        String activeOrderIdentifier = reservation.getString("activeOrderIdentifier");
                        item.activeOrderIdentifier = activeOrderIdentifier;
                    } catch (JSONException e) {
                    }

                    // Checkout is offered only for a RESERVED booking with a non-null order id;
                    // for example, a reserved entry without "activeOrderIdentifier" gets no
                    // checkout.
                    if (item.getBookingStatus() == LegendItemStatus.RESERVED && item.activeOrderIdentifier != null) {
                        item.showCheckout = true;
                    }

                    // Items of any other bookable type are not added.
                    if (
                            item.getBookableItemType() == LegendActivityScheduleDetails.BookableItemType.CLASS
                                    || (item.getBookableItemType() == LegendActivityScheduleDetails.BookableItemType.ACTIVITY
                                    && reservationForFacilityUseEnabled)
                            ) {
                        list.add(item);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Zero kept items counts as failure: code 1008 and the no-bookings strings go to
        // handleErrorResponse instead of onSuccessResponse.
        if (list.size() == 0) {
            getError().setCode(1008);
            getError().setTitle(App.instance().getString(R.string.legend_my_bookings_404_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_my_bookings_404_error_description));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, list);
        }

    }

    @Override
    public void handleErrorResponse(MFResponseError responseError) {

        // For code 1008 the no-bookings title and description are written to getError(), which is
        // the object the empty-list path passes in.
        if (responseError.getCode() == 1008) {
            getError().setTitle(App.instance().getString(R.string.legend_my_bookings_404_error_title));
            getError().setDescription(App.instance().getString(R.string.legend_my_bookings_404_error_description));
        }

        if (listener != null) {
            listener.onErrorResponse(this, responseError);
        }
    }

    /**
     * Returns the same no-bookings text whatever the code.
     */
    @Override
    public String getErrorMessageFor(int code) {
        return App.instance().getString(R.string.legend_my_bookings_404_error_description);
    }

    @Override
    public String getErrorTitleFor(int code) {
        return App.instance().getString(R.string.legend_my_bookings_404_error_title);
    }
}
