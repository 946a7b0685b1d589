package com.albelix.mfClass;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.albelix.aws.SLApiClient;
import com.albelix.mfClass.model.MFScheduleItem;
import com.albelix.module.MFBookingModule;
import com.albelix.module.Module;
import com.albelix.rpc.MFResponseError;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.DateUtils;
import com.albelix.utils.KinesisEventLog;

/**
 * Base of the MF class screens: the MF module they were opened for (none when an event type's
 * times opened them), the event details that go with their usage events, a dialog with two
 * choices and the toolbar's back arrow.
 */
public class MFBaseActivity extends BaseActivity {

    /** The screen's MF module; null when it was opened without one (from an event type). */
    public MFBookingModule getMFModule() {
        Module module = getModule();
        // A null module also fails instanceof, giving null.
        return module instanceof MFBookingModule ? (MFBookingModule) module : null;
    }

    /** Adds the event's details to a usage event, and the call's duration or error when given. */
    public void addDetail(MFScheduleItem item, KinesisEventLog eventLog, SLApiClient request, MFResponseError error) {
        // The item must not be null. Site, start time and booking status may be missing; those
        // parameters are then sent as null.
        eventLog.addBodyParam("EventId", item.getId());
        eventLog.addBodyParam("ActivityID", item.getActivityId());
        eventLog.addBodyParam("ActivityName", item.getTitle());
        eventLog.addBodyParam("SiteName", item.getSite() != null ? item.getSite().getName() : null);
        // The start time is sent in ISO 8601.
        eventLog.addBodyParam("StartTimeUTC", item.getStartTime() != null
                ? DateUtils.getISO8601StringFromDate(item.getStartTime()) : null);
        eventLog.addBodyParam("Capacity", item.getMaximumAttendeeCapacity());
        eventLog.addBodyParam("NumberOfBookings", item.getSlotsBooked());
        eventLog.addBodyParam("NumberOnWaitingList", item.getWaitListCount());
        eventLog.addBodyParam("UserBookingStatus", item.getBookingStatus() != null ? item.getBookingStatus().toString() : null);
        eventLog.addBodyParam("Price", item.getPrice());
        // The call's duration is added only when a request is given, and the error only when one
        // is given.
        if (request != null) {
            eventLog.addApiParam("duration", request.getExecutionTime());
        }
        if (error != null) {
            eventLog.setApiError(error);
        }
    }

    /** A dialog with a title, a message and two buttons; the positive one runs the listener. */
    public void showDialogWithOption(String title, String message, int positiveTextRes, int negativeTextRes,
                                     DialogInterface.OnClickListener positiveListener) {
        // The negative button has no listener; it only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveTextRes, positiveListener)
                .setNegativeButton(negativeTextRes, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back arrow closes the screen without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
