/*
 * Shows one schedule item (a bookable session) and lets the member book, pay for, cancel,
 * favourite, share or add it to the device calendar. The item either arrives parcelled in the
 * launching intent or is fetched by id through MFGetSingleItem, and each successful fetch replaces
 * scheduleItem and re-renders through updateView. Booking and cancelling are RPC calls to the
 * module's booking system. Their listeners refetch the item and set NEED_TO_UPDATE as the result
 * so the caller can reload. The pendingTask field is shared between the click handlers, the login
 * error path and the deep-link listener, which uses it to choose between sharing and adding to the
 * calendar. Favourites live in Realm, keyed by the item's type id, and every user action is also
 * reported through the event logger.
 */
package com.albelix.mfClass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.albelix.aws.SLApiClient;
import com.albelix.blClass.BLLoginActivity;
import com.albelix.blClass.api.BLBookingRequest;
import com.albelix.blClass.api.BLCancelRequest;
import com.albelix.gsClass.GSActivityScheduleDetails;
import com.albelix.gsClass.GSTopUpCreditsActivity;
import com.albelix.gsClass.api.GSLogApi;
import com.albelix.gsClass.api.GetShareUrl;
import com.albelix.mfClass.api.MFGetSingleItem;
import com.albelix.mfClass.model.MFEventStatusType;
import com.albelix.mfClass.model.MFScheduleItem;
import com.albelix.mfClass.model.MFScheduleItemCategory;
import com.albelix.mfClass.model.MFSessionStatusType;
import com.albelix.modal.ApiUser;
import com.albelix.modal.AppUser;
import com.albelix.module.BLModule;
import com.albelix.module.MFBookingModule;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.gs.GSActivityPayment;
import com.albelix.myfitapplib.model.gs.GSPaymentSuccessType;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.GSErrorLog;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFFavourite;
import com.albelix.utils.MFRequestQueue;
import com.albelix.views.MFNetworkImageView;

import de.appsonair.android.utils.YesCancelDialog;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Layout views are looked up by id on every render rather than cached, so updateView can run any
 * number of times, for example after each refetch.
 */
public class MFActivityScheduleDetail extends MFBaseActivity {
    private static final String TAG = GSActivityScheduleDetails.class.getName();
    /**
     * Null until the intent parcel or a fetch supplies it. A fetch replaces it with the server's
     * copy, and most render and action methods dereference it without a check.
     */
    protected MFScheduleItem scheduleItem;
    /**
     * The id to fetch when no parcel was given, read from the "detail_view_article_id" extra.
     * After a successful fetch it is overwritten with the fetched item's id.
     */
    private String itemId;
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 17;
    public static final int REQUEST_DETAIL = 23;
    public static final String MF_DETAIL_TYPE_PARCEL_KEY = "MF_DETAIL_TYPE_PARCEL_KEY";
    public static final int NEED_TO_UPDATE = 24;
    public static final int SHARE_INTENT= 25;
    public static final int CALENDER_INTENT= 26;
    /**
     * Read from the "isShowFavourite" extra. It decides the favourite button's visibility only
     * when there is no MF module; with a module the item's own isShowFavourite flag is used
     * instead.
     */
    public Boolean isShowFavourites = false;
    /**
     * True when opened from an event-type detail. addEvents and updateHorizontalButtons then dim
     * and disable the share and favourite buttons.
     */
    public Boolean isFromEventType = false;
    private Realm mRealm;
    /**
     * Set when the item came parcelled, so onCreate logs the detail-open event itself. Otherwise
     * the log is written by the fetch's success callback.
     */
    private  boolean openWithData = false;

    /**
     * Values stored as the main action button's tag by updateView, so the click handler knows
     * whether the button currently offers booking or payment.
     */
    private static final int MAIN_ACTION_BUTTON_BOOK = 1;
    private static final int MAIN_ACTION_BUTTON_SELECT_ITEM = 2;
    private static final int MAIN_ACTION_BUTTON_PAY = 3;
    private FlashMessage flashMessage;
    private CalledFrom calledFrom;

