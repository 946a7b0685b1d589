/*
 * Shows one parcelled class and carries out one booking or cancellation at a time. A button stores
 * its action in pendingAction and goes through ask(), and the confirmation's positive button calls
 * send(), whose request listener ends in done() or failed(). The action stays set across a login
 * or a token refresh, so the same action is asked for or resent afterwards. It is cleared on
 * completion, on refusal or when cancelled. Any change to the item or to the stored user sets
 * result 24, on which the bookings list reloads.
 */
package com.albelix.blClass;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albelix.blClass.api.BLBookingRequest;
import com.albelix.blClass.api.BLCancelRequest;
import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.LogoutManager;

import java.text.DateFormat;

import org.parceler.Parcels;

/**
 * One BL class: when and where it is, the places and waiting list, and the user's booking. Books
 * (or joins the waiting list) and cancels after a confirmation, opening the login first when no
 * BL user is stored. Any change sets result 24, on which the list reloads.
 */
public class BLActivityScheduleDetails extends BLBaseActivity implements BLPopupDialogue.ButtonListener {

    public static final String ITEM_PARCEL_KEY = "BLScheduleItem_PARCEL_KEY";
    /**
     * BLMyBookingsViewActivity tests for this value, written there as 24, to decide on a reload.
     */
    static final int RESULT_CHANGED = 24;

    private static final int ACTION_NONE = 0;
    private static final int ACTION_BOOK = 1;
    private static final int ACTION_CANCEL = 2;

    private BLScheduleItem item;
    /**
     * Which request send() fires; ACTION_NONE means no action is under way.
     */
    private int pendingAction = ACTION_NONE;
    /** A refused token is refreshed once per action; a second refusal is shown as an error. */
    private boolean tokenRefreshed = false;

