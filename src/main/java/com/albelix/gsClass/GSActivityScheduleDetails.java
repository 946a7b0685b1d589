/*
 * Shows the detail page for one class session or one bookable activity, and runs booking, payment,
 * cancellation, sharing, calendar export, favourites, loyalty and cashless spending, and party
 * add-on selection from it. The screen keeps its state in scheduleItem, globalInfo and
 * detailViewType; scheduleItem arrives in the intent or, when only an id is given, is fetched by
 * getScheduleItem or fetchActivityInfo. onCreate reads the extras, wires the buttons and calls
 * updateView, which either starts a fetch or draws the page. Each user action fires an RPC request
 * whose listener field replaces or changes scheduleItem, calls updateView again and logs the
 * outcome. pendingTask links the share and calendar clicks to the shared deep-link listener.
 */
package com.albelix.gsClass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Request;
import com.albelix.config.Config;
import com.albelix.gsActivity.GSLoginActivity;
import com.albelix.gsActivity.SingleDaySlotPickerActivity;
import com.albelix.gsActivity.SlotPickerActivity;
import com.albelix.gsActivity.api.ActivityBookApi;
import com.albelix.gsActivity.api.ActivityInfo;
import com.albelix.gsActivity.api.UpdatePrice;
import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.gsActivity.entity.GSActivityBook;
import com.albelix.gsActivity.entity.GSSlot;
import com.albelix.gsActivity.utils.FavouritesDataSource;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.gsClass.adapter.AddOnOptionAdapter;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.api.GSBookingRequest;
import com.albelix.gsClass.api.GSCancelRequest;
import com.albelix.gsClass.api.GSClassRequest;
import com.albelix.gsClass.api.GSLogApi;
import com.albelix.gsClass.api.GetShareUrl;
import com.albelix.gsClass.api.MyBookingsRequest;
import com.albelix.gsClass.modal.AddOnOption;
import com.albelix.gsClass.modal.GSApiCapabilities;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.gs.GSActivityPayment;
import com.albelix.myfitapplib.model.gs.GSConfig;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.myfitapplib.model.gs.GSPaymentSuccessType;
import com.albelix.myfitapplib.model.gs.GSSessionStatusType;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.GSErrorLog;
import com.albelix.utils.InputFilterMinMax;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFRequestQueue;
import com.albelix.utils.Utils;
import com.albelix.views.DividerItemDecoration;
import com.albelix.views.MFNetworkImageView;

import de.appsonair.android.utils.YesCancelDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Implements the add-on adapter callbacks: while the party add-on dialog is open, the adapter
 * reports count changes through didUpdateOptions and the "me" switch through didChangedSefSwitch.
 */
public class GSActivityScheduleDetails extends GSBaseActivity implements AddOnOptionAdapter.AddOnApplyInterface {
    /**
     * The detail type comes in through the GS_DETAIL_TYPE_PARCEL_KEY extra, and onCreate falls
     * back to the class type when it is absent; most branches below pick the class or activity
     * request by this value.
     */
    public final static int DETAIL_TYPE_GS_CLASS = 332;
    public final static int DETAIL_TYPE_GS_ACTIVITY = 333;
    public final static String GS_DETAIL_TYPE_PARCEL_KEY = "GS_DETAIL_TYPE_PARCEL_KEY";
    private static final String TAG = GSActivityScheduleDetails.class.getName();
    /**
     * Tags stored on the main action button by updateView and read back in
     * didClickOnMainActionButton to decide what a tap does.
     */
    private static final int MAIN_ACTION_BUTTON_BOOK = 1;
    private static final int MAIN_ACTION_BUTTON_SELECT_ITEM = 2;
    private static final int MAIN_ACTION_BUTTON_PAY = 3;
    /**
     * Request codes for the calendar and share intents; onActivityResult answers each with a
     * success event, whatever the result code.
     */
    public static final int CALENDER_INTENT = 26;
    public static final int SHARE_INTENT = 25;
    public static final int REQUEST_DETAIL = 23;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 17;
    /**
     * Null when the screen is opened by id alone, until a fetch listener fills it; the listeners
     * replace the whole object rather than editing it.
     */
    protected GSScheduleItem scheduleItem;
    /**
     * Holds the loyalty and cashless switches for the provider; updateCashLessAndLoyaltyView hides
     * every payment option while it is null.
     */
    GSGlobalInfo globalInfo;
    /**
     * Both are set in didClickOnAddMoreItem; didUpdateOptions writes to priceAddOnTotal, so the
     * adapter may only call it once that dialog has been opened.
     */
    Dialog addOnDialog;
    TextView priceAddOnTotal;
    /**
     * getShareListener reads this to tell an add-to-calendar request from a share request, and
     * every response resets it to None.
     */
    private PendingTask pendingTask = PendingTask.None;
    private int detailViewType = DETAIL_TYPE_GS_CLASS;
    /**
     * Id of the item to load when no parcelled item was passed; getScheduleItem and the class list
     * listener refresh it from scheduleItem whenever one exists.
     */
    private String itemId;
    /**
     * Defaults to the class list when the intent has no "from" extra.
     */
    private CalledFrom calledFrom;
    private FlashMessage flashMessage;
    public enum PendingTask {
        Book, Pay, Cancel, UpdatePrice, AddToCalendar, Share, None
    }
    public enum CalledFrom {
        GS_CLASS_LIST, GS_MY_BOOKINGS
    }
    /**
     * Draft value of the "include me" switch while the add-on dialog is open; it is copied to
     * scheduleItem only when the dialog's apply passes validation.
     */
    public Boolean tempIsAddedHimself = true;
    /**
     * Rows of the add-on dialog: index 0 is a synthetic row with id "-1" for the user, followed by
     * the item's own add-on options, whose draft counts live in tempSelectedCount.
     */
    ArrayList<AddOnOption> optionTempRows = new ArrayList<>();