    /**
     * Alert dialog fragment whose title and message travel in its arguments bundle. This lets the
     * framework rebuild it after the activity is recreated.
     */
    public static class PaymentSuccessInfo extends DialogFragment {
        public static GSActivityScheduleDetails.PaymentSuccessInfo newInstance(String title, String message) {
            GSActivityScheduleDetails.PaymentSuccessInfo frag = new GSActivityScheduleDetails.PaymentSuccessInfo();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the title and message back from the arguments set in newInstance. A missing
            // key yields a null title or message on the dialog.
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    PaymentSuccessInfo.this.getTag().equals("pay_success");
                                }
                            }
                    )
                    .create();

        }
    }

    /**
     * Refetches the item from the server. The cancel listener calls this after a successful
     * cancellation, and subclasses can call it to reload the screen.
     */
    protected void refreshClass() {
        getScheduleItem();
    }

    /**
     * The screen that launched this one, read from the "from" serializable extra. onCreate falls
     * back to MF_CLASS_LIST when the extra is absent.
     */
    public enum CalledFrom {
        MF_CLASS_LIST, MF_MY_BOOKINGS
    }

    /**
     * An action waiting on an asynchronous step. getShareListener reads it to choose between
     * calendar and share and then resets it to None. The booking and cancel error handlers set it
     * when a login is required.
     */
    public enum PendingTask {
        Book, Pay, Cancel, UpdatePrice, AddToCalendar, Share, UpdateView, None
    }

    private PendingTask pendingTask = PendingTask.None;

    /**
     * The order matters. The layout must be set before any findViewById call, the extras must be
     * read before addEvents and updateView use them, and addEvents wires the buttons before
     * updateView decides their visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_activity_schedule_detail);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle("");

        updateActionBar();
        try {
             // A failed read leaves the field at false, the same as a missing extra.
             isShowFavourites = getIntent().getBooleanExtra("isShowFavourite", false);
        }catch (Exception e){}

        try {
            isFromEventType = getIntent().getBooleanExtra("isFromEventTypeDetail", false);
        }catch (Exception e){}

        // When no parcel is present, scheduleItem stays null and the screen falls back to fetching
        // by id.
        scheduleItem = Parcels.unwrap(getIntent().getParcelableExtra("MFScheduleItem_PARCEL_KEY"));

        if(scheduleItem!=null) {
            // On entry, bookability follows the reservation's enabled flag, overwriting any
            // showBook value that came in the parcel. The reservation must be non-null for a
            // parcelled item.
            if (scheduleItem.reservation.getEnabled()) {
                scheduleItem.showBook = true;
            } else {
                scheduleItem.showBook = false;
            }
        }

        if (scheduleItem == null) {
            itemId = getIntent().getStringExtra("detail_view_article_id");
        } else {
            openWithData = true;

        }

        calledFrom = (CalledFrom) getIntent().getSerializableExtra("from");
        if (calledFrom == null) {
            calledFrom = CalledFrom.MF_CLASS_LIST;
        }
        // The listeners are attached first, so buttons that updateView later makes visible already
        // respond to taps.
        addEvents();
        // With no item, this call starts the fetch by id. Its success callback calls updateView
        // again once the data arrives.
        updateView();

        // Logged here only for parcelled items, because the fetch path logs from getScheduleItem's
        // success callback with the client passed in.
        if (openWithData) {
            logClassDetailOpen(null);
        }
    }

    /**
     * Logs that the detail screen opened. A non-null client means the data came from a server
     * fetch, so the success flag and status 200 are added. sourceId is the item's id when known
     * and otherwise the requested itemId, which may be null.
     */
    private void logClassDetailOpen(SLApiClient client) {
        KinesisEventLog aLog = getEventLogger();

        aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_DETAIL_SUCCESS.getValue());
        if(scheduleItem!=null && scheduleItem.getId()!=null) {

            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem, aLog, null, null);
        }
        else {
            aLog.addHeaderParam("sourceId", itemId);
        }
        if(client!=null) {
            aLog.addApiParam("success",true);
            aLog.addApiParam("httpStatus",200);
        }
        aLog.save();
        aLog.submit();

    }


    /**
     * Renders every section from scheduleItem. With no item, the scroll view is hidden and a fetch
     * is started when an id is known; the fetch's success calls back here. Sections with missing
     * data are hidden or left at their layout default.
     */
    private void updateView(){
        final NestedScrollView nestedView=(NestedScrollView) findViewById(R.id.nested_view);
        if (scheduleItem==null) {
            nestedView.setVisibility(View.INVISIBLE);
            if (itemId!=null) {
                getScheduleItem();
            }
            return;
        } else {
            nestedView.setVisibility(View.VISIBLE);
        }


        MFNetworkImageView imageView=(MFNetworkImageView) findViewById(R.id.mf_schedule_details_image);
        // An image URL of five characters or fewer counts as missing, and the image view is
        // collapsed.
        if (scheduleItem.imageURL!=null && scheduleItem.imageURL.length()>5) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageUrl(scheduleItem.imageURL, MFRequestQueue.getImageLoader());
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        TextView classNameView = (TextView) findViewById(R.id.mf_schedule_details_title);
        classNameView.setText(scheduleItem.getTitle());



        TextView descriptionTextView = (TextView) findViewById(R.id.description_view);
        // A null or empty description hides the text view. Nothing here makes it visible again, so
        // a later render with a description depends on the view's state from earlier renders.
        if(scheduleItem.getDescription() != null && scheduleItem.getDescription().length() > 0) {
            descriptionTextView.setText(scheduleItem.getDescription());
        }else{
            descriptionTextView.setVisibility(View.GONE);
        }


        // Builds the location text from the resource, site and sub-site names, skipping nulls. For
        // example, resource "Studio 1" and site "Main Club" give "Studio 1, \nMain Club". With no
        // names at all, the group keeps its layout default visibility.
        List<String> locationArray= new ArrayList<>();
        if(scheduleItem.getResourceName()!=null){
            locationArray.add(scheduleItem.getResourceName());
        }
        if(scheduleItem.getSite()!=null&&scheduleItem.getSite().getName()!=null){
            locationArray.add(scheduleItem.getSite().getName());
        }
        if(scheduleItem.getSubSite()!=null&&scheduleItem.getSubSite().getName()!=null){
            locationArray.add(scheduleItem.getSubSite().getName());
        }


        if (locationArray.size() > 0) {
            String locationAddress = TextUtils.join(", \n", locationArray);

            ViewGroup locationGroup = (ViewGroup) findViewById(R.id.group_location);
            setIconAndLabelForGroup(locationGroup, R.drawable.ic_location_on_black_24dp, locationAddress);
        }


        ViewGroup typeGroup = (ViewGroup) findViewById(R.id.group_type);
        scheduleItem.getType();

        ViewGroup durationGroup = (ViewGroup) findViewById(R.id.group_duration);
        String durationToDisplay = scheduleItem.getDurationToDisplay();
        if (durationToDisplay != null) {
            setIconAndLabelForGroup(durationGroup, R.drawable.ic_av_timer_black_24dp, durationToDisplay);
            durationGroup.setVisibility(View.VISIBLE);
        } else {
            durationGroup.setVisibility(View.GONE);
        }



        ViewGroup categoryGroup = (ViewGroup) findViewById(R.id.group_category);
        // Only the first category's name is shown. An empty list leaves the group at its current
        // visibility, and getCategories must not return null.
        if (scheduleItem.getCategories().size() > 0) {
            String category = ((MFScheduleItemCategory) scheduleItem.getCategories().get(0)).getName();
            if (category != null) {
                setIconAndLabelForGroup(categoryGroup, R.drawable.ic_local_offer_black_24dp, category);
                categoryGroup.setVisibility(View.VISIBLE);
            } else {
                categoryGroup.setVisibility(View.GONE);
            }
        }
        ViewGroup trainerGroup = (ViewGroup) findViewById(R.id.group_trainer);
        // A leader whose name is null still shows the trainer row, with an empty label.
        if (scheduleItem.getLeader() != null) {
            setIconAndLabelForGroup(trainerGroup, R.drawable.ic_person_black_24dp, scheduleItem.getLeader().getName());
            trainerGroup.setVisibility(View.VISIBLE);
        } else {
            trainerGroup.setVisibility(View.GONE);
        }


        ViewGroup levelsGroup = (ViewGroup) findViewById(R.id.group_levels);
        if (scheduleItem.levels != null) {
            setIconAndLabelForGroup(levelsGroup, R.drawable.ic_baseline_signal_cellular_alt_24px, scheduleItem.levels.getName());
            levelsGroup.setVisibility(View.VISIBLE);
        } else {
            levelsGroup.setVisibility(View.GONE);
        }
        ViewGroup priceGroup = (ViewGroup) findViewById(R.id.group_price);

        TextView priceTextView = (TextView) findViewById(R.id.price_description);
        if (scheduleItem.getPriceDisplay() != null) {
            setIconAndLabelForGroup(priceGroup, R.drawable.paper_money, scheduleItem.getPriceDisplay());
            priceTextView.setText(scheduleItem.getPriceDescription());
            priceTextView.setVisibility(View.GONE);
        } else {
            priceTextView.setVisibility(View.GONE);
            priceGroup.setVisibility(View.GONE);
        }
        // the price rows stay hidden in every case
        priceTextView.setVisibility(View.GONE);
        priceGroup.setVisibility(View.GONE);
        // These helpers read scheduleItem without a null check. They are safe here only because
        // the method returned earlier when the item was null.
        updateHorizontalButtons();
        updateSlotInfoView();
        updatePriceInfoView();


        // The status, main action and cancel controls are configured only when the booking status
        // is known and has a display name. Otherwise they keep whatever state they had.
        ViewGroup statusWrapper=(ViewGroup) findViewById(R.id.status_wrapper);
        Button mainActionButton= (Button) findViewById(R.id.main_action_button);
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        if (scheduleItem.getBookingStatus() != MFSessionStatusType.UNKNOWN && scheduleItem.getBookingStatusDisplayName() != null) {
            // A cancelled event clears both action flags before the button logic below reads them,
            // so neither the Book nor the Cancel button is shown for it.
            if (scheduleItem.getEventStatus()==MFEventStatusType.CANCELLED) {
                scheduleItem.showCancel=false;
                scheduleItem.showBook=false;
                statusWrapper.setVisibility(View.VISIBLE);
            }

            // The status row appears only for an actual booking state, not for NONE or UNKNOWN.
            if(scheduleItem.bookingStatus != MFSessionStatusType.NONE && scheduleItem.bookingStatus != MFSessionStatusType.UNKNOWN) {
                statusWrapper.setVisibility(View.VISIBLE);
                TextView statusLabel = (TextView) findViewById(R.id.status_label);
                TextView statusView = (TextView) findViewById(R.id.status);

                // A cancelled or changed event takes precedence, so its colour and name replace
                // the booking status. For example, a booked session that was then cancelled shows
                // the event's cancelled status.
                if (scheduleItem.getEventStatus()==MFEventStatusType.CANCELLED || scheduleItem.getEventStatus()==MFEventStatusType.CHANGED) {
                    statusLabel.setBackgroundColor(scheduleItem.getEventStatusBgDetailColor());
                    statusView.setText(scheduleItem.getEventStatusDisplayName());
                } else {
                    statusLabel.setBackgroundColor(scheduleItem.getBookingStatusBgDetailColor());
                    statusView.setText(scheduleItem.getBookingStatusDisplayName());
                }
                TextView statusDescriptionView = (TextView) findViewById(R.id.status_description);

                // With reservations disabled, the status row is hidden unless the event itself was
                // cancelled or changed.
                if(!scheduleItem.reservation.getEnabled()&&scheduleItem.eventStatus!=MFEventStatusType.CANCELLED&&scheduleItem.eventStatus!=MFEventStatusType.CHANGED){
                    statusWrapper.setVisibility(View.GONE);
                }


                // A description whose text is the literal "null" is hidden on its own. A null
                // description hides the whole status row, even for a cancelled or changed event.
                if(scheduleItem.getStatusDesc() != null){
                    statusDescriptionView.setText(scheduleItem.getStatusDesc());
                    statusDescriptionView.setVisibility(View.VISIBLE);
                    if(statusDescriptionView.getText().toString().equals("null")){
                        statusDescriptionView.setVisibility(View.GONE);

                    }

                }else {
                    statusWrapper.setVisibility(View.GONE);
                }
            }

             // Book takes priority over Pay. The tag records which action was chosen so the click
             // handler can dispatch on it.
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


            if (scheduleItem.showCancel) {
                cancelButton.setVisibility(View.VISIBLE);
            } else {
                cancelButton.setVisibility(View.GONE);
            }



        }
                   // This runs for every item, including ones whose status block above was
                   // skipped. A bookable item therefore shows the Book button even when its
                   // booking status is UNKNOWN or has no display name.
                   if (scheduleItem.showBook) {
                       mainActionButton.setBackgroundResource(R.drawable.gs_book_button_bg);
                       mainActionButton.setText(R.string.activity_booking_book_button);
                       mainActionButton.setTag(MAIN_ACTION_BUTTON_BOOK);
                       mainActionButton.setVisibility(View.VISIBLE);
         }

    }

    /**
     * Configures the favourite toggle and the add-to-calendar button. The toggle's checked state
     * comes from the Realm lookup in isFavourite, so it must be re-run after the favourite
     * changes. scheduleItem is dereferenced when a module exists, so callers must have an item.
     */
    public void updateHorizontalButtons() {
        Boolean isShowFavourite;
        if(getMFModule()==null){
            isShowFavourite=isShowFavourites;
        }else {
            isShowFavourite=scheduleItem.isShowFavourite;
        }
        if (isShowFavourite) {
            ToggleButton favouritesButton = (ToggleButton) findViewById(R.id.favourites_button);
            favouritesButton.setVisibility(View.VISIBLE);
            if(getMFModule() != null){
                // With a module, favouriting needs both an activity id on the item and favourite
                // filters on the module, because didClickOnFavorite builds its meta2 JSON from
                // those filters. Without them, the toggle is dimmed to 0.6 and made unclickable.
                if(scheduleItem.getActivityId() == null ||getMFModule().getFavouriteFilters() == null || getMFModule().getFavouriteFilters().isEmpty()){
                    favouritesButton.setAlpha(0.6f);
                    favouritesButton.setClickable(false);
                }else{
                    favouritesButton.setAlpha(1F);
                    favouritesButton.setClickable(true);
                    if (isFavourite() != null) {
                        favouritesButton.setChecked(true);
                    } else {
                        favouritesButton.setChecked(false);
                    }
                }
            }else{
                favouritesButton.setAlpha(1F);
                favouritesButton.setClickable(true);
                if (isFavourite() != null) {
                    favouritesButton.setChecked(true);
                } else {
                    favouritesButton.setChecked(false);
                }
            }

            // The event-type origin overrides the state set above and dims the toggle to 0.5 with
            // clicks disabled, even when it would otherwise be active.
            if(isFromEventType){
                favouritesButton.setAlpha(0.5f);
                favouritesButton.setClickable(false);
            }


        }

        Button addToCalendarButton = (Button)findViewById(R.id.add_to_calendar_button);
        // Calendar export needs the item's start time, so the button is dimmed and made
        // unclickable when no item is loaded.
        if(scheduleItem!=null){
            addToCalendarButton.setAlpha(1F);
            addToCalendarButton.setClickable(true);
        }
        else {
            addToCalendarButton.setAlpha(.5f);
            addToCalendarButton.setClickable(false);
        }

    }

    /**
     * Fills the date, day and availability rows. The time group and its border are always made
     * visible, because an item is guaranteed here.
     */
    private void updateSlotInfoView() {

        ViewGroup group = (ViewGroup) findViewById(R.id.time_info_group);
        View border = findViewById(R.id.time_info_bottom_border);
        Button pickAnotherSlot = (Button) findViewById(R.id.pick_another_slot);
        border.setVisibility(View.VISIBLE);
        group.setVisibility(View.VISIBLE);
        if (scheduleItem.isShowBook()) {
            pickAnotherSlot.setVisibility(View.GONE);
        } else {
            pickAnotherSlot.setVisibility(View.GONE);
        }


        TextView dateAndTimeView = (TextView) findViewById(R.id.date_and_time_view);
        dateAndTimeView.setText(scheduleItem.getDateAndTimeToDisplay());

        TextView dayView = (TextView)findViewById(R.id.day_view);
        dayView.setText(scheduleItem.getDay());

        TextView availabilityView = (TextView) findViewById(R.id.availability_view);
        // Availability text is shown only when the reservation carries availability data and
        // getAvailabilityInfo returns non-null text. Both missing cases hide the view.
        if(scheduleItem.reservation.availability != null) {
            String availabilityInfo = scheduleItem.getAvailabilityInfo();
            if (availabilityInfo != null) {
                availabilityView.setText(availabilityInfo);
                availabilityView.setVisibility(View.VISIBLE);
            }else{
                availabilityView.setVisibility(View.GONE);
            }
        }else{
            availabilityView.setVisibility(View.GONE);
        }
    }

    private void updatePriceInfoView() {
        ViewGroup group = (ViewGroup) findViewById(R.id.price_info_view_wrapper);
        View border = findViewById(R.id.price_info_bottom_border);


        // Prices are shown only to a member logged in with the BL provider. Without a stored BL
        // user, the whole price section and its border are collapsed.
        if(scheduleItem == null || ApiUser.getUserByProvider(ApiUser.ApiUserProvider.BL) == null ){
            group.setVisibility(View.GONE);
            border.setVisibility(View.GONE);
        }else {

            border.setVisibility(View.VISIBLE);
            group.setVisibility(View.VISIBLE);
            TextView actualPriceView = (TextView) findViewById(R.id.actual_price);
            actualPriceView.setText(scheduleItem.getPriceToDisplay());
        }
    }

    /**
     * Expects the group's layout to contain a view with id label and an ImageView with the support
     * library's icon id. It fills both and makes the group visible.
     */
    private void setIconAndLabelForGroup(ViewGroup group, int icon, String text){
        TextView labelView = (TextView) group.findViewById(R.id.label);
        labelView.setText(text);
        group.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) group.findViewById(android.support.v4.R.id.icon);
        image.setImageResource(icon);
    }

    /**
     * Handles the return from the login, payment, share and calendar screens, dispatching on the
     * request code each was started with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            // back from login
            case 112:
                // The screen is refreshed only if a BL member is now stored, which means the login
                // succeeded. NEED_TO_UPDATE tells the caller its own list should reload too.
                if (ApiUser.getUserByProvider(ApiUser.ApiUserProvider.BL) != null) {
                    getScheduleItem();
                    Intent intent = new Intent();
                    setResult(NEED_TO_UPDATE, intent);
                }
                break;

            // back from payment
            case 21:
                if(data!=null) {
                    // The payment screen returns its outcome as a status string. The title and
                    // message extras override the default texts.
                    GSPaymentSuccessType aStatus = GSPaymentSuccessType.getFromString(data.getStringExtra("status"));
                    String title = null;
                    String message = null;
                    try {
                        title = data.getStringExtra("title");
                        message = data.getStringExtra("message");
                    } catch (Exception e) {
                    }

                    switch (aStatus) {
                        case SUCCESS:
                            // A null title or message falls back to the matching string resource.
                            // For example, a SUCCESS result with no extras shows the default
                            // success title and message.
                            DialogFragment success = GSActivityScheduleDetails.PaymentSuccessInfo.newInstance(title==null?getString(R.string.GS_PAY_MSGTITLE_SUCCESS_DEFAULT):title, message==null?getString(R.string.GS_PAY_MSG_SUCCESS_DEFAULT):message);
                            success.show(getFragmentManager(), "pay_success");
                            break;
                        case FAILED:
                            DialogFragment failure = GSActivityScheduleDetails.PaymentSuccessInfo.newInstance(title==null?getString(R.string.GS_PAY_MSGTITLE_FAILURE_DEFAULT):title, message==null?getString(R.string.GS_PAY_MSG_FAILURE_DEFAULT):message);
                            failure.show(getFragmentManager(), "pay_fail");
                            break;
                        case ABORTED:
                            DialogFragment cancelled = GSActivityScheduleDetails.PaymentSuccessInfo.newInstance(title==null?getString(R.string.GS_PAY_MSGTITLE_CANCELLED_DEFAULT):title, message==null?getString(R.string.GS_PAY_MSG_CANCELLED_DEFAULT):message);
                            cancelled.show(getFragmentManager(), "pay_aborted");
                            break;
                        default:
                            break;
                    }

                }
                // The item is refetched after every return from payment, even with no result data,
                // so the booking state on screen matches the server.
                getScheduleItem();
                break;

            case SHARE_INTENT:
                // Logged as a success whenever the share chooser returns, whatever its result
                // code.
                sendSuccessShareEvent();
                break;

            case CALENDER_INTENT:
                sendSuccessCalenderEvent();
                break;


        }
    }


    /**
     * Pays the member's booking of this event on the booking system's payment page (at the
     * module's baseUrl) in the payment screen, as the GS detail does; the screen reports back
     * under request code 21.
     */
    private void doPayment(){
        // Without a module there is no booking system to pay at, so the shared no-module error is
        // shown instead.
        MFBookingModule module = getMFModule();
        if (module == null) {
            showErrorDialog(withoutModuleError());
            return;
        }
        // The page is the module's base URL plus /payment, with the event id as a query parameter.
        // The member's token is appended only when a member is stored.
        android.net.Uri.Builder url = android.net.Uri.parse(module.getBaseUrl() + "/payment").buildUpon()
                .appendQueryParameter("eventId", scheduleItem.getId());
        AppUser user = getMFUser();
        if (user != null) {
            url.appendQueryParameter("token", user.getToken());
        }
        GSActivityPayment.call(this, getString(R.string.activity_booking_pay_button), url.build().toString(),
                module, GSActivityPayment.REQUEST_PAYMENT);
    }

    /**
     * Sharing first needs a deep link. The pending task tells getShareListener to share, rather
     * than add to the calendar, once the link returns.
     */
    public void didClickOnShareButton(View v) {
        pendingTask = PendingTask.Share;
        getShareUrl();

    }

    /**
     * Asks for confirmation before cancelling. Only the positive button calls cancelSession; the
     * negative one just dismisses the dialog.
     */
    public void didClickOnCancelButton(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_dialog_cancel_confirmation_title)
                .setMessage(R.string.mf_cancel_msg_areyousure)
                .setPositiveButton(R.string.mf_cancel_button_areyousure_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSession();
                    }
                })
                .setNegativeButton(R.string.mf_cancel_button_areyousure_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /**
     * Opens the credit top-up screen with request code 116.
     */
    public void didClickOnTopUp(View v) {
        Intent aIntent = new Intent(this, GSTopUpCreditsActivity.class);
        startActivityForResult(aIntent, 116);
    }

    /**
     * Toggles the favourite for this item's type. An existing record is deleted; otherwise a new
     * one is created. Each path runs inside its own Realm transaction and then logs an added or
     * removed event. The toggle's checked state is refreshed from Realm through
     * updateHorizontalButtons.
     */
    public void didClickOnFavorite() {
        MFFavourite isFavourite = isFavourite();
        if (isFavourite != null) {
            mRealm = App.getRealmInstance();
            mRealm.beginTransaction();
            // Delete data from realm.
            isFavourite.deleteFromRealm();
            // Commit the transaction.
            mRealm.commitTransaction();
            mRealm.close();
            KinesisEventLog aLog = getEventLogger();
            aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_FAVOURITE_REMOVED.getValue());
            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            aLog.addHeaderParam("activityId", scheduleItem.getActivityId());
            addDetail(scheduleItem, aLog, null, null);
            aLog.save();
            aLog.submit();
        } else {
            mRealm = App.getRealmInstance();
            mRealm.beginTransaction();
            // The favourite is stored as type 2, keyed by the item's type id (not its own id),
            // with the site name as meta1. isFavourite looks it up by the same two keys.
            MFFavourite aFavourite = mRealm.createObject(MFFavourite.class);
            aFavourite.setType(2);
            aFavourite.setName(scheduleItem.getTitle());
            aFavourite.setId(scheduleItem.getType().id);
            aFavourite.setMeta1(scheduleItem.getSite() != null ? scheduleItem.getSite().getName() : null);
            try {

                if (getMFModule() != null) {
                    // meta2 is the module's favourite-filter JSON with this type added. For
                    // example, filters "{}" and type id 7 give {"includeTypes":[7],"Clubs":[]}. If
                    // the JSON fails to parse, meta2 stays unset but the favourite is still
                    // committed.
                    JSONObject aObject = new JSONObject(getMFModule().getFavouriteFilters());
                    JSONArray aTypeList = new JSONArray();
                    aTypeList.put(scheduleItem.getType().id);
                    JSONArray aSiteList = new JSONArray();
                    aObject.put("includeTypes", aTypeList);
                    aObject.put("Clubs", aSiteList);
                    aFavourite.setMeta2(aObject.toString());
                }
            } catch (Exception e) {

            }
            mRealm.commitTransaction();
            // Re-reads Realm so the toggle now shows as checked.
            updateHorizontalButtons();

            mRealm.close();
            updateHorizontalButtons();

            KinesisEventLog aLog = getEventLogger();
            aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_FAVOURITE_ADDED.getValue());
            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            aLog.addHeaderParam("activityId", scheduleItem.getActivityId());
            addDetail(scheduleItem, aLog, null, null);
            aLog.save();
            aLog.submit();

        }

    }

    /**
     * Returns the first Realm favourite of type 2 whose id is this item's type id, or null. Every
     * session of the same type therefore shares one favourite.
     */
    public MFFavourite isFavourite() {
        mRealm = App.getRealmInstance();
        MFFavourite aFav = mRealm.where(MFFavourite.class)
                .equalTo("id", scheduleItem.getType().id)
                .equalTo("type", 2)
                .findFirst();
        if (aFav != null) {
            return aFav;
        }

        return null;
    }

    /**
     * Dispatches on the tag set by updateView. The Book tag opens the confirmation dialog; any
     * other tag pays only if showPay is set.
     */
    public void didClickOnMainActionButton(View v) {
        Button button = (Button) findViewById(R.id.main_action_button);
        int buttonTag = (int)button.getTag();
        if (buttonTag != MAIN_ACTION_BUTTON_SELECT_ITEM && buttonTag == MAIN_ACTION_BUTTON_BOOK) {
            showBookingConfirmation();
        }
        // This is checked only when the tag is not Book, so an item with both flags takes the
        // booking path.
        else if (scheduleItem.showPay) {
            doPayment();
        }
    }

    /**
     * Shows a yes/no confirmation. Yes continues to didClickOnBook; the negative button has no
     * listener and only dismisses.
     */
    private void showBookingConfirmation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.mf_list_book_msg_book_confirm)
                .setPositiveButton(R.string.mf_cancel_button_areyousure_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        didClickOnBook();
                    }
                })
                .setNegativeButton(R.string.mf_cancel_button_areyousure_cancel, null)
                .show();
    }

    /**
     * Handles the booking answer. It stores the new booking id and goes straight to payment when
     * the server says payment is required. Otherwise it refetches and shows a success dialog whose
     * extra button starts sharing. Every success path sets NEED_TO_UPDATE.
     */
    MFRpcRequest.Listener bookListener = new MFRpcRequest.Listener<BLBookingRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, BLBookingRequest response) {
            hideProgressWheel(false);
            scheduleItem.setBookingId(response.bookingId);
            if (response.paymentRequired) {
                // The item is not refetched here, because the return from payment refetches it.
                doPayment();
            } else {
                getScheduleItem();

                String title = response.getSuccessTitle();
                String message = response.getSuccessMsg();

                //on waiting list.
                if (response.bookingSuccessStatus == BLBookingRequest.BLBookingSuccessStatus.BookedOnWaitingList) {
                    // The waiting-list dialog uses fixed strings and ignores the server's title
                    // and message.
                    String theMessage = getString(R.string.mf_status_displayname_booked_waiting_list);
                    String theTitle = getString(R.string.GS_BOOKING_MSG_SUCCESS_ONWAITLIST);
                    showDialogWithOption(getString(R.string.GS_BOOKING_MSGTITLE_SUCCESS_ONWAITLIST), getString(R.string.GS_BOOKING_MSG_SUCCESS_ONWAITLIST), R.string.mf_share, R.string.mf_share_addtolocal_confirm_ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            didClickOnShareButton(null);
                        }
                    });
                }
                else {
                    // A title that is null, empty or the literal text "null" is replaced by the
                    // default. The message gets the same treatment below.
                    if (title == null || title.length() == 0 || title.equals("null")) {
                        title = getString(R.string.mf_booking_success_title);
                    }

                    if (message == null || message.length() == 0 || message.equals("null")) {
                        message = getString(R.string.mf_booking_success_message);
                    }

                    showDialogWithOption(title, message, R.string.mf_share, R.string.mf_share_addtolocal_confirm_ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            didClickOnShareButton(null);
                        }
                    });

                }

            }

            Intent intent = new Intent();
            setResult(NEED_TO_UPDATE, intent);
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            Intent intent = new Intent();
            setResult(NEED_TO_UPDATE, intent);

            // Code 1007 means not logged in. The pending task is recorded and the dialog offers a
            // login, with no refresh. Every other error refetches the item so the screen shows the
            // server's current state.
            if (error.getCode() == 1007) {
                pendingTask = PendingTask.Book;
                showErrorDialog(error);
            } else {
                getScheduleItem();
                showErrorDialog(error);
            }

            try {
                // The guard keeps a NullPointerException raised while hiding the progress wheel
                // from escaping the callback.
                hideProgressWheel(false);
            } catch (NullPointerException ex) {
            }

        }
    };


    /**
     * Handles the cancel answer. It shows the server's title and message, falling back to the
     * defaults when they are null, empty or the literal "null". It then refetches the item and
     * sets NEED_TO_UPDATE.
     */
    MFRpcRequest.Listener cancelListener = new MFRpcRequest.Listener<BLCancelRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, BLCancelRequest response) {
            try {
                hideProgressWheel(false);

                String title = response.getSuccessTitle();
                String message = response.getSuccessMsg();

                // Examples: a title of "null" becomes the default cancel title, and "Cancelled" is
                // kept as it is.
                if (title == null || title.length() <= 0 || title.equals("null"))
                    title = getString(R.string.mf_booking_cancel_success_title);
                else
                    title = response.getSuccessTitle();

                if (message == null || message.length() <= 0 || message.equals("null"))
                    message = getString(R.string.mf_booking_cancel_success_message);
                else
                    message = response.getSuccessMsg();

                showDialog(title, message);

                refreshClass();

                Intent intent = new Intent();
                setResult(NEED_TO_UPDATE, intent);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (WindowManager.BadTokenException badToken) {

            }
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(false);
            showErrorDialog(error);
            // The pending task is recorded after the dialog is shown. This order is harmless,
            // because the login starts only when the dialog's button is tapped.
            if (error.getCode() == 1007) {
                pendingTask = PendingTask.Cancel;
            }

            Intent intent = new Intent();
            setResult(NEED_TO_UPDATE, intent);

        }
    };

    /**
     * Opens the booking system's login (the BL login screen, at the module's baseUrl); the member
     * it stores goes under the module's provider id. Comes back under request code 112.
     */
    private void openLoginView() {
        // The module must not be null here; a null module would throw outside the caught
        // exceptions.
        MFBookingModule module = getMFModule();
        try {
            // Builds a BL login module from the MF module's fields. putOpt leaves out the apiKey
            // entry when the key is null, so a module without a key still produces a valid JSON
            // object.
            BLModule login = new BLModule(new JSONObject().put("id", module.getId()).put("name", module.getName())
                    .put("type", module.getType().getValue()).put("identityProviderId", module.getIdentityProviderId())
                    .put("baseUrl", module.getBaseUrl()).putOpt("apiKey", module.getApiKey()));
            BLLoginActivity.call(this, login, getSourceInfo());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /** The member logged in to the module's booking system; null when there is none. */
    private AppUser getMFUser() {
        // The member is looked up by the module's provider id. Without a module there is nothing
        // to look up, so the result is null.
        return getMFModule() != null ? AppUser.getUserByProviderId(getMFModule().getProviderIdAsString()) : null;
    }

    /** The module's key and the member's token, as the booking system's calls carry them. */
    private void addCredentials(MFRpcRequest request, MFBookingModule module) {
        // Each header is added only when its value exists. A request without a stored member goes
        // out with the key alone.
        if (module.getApiKey() != null) {
            request.addHeader("apikey", module.getApiKey());
        }
        AppUser user = getMFUser();
        if (user != null) {
            request.addHeader("token", user.getToken());
        }
    }

    /** Opened from an event type there is no module, so no booking system to book with. */
    private MFResponseError withoutModuleError() {
        MFResponseError error = new MFResponseError();
        // The code differs from the not-logged-in code 1007, so showErrorDialog offers only an OK
        // button and no login.
        error.setCode(1004);
        error.setTitle(getString(R.string.gs_activity_unknown_error_title_book));
        error.setDescription(getString(R.string.gs_activity_unknown_error_description_book));
        return error;
    }

    /**
     * Shows the error's title and description in a dialog. Code 1007 gets a login button that
     * opens the booking system's login, plus a cancel button; every other code gets a single OK.
     */
    private void showErrorDialog(MFResponseError error) {
        try {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setMessage(error.getDescription())
                    .setTitle(error.getTitle());

            // user is not logged in
            if (error.getCode() == 1007) {
                builder.setPositiveButton(R.string.mf_booking_list_login_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLoginView();
                    }

                });
                builder.setNegativeButton(R.string.mf_list_detail_cancel_button_label, null);
            } else {
                builder.setPositiveButton(R.string.mf_share_addtolocal_confirm_ok, null);
            }

            // A BadTokenException from show is caught, so an error arriving after the activity's
            // window is gone does not crash the app.
            builder.create().show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Books the event at the module's booking system; bookListener takes the answer. */
    private void bookSession() {
        MFBookingModule module = getMFModule();
        if (module == null) {
            showErrorDialog(withoutModuleError());
            return;
        }
        // The progress wheel shown here is hidden by bookListener on both success and error.
        showProgressWheel();
        BLBookingRequest request = new BLBookingRequest(module.getBaseUrl(), bookListener);
        request.setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
        // The event is identified by scheduleItem's id. The member is identified only by the token
        // header from addCredentials.
        request.addParam("EventId", scheduleItem.getId());
        addCredentials(request, module);
        request.fire();
    }

    /** Booking needs the member's login: without a stored member the login opens first. */
    private void didClickOnBook() {
        // Without a module, this falls through to bookSession, which reports the no-module error.
        // The pending Book task records what the login was started for.
        if (getMFModule() != null && getMFUser() == null) {
            pendingTask = PendingTask.Book;
            openLoginView();
        } else {
            bookSession();
        }
    }

    /** Cancels the member's booking of the event; cancelListener takes the answer. */
    private void cancelSession() {
        MFBookingModule module = getMFModule();
        if (module == null) {
            showErrorDialog(withoutModuleError());
            return;
        }
        // cancelListener hides this progress wheel on both success and error.
        showProgressWheel();
        BLCancelRequest request = new BLCancelRequest(module.getBaseUrl(), cancelListener);
        request.setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
        request.addParam("EventId", scheduleItem.getId());
        addCredentials(request, module);
        request.fire();
    }

    /**
     * Asks the server for a deep link to this item. getShareListener then shares it or adds it to
     * the calendar, depending on pendingTask. The API key and module id are sent only when there
     * is a module.
     */
    private void getShareUrl() {
        showProgressWheel();
        MFBookingModule mfBookingModule = (MFBookingModule) getModule();
        GetShareUrl getShareUrlAPI = new GetShareUrl("/event/createDeepLink", getShareListener);
        if (mfBookingModule != null) {
            getShareUrlAPI.addHeader("apikey", mfBookingModule.getApiKey());
        }
        getShareUrlAPI.addParam("externalId", scheduleItem.getId().toString());
        if (mfBookingModule != null) {
            getShareUrlAPI.addParam("moduleId", mfBookingModule.getId().toString());
        }

        getShareUrlAPI.fire();
    }

    /**
     * On success, the link goes to the calendar when that task is pending and to the share sheet
     * otherwise. On error, the calendar entry is still created without a link, while sharing shows
     * a fixed deep-link error instead. pendingTask is reset to None in both cases.
     */
    MFRpcRequest.Listener getShareListener = new MFRpcRequest.Listener<DeepLinkInfo>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, DeepLinkInfo response) {
            hideProgressWheel(false);
            if (pendingTask == PendingTask.AddToCalendar)
                addToCalendar(response);
            else
                shareArticle(response);
            pendingTask = PendingTask.None;
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(false);

            if (pendingTask == PendingTask.AddToCalendar)
                addToCalendar(null);
            else {
                error.setTitle(R.string.create_deep_link_failed_title);
                error.setDescription(R.string.create_deep_link_failed_message);
                showErrorDialog(error);
            }
            pendingTask = PendingTask.None;
        }
    };

    /**
     * Builds the share text from the template by replacing #classname# and #clubname#.
     * quoteReplacement makes $ and \ in the names literal. The link is appended after a colon when
     * present.
     */
    private void shareArticle(DeepLinkInfo response) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        String feedBody = "";
        // Without a title or site name the template is skipped and the body stays empty. With a
        // link, the text is then just ": " followed by the link.
        if (scheduleItem.getTitle() != null && scheduleItem.getSite() != null && scheduleItem.getSite().getName() != null) {
            feedBody = getString(R.string.gs_class_share_template);
            feedBody = feedBody.replaceFirst("#classname#", java.util.regex.Matcher.quoteReplacement(scheduleItem.getTitle()));
            feedBody = feedBody.replaceFirst("#clubname#", java.util.regex.Matcher.quoteReplacement(scheduleItem.getSite().getName()));
        }

        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.mf_share_subject));
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, (response != null && response.getDeepLinkUrl() != null) ? feedBody + ": " + response.getDeepLinkUrl() : feedBody);
        startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.Share_Heading)), SHARE_INTENT);

    }

    /**
     * Adds the event without fetching a deep link, so the calendar description holds only the
     * item's description.
     */
    public void didClickOnAddToCalender(View v) {
        addToCalendar(null);
    }

    /**
     * Opens the calendar's insert screen prefilled from the item. A null start time throws while
     * the intent is being built, so intent stays null and nothing opens. A later
     * NullPointerException, such as a null site at the location step, still launches the partly
     * filled intent.
     */
    private void addToCalendar(DeepLinkInfo linkInfo) {
        Intent intent = null;
        try {
            intent =
                    new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduleItem.getStartTime().getTime())
                            .putExtra(CalendarContract.Events.TITLE, scheduleItem.title)
                            .putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, getPackageName())
                            .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            try {
                // A missing site only skips the time zone. The event then uses the calendar app's
                // default zone.
                intent.putExtra(CalendarContract.Events.EVENT_TIMEZONE, scheduleItem.getSite().getTimeZone());
            } catch (NullPointerException e) {
            }

            List<String> descriptionList = new ArrayList<>();
            if (scheduleItem.getDescription() != null) {
                descriptionList.add(scheduleItem.getDescription());
            }
            // The deep link is appended below the description on its own line, and the description
            // extra is set only when at least one part exists.
            if (linkInfo != null && linkInfo.getDeepLinkUrl() != null) {
                descriptionList.add(linkInfo.getDeepLinkUrl());
            }
            if (descriptionList.size() > 0) {
                String info = TextUtils.join("\n", descriptionList);
                intent.putExtra(CalendarContract.Events.DESCRIPTION, info);
            }


            if (scheduleItem.getDuration() != null) {
                // Duration in minutes is converted to milliseconds with 60 added. For example, 45
                // minutes gives 45*60*1000+60 = 2,700,060 ms after the start. An explicit end time
                // is used only when there is no duration.
                int durationInMilli = scheduleItem.getDuration() * 60 * 1000 + 60;
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduleItem.getStartTime().getTime() + durationInMilli);
            } else if(scheduleItem.getEndTime() != null){
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduleItem.getEndTime().getTime());
            }
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, scheduleItem.getSite().getName());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        if (intent != null) {
            try {
                startActivityForResult(intent, CALENDER_INTENT);
            } catch (ActivityNotFoundException e) {
                // No app handles the insert intent, so the member is told there is no calendar and
                // a failure event is logged.
                YesCancelDialog.showInfo(this, "", getString(R.string.GS_SHARE_ERROR_NO_CALENDAR));
                sendFailureCalenderEvent();
            }
        }
    }

    /**
     * Fetches the item by its current id, or by itemId when none is loaded, sending the module's
     * API key and the BL member's token when present. Both callbacks hop to the UI thread before
     * touching views.
     */
    private void getScheduleItem() {
        String id = scheduleItem != null ? scheduleItem.getId() : itemId;
        MFGetSingleItem getScheduleItem = new MFGetSingleItem(new SLApiClient.ResultListener<MFGetSingleItem>() {
            @Override
            public void onSuccessResponse(final SLApiClient request, final MFGetSingleItem response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A success with no item keeps the previous item, so the screen is
                        // re-rendered from the old data.
                        if (response.item != null) {
                            scheduleItem = response.item;
                            itemId=scheduleItem.getId();
                        }

                        if (scheduleItem != null) {
                            updateView();
                        }


                        hideProgressWheel(true);
                        // Passing the client marks the open event as a successful server fetch.
                        logClassDetailOpen(request);
                    }
                });
            }

            @Override
            public void onErrorResponse(final SLApiClient client, final MFResponseError response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressWheel(true);
                        // Code 1007 shows a flash message whose retry button refetches. When no
                        // item is loaded, showErrorMessage below then reconfigures that same flash
                        // view with the server's title and description.
                        if (response.getCode() == 1007) {// user is not logged in case.

                            flashMessage = (FlashMessage) findViewById(R.id.flash_message);
                            flashMessage.setTitleText(getString(R.string.default_user_authentication_error_title));
                            flashMessage.setSubTitleText(getString(R.string.default_user_authentication_description));
                            flashMessage.setReTryButtonText(getString(R.string.re_try));
                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                @Override
                                public void onClicked(FlashMessage message) {
                                    getScheduleItem();
                                    flashMessage.hide(true);
                                }
                            });
                            flashMessage.present();
                        }

                        // With nothing on screen, the error replaces the content as a flash
                        // message. With an item already shown, a dialog is used so the item stays
                        // visible.
                        if (scheduleItem == null) {
                            showErrorMessage(response.getTitle(), response.getDescription(), true);
                        } else {
                            showErrorDialog(response);
                        }

                        KinesisEventLog aLog = getEventLogger();
                        aLog.setApiError(response);
                        aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_DETAIL_FAILURE.getValue());
                        if (scheduleItem!=null && scheduleItem.getId()!=null) {
                            aLog.addHeaderParam("sourceId", scheduleItem.getId());
                            addDetail(scheduleItem, aLog, null, null);
                        }
                        else {
                            aLog.addHeaderParam("sourceId", itemId);
                        }
                        aLog.save();
                        aLog.submit();



                    }
                });
            }
        }, id);

        MFBookingModule mfModule = (MFBookingModule) getModule();
        if (mfModule != null) {
            getScheduleItem.addHeader("apikey", mfModule.getApiKey());
        }

        if (ApiUser.getUserByProvider(ApiUser.ApiUserProvider.BL) != null) {
            getScheduleItem.addHeader("token", ApiUser.getUserByProvider(ApiUser.ApiUserProvider.BL).getToken());

        }
        getScheduleItem.fire();
        // The wheel is hidden in both callbacks with hideProgressWheel(true).
        showProgressWheel();
    }

    /**
     * Wires the click listeners for all five buttons and sets their initial enabled look. The
     * visibility of the favourite and action buttons is settled later by updateView and
     * updateHorizontalButtons.
     */
    private void addEvents() {
        Boolean isShowFavourite=false;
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
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnShareButton(null);
            }
        });
        shareButton.setAlpha(1F);
        shareButton.setClickable(true);

        Button addToCalender = (Button) findViewById(R.id.add_to_calendar_button);
        addToCalender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnAddToCalender(null);
            }
        });

        // The favourite listener is attached at setup whether or not the button is shown, since
        // visibility may change after a later fetch.
        if(getMFModule()==null){
            isShowFavourite=isShowFavourites;
        }else {
            // Before a fetch completes, scheduleItem may still be null, and then the button is
            // treated as hidden.
            isShowFavourite= scheduleItem !=null? scheduleItem.isShowFavourite:Boolean.valueOf(false);
        }
        Button logo_btn_right = (Button) findViewById(R.id.favourites_button);
        logo_btn_right.setAlpha(1F);
        logo_btn_right.setClickable(true);
        logo_btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didClickOnFavorite();
            }

        });
                // This only ever shows the button. Hiding it is left to the layout default and to
                // later updates.
                if (isShowFavourite) {
                            logo_btn_right.setVisibility(View.VISIBLE);
                            logo_btn_right.setAlpha(1F);
                            logo_btn_right.setEnabled(true);


                        }

                // The event-type origin overrides the enabling above, dimming share and favourite
                // to 0.5 and disabling them.
                if(isFromEventType){
                    shareButton.setAlpha(.5f);
                    shareButton.setEnabled(false);
                    logo_btn_right.setAlpha(.5f);
                    logo_btn_right.setEnabled(false);
                }

    }

    /**
     * Fills the flash message. A null title or message keeps the view's previous text. The retry
     * button hides the message and calls updateView, which refetches when no item is loaded and an
     * id is known.
     */
    private void showErrorMessage(String title, String message, boolean isRetryEnable) {
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        if (title != null) {
            flashMessage.setTitleText(title);
        }

        if (message != null) {
            flashMessage.setSubTitleText(message);
        }

        if (isRetryEnable) {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage clickedMessage) {
                    flashMessage.hide(true);
                    updateView();
                }
            });
        } else {
            flashMessage.hideButton();
        }
        flashMessage.present();

    }

    /**
     * Sends an activity log of the given type with the related URL. Booking and session ids are
     * added when an item is loaded, and scope and module ids when a module exists.
     */
    private void sendLog(GSErrorLog.GSActivityLogTypes type, String url) {
        GSLogApi logApi = new GSLogApi(null, type);
        com.albelix.module.Module module = getModule();
        logApi.addParam("rURL", url);
        if (scheduleItem!=null) {
            logApi.addParam("bookingId", scheduleItem.getMyBookingId());
            logApi.addParam("sessionId", scheduleItem.getId());
        }

        if (module != null) {
            logApi.addParam("scopeId", getModule().getParam1());
            logApi.addParam("mod", getModule().getId());
        }
        logApi.fire();
    }

    /**
     * Like sendLog, but with the error text added under the "err" key.
     */
    private void sendErrorLog(GSErrorLog.GSActivityLogTypes type, String error, String url) {
        GSLogApi logApi = new GSLogApi(null, type);
        com.albelix.module.Module module = getModule();

        logApi.addParam("err", error);
        if (scheduleItem!=null) {
            logApi.addParam("bookingId", scheduleItem.getMyBookingId());
            logApi.addParam("sessionId", scheduleItem.getId());
        }
        logApi.addParam("rURL", url);

        if (module != null) {
            logApi.addParam("scopeId", getModule().getParam1());
            logApi.addParam("mod", getModule().getId());
        }
        logApi.fire();
    }

    private void checkCalenderEvent() {
    }

    /**
     * Logs a confirmed share for the item, falling back to itemId as sourceId when no item is
     * loaded. sharedChannel is sent as null.
     */
    private void sendSuccessShareEvent() {
        KinesisEventLog aLog = getEventLogger();

        aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_SESSION_SHARE_SUCCESS.getValue());

        if(scheduleItem != null && scheduleItem.getId() != null) {
            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem, aLog, null, null);
        }else{
            aLog.addHeaderParam("sourceId", itemId);
        }

        aLog.addHeaderParam("confirmed", true);
        aLog.addHeaderParam("sharedChannel", null);

        aLog.save();
        aLog.submit();
    }

    /**
     * The same payload as the success event, sent under the share-cancelled event type.
     */
    private void sendFailureShareEvent() {
        KinesisEventLog aLog = getEventLogger();

        aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_SESSION_SHARE_CANCELLED.getValue());
        if(scheduleItem != null && scheduleItem.getId() != null) {
            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem, aLog, null, null);
        }else{
            aLog.addHeaderParam("sourceId", itemId);
        }
        aLog.addHeaderParam("confirmed", true);
        aLog.addHeaderParam("sharedChannel", null);

        aLog.save();
        aLog.submit();
    }

    /**
     * Logs a confirmed calendar add when the calendar screen returns, with the same sourceId
     * fallback as the share events.
     */
    private void sendSuccessCalenderEvent() {
        KinesisEventLog aLog = getEventLogger();

        aLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.MF_SCHEDULE_ADD_TO_CALENDAR_SUCCESS.getValue());

        if(scheduleItem != null && scheduleItem.getId() != null) {
            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem, aLog, null, null);
        }else{
            aLog.addHeaderParam("sourceId", itemId);
        }
        aLog.addHeaderParam("confirmed", true);

        aLog.save();
        aLog.submit();
    }

    /**
     * Logged when no calendar app can take the insert intent. It carries no confirmed flag.
     */
    private void sendFailureCalenderEvent() {
        KinesisEventLog aLog = getEventLogger();

        aLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.MF_SCHEDULE_ADD_TO_CALENDAR_FAILURE.getValue());
        if(scheduleItem != null && scheduleItem.getId() != null) {
            aLog.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem, aLog, null, null);
        }else{
            aLog.addHeaderParam("sourceId", itemId);
        }

        aLog.save();
        aLog.submit();
    }
}
