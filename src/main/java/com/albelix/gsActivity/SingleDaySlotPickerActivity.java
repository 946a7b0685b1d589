/*
 * Lets the user pick one bookable time slot for a schedule item, one day at a time, and hands the
 * chosen slot back to the activity that launched this screen. call() starts it for a result.
 * onCreate wires a day strip and a slot grid, then loads day offset 0. Each day selection asks the
 * availability API for a one-day window; the listener caches up to six days' results and shows the
 * one that matches the currently selected day. Choosing an available slot puts it on the intent,
 * sets RESULT_OK and finishes. Failures show a flash message that either retries or, for code
 * 1007, logs the user out and offers login.
 */
package com.albelix.gsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.albelix.gsActivity.adapter.GSDayPickerAdapter;
import com.albelix.gsActivity.adapter.SingleDaySlotPickerAdapter;
import com.albelix.gsActivity.api.GSActivityAvailabilityApi;
import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.gsActivity.entity.GSSlot;
import com.albelix.gsActivity.entity.SingleDayPicker;
import com.albelix.gsActivity.extend.SlotPickerBase;
import com.albelix.gsActivity.serializer.AvailabilitySerializer;
import com.albelix.gsActivity.views.DayPickerView;
import com.albelix.gsActivity.views.GSSingleDaySlotPickerView;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.api.GSLogApi;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.modal.ApiUser;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.GSErrorLog;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFResponseFactory;
import com.albelix.utils.SourceInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

import org.parceler.Parcels;

public class SingleDaySlotPickerActivity extends SlotPickerBase {

    private GSSingleDaySlotPickerView slotPicker;
    /**
     * Request code passed to startActivityForResult, so the caller's onActivityResult receives 5
     * as requestCode for this picker.
     */
    public static final int SLOT_SELECTION_RESULT= 5;
    private DayPickerView dayPicker;
    /**
     * True from api.fire() until either listener callback runs; while it is set,
     * loadDateFromServer does nothing.
     */
    private boolean isLoading =false;
    private SingleDaySlotPickerAdapter adapter;
    private AvailabilitySerializer modal;
    private BookableItem bookableItem;
    private GSDayPickerAdapter dayPickerAdapter;
    /**
     * Day results keyed by the day index as a decimal string, for example "3"; filled only by
     * successful non-empty responses.
     */
    private HashMap<String, SingleDayPicker> loadedData = new HashMap<>();
    /**
     * Keys in the order they were added, so the oldest cached day is the first one evicted.
     */
    Queue<String> loadedDataQueue = new LinkedList<>();

    FlashMessage message;


    /**
     * Module, schedule item and source info are wrapped with Parceler under the keys onCreate and
     * the base class read back; the bookable item goes in directly and is read with getParcelable.
     */
    public static void call(Activity act, Module module, SourceInfo sourceInfo, GSScheduleItem activity, BookableItem bookableItem) {
        Intent intent = new Intent(act, SingleDaySlotPickerActivity.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, module));
        intent.putExtra("GSScheduleItem.PARCEL_KEY", Parcels.wrap(GSScheduleItem.class, activity));
        intent.putExtra("GS_BOOKABLE_ITEM_PARCEL_KEY", bookableItem);
        intent.putExtra("SourceInfo_PARCEL_KEY", Parcels.wrap(SourceInfo.class, sourceInfo));
        act.startActivityForResult(intent, SLOT_SELECTION_RESULT);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookableItem = getIntent().getExtras().getParcelable("GS_BOOKABLE_ITEM_PARCEL_KEY");
        activity = Parcels.unwrap(getIntent().getParcelableExtra("GSScheduleItem.PARCEL_KEY"));
        // When the schedule item has two or more bookable items the first one is dropped; a
        // single-item list is kept as it is.
        if(activity.getBookableItems().size() > 1){
            activity.getBookableItems().remove(0);
        }
        adapter = new SingleDaySlotPickerAdapter(activity.getSite().getTimeZone(),getModule());
        // The serializer's lastFetchTime, in milliseconds, is the base instant from which every
        // day window below is measured.
        modal = new AvailabilitySerializer(bookableItem.getId());