    /**
     * Handles the answer to a class booking made by bookSession.
     */
    MFRpcRequest.Listener bookListener = new MFRpcRequest.Listener<GSBookingRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, GSBookingRequest response) {
            hideProgressWheel(false);
            // The booking reference is stored first because doPayment builds the payment URL from
            // it.
            scheduleItem.setBookingRef(response.bookingRef);

            // A booking that needs payment goes straight to the payment screen; otherwise the item
            // is reloaded so status and buttons match the server, and a success dialog is shown.
            if (response.paymentRequired) {
                doPayment();
            } else {
                updateBookedItem();

                // A waiting-list booking gets its own title and message instead of the plain
                // success dialog.
                if (response.bookingSuccessStatus == GSBookingRequest.GSBookingSuccessStatus.BookedOnWaitingList) {
                    showDialog(R.string.GS_BOOKING_MSGTITLE_SUCCESS_ONWAITLIST, R.string.GS_BOOKING_MSG_SUCCESS_ONWAITLIST);
                }else{
                    showDialog(R.string.GS_BOOKING_MSGTITLE_SUCESS, R.string.GS_BOOKING_MSG_SUCESS);
                }
            }
            // Flags the bookings list for a refresh, since a booking changes it.
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            sendLog(GSErrorLog.GSActivityLogTypes.BOOK_SUCCESS, request.getUrl());
            // The request is cast to GSBaseRequest because each request handled here was built and
            // fired by this screen.
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_CLASS_BOOKING_SUCCESS.getValue());
            // Falls back to itemId as the source id when no item with an id is loaded.
            if(scheduleItem!=null && scheduleItem.getId()!=null) {
                event.addHeaderParam("sourceId",scheduleItem.getId());
                addDetail(scheduleItem,event);
            }else{
                event.addHeaderParam("sourceId", itemId);
            }
            event.addBodyParam("bookingResponse",response.successResponseObject);
            event.addApiParam("success",true);
            event.addApiParam("httpStatus",200);

            // With party booking, each add-on with a positive count is logged; for example an
            // option with cost 10 and count 2 adds {"id", "name", "cost": 10, "count": 2}. The
            // array is added only when at least one option was chosen.
            if(GSApiCapabilities.getInstance().isSupportPartyBooking()) {
                try {
                    JSONArray bookeeArray = new JSONArray();
                    for (int i = 0; i < scheduleItem.getAddonOptions().size(); i++) {
                        AddOnOption option = scheduleItem.getAddonOptions().get(i);
                        if (option.getSelectedCount() > 0) {
                            JSONObject object = new JSONObject();
                            object.put("id", option.getId());
                            object.put("name", option.getName());
                            object.put("cost", option.getCost());
                            object.put("count", option.getSelectedCount());
                            bookeeArray.put(object);
                        }
                    }
                    if(bookeeArray.length() >0) {
                        event.addBodyParam("partyBookingAddons", bookeeArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The event is saved locally and then submitted.
            event.save();
            event.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            // The error dialog is shown before the rest; any NullPointerException from the next
            // three steps is swallowed so that the bus flag and the failure event below still run.
            showErrorDialog(error);
            try {
                hideProgressWheel(false);
                // The item is reloaded even after a failed booking so the page shows the server's
                // current state.
                updateBookedItem();
                sendErrorLog(GSErrorLog.GSActivityLogTypes.BOOK_ERROR, error.getDescription(), request.getUrl());
            } catch (NullPointerException ignored) {

            }

            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.setApiError(error);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_CLASS_BOOKING_FAILURE.getValue());
            if(scheduleItem!=null && scheduleItem.getId()!=null) {
                event.addHeaderParam("sourceId",scheduleItem.getId());
                addDetail(scheduleItem,event);
            }else{
                event.addHeaderParam("sourceId", itemId);
            }
            event.save();
            event.submit();
        }
    };

    /**
     * Handles the answer to cancelSession.
     */
    MFRpcRequest.Listener cancelListener = new MFRpcRequest.Listener<GSCancelRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, GSCancelRequest response) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            try {
                hideProgressWheel(false);
                // When the module has no first parameter, tapping OK closes the screen; otherwise
                // the screen stays open and refreshClass reloads the item at once.
                new android.app.AlertDialog.Builder(GSActivityScheduleDetails.this)
                        .setTitle(R.string.GS_CANCEL_MSGTITLE_SUCCESS)
                        .setMessage(R.string.GS_CANCEL_MSG_SUCCESS)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (getModule().getParam1() == null) {
                                    finish();
                                }
                            }
                        })
                        .show();
                if (getModule().getParam1() != null) {
                    refreshClass();
                }
                // These logging steps run after show(), so a BadTokenException from show() skips
                // them.
                sendLog(GSErrorLog.GSActivityLogTypes.CANCEL_SUCCESS, request.getUrl());
                KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
                event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_CANCEL_SUCCESS.getValue());
                addDetail(scheduleItem,event);
                event.addBodyParam("bookingRef",scheduleItem.getBookingRef());
                event.addHeaderParam("sourceId", scheduleItem.getId());
                event.addApiParam("success",true);
                event.addApiParam("httpStatus",200);
                event.save();
                event.submit();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (WindowManager.BadTokenException ignored) {

            }

        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            // On failure the item is refreshed too, so the page does not keep showing a cancel the
            // server rejected.
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            hideProgressWheel(false);
            showErrorDialog(error);
            refreshClass();
            sendErrorLog(GSErrorLog.GSActivityLogTypes.CANCEL_ERROR, error.getDescription(), request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_CANCEL_FAILURE.getValue());
            // Reads scheduleItem without a null check; cancelSession needs a loaded item to build
            // the request, so one is present here.
            event.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem,event);
            event.setApiError(error);
            event.save();
            event.submit();
        }
    };
    /**
     * One listener serves both sharing and adding to the calendar, since both first ask the server
     * for a deep link.
     */
    MFRpcRequest.Listener getShareListener = new MFRpcRequest.Listener<DeepLinkInfo>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, DeepLinkInfo deepLinkInfo) {
            hideProgressWheel(false);
            // The pending task set by the click decides what the link is used for.
            if (pendingTask == PendingTask.AddToCalendar) {
                addToCalendar(deepLinkInfo);
            } else {
                shareArticle(deepLinkInfo);
            }
            pendingTask = PendingTask.None;
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(false);
            // A failed link request still opens the calendar entry, just without the link; sharing
            // shows an error with fixed title and text instead.
            if (pendingTask == PendingTask.AddToCalendar) {
                addToCalendar(null);
            } else {
                error.setTitle(R.string.create_deep_link_failed_title);
                error.setDescription(R.string.create_deep_link_failed_message);
                showErrorDialog(error);
            }
            // Reset so a later response is not taken for the same task.
            pendingTask = PendingTask.None;
        }
    };

    /**
     * Handles the answer to updateActivityPrice, which asks for the price of the selected slot.
     */
    MFRpcRequest.Listener updatePriceListener = new MFRpcRequest.Listener<UpdatePrice>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, UpdatePrice response) {
            // The returned price is applied only when a slot is selected, since the price belongs
            // to that slot.
            if (scheduleItem.getSlot() != null) {
                scheduleItem.setPriceFromString(response.price);
            }
            scheduleItem.setPayOption(response.payOption);
            // The pay option holds the spendable points and cashless value that
            // updateCashLessAndLoyaltyView reads.
            scheduleItem.setEnableLoyalty(true);

            hideProgressWheel(false);
            // Redraws so the price list, loyalty and cashless sections reflect the new pay option.
            updateView();
            sendLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_PRICE_SUCCESS, request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_PRICE_SUCCESS.getValue());
            addDetail(scheduleItem,event);
            event.addHeaderParam("sourceId", scheduleItem.getId());
            event.addApiParam("success",true);
            event.addApiParam("httpStatus",200);
            event.save();
            event.submit();

        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(false);
            showErrorDialog(error);
            sendErrorLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_PRICE_ERROR, error.getDescription(), request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_PRICE_FAILURE.getValue());
            // scheduleItem is read without a check here; updateActivityPrice cannot fire without a
            // loaded item with a slot.
            event.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem,event);
            event.setApiError(error);
            event.save();
            event.submit();


        }
    };
    /**
     * Handles the class list or single class response started by getScheduleItem; the wanted item
     * is found in the returned list by id.
     */
    MFRpcRequest.Listener getScheduleItemListener = new MFRpcRequest.Listener<GSClassRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, GSClassRequest response) {
            // itemId is refreshed from the loaded item, so a reload after booking matches the same
            // session.
            if (scheduleItem != null) {
                itemId = scheduleItem.getId();
            }
            // The list response's config replaces globalInfo, which the loyalty and cashless view
            // depends on.
            globalInfo = response.config;
            // When the matching item can still be booked or paid, the user's chosen loyalty,
            // cashless and switch states are copied from the old item, so a refresh does not reset
            // what they picked. If several items match, the last one wins; if none match,
            // scheduleItem keeps its earlier value.
            for (GSScheduleItem item : response.list) {

                if (item.getId().equals(itemId)) {
                    if(scheduleItem != null
                            && (item.isShowBook() || item.isShowPay())) {
                        item.setSelectedLoyalty(scheduleItem.getSelectedLoyalty());
                        item.setSelectedCashLess(scheduleItem.getSelectedCashLess());
                        item.setEnableCashlessInInterface(scheduleItem.isEnableCashlessInInterface());
                        item.setEnableLoyaltyInInterface(scheduleItem.isEnableLoyaltyInInterface());
                    }
                    scheduleItem = item;
                }
            }
            // No match and no earlier item means the session is not in the list; the message
            // depends on whether the server supports single class lookups or the module is a list
            // module.
            if (scheduleItem == null) {
                if (GSApiCapabilities.getInstance().isSupportsSingleClassInfo() || getModule().getType() == Module.ModuleType.GS_LIST) {
                    String title = App.instance().getString(R.string.GS_LIST_MSGTITLE_EMPTY);
                    String msg = App.instance().getString(R.string.gs_class_detail_page_item_not_in_class_list);
                    showErrorMessage(title, msg, true);
                } else {
                    String msg = App.instance().getString(R.string.api_not_supporting_single_class_api);
                    showErrorMessage(null, msg, false);
                }

            } else {
                updateView();
            }
            hideProgressWheel(true);
            sendLog(GSErrorLog.GSActivityLogTypes.LIST_SUCCESS, request.getUrl());
            // Passing the request makes the open event a single-class or single-activity success
            // event rather than a plain detail open.
            logClassDetailOpen(request);
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(true);

            // With nothing on screen the error fills the page as a flash message; with an item
            // already shown, only a dialog appears and the page stays.
            if (scheduleItem == null) {
                // Error 1005, without single class support outside a list module, shows a message
                // without a retry button; any other error gets retry.
                if (!GSApiCapabilities.getInstance().isSupportsSingleClassInfo() && getModule().getType() != Module.ModuleType.GS_LIST && error.getCode() == 1005 ) {
                    String msg = App.instance().getString(R.string.api_not_supporting_single_class_api);
                    showErrorMessage(null, msg, false);
                } else {
                    showErrorMessage(error.getTitle(), error.getDescription(), true);
                }

            } else {
                showErrorDialog(error);
            }


            sendErrorLog(GSErrorLog.GSActivityLogTypes.LIST_ERROR, error.getDescription(), request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_SINGLE_CLASS_FAILURE.getValue());
            event.setApiError(error);
            if(scheduleItem!=null && scheduleItem.getId()!=null) {
                event.addHeaderParam("sourceId", scheduleItem.getId());
                addDetail(scheduleItem,event);
            }
            event.save();
            event.submit();
        }
    };
    /**
     * Handles the activity info response from fetchActivityInfo, which carries the activity with
     * its bookable items.
     */
    MFRpcRequest.Listener activityInfoAPI = new MFRpcRequest.Listener<ActivityInfo>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, ActivityInfo response) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            // The slot the user had picked is kept and set on the new item, so refreshing the
            // activity does not drop the selection; with no earlier item the slot becomes null.
            GSSlot selectedOldSlot = null;
            if (scheduleItem != null) {
                selectedOldSlot = scheduleItem.getSlot();
            }

            scheduleItem = response.scheduleItem;
            scheduleItem.setSlot(selectedOldSlot);

            globalInfo = response.globalInfo;
            hideProgressWheel(false);
            // An activity with no bookable items shows a flash message rather than calling
            // updateView, which would start another fetch for an activity with no bookable items.
            if (scheduleItem.getBookableItems().size() == 0) {
                showErrorMessage(App.instance().getString(R.string.GS_LIST_MSGTITLE_EMPTY), null, true);
            } else {
                updateView();
            }
            sendLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_INFO_SUCCESS, request.getUrl());
            logClassDetailOpen(request);
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            hideProgressWheel(true);
            showErrorMessage(error.getTitle(), error.getDescription(), true);
            sendErrorLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_INFO_ERROR, error.getDescription(), request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_SINGLE_ACTIVITY_FAILURE.getValue());
            event.setApiError(error);
            if(scheduleItem!=null && scheduleItem.getId()!=null) {
                event.addHeaderParam("sourceId", scheduleItem.getId());
                addDetail(scheduleItem,event);
            }
            event.save();
            event.submit();
        }
    };
    /**
     * Handles the answer to bookGSActivity.
     */
    MFRpcRequest.Listener activityBookListener = new MFRpcRequest.Listener<GSActivityBook>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, GSActivityBook response) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            // As for class bookings, the reference is stored before doPayment builds the payment
            // URL from it.
            scheduleItem.setBookingRef(response.getBookingRef());

            // Payment is started when the server requires it; otherwise the booked item is
            // reloaded to show its new status.
            if(response.isPaymentRequired()) {
                doPayment();
            }else {
                updateBookedItem();
            }
            sendLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_BOOK_SUCCESS, request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_BOOKING_SUCCESS.getValue());
            if(scheduleItem!=null && scheduleItem.getId()!=null) {
                event.addHeaderParam("sourceId",scheduleItem.getId());
                addDetail(scheduleItem,event);
            }else{
                event.addHeaderParam("sourceId", itemId);
            }
            event.addBodyParam("bookingResponse",response.getSuccessResponseObject());
            event.addApiParam("success",true);
            event.addApiParam("httpStatus",200);
            event.save();
            event.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            hideProgressWheel(true);
            showErrorDialog(error);
            sendErrorLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_BOOK_ERROR, error.getDescription(), request.getUrl());
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
            event.setApiError(error);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_BOOKING_FAILURE.getValue());
            if(scheduleItem!=null && scheduleItem.getId()!=null) {
                event.addHeaderParam("sourceId",scheduleItem.getId());
                addDetail(scheduleItem,event);
            }else{
                event.addHeaderParam("sourceId", itemId);
            }
            event.save();
            event.submit();
        }
    };

    /**
     * Handles MyBookingsRequest from updateBookedItem, which returns the booking as a schedule
     * item.
     */
    MFRpcRequest.Listener updateBooking = new MFRpcRequest.Listener<GSScheduleItem>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, GSScheduleItem outArg) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            hideProgressWheel(true);
            if(outArg != null) {
                // As in the class list listener, the user's loyalty and cashless choices move to
                // the new item when it can still be booked or paid.
                if((scheduleItem != null )
                        && (outArg.showPay || outArg.showBook)) {
                    outArg.setSelectedLoyalty(scheduleItem.getSelectedLoyalty());
                    outArg.setSelectedCashLess(scheduleItem.getSelectedCashLess());
                    outArg.setEnableCashlessInInterface(scheduleItem.isEnableCashlessInInterface());
                    outArg.setEnableLoyaltyInInterface(scheduleItem.isEnableLoyaltyInInterface());
                }
                scheduleItem = outArg;
            }
            // A null result keeps the old item, and the page is redrawn either way.
            updateView();
            sendLog(GSErrorLog.GSActivityLogTypes.BOOKING_LIST_SUCCESS, request.getUrl());
        }

        @Override
        public void onErrorResponse(MFRpcRequest request,
                                    MFResponseError error) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            hideProgressWheel(true);
            showErrorDialog(error);
            sendErrorLog(GSErrorLog.GSActivityLogTypes.BOOKING_LIST_ERROR, error.getDescription(), request.getUrl());
        }
    };

    /**
     * Reloads whatever the screen shows: an activity with a chosen slot refreshes its price, an
     * activity without one reloads its info, and a class reloads from the class request. Any
     * NullPointerException is swallowed, so a refresh with missing state does nothing visible.
     */
    protected void refreshClass() {
        try {
            if (detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
                if (scheduleItem != null && scheduleItem.getSlot() != null) {
                    updateActivityPrice();
                } else {
                    fetchActivityInfo();
                }
            } else {
                getScheduleItem();
            }
        } catch (NullPointerException ignored) {

        }

    }

    /**
     * Reads the item, its global info and the detail type from the intent, wires the buttons and
     * draws the page, which starts a fetch when only an id was passed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gs_activity_schedule_details);

        ActionBarUtils.setActionBar(this, true);
        // The title is left empty; the page shows the item's title in its own view.
        getActiveActionBar().setTitle("");
        updateActionBar();
        scheduleItem = Parcels.unwrap(getIntent().getParcelableExtra("GSScheduleItem.PARCEL_KEY"));
        globalInfo = Parcels.unwrap(getIntent().getParcelableExtra("GSGlobalInfo.PARCEL_KEY"));
        detailViewType = getIntent().getIntExtra(GS_DETAIL_TYPE_PARCEL_KEY, DETAIL_TYPE_GS_CLASS);
        // The id extra is read only when no parcelled item came in, as with a link opened from
        // outside the list.
        if (scheduleItem == null) {
            itemId = getIntent().getStringExtra("detail_view_article_id");
        }
        calledFrom = (CalledFrom) getIntent().getSerializableExtra("from");
        if (calledFrom == null) {
            calledFrom = CalledFrom.GS_CLASS_LIST;
        }

        // The provider config from the intent is set on the app object for the other GS screens.
        App.instance().setGsConfig((GSConfig) getIntent().getParcelableExtra("gsConfig"));

        // addEvents runs after detailViewType is read, since it disables the share button based on
        // that type.
        addEvents();

        // The loyalty edit row is made invisible at once, then set to GONE after 300 ms whatever
        // updateView decided, so the editor starts hidden until the loyalty switch is turned on.
        findViewById(R.id.update_loyalty_wrapper).setVisibility(View.INVISIBLE);

        updateView();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.update_loyalty_wrapper).setVisibility(View.GONE);
            }
        }, 300);


        // Only a parcelled item is logged here; items fetched by id are logged in their listeners
        // once loaded.
        if (scheduleItem != null) {
            logClassDetailOpen(null);
        }


    }

    /**
     * Draws the whole page from scheduleItem and is called again by each listener after data
     * changes. With no item it hides the scroll view and, when an id is known, starts the matching
     * fetch and returns.
     */
    private void updateView() {
        final NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nested_view);
        if (scheduleItem == null) {
            nestedScrollView.setVisibility(View.INVISIBLE);

            if (itemId != null) {
                if (detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
                    fetchActivityInfo();
                } else {
                    getScheduleItem();
                }
            }
            return;
        }

        // Whether price, loyalty, cashless and price list sections are drawn at all.
        Boolean isShowPrice = true;

        // With the module's hide-if-zero flag, the price is hidden for a slot priced exactly 0
        // with no add-ons; a free slot with one add-on still shows it.
        if(getModule() != null && getModule().getHidePriceIfZero()) {
            if(scheduleItem.getSlot() != null
                    && scheduleItem.getSlot().getPrice() !=null
                    && scheduleItem.getSlot().getPrice() == 0.0f
                    && scheduleItem.getAddonOptions().size() ==0) {
                isShowPrice = false;
            }
        }
        // An activity without bookable items cannot be booked from here, so its info is fetched
        // again and the page stays hidden meanwhile.
        if (detailViewType == DETAIL_TYPE_GS_ACTIVITY && scheduleItem.getBookableItems().size() == 0) {
            nestedScrollView.setVisibility(View.INVISIBLE);
            fetchActivityInfo();
            return;
        }

        nestedScrollView.setVisibility(View.VISIBLE);

        MFNetworkImageView imageView = (MFNetworkImageView) findViewById(R.id.gs_schedule_details_image);
        // The image is shown only when the URL is longer than five characters.
        if (scheduleItem.imageURL != null && scheduleItem.imageURL.length() > 5) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageUrl(scheduleItem.imageURL, MFRequestQueue.getImageLoader());
        } else {
            imageView.setVisibility(View.GONE);
        }
        TextView titleTv = (TextView) findViewById(R.id.gs_schedule_details_title);
        titleTv.setText(scheduleItem.getTitle());

        TextView description = (TextView) findViewById(R.id.description_view);
        if (scheduleItem.getDescription() != null && scheduleItem.getDescription().length() > 0) {
            // The description is HTML; links in it are made clickable and one typeface span covers
            // the whole text.
            Spannable spanns = (Spannable) Html.fromHtml(scheduleItem.getDescription());
            description.setMovementMethod(LinkMovementMethod.getInstance());
            spanns.setSpan(new TypefaceSpan("roboto_condensed_regular"), 0, spanns.length(), 0);
            description.setText(spanns);
        } else {
            description.setVisibility(View.GONE);
        }
        // Resource and site names are joined with a comma and line break; for example "Studio 1"
        // and "Central" show as "Studio 1," then "Central" on the next line.
        List<String> locations = new ArrayList<>();
        if (scheduleItem.resourceName != null) {
            locations.add(scheduleItem.resourceName);
        }
        if (scheduleItem.getSite() != null && (scheduleItem.getSite().getName() != null)) {
            locations.add(scheduleItem.getSite().getName());
        }

        if (locations.size() > 0) {
            String joined = TextUtils.join(", \n", locations);
            setIconAndLabelForGroup((ViewGroup) findViewById(R.id.group_location), R.drawable.ic_location_on_black_24dp, joined);
        }

        ViewGroup typeGroup = (ViewGroup) findViewById(R.id.group_type);
        // The type row is drawn only for classes with a type.
        if (detailViewType == DETAIL_TYPE_GS_CLASS && scheduleItem.getType() != null) {
            setIconAndLabelForGroup(typeGroup, R.drawable.ic_accessibility_black_24dp, scheduleItem.getType().getName());
        } else {
            typeGroup.setVisibility(View.GONE);
        }

        ViewGroup durationGroup = (ViewGroup) findViewById(R.id.group_duration);

        String durationText = scheduleItem.getDurationToDisplay();

        if (durationText != null) {
            setIconAndLabelForGroup(durationGroup,R.drawable.ic_av_timer_black_24dp,durationText);
            durationGroup.setVisibility(View.VISIBLE);
        } else {
            durationGroup.setVisibility(View.GONE);
        }

        ViewGroup priceGroup = (ViewGroup) findViewById(R.id.group_price);
        TextView priceDescription = (TextView) findViewById(R.id.price_description);
        // The single price row shows unless a logged-in user has a slot, in which case
        // updatePriceInfoView draws the detailed price list instead.
        if (!(hasGSCredential() && scheduleItem.getSlot() != null)
                && scheduleItem.getPriceStr() != null
                && isShowPrice) {
            setIconAndLabelForGroup(priceGroup,R.drawable.paper_money,scheduleItem.getPriceStr());
            priceDescription.setText(scheduleItem.getPriceDescription());
            priceDescription.setVisibility(View.VISIBLE);

        } else {
            priceDescription.setVisibility(View.GONE);
            priceGroup.setVisibility(View.GONE);
        }

        // The loyalty, cashless and price list sections are skipped when isShowPrice is false,
        // which leaves them as they were.
        updateHorizontalButtons();
        updateSlotInfoView();

        if (isShowPrice) {
            updateCashLessAndLoyaltyView();
            updatePriceInfoView();
        }

        ViewGroup statusWrapper = (ViewGroup) findViewById(R.id.status_wrapper);

        // The status block is shown only for a known status that has a display name.
        if (scheduleItem.getBookingStatus() != GSSessionStatusType.UNKNOWN && scheduleItem.getBookingStatusDisplayName() != null) {
            statusWrapper.setVisibility(View.VISIBLE);
            TextView statusLabel = (TextView) findViewById(R.id.status_label);
            statusLabel.setBackgroundColor(scheduleItem.getBookingStatusBgDetailColor());
            ((TextView) findViewById(R.id.status)).setText(scheduleItem.getBookingStatusDisplayName());
            ((TextView) findViewById(R.id.status_description)).setText(scheduleItem.getStatusDesc());
        } else {
            statusWrapper.setVisibility(View.GONE);
        }

        Button mainActionButton = (Button) findViewById(R.id.main_action_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);

        // An activity without a slot offers item selection first; the tag set here tells
        // didClickOnMainActionButton which action to run.
        if (detailViewType == DETAIL_TYPE_GS_ACTIVITY && scheduleItem.getSlot() == null) {
            mainActionButton.setBackgroundResource(R.drawable.gs_book_button_bg);
            mainActionButton.setTag(MAIN_ACTION_BUTTON_SELECT_ITEM);
            mainActionButton.setText(R.string.select_bookable_item);
            mainActionButton.setVisibility(View.VISIBLE);
        } else {
            // Book wins over pay when the item allows both.
            if (scheduleItem.showBook) {
                mainActionButton.setBackgroundResource(R.drawable.gs_book_button_bg);
                mainActionButton.setText(R.string.activity_booking_book_button);
                mainActionButton.setTag(MAIN_ACTION_BUTTON_BOOK);
                mainActionButton.setVisibility(View.VISIBLE);
            } else if (scheduleItem.showPay) {
                mainActionButton.setBackgroundResource(R.drawable.gs_pay_button_bg);
                mainActionButton.setText(R.string.activity_booking_pay_button);
                mainActionButton.setTag(MAIN_ACTION_BUTTON_PAY);
                mainActionButton.setVisibility(View.VISIBLE);
            } else {
                mainActionButton.setVisibility(View.GONE);
            }
        }


        if (scheduleItem.showCancel) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets whether the favourite and calendar buttons can be used and reflects the stored
     * favourite state.
     */
    public void updateHorizontalButtons() {
        ToggleButton favoritesButton = (ToggleButton) findViewById(R.id.favourites_button);

        // A class without a reservation id cannot be a favourite, so the button is dimmed and made
        // unclickable.
        if (detailViewType == DETAIL_TYPE_GS_CLASS && this.scheduleItem.getReservationId() == null) {
            favoritesButton.setAlpha(0.6f);
            favoritesButton.setClickable(false);
        }else{
            FavouritesDataSource favouritesDataSource = new FavouritesDataSource(this);
            favoritesButton.setAlpha(1.0f);
            favoritesButton.setClickable(true);

            if (favouritesDataSource.isFavourite(scheduleItem)) {
                favoritesButton.setChecked(true);
            } else {
                favoritesButton.setChecked(false);
            }
        }

        // The calendar entry needs the slot's start time, so the button is dimmed while no slot is
        // chosen.
        Button calenderButton = (Button) findViewById(R.id.add_to_calendar_button);

        if (this.scheduleItem == null || scheduleItem.getSlot() == null) {
            calenderButton.setAlpha(0.5f);
            calenderButton.setClickable(false);
        }else{
            calenderButton.setAlpha(1.0f);
            calenderButton.setClickable(true);
        }
    }

    /**
     * Shows or hides the loyalty and cashless sections, wires their switches and sets the loyalty
     * input limit from the item's pay option.
     */
    private void updateCashLessAndLoyaltyView() {
        ViewGroup updateCashLessWrapper = (ViewGroup) findViewById(R.id.update_cashless_wrapper);
        Button topUpCashLessButton = (Button) findViewById(R.id.top_up_cashless);
        ViewGroup loyaltyPointWrapper = (ViewGroup) findViewById(R.id.loyalty_points_wrapper);
        ViewGroup updateLoyaltyWrapper = (ViewGroup) findViewById(R.id.update_loyalty_wrapper);
        SwitchCompat loyaltySwitch = (SwitchCompat) findViewById(R.id.enable_loyalty);
        SwitchCompat cashLessSwitch = (SwitchCompat) findViewById(R.id.enable_cashless);

        // Each payment option needs a loaded item with a pay option, global info, a login, a
        // bookable or payable state and a priced slot; if any is missing, all four views are
        // hidden.
        if (scheduleItem == null
                || scheduleItem.getPayOption() == null
                || globalInfo == null
                || !hasGSCredential()
                || !(scheduleItem.isShowBook() || scheduleItem.isShowPay())
                || scheduleItem.getSlot() == null
                || scheduleItem.getSlot().getPrice() == null) {

            loyaltyPointWrapper.setVisibility(View.GONE);
            updateLoyaltyWrapper.setVisibility(View.GONE);
            updateCashLessWrapper.setVisibility(View.GONE);
            topUpCashLessButton.setVisibility(View.GONE);
            return;
        }


        // Loyalty is offered when it is enabled globally and the price is not positive or there
        // are points to spend; for example price 0 shows the row with the switch off, while price
        // 12 with 0 spendable points hides it.
        if (globalInfo.isLoyaltyEnabled()
                && (!(scheduleItem.getSlot().getPrice() > 0)
                || scheduleItem.getPayOption().getSpendablePoints() > 0)) {
            // Without the loyalty capability the wrapper's visibility is left untouched here.
            if (GSApiCapabilities.getInstance().isEnabledLoyalty()) {
                loyaltyPointWrapper.setVisibility(View.VISIBLE);
            }

            // The listener is set on each redraw; setOnCheckedChangeListener replaces the one set
            // before.
            loyaltySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableLoyalty(isChecked);
                }
            });
            try {

                TextView loyaltyDesc = (TextView) findViewById(R.id.loyalty_description);
                // Points are formatted with the default locale, so 12500 shows as "12,500" in an
                // English locale.
                String avaialableLoyalty = NumberFormat.getInstance().format(scheduleItem.getPayOption().getTotalPoints());
                loyaltyDesc.setText(String.format(getString(R.string.AVAILABLE_LOYALTY_POINTS), avaialableLoyalty, scheduleItem.getTotalWorthOfPointsForDisplay()));
            } catch (NullPointerException e) {

            }

            // The switch works only for a price above 0 with spendable points above 0; the guard
            // above has already made sure a slot is present.
            if ((scheduleItem.getSlot() != null)
                    && !(scheduleItem.getSlot().getPrice() <= 0)
                    && scheduleItem.getPayOption().getSpendablePoints() > 0) {
                loyaltySwitch.setEnabled(true);
            } else {
                loyaltySwitch.setEnabled(false);
            }
        } else {
            loyaltyPointWrapper.setVisibility(View.GONE);
            updateLoyaltyWrapper.setVisibility(View.GONE);
        }

        // The points editor follows the item's interface flag, set by the loyalty switch through
        // enableLoyalty.
        if (scheduleItem.isEnableLoyaltyInInterface()) {
            updateLoyaltyWrapper.setVisibility(View.VISIBLE);
        } else {
            updateLoyaltyWrapper.setVisibility(View.GONE);
        }

        // Cashless is hidden when disabled globally and shown when the cashless capability is on;
        // when neither holds, its views keep their earlier visibility.
        if (!globalInfo.isCashlessEnabled()) {
            updateCashLessWrapper.setVisibility(View.GONE);
            topUpCashLessButton.setVisibility(View.GONE);
        } else if (GSApiCapabilities.getInstance().isEnabledCashLess()) {
            updateCashLessWrapper.setVisibility(View.VISIBLE);
            topUpCashLessButton.setVisibility(View.VISIBLE);

            cashLessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    enableCashLess(isChecked);
                }
            });

            try {
                TextView cashLessDesc = (TextView) findViewById(R.id.cashless_desc);
                cashLessDesc.setText(String.format(getString(R.string.AVAILABLE_CASHLESS), scheduleItem.getTotalCashLessToDisplay()));
            } catch (NullPointerException e) {

            }

            // The cashless switch works only for a price above 0 with a spendable cashless value
            // above 0.
            if ((scheduleItem.getSlot() != null)
                    && !(scheduleItem.getSlot().getPrice() <= 0)
                    && !(scheduleItem.getPayOption().getSpendableCashlessValue() <= 0)) {
                cashLessSwitch.setEnabled(true);
            } else {
                cashLessSwitch.setEnabled(false);
            }
        }


        EditText loyaltyEdit = (EditText) findViewById(R.id.edit_loyalty);

        // Each edit of the points field redraws the price list, so totals follow the typed value.
        loyaltyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePriceInfoView();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The points field is given an InputFilterMinMax with the range 0 to the spendable points.
        loyaltyEdit.setFilters(new InputFilter[]{new InputFilterMinMax(0, scheduleItem.getPayOption().getSpendablePoints())});

    }

    /**
     * Shows the date, day and availability of the chosen slot, or hides the block while no slot is
     * chosen.
     */
    private void updateSlotInfoView() {
        ViewGroup slotInfoWrapper = (ViewGroup) findViewById(R.id.time_info_group);
        View bottomBorder = findViewById(R.id.time_info_bottom_border);
        Button pickAnotherSlot = (Button) findViewById(R.id.pick_another_slot);

        if (scheduleItem.getSlot() == null) {
            slotInfoWrapper.setVisibility(View.GONE);
            bottomBorder.setVisibility(View.GONE);
            pickAnotherSlot.setVisibility(View.GONE);
            return;
        }

        bottomBorder.setVisibility(View.VISIBLE);
        slotInfoWrapper.setVisibility(View.VISIBLE);

        // Only an activity that can still be booked offers picking another slot.
        if (scheduleItem.isShowBook() && detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
            pickAnotherSlot.setVisibility(View.VISIBLE);
        } else {
            pickAnotherSlot.setVisibility(View.GONE);
        }
        TextView date = (TextView) findViewById(R.id.date_and_time_view);
        date.setText(scheduleItem.getDateAndTimeToDisplay());

        TextView day = (TextView) findViewById(R.id.day_view);
        day.setText(scheduleItem.getDay());

        TextView availibilityInfo = (TextView) findViewById(R.id.availability_view);
        String availability = null;
        // An activity shows the bookable item's name, plus the slot's availability on a second
        // line when the module shows density. If the name lookup throws, availability stays null
        // and the line is hidden; if only the second part throws, the name alone is shown.
        if (detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
            try {
                availability = scheduleItem.getSlot().getBookableItem().getName();
                if(getModule().getShowActivityDensity()) {
                    if (scheduleItem.getSlot().getAvailabilityInfo() != null) {
                        availability = scheduleItem.getSlot().getBookableItem().getName() + "\n" + scheduleItem.getSlot().getAvailabilityInfo();
                    }
                }
            } catch (NullPointerException ignored) {

            }
        } else {
            availability = scheduleItem.getAvailabilityInfo();
        }

        if (availability != null) {
            availibilityInfo.setText(availability);
            availibilityInfo.setVisibility(View.VISIBLE);
        } else {
            availibilityInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the itemised price list from the item, with the typed loyalty points taken into
     * account, or hides it.
     */
    private void updatePriceInfoView() {
        ViewGroup priceInfoWrapper = (ViewGroup) findViewById(R.id.price_info_view_wrapper);
        View bottomBorder = findViewById(R.id.price_info_bottom_border);
        // Hidden with no item, for a logged-out user without add-ons, and for an activity without
        // a slot or a slot price.
        if (scheduleItem == null || (!hasGSCredential() && scheduleItem.getAddonOptions().size()==0)) {
            priceInfoWrapper.setVisibility(View.GONE);
            bottomBorder.setVisibility(View.GONE);
            return;
        } else if (detailViewType == DETAIL_TYPE_GS_ACTIVITY && scheduleItem.getSlot() == null) {
            priceInfoWrapper.setVisibility(View.GONE);
            bottomBorder.setVisibility(View.GONE);
            return;
        }else if (detailViewType == DETAIL_TYPE_GS_ACTIVITY && scheduleItem.getSlot().getPrice() == null) {
            priceInfoWrapper.setVisibility(View.GONE);
            bottomBorder.setVisibility(View.GONE);
            return;
        }
        bottomBorder.setVisibility(View.VISIBLE);
        priceInfoWrapper.setVisibility(View.VISIBLE);
        ViewGroup add_more_items_wrapper = (ViewGroup) findViewById(R.id.add_more_items_wrapper);

        // The add-more-items button is offered only when the item has add-ons and can still be
        // booked.
        if(scheduleItem.getAddonOptions().size() > 0 && scheduleItem.isShowBook() ) {
            add_more_items_wrapper.setVisibility(View.VISIBLE);
        }else{
            add_more_items_wrapper.setVisibility(View.GONE);
        }

        // The typed loyalty value is stored on the item before resetPrice and getPriceInfoList
        // run.
        scheduleItem.setSelectedLoyalty(getEditedLoyaltyValue());
        scheduleItem.resetPrice();

        LinearLayout rootView = (LinearLayout) findViewById(R.id.price_item_list_wrapper);
        // Old rows are removed first, since this runs on every loyalty edit and switch change.
        rootView.removeAllViews();
        String fullname = null;
        if(getGSUser() != null) {
            fullname = getGSUser().getFullName();
        }
        // The user's full name, when logged in, is passed into the price list.
        if (scheduleItem.getPriceInfoList(fullname).size() > 0) {

            for (GSScheduleItem.PriceInfoItem item : scheduleItem.getPriceInfoList(fullname)) {
                ViewGroup row = (ViewGroup) View.inflate(this, R.layout.gs_price_info_row, null);
                TextView title = (TextView) row.findViewById(android.support.v4.R.id.title);
                title.setText(item.title);
                TextView value = (TextView) row.findViewById(R.id.value);
                // Each row's amount is formatted with the slot's currency.
                value.setText(Utils.formatPrice(scheduleItem.getSlot().getCurrency(), item.price));
                rootView.addView(row);
                // Rows marked with a divider are drawn bold with their divider shown.
                if (item.showDivider) {
                    row.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                    title.setTypeface(null, Typeface.BOLD);
                    value.setTypeface(null, Typeface.BOLD);
                }
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.fontSize);
                value.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.fontSize);

            }

        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Turns loyalty spending on or off for the item and redraws the price list.
     */
    private void enableLoyalty(final boolean enabled) {

        scheduleItem.setEnableLoyaltyInInterface(enabled);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The editor's visibility changes after 300 ms, matching the delay onCreate uses
                // for the same row.
                findViewById(R.id.update_loyalty_wrapper).setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        }, 300);


        if (enabled) {
            Handler handler1 = new Handler();
            EditText loyaltyEditText = (EditText) findViewById(R.id.edit_loyalty);
            // Turning loyalty on fills in the highest spendable points, and after 700 ms the page
            // scrolls to the bottom so the editor can be seen.
            loyaltyEditText.setText(Integer.toString(scheduleItem.getPayOption().getSpendablePoints()));
            handler1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nested_view);
                    nestedScrollView.fullScroll(NestedScrollView.FOCUS_DOWN);
                }
            }, 700);
        }

        updatePriceInfoView();
    }

    /**
     * Turns cashless spending on or off for the item and redraws the price list with it.
     */
    private void enableCashLess(final boolean enabled) {
        scheduleItem.setEnableCashlessInInterface(enabled);
        updatePriceInfoView();
        final NestedScrollView nestedScrollView = (NestedScrollView) findViewById(R.id.nested_view);

    }

    /**
     * Fills a row's label and icon and makes the row visible; callers hide rows themselves.
     */
    private void setIconAndLabelForGroup(ViewGroup group, int iconId, String label) {
        TextView labelTextView = (TextView) group.findViewById(R.id.label);
        labelTextView.setText(label);
        group.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) group.findViewById(android.support.v4.R.id.icon);
        imageView.setImageResource(iconId);
    }

    /**
     * Handles results from the slot pickers, top-up, payment, login, share and calendar screens
     * started from here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5: slot picker result
        if (requestCode == 5 && resultCode == RESULT_OK) {
            // The picked slot makes the item bookable; a logged-in user gets a fresh price for it,
            // anyone else just sees the page redrawn.
            GSSlot selectedSlot = Parcels.unwrap(data.getParcelableExtra("GS_SLOT_PARCEL_KEY"));
            scheduleItem.setSlot(selectedSlot);
            scheduleItem.showBook = true;
            if (hasGSCredential()) {
                updateActivityPrice();
            } else {
                updateView();
            }
        } else if (requestCode == 5 && resultCode == 7) {
            openLoginView();
        } else if (requestCode == 116 && resultCode == 8) {
            refreshClass();
        } else if (requestCode == 21) {
            if (data != null) {
                String payment_status = data.getStringExtra("status");
                String title = null;
                String message = null;
                try {
                    title = data.getStringExtra("title");
                    message = data.getStringExtra("message");
                } catch (Exception ex) {
                }

                switch (GSPaymentSuccessType.getFromString(payment_status)) {
                    case SUCCESS:
                        PaymentSuccessInfo.newInstance(title == null ? getString(R.string.GS_PAY_MSGTITLE_SUCCESS_DEFAULT) : title,
                                message == null ? getString(R.string.GS_PAY_MSG_SUCCESS_DEFAULT) : message).show(getFragmentManager(), "pay_success");
                        break;
                    case FAILED:
                        PaymentSuccessInfo.newInstance(title == null ? getString(R.string.GS_PAY_MSGTITLE_FAILURE_DEFAULT) : title,
                                message == null ? getString(R.string.GS_PAY_MSG_FAILURE_DEFAULT) : message).show(getFragmentManager(), "pay_fail");
                        break;
                    case ABORTED:
                        PaymentSuccessInfo.newInstance(title == null ? getString(R.string.GS_PAY_MSGTITLE_CANCELLED_DEFAULT) : title,
                                message == null ? getString(R.string.GS_PAY_MSG_CANCELLED_DEFAULT) : message).show(getFragmentManager(), "pay_aborted");
                        break;
                }
            }
            // The booking is reloaded after any payment result, including one with no data.
            updateBookedItem();
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
        } else if (requestCode == 111) {
            // 111: returned from login
            if (hasGSCredential()) {
                invalidateOptionsMenu();
                refreshClass();
                GSBus.getInstance().setNeedToUpdateBookingsList(true);
            }

        } else if(requestCode == SHARE_INTENT){
            sendSuccessShareEvent(scheduleItem);
        }else if(requestCode == CALENDER_INTENT) {
            sendSuccessCalenderEvent(scheduleItem);
        }
    }

    /**
     * Opens the single-day picker when the bookable item has singleDayFlag set, otherwise the
     * multi-day picker.
     */
    public void didSelectBookableItem(BookableItem item) {
        if(item.singleDayFlag) {
            SingleDaySlotPickerActivity.call(this, getModule(), getSourceInfo(), scheduleItem, item);
        } else {
            SlotPickerActivity.call(this, getModule(), getSourceInfo(), scheduleItem, item);
        }
    }

    /**
     * Runs a deferred book or price update and then clears the pending task.
     */
    private void doPendingTask() {
        if (pendingTask == PendingTask.Book) {
            didClickOnBook();
        }
        if (pendingTask == PendingTask.UpdatePrice) {
            updateActivityPrice();
        }
        pendingTask = PendingTask.None;
    }

    /**
     * Books only with credentials, using the activity or class request by detail type; otherwise
     * the login screen opens.
     */
    private void didClickOnBook() {
        if (hasGSCredential()) {
            if (detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
                bookGSActivity();
            } else {
                bookSession();
            }
        } else {
            openLoginView();
        }
    }

    /**
     * The share runs once getShareListener receives the link.
     */
    public void didClickOnShareButton(View view) {
        pendingTask = PendingTask.Share;
        getShareUrl();
    }

    /**
     * Asks for confirmation before cancelSession sends the request.
     */
    public void didClickOnCancelButton(View view) {
        String msg = getResources().getString(R.string.GS_CANCEL_MSG_AREYOUSURE);
        new android.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSession();
                    }
                })
                .setNegativeButton(R.string.NO, null)
                .show();

    }

    /**
     * The module is passed in the intent, and the request code 116 lets onActivityResult reload
     * the item after a top-up.
     */
    public void didClickOnTopUp(View view) {
        Intent intent = new Intent(this, GSTopUpCreditsActivity.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, getModule()));
        startActivityForResult(intent, 116);
    }

    /**
     * Opens the party add-on dialog, where changes stay as drafts until apply.
     */
    public void didClickOnAddMoreItem(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            addOnDialog = new Dialog(this, R.style.DialogSlideAnimFadein);
        } else {
            addOnDialog = new Dialog(this, R.style.DialogSlideAnimFadein);
        }

        // Rows from an earlier opening are dropped before the list is rebuilt.
        optionTempRows.clear();
        View addOnView = getLayoutInflater().inflate(R.layout.gs_activity_addon_list, null);

          RecyclerView recyclerView = (RecyclerView) addOnView.findViewById(R.id.recycler_view);
        AddOnOptionAdapter addOnOptionAdapter = new AddOnOptionAdapter(this,scheduleItem.getCurrency());
        addOnOptionAdapter.addOnInterface=this;

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // The synthetic "me" row uses id "-1" and the slot price, so a slot must be chosen;
        // getAddOnOptionsTotalPrice skips it by id and didClickApplyActionButton removes it at
        // index 0.
        AddOnOption topItem = new AddOnOption();
        topItem.setId("-1");
        if(getGSUser() != null) {
            topItem.setName(getGSUser().getFullName());
        } else {
            topItem.setName(getString(R.string.gs_party_booking_me));
        }
        topItem.setCost(scheduleItem.getSlot().getPrice());
        optionTempRows.add(topItem);
        // Drafts start from the committed values: the "me" switch and each option's count, so
        // closing the dialog without apply leaves the booking unchanged.
        tempIsAddedHimself = scheduleItem.isIncludedMe;
        for(int i=0; i< scheduleItem.getAddonOptions().size(); i++) {
            scheduleItem.getAddonOptions().get(i).setTempSelectedCount(scheduleItem.getAddonOptions().get(i).getSelectedCount());
        }
        // The rows are the item's own option objects, so committing the draft counts changes the
        // item directly.
        optionTempRows.addAll(scheduleItem.getAddonOptions());

        recyclerView.addItemDecoration(new DividerItemDecoration());
        recyclerView.setHasFixedSize(true);
        addOnOptionAdapter.setData(optionTempRows);
        recyclerView.setAdapter(addOnOptionAdapter);
        addOnDialog.setCancelable(true);
        addOnDialog.setContentView(addOnView);
        addOnDialog.show();

        // The total view is found after the dialog is shown and filled with the starting total.
        priceAddOnTotal  = (TextView)addOnView.findViewById(R.id.actual_price);
        priceAddOnTotal.setText(getAddOnOptionsTotalPrice());
        Button continue_btn = (Button) addOnView.findViewById(R.id.main_action_button);
        continue_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickApplyActionButton();
            }
        });
        // Tapping the transparent area closes the dialog without applying the drafts.
        RelativeLayout trans_view = (RelativeLayout) addOnView.findViewById(R.id.trans_view);
        trans_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOnDialog.dismiss();
            }
        });
    }

    /**
     * Toggles the item in the local favourites store and logs the add or remove event.
     */
    public void didClickOnFavorite() {
        FavouritesDataSource favouritesDataSource = new FavouritesDataSource(this);

        if (favouritesDataSource.isFavourite(scheduleItem)) {
            favouritesDataSource.delete(scheduleItem);
            KinesisEventLog event = getEventLogger();
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_FAVOURITE_REMOVED.getValue());
            event.addHeaderParam("sourceId", scheduleItem.getId());
            // An item without an activity id logs its own id in that field.
            if(scheduleItem.getActivityId() != null) {
                event.addHeaderParam("activityId", scheduleItem.getActivityId());
            }else{
                event.addHeaderParam("activityId", scheduleItem.getId());
            }
            addDetail(scheduleItem,event);
            event.save();
            event.submit();
        } else {
            favouritesDataSource.addToFavourites(scheduleItem);

            KinesisEventLog event = getEventLogger();
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_FAVOURITE_ADDED.getValue());
            event.addHeaderParam("sourceId", scheduleItem.getId());
            if(scheduleItem.getActivityId() != null) {
                event.addHeaderParam("activityId", scheduleItem.getActivityId());
            }else{
                event.addHeaderParam("activityId", scheduleItem.getId());
            }
            addDetail(scheduleItem,event);

            event.save();
            event.submit();
        }
    }

    /**
     * Commits the dialog drafts when validation passes: the "me" switch, then each option's draft
     * count, then a redraw.
     */
    public void didClickApplyActionButton() {
        if (validateAddon()) {
            scheduleItem.setIncludedMe(tempIsAddedHimself);
            // The synthetic "me" row is removed so that only real add-ons get their counts
            // committed.
            optionTempRows.remove(0);
            for (int i = 0; i < optionTempRows.size(); i++) {
                AddOnOption temp = optionTempRows.get(i);
                temp.setSelectedCount(temp.getTempSelectedCount());
            }
            addOnDialog.dismiss();

            updateView();
        }
    }

    /**
     * Returns true when at least one ticket is chosen and the tickets fit into the free places.
     * For example "me" on plus one option with draft count 2 makes 3 tickets, which fails when
     * slotsAvailable is 2.
     */
    public boolean validateAddon() {
        int selectedTicket = 0;
        boolean isTickettSelected = false;
        if(tempIsAddedHimself) {
            selectedTicket = 1;
            isTickettSelected = true;
        }
        // The loop also visits the synthetic "me" row; its draft count, when non-zero, adds to the
        // total too.
        for(int i=0; i<optionTempRows.size(); i++) {
            AddOnOption temp = optionTempRows.get(i);

            if(temp.getTempSelectedCount() != 0) {
                isTickettSelected = true;
                selectedTicket = selectedTicket + temp.getTempSelectedCount();
            }
        }

        if(!isTickettSelected) {
            // API levels up to JELLY_BEAN_MR1 get a dialog; later ones get a centred toast with
            // the same text.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.gs_party_booking_none_selected)
                        .setNegativeButton(R.string.OK, null)
                        .show();
            } else {
                Toast toast = Toast.makeText(App.instance().getApplicationContext(), App.instance().getApplicationContext().getResources().getString(R.string.gs_party_booking_none_selected), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }

            return false;
        }
        if(scheduleItem.slotsAvailable < selectedTicket) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.gs_party_booking_slots_exceeded)
                        .setNegativeButton(R.string.OK, null)
                        .show();
            } else {
                Toast toast = Toast.makeText(App.instance().getApplicationContext(), App.instance().getApplicationContext().getResources().getString(R.string.gs_party_booking_slots_exceeded), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
            return false;
        }
        return true;
    }


    /**
     * Reads the tag set in updateView and runs item selection, booking confirmation or payment.
     */
    public void didClickOnMainActionButton(View view) {
        Button mainActionButton = (Button) findViewById(R.id.main_action_button);
        int actionType = (int) mainActionButton.getTag();

        if (actionType == MAIN_ACTION_BUTTON_SELECT_ITEM) {
            didClickOnPickAnotherSlot(null);
        } else if (actionType == MAIN_ACTION_BUTTON_BOOK) {
            showBookingConfirmation();
        }

        // Payment starts only when the button shows pay.
        if (actionType == MAIN_ACTION_BUTTON_PAY) {
            doPayment();
        }
    }

    /**
     * Without multi-day view the first bookable item goes to the single-day picker; with exactly
     * one item it goes to the multi-day picker; otherwise a picker dialog lists all items.
     */
    public void didClickOnPickAnotherSlot(View view) {
        if(!scheduleItem.isAllowMultiDayView()) {
            BookableItem item = scheduleItem.getBookableItems().get(0);
            SingleDaySlotPickerActivity.call(this, getModule(), getSourceInfo(), scheduleItem, item);
        }else {
            if (scheduleItem.getBookableItems().size() == 1) {
                BookableItem item = scheduleItem.getBookableItems().get(0);
                SlotPickerActivity.call(this, getModule(), getSourceInfo(), scheduleItem, item);
            } else {
                // Any earlier fragment tagged "dialog" is removed first and the transaction goes
                // on the back stack, so back closes the picker.
                FragmentTransaction fContextManager = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    fContextManager.remove(prev);
                }
                fContextManager.addToBackStack(null);

                BookableItemPickerDialog newFragment = BookableItemPickerDialog.newInstance(scheduleItem.getBookableItems());
                newFragment.show(fContextManager, "dialog");
            }
        }
    }

    /**
     * Rounds up to the next multiple of 50, or adds 50 when already on one, capped at the
     * spendable points; for example 120 becomes 150, 150 becomes 200, and with 140 spendable 120
     * becomes 140.
     */
    public void didClickOnLoyaltyPlus(View view) {
        float loyaltyPoints = getEditedLoyaltyValue();
        float remainder = loyaltyPoints % 50;

        if(remainder != 0) {
            loyaltyPoints = Math.min((loyaltyPoints + (50 - remainder)), (float)scheduleItem.getPayOption().getSpendablePoints());
        }else{
            loyaltyPoints = Math.min(loyaltyPoints + 50, scheduleItem.getPayOption().getSpendablePoints());
        }

        changeLoyaltyPoints((int) loyaltyPoints);
    }

    /**
     * Rounds down to the multiple of 50 below, or subtracts 50 when already on one, not going
     * under 0; for example 120 becomes 100, 100 becomes 50 and 30 becomes 0.
     */
    public void didClickOnLoyaltyMinus(View view) {
        float loyaltyPoints = getEditedLoyaltyValue();
        float remainder = loyaltyPoints % 50;

        if(remainder != 0) {
            loyaltyPoints = Math.max((loyaltyPoints - remainder), (float)0);
        }else{
            loyaltyPoints = Math.max((loyaltyPoints - 50), (float)0);
        }


        changeLoyaltyPoints((int) loyaltyPoints);
    }

    /**
     * Returns 0 when the field is empty or not a whole number.
     */
    private int getEditedLoyaltyValue() {
        EditText editText = (EditText) findViewById(R.id.edit_loyalty);
        int points = 0;

        try {
            points = Integer.parseInt(editText.getText().toString());
        } catch (NumberFormatException e) {
        }
        return points;
    }

    /**
     * Setting the text fires the field's watcher, which redraws the price list.
     */
    private void changeLoyaltyPoints(int newValue) {
        EditText editText = (EditText) findViewById(R.id.edit_loyalty);
        editText.setText(Integer.toString(newValue));
    }

    /**
     * Picks the booking question and books on yes.
     */
    private void showBookingConfirmation() {
        String msg = getResources().getString(R.string.GS_BOOK_MSG_BOOK_CONFIRM);

        // For party bookings the question counts add-on tickets plus one for the user when
        // included; for example two add-on tickets and "me" give a count of 3, one ticket uses the
        // single-ticket text, and no add-ons uses the unselected text.
        if( detailViewType == DETAIL_TYPE_GS_CLASS
                && GSApiCapabilities.getInstance().isSupportPartyBooking()
                && scheduleItem.getAddonOptions().size() >0) {
            int bookeeCount = 0;
            for(int i=0; i<scheduleItem.getAddonOptions().size(); i++) {
                if(scheduleItem.getAddonOptions().get(i).getSelectedCount() >0) {
                    bookeeCount = bookeeCount + scheduleItem.getAddonOptions().get(i).getSelectedCount();
                }
            }

            if(bookeeCount != 0) {
                if(scheduleItem.isIncludedMe()) {
                    bookeeCount = bookeeCount + 1;
                }
                if(bookeeCount == 1) {
                    msg = getString(R.string.GS_BOOK_MSG_BOOK_PARTY_SELCTED_ONE_CONFIRM);
                }else {
                    msg = String.format(getString(R.string.GS_BOOK_MSG_BOOK_PARTY_SELCTED_CONFIRM),bookeeCount);
                }
            }else{
                msg = getResources().getString(R.string.GS_BOOK_MSG_BOOK_PARTY_UNSELCTED_CONFIRM);
            }
        }

        new android.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        didClickOnBook();
                    }
                })
                .setNegativeButton(R.string.NO, null)
                .show();
    }

    /**
     * Fires the class booking; bookListener handles the answer.
     */
    private void bookSession() {
        showProgressWheel();
        GSBookingRequest bookingRequest = new GSBookingRequest(bookListener);
        // With party booking, the body is a POST with an "items" array holding one object: the
        // session id, whether the user is included, the chosen add-ons as id and count, and type
        // "class"; without it, only sessionId is sent.
        if(GSApiCapabilities.getInstance().isSupportPartyBooking()) {
            JSONObject classPartyObj = new JSONObject();
            try {
                classPartyObj.put("sessionId", scheduleItem.getId());
                classPartyObj.put("includeKeyBookee", scheduleItem.isIncludedMe());
                JSONArray bookeeArray = new JSONArray();
                for(int i=0; i< scheduleItem.getAddonOptions().size(); i++) {
                    AddOnOption option = scheduleItem.getAddonOptions().get(i);
                    if(option.getSelectedCount() >0) {
                        JSONObject object = new JSONObject();
                        object.put("id",option.getId());
                        object.put("count",option.getSelectedCount());
                        bookeeArray.put(object);
                    }
                }
                if(bookeeArray.length() >0) {
                    classPartyObj.put("addons",bookeeArray);
                }
                classPartyObj.put("type", "class");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray bookeeArray = new JSONArray();
            bookeeArray.put(classPartyObj);
            bookingRequest.addParam("items",bookeeArray);
            bookingRequest.setRequestMethod(Request.Method.POST);
        }else {
            bookingRequest.addParam("sessionId", scheduleItem.getId());
        }
        bookingRequest.providerId = getModule().getProviderIdAsString();
        bookingRequest.fire();
    }

    /**
     * Shows a request error as a dialog; error 1007 offers a login button instead of a plain OK.
     * Any exception while building or showing it is printed and dropped.
     */
    private void showErrorDialog(MFResponseError error){
        android.support.v7.app.AlertDialog.Builder builder;
        android.support.v7.app.AlertDialog alertDialog = null;
        try {
            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(error.getDescription()).setTitle(error.getTitle());

            if(error.getCode() == 1007) {
                builder.setPositiveButton(R.string.gs_activity_login_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openLoginView();
                    }
                });
                builder.setNegativeButton(R.string.gs_activity_login_cancel, null);
            }else {
                builder.setPositiveButton(R.string.ok, null);
            }
            alertDialog = builder.create();
            alertDialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the payment screen for the booking reference with request code 21; the cashless and
     * loyalty amounts are sent only when their switches are on, otherwise 0.
     */
    private void doPayment() {
        float cashless = 0;
        if(((SwitchCompat) findViewById(R.id.enable_cashless)).isChecked()) {
            cashless = scheduleItem.getSelectedCashLess();
        }
        int loyalty = 0;
        if(((SwitchCompat) findViewById(R.id.enable_loyalty)).isChecked()) {
            loyalty = scheduleItem.getSelectedLoyalty();
        }
        GSActivityPayment.call(this, "Payment",
                Config.getGSPaymentUrl(scheduleItem.getBookingRef(),cashless, loyalty,null, getModule().getIdentityProviderId()),
                getModule(), 21);

        GSBus.getInstance().setNeedToUpdateBookingsList(true);
    }

    /**
     * The title and message travel in the fragment's arguments, so the dialog can be rebuilt from
     * them when the fragment is recreated.
     */
    public static class PaymentSuccessInfo extends DialogFragment {

        public static PaymentSuccessInfo newInstance(String title, String message) {
            PaymentSuccessInfo f = new PaymentSuccessInfo();

            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (getTag().equals("pay_success")) {

                                    }
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * The site name, when present, is passed as the site id to the login screen.
     */
    private void openLoginView() {
        ActivitySite activitySite = new ActivitySite();
        if(scheduleItem != null && scheduleItem.getSite() != null && scheduleItem.getSite().getName() != null) {
            activitySite.setId(scheduleItem.getSite().getName());
        }
        GSLoginActivity.call(this, getModule(), activitySite);
    }

    /**
     * Fires the cancel for the session id; cancelListener handles the answer.
     */
    private void cancelSession() {
        showProgressWheel();
        GSCancelRequest cancel = new GSCancelRequest(cancelListener);
        cancel.addParam("sessionId", scheduleItem.getId());
        cancel.providerId = getModule().getProviderIdAsString();
        cancel.fire();
    }

    /**
     * Asks for a deep link to the activity or class; getShareListener uses it for sharing or the
     * calendar depending on pendingTask.
     */
    private void getShareUrl() {
        showProgressWheel();
        GetShareUrl shareRequest = new GetShareUrl(getShareListener);
        shareRequest.addParam("moduleId", getModule().getId());
        if (detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
            shareRequest.addParam("typeId", DeepLinkInfo.DEEP_LINK_TYPE_ACTIVITY);
            shareRequest.addParam("activityId", scheduleItem.getActivityId());
        } else {
            shareRequest.addParam("typeId", DeepLinkInfo.DEEP_LINK_TYPE_CLASS);
            shareRequest.addParam("sessionId", scheduleItem.getId());
        }

        shareRequest.fire();
    }

    /**
     * Needs a loaded item with a slot and a bookable item; the progress wheel is shown after the
     * request is fired.
     */
    private void updateActivityPrice() {
        UpdatePrice updatePriceRequest = new UpdatePrice(updatePriceListener);
        updatePriceRequest.addParam("startTimeUTC", scheduleItem.getSlot().getStartTime());
        updatePriceRequest.addParam("activityId", scheduleItem.getId());
        updatePriceRequest.addParam("bookableItemId", scheduleItem.getSlot().getBookableItem().getId());
        updatePriceRequest.providerId = getModule().getProviderIdAsString();
        updatePriceRequest.fire();
        showProgressWheel();
    }

    /**
     * Builds the share text from a template by replacing "#classname#" and "#clubname#";
     * quoteReplacement keeps "$" or "\" in names from being read as group references.
     */
    private void shareArticle(DeepLinkInfo info) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        String body = "";
        if(scheduleItem.getTitle() !=null && scheduleItem.getSite() != null && scheduleItem.getSite().getName() != null) {
            body = getString(R.string.gs_class_share_template).replaceFirst("#classname#", java.util.regex.Matcher.quoteReplacement(scheduleItem.getTitle())).replaceFirst("#clubname#",java.util.regex.Matcher.quoteReplacement(scheduleItem.getSite().getName()));
        }

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.gs_share_title));
        // With a link, it is added after a colon; when the title or site is missing the body is
        // empty, so the text is ": " followed by the link.
        if (info != null && info.getDeepLinkUrl() != null) {
            body = body + ": " + info.getDeepLinkUrl();
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, body);

        startActivityForResult(Intent.createChooser(sendIntent, getString(R.string.Share_Heading)),SHARE_INTENT);
    }

    /**
     * A class in an activity module without single class support gets a calendar entry without
     * asking for a link; addEvents disables the share button under the same condition.
     */
    public void didClickOnAddToCalender(View view) {
        pendingTask = PendingTask.AddToCalendar;
        if (detailViewType == DETAIL_TYPE_GS_CLASS
                && !GSApiCapabilities.getInstance().isSupportsSingleClassInfo()
                && getModule().getType() == Module.ModuleType.GS_ACTIVITY) {
            addToCalendar(null);
        }else{
            getShareUrl();
        }


    }

    /**
     * Opens the calendar app's insert screen filled with the slot's time, the title, description,
     * link and site.
     */
    private void addToCalendar(DeepLinkInfo info) {
        Intent intent = null;
        try {
            // The slot start is in seconds and is turned into milliseconds. A NullPointerException
            // here leaves intent null, so nothing opens; one further down keeps the partly filled
            // intent, which is still launched.
            intent = new Intent(Intent.ACTION_INSERT)
                                .setData(CalendarContract.Events.CONTENT_URI)
                                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduleItem.getSlot().getStartTime() * 1000)
                                .putExtra(CalendarContract.Events.TITLE, scheduleItem.title)
                                .putExtra("customAppPackage",getPackageName())
                                .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            try {
                // A missing site only drops the time zone.
                intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, scheduleItem.getSite().getTimeZone());
            } catch (NullPointerException e) {

            }

            // The description and link are joined with a line break; the extra is left out when
            // both are missing.
            List<String> list = new ArrayList<>();

            if (scheduleItem.getDescription() != null) {
                list.add(scheduleItem.getDescription());
            }
            if (info != null && info.getDeepLinkUrl() != null) {
                list.add(info.getDeepLinkUrl());
            }
            if (list.size() > 0) {
                intent.putExtra(CalendarContract.Events.DESCRIPTION, TextUtils.join("\n", list));
            }

            if (scheduleItem.getDuration() != null) {
                // Start time is in seconds and is scaled to milliseconds. The duration, plus 60,
                // is added as is: it is in milliseconds. Example: start 1000 s with duration
                // 3600000 (an hour) gives an end of 1000000 + 3600060 ms.
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (scheduleItem.getSlot().getStartTime() * 1000 + (scheduleItem.getDuration() + 60)));
            } else if (scheduleItem.getSlot().getEndTime() != null) {
                // Without a duration, the slot's end time in seconds is scaled to milliseconds;
                // with neither, no end time is set.
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduleItem.getSlot().getEndTime() * 1000);
            }
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, scheduleItem.getSite().getName());

        } catch (NullPointerException e) {
           e.printStackTrace();
        }


        if (intent != null) {
            try {
                // With no calendar app, an info dialog is shown and a failure event is logged.
                GSActivityScheduleDetails.this.startActivityForResult(intent,CALENDER_INTENT);
            } catch (ActivityNotFoundException exception) {
                YesCancelDialog.showInfo(GSActivityScheduleDetails.this, "", getString(R.string.GS_SHARE_ERROR_NO_CALENDAR));
                sendFailureCalenderEvent(scheduleItem);
            }
        }
    }

    /**
     * Without single class support the whole list for the module's scope is requested and searched
     * by id in the listener; with it, only the session with itemId is requested.
     */
    private void getScheduleItem() {
        GSClassRequest apiObj = new GSClassRequest(getScheduleItemListener);
        if (!GSApiCapabilities.getInstance().isSupportsSingleClassInfo()) {
            apiObj.addParam("scopeIds", getModule().getParam1());
        } else {
            if (scheduleItem != null) {
                itemId = scheduleItem.getId();
            }
            apiObj.addParam("sessionId", itemId);
        }
        apiObj.addParam("globalInfo", "1");
        apiObj.providerId = getModule().getProviderIdAsString();
        apiObj.fire();
        showProgressWheel();
    }

    /**
     * Requests the activity by the loaded item's id, or by itemId when nothing is loaded yet.
     */
    private void fetchActivityInfo() {
        ActivityInfo activityInfo = new ActivityInfo(activityInfoAPI);
        if (scheduleItem != null) {
            activityInfo.addParam("activityId", scheduleItem.getId());
        } else {
            activityInfo.addParam("activityId", itemId);
        }
        activityInfo.addParam("globalInfo", 1);
        activityInfo.providerId = getModule().getProviderIdAsString();
        activityInfo.fire();
        showProgressWheel();
    }

    /**
     * Logs opening the page; a null request, as passed from onCreate, picks the detail-open event
     * type, while a request from a fetch picks the single class or single activity success type.
     */
    private void logClassDetailOpen(MFRpcRequest request) {
        KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) request);
        if (detailViewType == DETAIL_TYPE_GS_ACTIVITY) {
            if(request != null) {
                event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_SINGLE_ACTIVITY_SUCCESS.getValue());
            }else{
                event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_DETAIL_SUCCESS.getValue());
            }
        } else {
            if(request != null) {
                event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_SINGLE_CLASS_SUCCESS.getValue());
            }else{
                event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_CLASS_DETAIL_SUCCESS.getValue());
            }
        }
        if(scheduleItem!=null && scheduleItem.getId()!=null) {
            event.addHeaderParam("sourceId",scheduleItem.getId());
            addDetail(scheduleItem,event);
        }else{
            event.addHeaderParam("sourceId", itemId);
        }
        event.save();
        event.submit();
    }

    /**
     * Does nothing without a selected slot; otherwise books the slot's bookable item at its start
     * time.
     */
    private void bookGSActivity() {
        if (scheduleItem.getSlot() == null) {
            return;
        }
        ActivityBookApi bookApi = new ActivityBookApi(activityBookListener);
        bookApi.addParam("activityId", scheduleItem.getId());
        bookApi.addParam("bookableItemId", scheduleItem.getSlot().getBookableItem().getId());
        bookApi.addParam("startTimeUTC", scheduleItem.getSlot().getStartTime());
        bookApi.providerId = getModule().getProviderIdAsString();
        bookApi.fire();
        showProgressWheel();
    }

    /**
     * Reloads the item after booking, cancelling or paying: through getScheduleItem for classes
     * with single class support, otherwise through the bookings request filtered by the booking
     * reference without past bookings.
     */
    private void updateBookedItem() {
        if (scheduleItem == null) {
            return;
        }
        showProgressWheel();
        if (GSApiCapabilities.getInstance().isSupportsSingleClassInfo() && detailViewType == DETAIL_TYPE_GS_CLASS ) {
            getScheduleItem();
        }else{
            MyBookingsRequest bookingsRequest = new MyBookingsRequest(updateBooking);
            bookingsRequest.addParam("includePast", 0);
            bookingsRequest.providerId = getModule().getProviderIdAsString();
            bookingsRequest.bookingRef = scheduleItem.getBookingRef();
            bookingsRequest.fire();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        Log.d("TAG", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.gs_login_menu, menu);
        return true;
    }

    /**
     * Menu item 0 is taken as the login item and is hidden once the user has credentials.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem loginItem = menu.getItem(0);
        if (hasGSCredential()) {
            loginItem.setVisible(false);
        } else {
            loginItem.setVisible(true);
        }
        updateMenuColor(menu);
        return true;
    }

    /**
     * Home closes the screen; both cases still pass on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.login) {
            openLoginView();
        } else if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires every button of the page to its handler; it must run after detailViewType is known,
     * since the share button depends on it.
     */
    private void addEvents() {
        Button mainActionButton = (Button) findViewById(R.id.main_action_button);
        mainActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnMainActionButton(null);
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnCancelButton(null);
            }
        });

        Button shareButton = (Button) findViewById(R.id.share_button);
        // The share button is dimmed and left without a listener for a class in an activity module
        // without single class support.
        if (detailViewType == DETAIL_TYPE_GS_CLASS
                && !GSApiCapabilities.getInstance().isSupportsSingleClassInfo()
                && getModule().getType() == Module.ModuleType.GS_ACTIVITY) {
            shareButton.setAlpha(0.6f);
            shareButton.setClickable(false);
        } else {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    didClickOnShareButton(null);
                }
            });

            shareButton.setAlpha(1.0f);
            shareButton.setClickable(true);
        }


        Button addToCalenderButton = (Button) findViewById(R.id.add_to_calendar_button);
        addToCalenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnAddToCalender(null);
            }
        });

        ToggleButton favoritesButton = (ToggleButton) findViewById(R.id.favourites_button);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnFavorite();
            }
        });

        Button pickAnotherSlotButton = (Button) findViewById(R.id.pick_another_slot);
        pickAnotherSlotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnPickAnotherSlot(null);
            }
        });

        ImageButton loyaltyMinusButton = (ImageButton) findViewById(R.id.loyalty_minus);
        loyaltyMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnLoyaltyMinus(null);
            }
        });

        ImageButton loyaltyPlusButton = (ImageButton) findViewById(R.id.loyalty_plus);
        loyaltyPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnLoyaltyPlus(null);
            }
        });

        Button topUpButton = (Button) findViewById(R.id.top_up_cashless);
        topUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnTopUp(null);
            }
        });
        Button add_more_items = (Button) findViewById(R.id.add_more_items);
        add_more_items.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnAddMoreItem(null);
            }
        });
    }

    /**
     * Shows a page-filling message; a null title or subtitle leaves the earlier text in place.
     */
    private void showErrorMessage(String title, String subtitle, boolean showButton) {
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        if (title != null) {
            flashMessage.setTitleText(title);
        }

        if (subtitle != null) {
            flashMessage.setSubTitleText(subtitle);
        }

        if (showButton) {
            flashMessage.setReTryButtonText("Try again");

            // Retry hides the message and calls updateView, which refetches when no item is loaded
            // or when an activity has no bookable items.
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessage) {
                    GSActivityScheduleDetails.this.flashMessage.hide(true);
                    updateView();
                }
            });
        } else {
            flashMessage.hideButton();
        }

        flashMessage.present();
    }

    /**
     * Sends a log entry with the request URL, the item's booking, price and id when loaded, and
     * the module's scope and id; no listener is given, so the response is not handled.
     */
    private void sendLog (GSErrorLog.GSActivityLogTypes type, String rURL) {
        GSLogApi call = new GSLogApi(null, type);
        Module module = getModule();
        call.addParam("rURL", rURL);

        if (scheduleItem != null) {
            call.addParam("bookingId", scheduleItem.getMyBookingId());
            call.addParam("price", scheduleItem.getCurrencyToDisplay());
            call.addParam("sessionId", scheduleItem.getId());
        }
        if (module != null) {
            call.addParam("scopeId", getModule().getParam1());
            call.addParam("mod", getModule().getId());
        }

        call.fire();
    }

    /**
     * Same as sendLog, with the error text added.
     */
    private void sendErrorLog (GSErrorLog.GSActivityLogTypes type, String err, String rURL) {

        GSLogApi call = new GSLogApi(null, type);
        Module module = getModule();
        call.addParam("err", err);

        if (scheduleItem != null) {
            call.addParam("bookingId", scheduleItem.getMyBookingId());
            call.addParam("price", scheduleItem.getCurrencyToDisplay());
            call.addParam("sessionId", scheduleItem.getId());
        }
        call.addParam("rURL", rURL);

        if (module != null) {
            call.addParam("scopeId", getModule().getParam1());
            call.addParam("mod", getModule().getId());
        }

        call.fire();
    }

    /**
     * Called by the adapter when a draft count changes, to refresh the dialog's total.
     */
    @Override
    public void didUpdateOptions() {
        priceAddOnTotal.setText(getAddOnOptionsTotalPrice());
    }

    /**
     * Called by the adapter when the "me" switch changes; the value stays a draft until apply.
     */
    @Override
    public void didChangedSefSwitch(boolean isChecked) {
        tempIsAddedHimself = isChecked;
    }

    /**
     * Totals the dialog drafts: the slot price when "me" is on, plus cost times draft count for
     * each real add-on. For example "me" on at 10 and one option at 5 with count 2 gives 20,
     * formatted in the item's currency.
     */
    public String getAddOnOptionsTotalPrice() {
        Float price = 0f;
        if(scheduleItem.getSlot() !=null && scheduleItem.getSlot().getPrice()!=null && tempIsAddedHimself) {
            price = scheduleItem.getSlot().getPrice();
        }
        if (optionTempRows.size()>0) {
            for (int i = 0; i < optionTempRows.size(); i++) {
                AddOnOption temp = optionTempRows.get(i);
                if(!temp.getId().equalsIgnoreCase("-1") ) {
                    price = price + (temp.getCost() * temp.getTempSelectedCount());
                }
            }
        }
        return Utils.formatPrice(scheduleItem.getCurrency(),price);
    }
}
