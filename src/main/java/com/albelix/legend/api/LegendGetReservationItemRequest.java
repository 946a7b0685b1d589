/*
 * Fetches one reservation of the current contact from /contacts/current/reservations/{id} and
 * builds a LegendScheduleItem from its "reservationFor" object. Reservation data is then added to
 * the item: cancellation message, booking status, reservation id, the action flags listed in
 * "potentialAction" and the active order id. A checkout flag is derived from the booking status
 * and active order id. The listener receives this request, whose public fields hold the results;
 * if no item could be built, an error with code 1004 is sent instead.
 */
package com.albelix.legend.api;

import com.albelix.legend.modal.LegendItemStatus;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegendGetReservationItemRequest extends LegendBaseRequest {

    /**
     * Null until a response's reservationFor object is parsed; the success check at the end tests
     * it.
     */
    public LegendScheduleItem scheduleItem;

    /**
     * Read from cancellationAction.userMessage, but set back to null when that action carries an
     * empty results array.
     */
    public String userMessage;


    public LegendGetReservationItemRequest(Listener listener) {
        super(null, listener);
    }


    public LegendGetReservationItemRequest(String baseUrl, String reservationId, Listener listener) {
        super(null, listener);
        this.uri = baseUrl + "/contacts/current/reservations/" + reservationId;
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
            JSONObject cancellationAction = response.optJSONObject("cancellationAction");
            if (cancellationAction != null) {
                // With a null fallback, a missing userMessage stays null rather than becoming a
                // default string.
                userMessage = cancellationAction.optString("userMessage", null);
                JSONArray array = cancellationAction.optJSONArray("results");
                if(array!=null){
                    // Only a present but empty results array clears the message; an absent array
                    // keeps it. For example, results [] with a userMessage gives null, while no
                    // results key keeps the message.
                    if(array.length()==0){
                        userMessage = null;
                    }
                }
            }

            // getJSONObject throws when reservationFor is missing, which skips all item building,
            // so scheduleItem stays null and the error branch runs.
            JSONObject reservationObj = response.getJSONObject("reservationFor");
            try {
                scheduleItem = new LegendScheduleItem(reservationObj);
                scheduleItem.setCancelMessage(userMessage);
                try {
                    // Status and identifier share one try. If reservationStatus is missing, the
                    // reservation id, action flags, order id and checkout flag are all skipped,
                    // but the item built so far is still delivered.
                    String status = response.getString("reservationStatus");
                    scheduleItem.setBookingStatusFromString(status);
                    String reservationId = response.getString("identifier");
                    scheduleItem.setReservationId(reservationId);

                    try {
                        // Unknown action strings are ignored, and each known one only sets its
                        // flag to true, so a repeated action changes nothing.
                        JSONArray array = response.getJSONArray("potentialAction");
                        for (int i = 0; i < array.length(); i++) {
                            String action = array.getString(i);
                            if (action.equals("ShowBook")) {
                                scheduleItem.showBook = true;
                            } else if (action.equals("ShowAddToWaitingList")) {
                                scheduleItem.showAddToWaitingList = true;
                            } else if (action.equals("ShowRemoveFromWaitingList")) {
                                scheduleItem.showRemoveFromWaitList = true;
                            } else if (action.equals("ShowCancelBooking")) {
                                scheduleItem.showCancel = true;
                            }
                        }
                    }catch (JSONException e){

                    }
                    try {
                        // getString throws for a missing key, which leaves activeOrderIdentifier
                        // unchanged.
                        String activeOrder = response.getString("activeOrderIdentifier");
                        scheduleItem.activeOrderIdentifier = activeOrder;
                    }catch (JSONException e){

                    }
                    // Checkout is offered only for a RESERVED booking with an active order. For
                    // example, a reserved item without activeOrderIdentifier gets no checkout
                    // flag, and a flag set earlier is not reset here.
                    if(scheduleItem.getBookingStatus() == LegendItemStatus.RESERVED){
                        if(scheduleItem.activeOrderIdentifier!=null){
                            scheduleItem.showCheckout = true;
                        }
                    }
                } catch (JSONException e) {

                }

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Without a parsed item the answer is reported as an error.
        if (scheduleItem == null) {
            getError().setCode(1004);
            getError().setTitle(getErrorTitleFor(1004));
            getError().setDescription(getErrorMessageFor(1004));
            handleErrorResponse(getError());
        } else if (listener != null) {
            listener.onSuccessResponse(this, this);
        }
    }

    @Override
    public void handleErrorResponse(MFResponseError errorResponse) {
        if (listener != null) {
            listener.onErrorResponse(this, errorResponse);
        }
    }

    @Override
    public String getErrorMessageFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_user_cancellation_message_unknown_error_message);
    }

    @Override
    public String getErrorTitleFor(int statusCode) {
        return App.instance().getString(R.string.legend_get_user_cancellation_message_unknown_error_title);
    }
}