        setTitle(getString(R.string.pick_slot_page_title));
        setContentView(R.layout.gs_single_day_slot_picker);
        com.albelix.utils.ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        slotPicker = findViewById(R.id.slot_picker);
        slotPicker.setSlotPickerAdapter(adapter);
        dayPicker = findViewById(R.id.days_list);
        dayPickerAdapter = new GSDayPickerAdapter(activity.getSite().getTimeZone());
        dayPicker.setAdapter(dayPickerAdapter);

        // Clearing the slots first keeps the previous day's slots off screen while the new day is
        // read from cache or fetched.
        dayPicker.setDidSelectDayListener(new DayPickerView.DidSelectDayListener() {
            @Override
            public void onClick(int Timestemp) {
                adapter.setSlots(null,null);
                slotPicker.notifyDatasetChanged();
                loadDateFromServer(Timestemp);
            }
        });
        slotPicker.setDidSelectSlotListener(new GSSingleDaySlotPickerView.DidSelectSlotListener() {
            @Override
            public void didSelectSlot(int dayIndex, int SlotIndex) {
                GSSlot slot = adapter.getSlotInfo(dayIndex,SlotIndex);
                // Null slots and any status other than available are ignored, so the picker stays
                // open.
                if(slot!= null && slot.getSlotStatus() == GSSlot.GsActivitySlotStatus.GS_ACTIVITY_SLOT_AVAILABLE){
                    slot.setShowBook(true);
                    slot.setActivity(activity);
                    if (slot != null) {
                        // The slot is added to the intent that started this activity, so the
                        // result also carries the extras given by call().
                        getIntent().putExtra("GS_SLOT_PARCEL_KEY", Parcels.wrap(GSSlot.class, slot));
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }

                }

            }
        });