    private TextView statusView;
    private TextView availabilityView;
    private Button bookButton;
    private Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_schedule_details_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getModule().getName());
        // The screen needs the item under ITEM_PARCEL_KEY; the views below and every request read
        // from it.
        item = Parcels.unwrap(getIntent().getParcelableExtra(ITEM_PARCEL_KEY));

        ((TextView) findViewById(R.id.bl_details_title)).setText(item.getTitle());
        ((TextView) findViewById(R.id.bl_details_time)).setText(
                DateFormat.getDateInstance(DateFormat.FULL).format(item.getSlot().getStartTime()) + "\n" + item.getTimeText());
        ((TextView) findViewById(R.id.bl_details_site)).setText(item.getSite().getName());
        ((TextView) findViewById(R.id.bl_details_instructor)).setText(item.getInstructor());
        ((TextView) findViewById(R.id.bl_details_description)).setText(item.getDescription());
        statusView = (TextView) findViewById(R.id.bl_details_status);
        availabilityView = (TextView) findViewById(R.id.bl_details_availability);
        bookButton = (Button) findViewById(R.id.bl_details_book_button);
        cancelButton = (Button) findViewById(R.id.bl_details_cancel_button);

        bookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask(ACTION_BOOK);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ask(ACTION_CANCEL);
            }
        });
        updateView();
    }

    private void updateView() {
        // Example: 3 of 12 places free shows the free count; 0 free with the waiting list on shows
        // how many are waiting; 0 free without a waiting list shows the class as full.
        if (item.getSlotsAvailable() > 0) {
            availabilityView.setText(getString(R.string.bl_details_places_free, item.getSlotsAvailable(), item.getSlotsTotal()));
        } else if (item.isWaitingListEnabled()) {
            availabilityView.setText(getString(R.string.bl_details_full_waiting_list, item.getWaitListCount()));
        } else {
            availabilityView.setText(R.string.bl_details_full);
        }

        if (!item.isBooked()) {
            statusView.setText(R.string.bl_status_not_booked);
        } else if (item.getBookingStatus() == BLBookingRequest.BLBookingSuccessStatus.BookedOnWaitingList) {
            statusView.setText(getString(R.string.bl_status_on_waiting_list, item.getWaitListPos()));
        } else {
            statusView.setText(R.string.bl_status_booked);
        }

        // A class can be booked only when the user has no booking, it has not passed, and there is
        // a free place or a waiting list; with 0 free places the same button joins the waiting
        // list instead.
        boolean canBook = !item.isBooked() && !item.isPast()
                && (item.getSlotsAvailable() > 0 || item.isWaitingListEnabled());
        bookButton.setText(item.getSlotsAvailable() > 0 ? R.string.bl_details_book : R.string.bl_details_join_waiting_list);
        bookButton.setVisibility(canBook ? View.VISIBLE : View.GONE);
        // Cancel is offered only for the user's own booking of a class still to come.
        cancelButton.setVisibility(item.isBooked() && !item.isPast() ? View.VISIBLE : View.GONE);
    }

    /** Asks to confirm the action; without a BL user the login opens first. */
    private void ask(int action) {
        // Stored before the login check so that onActivityResult can ask again for this action
        // after a successful login.
        pendingAction = action;
        if (!hasBlUser()) {
            BLLoginActivity.call(this, getModule(), getSourceInfo());
            return;
        }
        BLPopupDialogue dialogue;
        if (action == ACTION_BOOK) {
            dialogue = BLPopupDialogue.newInstance(item.getTitle(), getString(R.string.bl_details_book_confirm),
                    getString(R.string.bl_details_book), getString(R.string.bl_details_not_now));
        } else {
            dialogue = BLPopupDialogue.newInstance(item.getTitle(), getString(R.string.bl_details_cancel_confirm),
                    getString(R.string.bl_details_cancel_booking), getString(R.string.bl_details_keep_booking));
        }
        dialogue.show(getSupportFragmentManager(), "bl_confirm");
    }

    @Override
    public void onClickedPositiveButton(String label) {
        // Each confirmed action gets its own single token refresh.
        tokenRefreshed = false;
        send();
    }

    @Override
    public void onClickedNegativeButton(String label) {
        pendingAction = ACTION_NONE;
    }

    private void send() {
        AppUser user = getBLUser();
        // Without a stored user nothing is sent and no progress wheel appears.
        if (user == null) {
            return;
        }
        showProgressWheel();
        if (pendingAction == ACTION_BOOK) {
            // A booking is keyed by the time slot and a cancellation below by the user's booking
            // id; both send the module's API key and the user's token as headers.
            BLBookingRequest request = new BLBookingRequest(getBlModule().getBaseUrl(), bookListener);
            request.setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
            request.addParam("TimeslotID", item.getTimeSlotId());
            request.addHeader("apikey", getBlModule().getApiKey());
            request.addHeader("token", user.getToken());
            request.fire();
        } else if (pendingAction == ACTION_CANCEL) {
            BLCancelRequest request = new BLCancelRequest(getBlModule().getBaseUrl(), cancelListener);
            request.setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
            request.addParam("BookingId", item.getMyBookingId());
            request.addHeader("apikey", getBlModule().getApiKey());
            request.addHeader("token", user.getToken());
            request.fire();
        }
    }

    private final MFRpcRequest.Listener bookListener = new MFRpcRequest.Listener<BLBookingRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, BLBookingRequest reply) {
            // The item is updated from the reply itself, so the view shows the new state without
            // asking the server again.
            item.didBook(reply.bookingSuccessStatus, reply.bookingId);
            done(reply.getSuccessTitle(), reply.getSuccessMsg());
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            failed(error);
        }
    };

    private final MFRpcRequest.Listener cancelListener = new MFRpcRequest.Listener<BLCancelRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, BLCancelRequest reply) {
            item.didCancel();
            done(reply.getSuccessTitle(), reply.getSuccessMsg());
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            failed(error);
        }
    };

    private void done(String title, String message) {
        // Clears the action, sets result 24 for the list that opened this screen and raises the
        // shared flag so another bookings list also updates, then redraws from the changed item.
        pendingAction = ACTION_NONE;
        hideProgressWheel(true);
        setResult(RESULT_CHANGED);
        GSBus.getInstance().setNeedToUpdateBookingsList(true);
        updateView();
        showDialog(title, message);
    }

    private void failed(MFResponseError error) {
        // Example: the first 1007 refreshes the token and keeps both the action and the progress
        // wheel, so didUpdatedToken resends it; a second 1007 for the same action is shown like
        // any other error.
        if (error.getCode() == 1007 && !tokenRefreshed) {
            tokenRefreshed = true;
            refreshToken();
            return;
        }
        pendingAction = ACTION_NONE;
        hideProgressWheel(true);
        showDialog(error.getTitle(), error.getDescription());
    }

    @Override
    public void didUpdatedToken() {
        send();
    }

    @Override
    public void didFailedToUpdatedToken(MFResponseError error) {
        // The action and the wheel are cleared first; after a non-network failure, result 24 makes
        // the list reload, where it finds no user and shows its login prompt.
        pendingAction = ACTION_NONE;
        hideProgressWheel(true);
        // Stored credentials that no longer log in are dropped, as the list does.
        if (!error.isANetWorkError()) {
            LogoutManager.logout(getModule().getProviderIdAsString(), null);
            AppUser.removeUserByProvider(getModule().getProviderIdAsString());
            setResult(RESULT_CHANGED);
        }
        showDialog(error.getTitle(), error.getDescription());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BLLoginActivity.REQUEST_CODE) {
            // The stored user has changed, so the list must reload even if the action is then
            // declined.
            if (resultCode == BLLoginActivity.RESULT_LOGGED_IN) {
                setResult(RESULT_CHANGED);
                if (pendingAction != ACTION_NONE) {
                    ask(pendingAction);
                }
            } else {
                // A login that was backed out of drops the action, so nothing is resent later.
                pendingAction = ACTION_NONE;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