        // Day offset 0 is the first day of the range, counted from lastFetchTime.
        loadDateFromServer(0);


    }

    private void loadDateFromServer(int timeStamp) {
        // Only one availability request runs at a time; a day picked while loading is loaded once
        // the running request succeeds, and the flag is cleared again in both callbacks.
        if (!isLoading) {
            // A cached day is shown at once with no request; the flash message is cleared because
            // the day has data.
            if(loadedData.containsKey(Integer.toString(timeStamp))){
                adapter.setSlots(loadedData.get(Integer.toString(timeStamp)), activity.getBookableItems());
                slotPicker.notifyDatasetChanged();
                isLoading = false;
                resetFlashMessage();
                return;
            }
            showProgressWheel();
            GSActivityAvailabilityApi api = new GSActivityAvailabilityApi(listener);
            api.providerId = getModule().getProviderIdAsString();
            // The tag carries the day index back into the response, where it becomes the cache key
            // and is compared with the selected day.
            api.setTag(timeStamp);
            api.setActivityId(activity.getId());
            // The window is [base, base + 1 day) in seconds. For example, with lastFetchTime
            // 1,000,000,000 ms and timeStamp 2, fromUTC is 1,000,000 + 172,800 = 1,172,800 and
            // toUTC is 1,000,000 + 259,200 = 1,259,200.
            api.addParam("fromUTC", (modal.lastFetchTime / 1000) +(timeStamp * 86400));
            api.addParam("toUTC", (modal.lastFetchTime / 1000)+((timeStamp+1) * 86400));
            api.addParam("activityId", activity.getId());
            api.isSingleModel = true;
            api.fire();
            isLoading = true;
        }
    }

    /**
     * Handles a response the same way the listener's success callback does, but takes the parsed
     * day directly and sends no logs.
     */
    public void onSuccessResponse(MFResponseFactory response, SingleDayPicker dataModal) {
        hideProgressWheel(true);
        isLoading = false;
        resetFlashMessage();
        // An empty day is not cached, so selecting it again sends a new request.
        if (dataModal == null || dataModal.bookableItems.size() == 0) {
            getMessage().setSubTitleText(getResources().getString(R.string.gs_activity_slot_picker_single_no_data_found));
            getMessage().present();

        } else {
            // The server's maxBookableTime sets how far the day strip extends, and the strip is
            // redrawn only when that value changes.
            if (dataModal.maxBookableTime != dayPickerAdapter.getMaxDay()) {
                dayPickerAdapter.setMaxDay(dataModal.maxBookableTime);
                dayPicker.notifyDatasetChanged();
            }
            // Taller slot rows are used only when the module shows activity density and at least
            // one slot in the day still has spaces.
            int slotImageHeight = (int) getResources().getDimension(R.dimen.gs_slot_height);
            if (getModule().getShowActivityDensity() && dataModal.hasAnySlotHaveSpaces){
                slotImageHeight =   (int) getResources().getDimension(R.dimen.gs_slot_height_large);
            }
            slotPicker.mSlotHeight = slotImageHeight;
            loadedData.put(Integer.toString(response.getTag()),dataModal);
            // If the user picked another day while this request ran, the result is cached but not
            // shown.
            if (response.getTag() == dayPicker.getLastSelectIndex()) adapter.setSlots(dataModal, activity.getBookableItems());
            loadedDataQueue.add(Integer.toString(response.getTag()));
            // keep only the most recently loaded days in the cache
            if(loadedData.size() > 6){
                String key =loadedDataQueue.poll();
                loadedData.remove(key);
            }


            slotPicker.notifyDatasetChanged();

        }
        // The user moved to another day while a request was running, so that day is loaded now; it
        // comes from the cache when it is already there.
        if (response != null && response.getTag() != dayPicker.getLastSelectIndex()) {
            loadDateFromServer(dayPicker.getLastSelectIndex());
        }
    }

    /**
     * Shared by every availability request this screen sends, so isLoading, the cache and the
     * message view are updated only here and in loadDateFromServer.
     */
    MFRpcRequest.Listener listener = new MFRpcRequest.Listener<GSActivityAvailabilityApi>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, GSActivityAvailabilityApi res) {
            hideProgressWheel(true);
            isLoading = false;
            resetFlashMessage();

            // A null response or a day with no bookable items shows the "no data" message instead
            // of slots.
            if (res == null || res.singleDayModal.bookableItems.size() == 0) {
                getMessage().setSubTitleText(getResources().getString(R.string.gs_activity_slot_picker_single_no_data_found));
                getMessage().present();

            } else {
                if (res.singleDayModal.maxBookableTime != dayPickerAdapter.getMaxDay()) {
                    dayPickerAdapter.setMaxDay(res.singleDayModal.maxBookableTime);
                    dayPicker.notifyDatasetChanged();
                }
                int slotImageHeight = (int) getResources().getDimension(R.dimen.gs_slot_height);
                if (getModule().getShowActivityDensity() && res.singleDayModal.hasAnySlotHaveSpaces){
                    slotImageHeight =   (int) getResources().getDimension(R.dimen.gs_slot_height_large);
                }
                slotPicker.mSlotHeight = slotImageHeight;
                loadedData.put(Integer.toString(res.getTag()),res.singleDayModal);
                if (res.getTag() == dayPicker.getLastSelectIndex()) adapter.setSlots(res.singleDayModal, activity.getBookableItems());
                loadedDataQueue.add(Integer.toString(res.getTag()));
                // The cache holds at most six days. A seventh insert removes the key that was
                // queued first.
                if(loadedData.size() > 6){
                    String key =loadedDataQueue.poll();
                    loadedData.remove(key);
                }

                slotPicker.notifyDatasetChanged();
                // Success is reported both to the log API and to the Kinesis event log, tagged
                // with the request URL and the activity id.
                sendLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_AVAILABILITY_SUCCESS,request.getUrl());
                KinesisEventLog logEvent = getEventLoggerForRequest((GSBaseRequest) request);
                logEvent.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_AVAILABILITY_SUCCESS.getValue());
                addDetail(activity, logEvent);
                logEvent.addHeaderParam("sourceId", activity.getId());
                logEvent.addApiParam("success", true);
                logEvent.addApiParam("httpStatus", 200);
                logEvent.save();
                logEvent.submit();
            }
            // Same catch-up as in onSuccessResponse, so a day chosen during loading is still
            // shown.
            if (res != null && res.getTag() != dayPicker.getLastSelectIndex()) {
                loadDateFromServer(dayPicker.getLastSelectIndex());
            }
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {

            // The flag is cleared before any retry, so the retry button's loadDateFromServer call
            // is not blocked.
            isLoading = false;
            hideProgressWheel(true);
            resetFlashMessage();
            getMessage().setTitleText(error.getTitle());
            getMessage().setSubTitleText(error.getDescription());
            // Code 1007 drops the stored user for this identity provider, logs a forced logout,
            // and turns the message button into a login prompt.
            if (error.getCode() == 1007){
                ApiUser.removeUserByProvider(getModule().getIdentityProviderId());
                KinesisEventLog logEvent = getEventLogger();
                logEvent.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_FORCED_LOGOUT.getValue());
                logEvent.save();
                logEvent.submit();
                getMessage().setButtonText("Login");
                getMessage().setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage message) {
                        openLoginActivity();
                    }
                });
            }else {
                // For every other error, the button reloads whichever day is selected when it is
                // pressed.
                getMessage().setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage message) {
                        loadDateFromServer(dayPicker.getLastSelectIndex());
                    }
                });
            }
            getMessage().present();
            // The failure goes to the log API with the error description, and then to Kinesis with
            // the full API error.
            sendErrorLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_AVAILABILITY_ERROR, error.getDescription(), request.getUrl());


            KinesisEventLog logEvent = getEventLoggerForRequest((GSBaseRequest) request);
            logEvent.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_AVAILABILITY_FAILURE.getValue());
            logEvent.addHeaderParam("sourceId", activity.getId());
            addDetail(activity, logEvent);
            logEvent.setApiError(error);
            logEvent.save();
            logEvent.submit();
        }
    };

    /**
     * Runs once the user has signed in again, and reloads the selected day that failed before.
     */
    @Override
    protected void userDidAuthorised() {
        loadDateFromServer(dayPicker.getLastSelectIndex());
    }


    /**
     * Creates the message on first use and attaches it to the container view. Later calls return
     * that same view until resetFlashMessage detaches it.
     */
    public FlashMessage getMessage() {
        if (message == null) {
            message = new FlashMessage(this, null);
            ((ViewGroup) findViewById(android.support.design.R.id.container)).addView(getMessage());
        }
        return message;
    }

    /**
     * Detaches the message and clears the field, so the next getMessage builds a fresh one with no
     * leftover title or button listener.
     */
    public void resetFlashMessage() {
        if (message != null) {
            ((ViewGroup) findViewById(android.support.design.R.id.container)).removeView(message);
            message = null;
        }
    }
    /**
     * Module scope and id are added only when a module is present; the request URL and activity id
     * are always sent.
     */
    private void sendLog(GSErrorLog.GSActivityLogTypes logType, String url) {
        GSLogApi api = new GSLogApi(null, logType);
        Module module = getModule();
         api.addParam("rURL", url);
        if (module != null) {
            api.addParam("scopeId", getModule().getParam1());
            api.addParam("mod", getModule().getId());

        }
        api.addParam("activityId", activity.getId());

        api.fire();
    }

    /**
     * Same payload as sendLog, plus the error description under "err".
     */
    private void sendErrorLog(GSErrorLog.GSActivityLogTypes logType, String error, String url) {
        GSLogApi api = new GSLogApi(null, logType);
        Module module = getModule();
        api.addParam("err", error);
        api.addParam("rURL", url);

        if (module != null) {
            api.addParam("scopeId", getModule().getParam1());
            api.addParam("mod", getModule().getId());

        }
        api.addParam("activityId", activity.getId());

        api.fire();
    }

}
