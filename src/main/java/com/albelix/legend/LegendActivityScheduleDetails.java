/*
 * Shows the details of one bookable class or activity slot and runs the booking actions on it:
 * book, reserve, add to cart, join or leave a waiting list, cancel, favourite, share and add to
 * calendar. Each user action becomes an ordered list of PendingTask values in tasks.
 * triggerPendingTasks runs only the head of that list, and each network call's success callback
 * removes its own task and calls triggerPendingTasks again, so the list advances one request at a
 * time. A refresh step, GetSession or ReservationDetails, comes last; its callback replaces
 * scheduleItem and redraws through updateView, whose show flags decide which action buttons
 * appear. Every request reports success or failure to an event log, using the item id as sourceId.
 */
package com.albelix.legend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.albelix.blClass.BLPopupDialogue;
import com.albelix.config.Config;
import com.albelix.legend.adapter.LegendFacilityPickerDialog;
import com.albelix.legend.api.AddToWaitingList;
import com.albelix.legend.api.ConfirmOrderApi;
import com.albelix.legend.api.LegendActivityDetailApi;
import com.albelix.legend.api.LegendAddToCart;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCancelOrderRequest;
import com.albelix.legend.api.LegendCreateCart;
import com.albelix.legend.api.LegendGetReservationItemRequest;
import com.albelix.legend.api.LegendGetSingleItem;
import com.albelix.legend.api.LegendRemoveFromWaitListRequest;
import com.albelix.legend.api.LegendReservationRequest;
import com.albelix.legend.modal.LegendCart;
import com.albelix.legend.modal.LegendFacility;
import com.albelix.legend.modal.LegendItemStatus;
import com.albelix.legend.modal.LegendLeader;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFBus;
import com.albelix.utils.MFFavourite;
import com.albelix.utils.MFRequestQueue;
import com.albelix.utils.Utils;
import com.albelix.views.MFNetworkImageView;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * scheduleItem and showCartMenu are inherited fields. Every render path reads scheduleItem, and
 * each successful fetch replaces it wholesale, so references to the old item go stale.
 */
public class LegendActivityScheduleDetails extends LegendBaseActivity implements BLPopupDialogue.ButtonListener {


    private static final String TAG = LegendActivityScheduleDetails.class.getCanonicalName();
    public static final int REQUEST_DETAIL = 23;
    /**
     * Request codes. SHARE_INTENT and CALENDER_INTENT are matched in onActivityResult, which
     * reports a successful share or calendar add for them.
     */
    public static final int SHARE_INTENT = 25;
    public static final int CALENDER_INTENT = 26;

    /**
     * Passed when opening the slot picker. A RESULT_OK under this code, for an activity that has
     * no reservation yet, closes this screen as well.
     */
    public static final int REQUEST_SLOT = 27;
    /**
     * updateActionButtons stores these tags on the two action buttons, and
     * didClickOnMainActionButton reads them back to decide what a tap does.
     */
    private static final int MAIN_ACTION_BUTTON_BOOK = 1;
    private static final int MAIN_ACTION_BUTTON_SELECT_ITEM = 2;
    private static final int MAIN_ACTION_BUTTON_ADD_TO_WAITING_LIST = 3;
    private static final int MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST = 4;
    private static final int MAIN_ACTION_BUTTON_CANCEL = 5;
    private static final int MAIN_ACTION_BUTTON_ADD_TO_CART = 6;
    private static final int MAIN_ACTION_BUTTON_CHECKOUT = 7;

    /**
     * Holds the last Realm instance opened by isFavourite or didClickOnFavorite;
     * didClickOnFavorite closes it after committing its write.
     */
    private   Realm mRealm;


    /**
     * Decides the feedback after a successful addToCart: only ADD_TO_CART shows the "added" toast.
     * didClickOnBook switches to DIRECT_BOOK before the cart steps run, so a direct booking goes
     * on silently to ConfirmOrder.
     */
    public enum LegendBookContext {
        ADD_TO_CART,
        DIRECT_BOOK
    };
    /**
     * Chooses the endpoints. CLASS fetches through getScheduleItem and sends a plain id to the
     * cart. ACTIVITY fetches the slot through getActivityItem, sends a slot and facility payload,
     * and refreshes through reservation details after booking.
     */
    public enum BookableItemType {
        CLASS,
        ACTIVITY
    };

    private LegendBookContext bookContext;


    /**
     * Read from the "from" extra, which defaults to LEGEND_CLASS_LIST when absent. onCreate
     * compares only against that value, and it forces a GetSession refresh.
     */
    public enum CalledFrom {
        LEGEND_CLASS_LIST,
        LEGEND_MY_BOOKINGS,
        CAET_LIST
    }
    /**
     * Taken from the "detail_view_article_id" extra and used only when no parcelled item was
     * passed. It is sent as the item id by the fetch methods and as the reservation id by
     * getReservationDetails, and it is logged as sourceId while no item is loaded.
     */
    private String itemId;
    private CalledFrom calledFrom;
    /**
     * Queue of pending steps; index 0 is the step in flight. Steps are removed by value on
     * success, so a failed step stays at the head until the next user action clears the list.
     */
    private ArrayList<LegendActivityScheduleDetails.PendingTask> tasks;
    /**
     * Set by createCart's success callback. addToCart, confirmOrder and the ConfirmOrder branch
     * read it, so CreateCart must come before them in any queue.
     */
    private LegendCart cart;
    public static final String LE_DETAIL_TYPE_PARCEL_KEY = "LE_DETAIL_TYPE_PARCEL_KEY";
    /**
     * Pay, UpdatePrice, AddToCalendar, Share, UpdateView and None have no case in
     * triggerPendingTasks. At the head of the queue they do nothing, and no callback removes them.
     */
    public enum PendingTask {
        CreateCart,
        AddToCart,
        GetSession,
        ConfirmOrder,
        Pay,
        Cancel,
        ReservationDetails,
        GetCancelMessage,
        UpdatePrice,
        AddToCalendar,
        Share,
        UpdateView,
        AddToWaitingList,
        RemoveFromWaitList,
        ReserveItem,
        None
    }
    /**
     * Set by showErrorMessage. Once an item is available, updateView hides it without animation.
     */
    private FlashMessage flashMessage;
    /**
     * False while the shown price may be stale, in which case updateView appends the "updating"
     * text to it. Every fetch callback sets it true, on success or failure; onCreate also sets it
     * true when there is no credential, and loginDidCompleted resets it to false.
     */
    private boolean didUpdateSession;
    /**
     * Defaults to CLASS. onCreate overwrites it first from the intent extra and then from the
     * parcelled item, if one was passed.
     */
    private BookableItemType bookableItemType = BookableItemType.CLASS;

    /**
     * Starts in ADD_TO_CART context, with an empty queue, no cart and the price marked as not yet
     * refreshed.
     */
    public LegendActivityScheduleDetails() {
        this.bookContext = LegendBookContext.ADD_TO_CART;
        this.tasks = new ArrayList<>();
        this.cart = null;
        this.didUpdateSession = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legend_activity_schedule_details);
        ActionBarUtils.setActionBar(this,true);
        getActiveActionBar().setTitle("");
        updateActionBar();

        // With a parcelled item the screen can render at once. Without one, only an id is known
        // and the content stays hidden until a fetch succeeds.
        this.scheduleItem = (LegendScheduleItem) Parcels.unwrap(getIntent().getParcelableExtra("LegendScheduleItem.PARCEL_KEY"));
        this.bookableItemType = (BookableItemType) getIntent().getSerializableExtra(LE_DETAIL_TYPE_PARCEL_KEY);

        if (this.scheduleItem == null) {
            this.itemId = getIntent().getStringExtra("detail_view_article_id");
        } else {
            // The item's own type takes precedence over the type given in the intent extra.
            this.bookableItemType = this.scheduleItem.getBookableItemType();
            if (this.bookableItemType == BookableItemType.ACTIVITY) {
              this.scheduleItem.didUpdateActivity = false;
            }
        }
        this.calledFrom = (CalledFrom) getIntent().getSerializableExtra("from");
        if (this.calledFrom == null) {
            this.calledFrom = CalledFrom.LEGEND_CLASS_LIST;
        }
        // With a credential the item is always refreshed. Classes, and anything opened from the
        // class list, use GetSession; an activity opened from elsewhere loads its reservation.
        // Example: an ACTIVITY passed with from = LEGEND_MY_BOOKINGS queues ReservationDetails.
        if (this.hasLegendCredential()) {
            if (this.calledFrom == CalledFrom.LEGEND_CLASS_LIST || bookableItemType == BookableItemType.CLASS) {
                this.tasks.add(PendingTask.GetSession);
            } else {
                this.tasks.add(PendingTask.ReservationDetails);
            }
            // All action flags are cleared, so no Book, Cancel or waiting-list button appears
            // until the refreshed item sets them from the server response.
            if (this.scheduleItem != null) {
                this.scheduleItem.showBook = false;
                this.scheduleItem.showCancel = false;
                this.scheduleItem.showAddToWaitingList = false;
                this.scheduleItem.showRemoveFromWaitList = false;
            }
        } else {
            // Without a credential no price refresh is awaited, so the price shows without the
            // suffix. Only activities are fetched, through GetSession, which is the one task
            // triggerPendingTasks runs without a credential.
            this.didUpdateSession = true;
            if (this.bookableItemType == BookableItemType.ACTIVITY) {
                this.tasks.clear();
                this.tasks.add(PendingTask.GetSession);
            }
        }

        // Listeners are attached before the first render. triggerPendingTasks then fires the
        // queued fetch, and updateView draws whatever item is already known.
        this.addEvents();
        this.triggerPendingTasks();
        this.updateView();

        // Here the request is null, so the event carries no request details. The fetch callbacks
        // call this again with their own request once fresh data arrives.
        logClassDetailOpen(null);
    }

    /**
     * Builds one "item opened" event. The event type depends on the item kind. sourceId is the
     * loaded item's id, or the intent id otherwise, and addDetail adds item fields only when an
     * item with an id is present. The event is saved and then submitted.
     */
    private void logClassDetailOpen(MFRpcRequest request){

        KinesisEventLog detailOpenLog = getEventLoggerForRequest((LegendBaseRequest) request);

        if(this.bookableItemType == BookableItemType.ACTIVITY)
            detailOpenLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ACTIVITY_SLOT_ITEM_SUCCESS.getValue());
        else
            detailOpenLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM_SUCCESS.getValue());

        if(this.scheduleItem != null && this.scheduleItem.getId() != null)
        {
            detailOpenLog.addHeaderParam("sourceId", this.scheduleItem.getId());

            addDetail(this.scheduleItem, request, detailOpenLog);

        }
        else
        {
            detailOpenLog.addHeaderParam("sourceId",this.itemId );

        }
        detailOpenLog.save();
        detailOpenLog.submit();
    }

    /**
     * Renders every section from scheduleItem. With no item it hides the scroll view. If an intent
     * id is known it queues and runs GetSession, so the screen fills in from the fetch callback;
     * with no id the screen stays blank.
     */
    private void updateView(){

        NestedScrollView nestedScrollView = (NestedScrollView)findViewById(R.id.nested_view);

        if (this.scheduleItem == null) {
            nestedScrollView.setVisibility(View.INVISIBLE);
            if (this.itemId != null) {
                this.tasks.add(LegendActivityScheduleDetails.PendingTask.GetSession);
                this.triggerPendingTasks();
            }
            return;
        }

        Boolean showPrice = true;
        // The price is hidden only when the module asks to hide zero prices and the price is
        // exactly 0.0. Example: with hidePriceIfZero on, a price of 0.0 hides the price group,
        // while 2.5 still shows it.
        if ((this.getLegendModule() != null && this.getLegendModule().getHidePriceIfZero()) && this.scheduleItem.getPrice() == 0.0d) {
            showPrice = false;
        }

        nestedScrollView.setVisibility(View.VISIBLE);
        if(flashMessage != null)
        {
            flashMessage.hide(false);
        }
        MFNetworkImageView imageView = (MFNetworkImageView) findViewById(R.id.legend_schedule_details_image);
        // The image shows only for a URL longer than five characters; a null or shorter value
        // hides the image view.
        if (this.scheduleItem.imageURL != null && this.scheduleItem.imageURL.length() > 5) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageUrl(this.scheduleItem.imageURL, MFRequestQueue.getImageLoader());
        } else {
            imageView.setVisibility(View.GONE);
        }

        TextView titleView = (TextView) findViewById(R.id.legend_schedule_details_title);
        titleView.setText(this.scheduleItem.getTitle());


        TextView descriptionView = (TextView) findViewById(R.id.description_view);
        if (this.scheduleItem.getDescription() != null && this.scheduleItem.getDescription().length() > 0) {
            descriptionView.setText(this.scheduleItem.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.GONE);
        }



        // The type, facility and site names, each only when present, are joined with newlines into
        // one label. Example: type "Swim" and site "North" give "Swim\nNorth". When none is
        // present, the group keeps the visibility the layout gave it.
        List<String> locationItems = new ArrayList<>();
        if (this.scheduleItem.getType() != null && this.scheduleItem.getType().getName() != null) {
            locationItems.add(this.scheduleItem.getType().getName());
        }
        if (this.scheduleItem.getFacility() != null && this.scheduleItem.getFacility().getName() != null) {
            locationItems.add(this.scheduleItem.getFacility().getName());
        }
        if (this.scheduleItem.getSite() != null && this.scheduleItem.getSite().getName() != null) {
            locationItems.add(this.scheduleItem.getSite().getName());
        }
        if (locationItems.size() > 0) {
            String locationStr = TextUtils.join("\n", locationItems);
            this.setIconAndLabelForGroup((ViewGroup) findViewById(R.id.group_location), R.drawable.ic_location_on_black_24dp, locationStr);
        }

        ViewGroup groupType = (ViewGroup) findViewById(R.id.group_type);
        ViewGroup groupLeader = (ViewGroup) findViewById(R.id.group_leader);
        String leadersStr = null;
        List<String> leadersItems = new ArrayList<>();
        // Leader names are joined with ", ", so two leaders named A and B give "A, B". An empty
        // list hides the group; getLeaders() must not return null.
        if (scheduleItem.getLeaders().size() > 0) {
            for (int i = 0; i < scheduleItem.getLeaders().size(); i++) {
                leadersItems.add(((LegendLeader)(scheduleItem.getLeaders().get(i))).getName());
            }
            leadersStr = TextUtils.join(", ", leadersItems);
        }
        if (leadersStr != null) {
            setIconAndLabelForGroup(groupLeader, R.drawable.ic_person_black_24dp, leadersStr);
            groupLeader.setVisibility(View.VISIBLE);
        } else {
            groupLeader.setVisibility(View.GONE);
        }

        ViewGroup groupDuration = (ViewGroup) findViewById(R.id.group_duration);
        String durationStr = this.scheduleItem.getDurationToDisplay();
        if (durationStr != null) {
            setIconAndLabelForGroup(groupDuration, R.drawable.ic_av_timer_black_24dp, durationStr);
            groupDuration.setVisibility(View.VISIBLE);
        } else {
            groupDuration.setVisibility(View.GONE);
        }


        ViewGroup groupPrice = (ViewGroup) findViewById(R.id.group_price);
        TextView priceDescrView = (TextView) findViewById(R.id.price_description);
        // While didUpdateSession is false, the price is followed by two spaces and the "updating"
        // text. Both spans start at the price length, so only the suffix is recoloured and shrunk.
        // Example: the price text "4.50" has length 4, so the spans run from index 4 to the end,
        // drawing the spaces and suffix grey at 92% size.
        if (showPrice == true && this.scheduleItem.getPriceToDisplay() != null) {
            if (this.didUpdateSession == true) {
                setIconAndLabelForGroup(groupPrice, R.drawable.paper_money, this.scheduleItem.getPriceToDisplay());
            } else {
                final String txt = this.scheduleItem.getPriceToDisplay() + "  " + getText(R.string.updating_text);
                Spannable wordtoSpan = new SpannableString(txt);
                wordtoSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_grey)), this.scheduleItem.getPriceToDisplay().length(), txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordtoSpan.setSpan(new RelativeSizeSpan((float) 0.92), this.scheduleItem.getPriceToDisplay().length(), txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                setIconAndAttributedLabelForGroup(groupPrice, R.drawable.paper_money, wordtoSpan);
            }
            priceDescrView.setText(this.scheduleItem.getPriceDescription());
            priceDescrView.setVisibility(View.GONE);
        } else {
            priceDescrView.setVisibility(View.GONE);
            groupPrice.setVisibility(View.GONE);
        }

        if (this.scheduleItem.getActivity() != null) {
            setIconAndLabelForGroup(groupType, R.drawable.ic_folder_open_black_24dp, this.scheduleItem.getActivity().getName());
        }

        // These helpers read the new scheduleItem, so they must run after it is replaced.
        // updateActionButtons runs last and rebuilds the bottom buttons from the item's show
        // flags.
        this.updateHorizontalButtons();
        this.updateSlotInfoView();
        this.updatePriceInfoView();

        ViewGroup statusWrapper = (ViewGroup) findViewById(R.id.status_wrapper);
        // Three cases are handled. A known status with a display name shows the status text and
        // its description. A status description alone shows without the status text. With neither,
        // the wrapper is hidden.
        if (this.scheduleItem.getBookingStatus() != LegendItemStatus.UNKNOWN && this.scheduleItem.getBookingStatusDisplayName() != null) {
            statusWrapper.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.status_label)).setBackgroundColor(this.scheduleItem.getBookingStatusBgDetailColor());
            TextView statusLabel = (TextView) findViewById(R.id.status);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(this.scheduleItem.getBookingStatusDisplayName());
            ((TextView) findViewById(R.id.status_description)).setText(this.scheduleItem.getStatusDesc());
        } else if (this.scheduleItem.getStatusDesc() != null) {
            statusWrapper.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.status_label)).setBackgroundColor(this.scheduleItem.getBookingStatusBgDetailColor());
            ((TextView) findViewById(R.id.status)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.status_description)).setText(this.scheduleItem.getStatusDesc());
        } else {
            statusWrapper.setVisibility(View.GONE);
        }


        this.updateActionButtons();
    }

    /**
     * Both buttons are hidden first. Candidates are then collected in priority order: cancel,
     * checkout, remove from waiting list, add to waiting list, add to cart, book. Each candidate
     * fills the next of the two button views.
     */
    public void updateActionButtons() {
        final int[] buttonIds = new int[]{R.id.action_button_1, R.id.action_button_2};
        for (int i = 0; i < buttonIds.length; i++) {
            Button btn = (Button) findViewById(buttonIds[i]);
            btn.setVisibility(View.GONE);
        }
        ArrayList<ActionButtonModal> modals = new ArrayList<>();
        if (this.scheduleItem.showCancel) {
            modals.add(new ActionButtonModal(

                    MAIN_ACTION_BUTTON_CANCEL, R.drawable.gs_cancel_button_bg, R.string.activity_booking_cancel_button));
        }
        if (this.scheduleItem.showCheckout) {
            modals.add(new ActionButtonModal(
                    MAIN_ACTION_BUTTON_CHECKOUT, R.drawable.gs_pay_button_bg, R.string.legend_checkout_button_label));
        }
        if (this.scheduleItem.showRemoveFromWaitList) {
            modals.add(new ActionButtonModal(
                    MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST, R.drawable.gs_cancel_button_bg, R.string.legend_remove_from_waiting_list_button_label));
        }
        if (this.scheduleItem.showAddToWaitingList) {
            modals.add(new ActionButtonModal(
                    MAIN_ACTION_BUTTON_ADD_TO_WAITING_LIST, R.drawable.gs_pay_button_bg, R.string.legend_add_to_waiting_list_button_label));
        }

        // Add to cart appears only when no earlier button was chosen, booking is allowed, the
        // price is above zero and the cart menu is on. Example: a bookable item priced 8 with the
        // cart menu on gets Add to cart followed by Book.
        if (modals.size() == 0 && this.scheduleItem.showBook && this.scheduleItem.getPrice() > 0 && this.showCartMenu == true) {

            // Add to cart uses the theme's selectable background and black text. If the attribute
            // cannot be resolved, getResourceId returns the default 0 as the background.
            TypedArray a = obtainStyledAttributes(new int[] {android.support.design.R.attr.selectableItemBackground});
            int resId = a.getResourceId(0, 0);
            modals.add(new ActionButtonModal(
                    MAIN_ACTION_BUTTON_ADD_TO_CART, resId, R.string.legend_add_to_cart_button_label,R.color.black));
        }


        if (this.scheduleItem.showBook) {
            modals.add(new ActionButtonModal(
                    MAIN_ACTION_BUTTON_BOOK, R.drawable.gs_book_button_bg, R.string.legend_buy_now_button_label));
        }


        // The tag stored on each view is what didClickOnMainActionButton switches on, so the order
        // of the list decides which view carries which action.
        int index = 0;
        for (ActionButtonModal model : modals) {
            Button btn = (Button) findViewById(buttonIds[index++]);
            btn.setBackgroundResource(model.bgResource);
            btn.setText(model.title);
            btn.setTag(model.tag);
            btn.setTextColor(Utils.getColorFromResource(model.textColor));
            btn.setVisibility(View.VISIBLE);


            // Remove from waiting list wraps its text when it sits beside Book. In every other
            // case the buttons share the row by weight, 6 for Book and 5 for the others. Example:
            // Add to cart next to Book splits the width 5/11 and 6/11.
            if (this.scheduleItem.showRemoveFromWaitList == true && this.scheduleItem.showBook == true && model.tag == MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                btn.setLayoutParams(params);
            } else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);


                if(model.tag == MAIN_ACTION_BUTTON_BOOK) {

                    params.weight = 6;

                } else {

                    params.weight = 5;
                }

                btn.setLayoutParams(params);
            }
        }
    }

    /**
     * Favourites is usable only when the item has an activity and the module has non-empty
     * favourite filters; its checked state comes from the Realm lookup in isFavourite. A dimmed
     * button is also made unclickable.
     */
    public void updateHorizontalButtons() {
        ToggleButton favouritesButton = (ToggleButton) findViewById(R.id.favourites_button);

        if (this.scheduleItem.getActivity() != null && this.getLegendModule().getFavouriteFilters() != null && !this.getLegendModule().getFavouriteFilters().isEmpty()) {
            favouritesButton.setAlpha(1.0f);
            favouritesButton.setClickable(true);
            if (this.isFavourite() != null) {
                favouritesButton.setChecked(true);
            } else {
                favouritesButton.setChecked(false);
            }
        } else {
            favouritesButton.setAlpha(0.6f);
            favouritesButton.setClickable(false);
        }

        Button addToCalendarButton = (Button) findViewById(R.id.add_to_calendar_button);
        if (this.scheduleItem != null) {
            addToCalendarButton.setAlpha(1.0f);
            addToCalendarButton.setClickable(true);
        } else {
            addToCalendarButton.setAlpha(0.5f);
            addToCalendarButton.setClickable(false);
        }
    }

    /**
     * The pick-another-slot button shows only for an activity whose book flag is set. The facility
     * selector shows when the item lists available facilities, with the chosen facility's name
     * when one is set. Date, day and availability are rendered as HTML.
     */
    private void updateSlotInfoView() {
        ViewGroup timeInfoGroup = (ViewGroup) findViewById(R.id.time_info_group);
        View timeInfoBottomBorder = (View) findViewById(R.id.time_info_bottom_border);
        Button pickSlotButton = (Button) findViewById(R.id.pick_another_slot);
        ViewGroup facilitySelectorView = (ViewGroup) findViewById(R.id.facility_selector);
        View facSelectorBottomBorder = (View) findViewById(R.id.fac_selector_bottom_border);
        TextView selectedFacilityView = (TextView) findViewById(R.id.selected_facility);

        timeInfoGroup.setVisibility(View.VISIBLE);
        timeInfoBottomBorder.setVisibility(View.VISIBLE);

        if (scheduleItem.isShowBook() == true && this.bookableItemType == BookableItemType.ACTIVITY)
            pickSlotButton.setVisibility(View.VISIBLE);
        else
            pickSlotButton.setVisibility(View.GONE);
        if (this.scheduleItem.getAvailableFacilities().size() > 0) {
            facilitySelectorView.setVisibility(View.VISIBLE);
            facSelectorBottomBorder.setVisibility(View.VISIBLE);
            if (this.scheduleItem.getSelectedFacility() != null) {
                selectedFacilityView.setText(this.scheduleItem.getSelectedFacility().getName());
            }
        } else {
            facilitySelectorView.setVisibility(View.GONE);
            facSelectorBottomBorder.setVisibility(View.GONE);
        }

        TextView dateAndTimeView = (TextView) findViewById(R.id.date_and_time_view);
        dateAndTimeView.setText( Html.fromHtml(this.scheduleItem.getDateAndTimeToDisplay()));


        TextView dayView = (TextView) findViewById(R.id.day_view);
        dayView.setText( Html.fromHtml(this.scheduleItem.getDay()));

        TextView availabilityView = (TextView) findViewById(R.id.availability_view);
        // The module's wait-list-detail flag is passed through to getAvailabilityInfo; a null
        // result hides the availability line.
        String availabilityInfo = this.scheduleItem.getAvailabilityInfo(this.getLegendModule().getShowWaitListDetail());
        if (availabilityInfo != null) {
             availabilityView.setText( Html.fromHtml(availabilityInfo));
            availabilityView.setVisibility(View.VISIBLE);
        } else {
            availabilityView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the price info block and its bottom border on every render, whatever the item holds.
     */
    private void updatePriceInfoView() {
        ViewGroup priceInfoWrapperView = (ViewGroup)findViewById(R.id.price_info_view_wrapper);
        View priceInfoBottomBorder = (View) findViewById(R.id.price_info_bottom_border);
        priceInfoWrapperView.setVisibility(View.GONE);
        priceInfoBottomBorder.setVisibility(View.GONE);
    }

    /**
     * The group's layout must contain a TextView with id label and an ImageView with the support
     * library's icon id. Setting a label always makes the whole group visible.
     */
    private void setIconAndLabelForGroup(ViewGroup group, int resId, String label) {
        TextView view = (TextView) group.findViewById(R.id.label);
        view.setText(label);
        group.setVisibility(View.VISIBLE);
        ImageView imgView = (ImageView) group.findViewById(android.support.v4.R.id.icon);
        imgView.setImageResource(resId);
    }

    /**
     * Same contract as setIconAndLabelForGroup, but the text is set as SPANNABLE so the colour and
     * size spans of the price suffix are kept.
     */
    private void setIconAndAttributedLabelForGroup(ViewGroup group, int resId, Spannable label) {
        TextView view = (TextView) group.findViewById(R.id.label);
        view.setText(label, TextView.BufferType.SPANNABLE);
        group.setVisibility(View.VISIBLE);
        ImageView imgView = (ImageView) group.findViewById(android.support.v4.R.id.icon);
        imgView.setImageResource(resId);
    }

    /**
     * Only RESULT_OK triggers the main refresh below. The later request-code checks run whatever
     * the result code is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 9001) {
            // sign-in results are ignored here
            return;
        }
        // The queue is replaced. An activity with a reservation reloads its reservation details,
        // and an activity without one, returning from the slot picker, closes this screen. Any
        // other case reloads through GetSession. When finishing, the queue is empty, so
        // triggerPendingTasks only hides the progress wheel.
        if (resultCode == Activity.RESULT_OK) {
            this.tasks.clear();
            if(this.bookableItemType == BookableItemType.ACTIVITY && this.scheduleItem != null) {
                if (this.scheduleItem.getReservationId() != null) {
                    this.tasks.add(PendingTask.ReservationDetails);
                } else {
                    if(requestCode == REQUEST_SLOT)
                    {
                        finish(); // and close details page too
                    }
                }
            } else {
                this.tasks.add(PendingTask.GetSession);
            }
            this.triggerPendingTasks();
        }
        // In effect only request code 32 reaches updateCart here, with any result code.
        if(requestCode != REQUEST_SLOT)
        {
            if(requestCode == 32)
            {
                updateCart();
            }
        }
        // Request code 22 reloads the cart and the item whatever the result code, replacing any
        // queue set above.
        if(requestCode == 22)
        {
            updateCart();
            this.tasks.clear();
            this.tasks.add(PendingTask.GetSession);
            this.triggerPendingTasks();
        }
        // Share and calendar results are reported as successful for every result code.
        switch (requestCode){
            case SHARE_INTENT:
                sendSuccessShareEvent();
                break;
            case CALENDER_INTENT:
                sendSuccessCalenderEvent();
        }
    }
    /**
     * Only the head of the queue is run. Each network method's success callback removes its own
     * task and calls this again. Any step other than GetSession needs a credential; without one,
     * login starts and the queue is kept, and loginDidCompleted later replaces it with GetSession.
     */
    private void triggerPendingTasks() {
        if (this.tasks.size() == 0) {
            this.hideProgressWheel(false);
            return;
        }

        LegendActivityScheduleDetails.PendingTask taskToBeDone = this.tasks.get(0);
        if (taskToBeDone != PendingTask.GetSession && this.hasLegendCredential() == false) {
            this.callLogin();
            return;
        }

        // Each case shows the progress wheel alongside its request. Error callbacks, and the
        // empty-queue branch above, hide it again.
        switch (taskToBeDone) {
            case CreateCart:
                this.createCart();
                this.showProgressWheel();
                break;
            case AddToCart:
                this.addToCart();
                this.showProgressWheel();
                break;
            case GetSession:
                this.showProgressWheel();
                // GetSession's success callbacks never call triggerPendingTasks, so in every queue
                // built here it appears only as the last step.
                if(this.bookableItemType == BookableItemType.CLASS) {
                    this.getScheduleItem();
                } else {
                    this.getActivityItem();
                }
                break;
            case AddToWaitingList:
                this.addToWaitingList();
                this.showProgressWheel();
                break;
            case RemoveFromWaitList:
                this.removeFromWaitList();
                this.showProgressWheel();
                break;
            case ReservationDetails:
                this.getReservationDetails();
                this.showProgressWheel();
                break;
            case GetCancelMessage:
                this.showProgressWheel();
                this.getCancellationMessage();
                break;
            case Cancel:
                this.cancelSession();
                this.showProgressWheel();
                break;
            // ConfirmOrder is not a single request. If the cart already holds items, the cart is
            // opened. A paid item opens payment and marks the bookings list for refresh. A free
            // item shows the disabled popup on SDK 19 or lower, and on newer SDKs calls
            // confirmOrder. Only confirmOrder's success removes this task.
            case ConfirmOrder:
                this.hideProgressWheel(true);
                if (this.cart.getItems().size() > 0) {
                    this.loadCart();
                } else {
                    if (this.scheduleItem.getPrice() > 0) {
                        this.openPaymentView();
                        MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
                    } else {
                        if (Build.VERSION.SDK_INT <= 19) {
                            //disable or show dialog
                            showConfirmDisabledPopup();
                        } else {
                            this.confirmOrder();
                            this.showProgressWheel();
                        }
                    }
                }
                break;
            case ReserveItem:
                this.callReservationApi();
                this.showProgressWheel();
            default:
                break;
        }
    }


    /**
     * Paid items and all activities go through the cart: CreateCart, AddToCart, ConfirmOrder, then
     * ReservationDetails for an activity or GetSession for a class, in DIRECT_BOOK context. A
     * class priced 0 is reserved directly through ReserveItem followed by GetSession.
     */
    private void didClickOnBook() {
        this.tasks.clear();
        if(this.scheduleItem.getPrice() > 0 || this.bookableItemType == BookableItemType.ACTIVITY)
        {
            this.tasks.add(PendingTask.CreateCart);
            this.tasks.add(PendingTask.AddToCart);
            this.tasks.add(PendingTask.ConfirmOrder);
            if(this.bookableItemType == BookableItemType.ACTIVITY)
                this.tasks.add(PendingTask.ReservationDetails);
            else
                this.tasks.add(PendingTask.GetSession);
            this.bookContext = LegendBookContext.DIRECT_BOOK;
        } else {
            this.tasks.add(PendingTask.ReserveItem);
            this.tasks.add(PendingTask.GetSession);
        }
        this.triggerPendingTasks();
    }

    /**
     * Joins the waiting list, then refreshes the item so that its show flags, and with them the
     * buttons, reflect the new state.
     */
    private void didClickOnAddToWaitingList() {
        this.tasks.clear();
        this.tasks.add(PendingTask.AddToWaitingList);
        this.tasks.add(PendingTask.GetSession);
        this.triggerPendingTasks();
    }

    /**
     * Leaves the waiting list, then refreshes the item so that the buttons reflect the new state.
     */
    private void didClickOnRemoveFromWaitingList() {
        this.tasks.clear();
        this.tasks.add(PendingTask.RemoveFromWaitList);
        this.tasks.add(PendingTask.GetSession);
        this.triggerPendingTasks();
    }

    /**
     * Picks the deep-link path. A class uses createDeepLink. An activity uses
     * createActivitySlotDeepLink when it has a slot, and createDeepLink otherwise. The view
     * argument is not read; the click listener passes null.
     */
    public void didClickOnShareButton(View view) {
        if(bookableItemType == BookableItemType.CLASS) {
            this.getShareUrl("share", "/legend/createDeepLink");

        } else {

            if(this.scheduleItem.getSlot() != null) {
                this.getShareUrl("share", "/legend/createActivitySlotDeepLink");

            } else {
                this.getShareUrl("share", "/legend/createDeepLink");

            }
        }
    }

    /**
     * The queue is GetCancelMessage, Cancel, GetSession. The first step waits for the user to
     * confirm in showCancelMessage before Cancel is allowed to run.
     */
    public void didClickOnCancelBooking() {
        this.tasks.clear();
        this.tasks.add(PendingTask.GetCancelMessage);
        this.tasks.add(LegendActivityScheduleDetails.PendingTask.Cancel);
        this.tasks.add(LegendActivityScheduleDetails.PendingTask.GetSession);
        this.triggerPendingTasks();
    }

    /**
     * Toggles the item's favourite record in Realm: an existing record is deleted, otherwise a new
     * one is created. Each branch logs an added or removed event carrying the activity id, or null
     * when there is none.
     */
    public void didClickOnFavorite(){
        MFFavourite favourite =  isFavourite();
        if(favourite != null)
        {
            // Realm only allows deleting an object inside a write transaction on the instance.
            mRealm = App.getRealmInstance();
            mRealm.beginTransaction();
            favourite.deleteFromRealm();

            mRealm.commitTransaction();
            mRealm.close();


            KinesisEventLog favouriteRemovedLog = getEventLogger();
            favouriteRemovedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_FAVOURITE_REMOVED.getValue());
            favouriteRemovedLog.addHeaderParam("sourceId", this.scheduleItem.getId());

            if( this.scheduleItem.getActivity() != null)
                favouriteRemovedLog.addHeaderParam("activityId", this.scheduleItem.getActivity().getIdentifier());
            else
                favouriteRemovedLog.addHeaderParam("activityId", null);

            addDetail(this.scheduleItem,null,favouriteRemovedLog);

            favouriteRemovedLog.save();
            favouriteRemovedLog.submit();

        } else {
            // New favourites have type 1, matching the query in isFavourite. An activity that has
            // a favourite id is stored under that id and tagged "Activity"; otherwise the activity
            // identifier is used and the record is tagged "Class". getActivity() must be non-null
            // here.
            mRealm = App.getRealmInstance();
            mRealm.beginTransaction();

            MFFavourite  favorite =  mRealm.createObject(MFFavourite.class);

            favorite.setType(1);
            favorite.setName(this.scheduleItem.getActivity().getName());
            if (this.bookableItemType == BookableItemType.ACTIVITY && this.scheduleItem.getFavouriteId() != null) {
                favorite.setId(this.scheduleItem.getFavouriteId());
                favorite.setMeta4("Activity");
            } else {
                favorite.setId(this.scheduleItem.getActivity().getIdentifier());
                favorite.setMeta4("Class");
            }
            favorite.setMeta1(this.scheduleItem.getSite() != null ? this.scheduleItem.getSite().getName() : null);
            // The module's favourite filters are parsed as JSON, and activityIds and locationIds
            // arrays holding this item's ids are added, replacing any existing keys of those
            // names. Example: {"x":1} becomes {"x":1,"activityIds":[a],"locationIds":[s]}. Any
            // exception, including one from a missing site, leaves meta2 unset while the record is
            // still committed.
            try {
                JSONObject filters = new JSONObject(this.getLegendModule().getFavouriteFilters());
                JSONArray activityIds = new JSONArray();
                activityIds.put(this.scheduleItem.getActivity().getIdentifier());
                JSONArray locationIds = new JSONArray();
                locationIds.put(this.scheduleItem.getSite().getId());
                filters.put("activityIds", activityIds);
                filters.put("locationIds", locationIds);
                favorite.setMeta2(filters.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // updateHorizontalButtons re-reads the favourite through isFavourite, so it must run
            // after the commit to see the new record.
            mRealm.commitTransaction();
            updateHorizontalButtons();
            mRealm.close();

            updateHorizontalButtons();

            KinesisEventLog favouriteAddedLog = getEventLogger();
            favouriteAddedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_FAVOURITE_ADDED.getValue());
            favouriteAddedLog.addHeaderParam("sourceId", this.scheduleItem.getId());

            if( this.scheduleItem.getActivity() != null)
                favouriteAddedLog.addHeaderParam("activityId", this.scheduleItem.getActivity().getIdentifier());
            else
                favouriteAddedLog.addHeaderParam("activityId", null);

            addDetail(this.scheduleItem,null,favouriteAddedLog);

            favouriteAddedLog.save();
            favouriteAddedLog.submit();

        }

    }

    /**
     * Looks up a type-1 favourite, by activity identifier for a class or by the item's favourite
     * id for an activity. It returns the first match or null, and callers treat a non-null result
     * as "is a favourite".
     */
    public MFFavourite isFavourite() {
        if(bookableItemType == BookableItemType.CLASS) {
            if (this.scheduleItem != null && this.scheduleItem.getActivity() != null) {
                mRealm = App.getRealmInstance();
                MFFavourite favorite = mRealm.where(MFFavourite.class).equalTo("id",this.scheduleItem.getActivity().getIdentifier()).equalTo("type",1).findFirst();
                if (favorite != null) {
                    return favorite;
                }
                return null;
            } else {
                return null;
            }
        } else {
            if(this.scheduleItem.getFavouriteId() != null) {
                mRealm = App.getRealmInstance();
                MFFavourite favorite = mRealm.where(MFFavourite.class).equalTo("id",this.scheduleItem.getFavouriteId()).equalTo("type",1).findFirst();
                if (favorite != null) {
                    return favorite;
                }
            }
            return  null;
        }
    }

    /**
     * Both action buttons end up here. On SDK 19 or lower every tap only shows the disabled popup;
     * otherwise the tag set in updateActionButtons picks the action.
     */
    public void didClickOnMainActionButton(View view) {
        if(Build.VERSION.SDK_INT <= 19) {
            //disable or show dialog
            showConfirmDisabledPopup();

        } else {
            int tag = (int) view.getTag();
            switch (tag) {
                case MAIN_ACTION_BUTTON_BOOK:
                    this.showBookingConfirmation();
                    break;
                case MAIN_ACTION_BUTTON_SELECT_ITEM:
                    break;
                case MAIN_ACTION_BUTTON_ADD_TO_WAITING_LIST:
                    this.didClickOnAddToWaitingList();
                    break;
                case MAIN_ACTION_BUTTON_REMOVE_FROM_WAITING_LIST:
                    this.didClickOnRemoveFromWaitingList();
                    break;
                case MAIN_ACTION_BUTTON_CANCEL:
                    this.didClickOnCancelBooking();
                    break;
                // Runs the cart steps without ConfirmOrder and then refreshes, in ADD_TO_CART
                // context so that addToCart shows its toast.
                case MAIN_ACTION_BUTTON_ADD_TO_CART:

                    this.tasks.clear();
                    this.tasks.add(LegendActivityScheduleDetails.PendingTask.CreateCart);
                    this.tasks.add(PendingTask.AddToCart);


                    if(this.bookableItemType == BookableItemType.ACTIVITY)
                        this.tasks.add(PendingTask.ReservationDetails);
                    else
                        this.tasks.add(PendingTask.GetSession);

                    this.bookContext = LegendBookContext.ADD_TO_CART;
                    this.triggerPendingTasks();

                    break;
                case MAIN_ACTION_BUTTON_CHECKOUT:
                    this.loadCart();
                    break;
            }
            // Runs after whichever action was taken, whenever the item's showPay flag is set.
            if (this.scheduleItem.showPay) {
                this.doPayment();
            }
        }
    }

    /**
     * Asks for confirmation and books on Yes. A free item on SDK 19 or lower gets the disabled
     * popup instead.
     */
    private void showBookingConfirmation() {

        if(this.scheduleItem.getPrice() <= 0 && Build.VERSION.SDK_INT <= 19) {
            //disable or show dialogue
            showConfirmDisabledPopup();
            return;
        }

        new android.app.AlertDialog.Builder(this)

                .setMessage(R.string.GS_BOOK_MSG_BOOK_CONFIRM)

                .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LegendActivityScheduleDetails.this.didClickOnBook();
                    }
                })
                .setNegativeButton(R.string.NO, null).show();
    }
    @Override
    public void onClickedPositiveButton(String label) {

    }

    @Override
    public void onClickedNegativeButton(String label) {

    }

    /**
     * Describes one action button. tag is a MAIN_ACTION_BUTTON value, title a string resource,
     * bgResource a drawable resource, and textColor a colour resource that stays white unless the
     * four-argument constructor sets it.
     */
    class ActionButtonModal {
        int tag;
        int title;
        int bgResource;
        int textColor = R.color.white;
        public ActionButtonModal(int tag, int bgResource, int title) {
            this.tag = tag;
            this.title = title;
            this.bgResource = bgResource;
        }
        public ActionButtonModal(int tag, int bgResource, int title, int textColor) {
            this.tag = tag;
            this.title = title;
            this.bgResource = bgResource;
            this.textColor = textColor;
        }
    }



    /**
     * Creates an empty cart for the module's provider. On success the cart is stored, the queue
     * moves on to AddToCart, and the options menu is rebuilt.
     */
    private void createCart() {

       LegendCreateCart request = new LegendCreateCart(Config.getInstance().getLegendBaseUrl(), new MFRpcRequest.Listener<LegendCart>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendCart response) {
               LegendActivityScheduleDetails.this.cart = response;
               LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.CreateCart);

                KinesisEventLog cartCreatedLog = getEventLoggerForRequest((LegendBaseRequest) request);
                cartCreatedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_CREATE_CART_SUCCESS.getValue());

               if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {
                   cartCreatedLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());
                   addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, cartCreatedLog);
               }
                cartCreatedLog.addHeaderParam("cartId", LegendActivityScheduleDetails.this.cart.getId());
                cartCreatedLog.save();


               LegendActivityScheduleDetails.this.triggerPendingTasks();
                invalidateOptionsMenu();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                // Error code 1013, when no credential is left, resets the queue to a fresh
                // GetSession through userRemovedForcefully. The error dialog is then shown on top.
                // The other request methods handle this code the same way.
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog cartCreatedLog = getEventLoggerForRequest((LegendBaseRequest) request);
                cartCreatedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_CREATE_CART_FAILURE.getValue());
                cartCreatedLog.setApiError(error);

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {
                    cartCreatedLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());
                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, cartCreatedLog);
                }
                cartCreatedLog.save();
                cartCreatedLog.submit();
            }
        });
        request.providerId = this.getModule().getProviderIdAsString();
       request.fire();
    }

    @Override
    public void loginDidCompleted(AppUser appUser) {
        super.loginDidCompleted(appUser);
        new android.app.AlertDialog.Builder(this)
                .setMessage(R.string.legend_login_success_message)

                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                                }
                })
                .show();
        this.didUpdateSession = false;
        this.tasks.clear();

        this.tasks.add(PendingTask.GetSession);
        this.triggerPendingTasks();
    }

    /**
     * For a class, only its id is sent. For an activity the slot id is sent, plus a facility: the
     * chosen one, or else the first entry of the available list.
     */
    private void addToCart() {

        // On success the response's reservation identifier is stored on the item. For an activity,
        // the ReservationDetails step queued after booking fetches by that id.
        LegendAddToCart request = new LegendAddToCart(Config.getInstance().getLegendBaseUrl(), this.cart.getId(), bookableItemType, new MFRpcRequest.Listener<LegendAddToCart>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendAddToCart response) {
                LegendActivityScheduleDetails.this.tasks.remove(PendingTask.AddToCart);

                LegendActivityScheduleDetails.this.scheduleItem.setReservationId(response.reservationIdentifier);

                updateCart();


                // Only a plain add-to-cart shows the centred toast; a direct booking continues
                // silently to ConfirmOrder.
                if(LegendActivityScheduleDetails.this.bookContext == LegendBookContext.ADD_TO_CART) {
                    Toast toast = Toast.makeText(LegendActivityScheduleDetails.this, LegendActivityScheduleDetails.this.getString(R.string.legend_add_to_cart_success_message), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                KinesisEventLog cartIteAddedLog = getEventLoggerForRequest((LegendBaseRequest) request);
                if(LegendActivityScheduleDetails.this.bookableItemType == BookableItemType.CLASS)
                    cartIteAddedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ADD_CLASS_TO_CART_SUCCESS.getValue());
                else
                    cartIteAddedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ADD_ACTIVITY_TO_CART_SUCCESS.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {
                    cartIteAddedLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());
                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, cartIteAddedLog);
                }
                cartIteAddedLog.addHeaderParam("cartId", LegendActivityScheduleDetails.this.cart.getId());

                cartIteAddedLog.addHeaderParam("cartItemId", response.id);
                cartIteAddedLog.save();

                LegendActivityScheduleDetails.this.triggerPendingTasks();
                // Flags the bookings list for reloading, since the cart now holds a new
                // reservation.
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);
                KinesisEventLog cartIteAddedLog = getEventLoggerForRequest((LegendBaseRequest) request);
                if(LegendActivityScheduleDetails.this.bookableItemType == BookableItemType.CLASS)
                    cartIteAddedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ADD_CLASS_TO_CART_FAILURE.getValue());
                else
                    cartIteAddedLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ADD_ACTIVITY_TO_CART_FAILURE.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {
                    cartIteAddedLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());
                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, cartIteAddedLog);
                }
                cartIteAddedLog.setApiError(error);
                cartIteAddedLog.addHeaderParam("cartId", LegendActivityScheduleDetails.this.cart.getId());
                cartIteAddedLog.save();
                cartIteAddedLog.submit();
            }
        });
        // Example payload for an activity: slot S with chosen facility F gives
        // {"identifier":"S","facility":[{"identifier":"F"}]}. With no choice, the first available
        // facility is used; with no facilities at all, the facility key is left out.
        if(bookableItemType == BookableItemType.CLASS) {

            request.addParam("identifier",
                    this.scheduleItem.getId());
        } else {
            boolean isDirectBooking = false;

            JSONObject slotJSON = new JSONObject();
            try {
                slotJSON.put("identifier",this.scheduleItem.getSlot().getId());

                JSONObject facilityJSON = new JSONObject();
                if(this.scheduleItem.getSelectedFacility() != null) {
                    facilityJSON.put("identifier", this.scheduleItem.getSelectedFacility().getIdentifier());
                    isDirectBooking = true;
                } else {
                    if(this.scheduleItem.getAvailableFacilities().size() > 0)
                    {
                        facilityJSON.put("identifier", ((LegendFacility) this.scheduleItem.getAvailableFacilities().get(0)).getIdentifier());
                        isDirectBooking = true;
                    }
                }
                if(isDirectBooking == true) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(facilityJSON);
                    slotJSON.put("facility", jsonArray);
                }

                request.addParam("slot",
                        slotJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The item type and provider id must be set before fire, because the request is sent with
        // them.
        request.bookableItemType = bookableItemType;
        request.providerId = this.getModule().getProviderIdAsString();

        request.fire();
    }
    /**
     * Reserves a free class directly with order status "Active", sending the item's id field as
     * the slot id. On success a success popup appears and the queue moves on to GetSession.
     */
    private void callReservationApi() {
        String slotId = this.scheduleItem.id;

        LegendReservationRequest request = new LegendReservationRequest(Config.getInstance().getLegendBaseUrl(), slotId, new MFRpcRequest.Listener<LegendReservationRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendReservationRequest response) {
                LegendActivityScheduleDetails.this.tasks.remove(PendingTask.ReserveItem);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_RESERVE_ITEM_SUCCESS.getValue());
                orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.scheduleItem.id);

                orderPlaceLog.addHeaderParam("reservationId", response.reservationId);

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                LegendActivityScheduleDetails.this.showSuccessWithOptionsPopUp(R.string.legend_place_order_success_title,R.string.legend_place_order_success_message);
                orderPlaceLog.save();
                orderPlaceLog.submit();
                LegendActivityScheduleDetails.this.triggerPendingTasks();
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_RESERVE_ITEM_FAILURE.getValue());
                orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.scheduleItem.getId());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                orderPlaceLog.setApiError(error);
                orderPlaceLog.save();
                orderPlaceLog.submit();
            }
        });

        request.addParam("orderStatus","Active");
        request.providerId = this.getModule().getProviderIdAsString();

        request.fire();
    }

    /**
     * Confirms the cart created earlier with order status "Active". On success the ConfirmOrder
     * task is removed, a success popup appears, the queue continues to the refresh step, and the
     * cart is reloaded.
     */
    private void confirmOrder() {
        ConfirmOrderApi request = new ConfirmOrderApi(Config.getInstance().getLegendBaseUrl(), this.cart.getId(), new MFRpcRequest.Listener<ConfirmOrderApi>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, ConfirmOrderApi response) {

                LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.ConfirmOrder);


                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);

                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CONFIRM_SUCCESS.getValue());
                orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.cart.getId());
                orderPlaceLog.addHeaderParam("cartItemsCount",LegendActivityScheduleDetails.this.cart.getItems().size());
                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                LegendActivityScheduleDetails.this.showSuccessWithOptionsPopUp(R.string.legend_place_order_success_title,R.string.legend_place_order_success_message);
                orderPlaceLog.save();
                orderPlaceLog.submit();
                LegendActivityScheduleDetails.this.triggerPendingTasks();
                LegendActivityScheduleDetails.this.updateCart();
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CONFIRM_FAILURE.getValue());
                orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.cart.getId());
                orderPlaceLog.addHeaderParam("cartItemsCount",LegendActivityScheduleDetails.this.cart.getItems().size());
                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                orderPlaceLog.setApiError(error);
                orderPlaceLog.save();
                orderPlaceLog.submit();
            }

        });
        request.addParam("orderStatus","Active");

        request.providerId = this.getModule().getProviderIdAsString();

        request.fire();
    }

    /**
     * Adds the item to its waiting list by item id. On success the queue moves on to GetSession,
     * the menu is rebuilt and a success popup appears.
     */
    private void addToWaitingList() {
        AddToWaitingList request = new AddToWaitingList(Config.getInstance().getLegendBaseUrl(), this.scheduleItem.getId(), new MFRpcRequest.Listener<AddToWaitingList>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, AddToWaitingList response) {
                LegendActivityScheduleDetails.this.tasks.remove(PendingTask.AddToWaitingList);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ADD_TO_WAITLIST_SUCCESS.getValue());


                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());
                    orderPlaceLog.addHeaderParam("bookingId", response.id);
                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                orderPlaceLog.save();

                LegendActivityScheduleDetails.this.triggerPendingTasks();
                invalidateOptionsMenu();
               LegendActivityScheduleDetails.this.showSuccessWithOptionsPopUp(R.string.legend_add_to_waitlist_success_title,R.string.legend_add_to_waitlist_success_message);
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ADD_TO_WAITLIST_FAILURE.getValue());


                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                orderPlaceLog.setApiError(error);
                orderPlaceLog.save();
                orderPlaceLog.submit();
            }
        });
        request.providerId = this.getModule().getProviderIdAsString();

        request.fire();
    }

    /**
     * Cancels by reservation id with status "Cancelled". For an activity, the success dialog
     * closes the screen on OK, so the queued GetSession is never run. For a class, the queue
     * continues to GetSession and the cart is reloaded.
     */
    private void cancelSession() {



        LegendCancelOrderRequest request = new LegendCancelOrderRequest(Config.getInstance().getLegendBaseUrl(), this.scheduleItem.getReservationId(), new MFRpcRequest.Listener<LegendCancelOrderRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendCancelOrderRequest response) {

                LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.Cancel);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CANCEL_SUCCESS.getValue());


                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("bookingId", LegendActivityScheduleDetails.this.scheduleItem.getReservationId());
                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                orderPlaceLog.save();

                if (LegendActivityScheduleDetails.this.bookableItemType == BookableItemType.ACTIVITY) {
                    new AlertDialog.Builder(LegendActivityScheduleDetails.this)
                            .setTitle(R.string.legend_cancel_order_success_title)
                            .setMessage(R.string.legend_cancel_order_success_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    LegendActivityScheduleDetails.this.finish();
                                }
                            })
                            .show();
                } else {

                    LegendActivityScheduleDetails.this.showDialog(getString(R.string.legend_cancel_order_success_title), getString(R.string.legend_cancel_order_success_message));
                    LegendActivityScheduleDetails.this.triggerPendingTasks();
                    LegendActivityScheduleDetails.this.updateCart();
                }
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);
                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ORDER_CANCEL_FAILURE.getValue());


                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("bookingId", LegendActivityScheduleDetails.this.scheduleItem.getReservationId());
                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                }
                orderPlaceLog.setApiError(error);
                orderPlaceLog.save();
                orderPlaceLog.submit();
            }
        });
        request.addParam("reservationStatus","Cancelled");


        request.providerId = this.getModule().getProviderIdAsString();

        request.fire();
    }

    /**
     * Drops whatever was queued and fetches the item again. GetSession is the only step
     * triggerPendingTasks runs without a credential, so this refresh goes ahead even after the
     * credential is gone.
     */
    private  void userRemovedForcefully()
    {
        this.tasks.clear();

        this.tasks.add(PendingTask.GetSession);
        this.triggerPendingTasks();
        invalidateOptionsMenu();
    }

    /**
     * Uses the same getShareUrl path as sharing, with the "add_to_calendar" action. Activities
     * always use the slot deep link here, even when the item has no slot.
     */
    public void didClickOnAddToCalender(View view){

        if(bookableItemType == BookableItemType.CLASS) {
            this.getShareUrl("add_to_calendar", "/legend/createDeepLink");

        } else {
                this.getShareUrl("add_to_calendar", "/legend/createActivitySlotDeepLink");
        }

        }

    /**
     * Fetches an activity slot by the item's slot id, or by the intent id when no item is loaded
     * or the item has no slot.
     */
    private void getActivityItem() {

        String itemId = null;
        if(this.scheduleItem != null && this.scheduleItem.getSlot() != null)
            itemId = this.scheduleItem.getSlot().getId();
        else
            itemId = this.itemId;
        LegendActivityDetailApi request = new LegendActivityDetailApi(Config.getInstance().getLegendBaseUrl(), itemId, new MFRpcRequest.Listener<LegendScheduleItem>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendScheduleItem response) {

              LegendActivityScheduleDetails.this.didUpdateSession = true;

                // The response replaces the whole item, so state held only on the old object, such
                // as a facility selection, is not carried over.
                LegendActivityScheduleDetails.this.scheduleItem = response;
                LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.GetSession);
                if (LegendActivityScheduleDetails.this.scheduleItem != null) {
                    LegendActivityScheduleDetails.this.updateView();
                }

                LegendActivityScheduleDetails.this.hideProgressWheel(true);

                LegendActivityScheduleDetails.this.logClassDetailOpen(request);
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                // Marked as updated even on failure, so the price drops the "updating" suffix on
                // the next render.
                LegendActivityScheduleDetails.this.didUpdateSession = true;
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                // If nothing has loaded yet, a full-screen flash message with a retry button is
                // shown; with an item already on screen, a dialog is used instead.
                if(LegendActivityScheduleDetails.this.scheduleItem == null) {
                    LegendActivityScheduleDetails.this.showErrorMessage(error.getTitle(), error.getDescription(), true);
                } else {
                    LegendActivityScheduleDetails.this.showErrorDialog(error);
                }

                KinesisEventLog eventDetailError = getEventLoggerForRequest((LegendBaseRequest) request);
                eventDetailError.setApiError(error);

                if(bookableItemType == BookableItemType.ACTIVITY)
                    eventDetailError.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_ACTIVITY_SLOT_ITEM_FAILURE.getValue());
                else
                    eventDetailError.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM__ERROR.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null)
                {
                    eventDetailError.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, eventDetailError);

                }
                else
                {
                    eventDetailError.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );

                }
                eventDetailError.save();
                eventDetailError.submit();
            }
        });
        request.providerId = this.getModule().getProviderIdAsString();
        request.fire();
        this.showProgressWheel();
    }

    /**
     * Class counterpart of getActivityItem. It fetches by the loaded item's id, or by the intent
     * id when no item is known, and its callbacks behave the same way.
     */
    private void getScheduleItem()
    {

        String itemId = null;
        if(this.scheduleItem != null)
            itemId = this.scheduleItem.getId();
        else
            itemId = this.itemId;
       LegendGetSingleItem request =  new LegendGetSingleItem(Config.getInstance().getLegendBaseUrl(), itemId, new MFRpcRequest.Listener<LegendScheduleItem>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendScheduleItem response) {

                LegendActivityScheduleDetails.this.didUpdateSession = true;

                LegendActivityScheduleDetails.this.scheduleItem = response;
                LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.GetSession);
                if (LegendActivityScheduleDetails.this.scheduleItem != null) {
                    LegendActivityScheduleDetails.this.updateView();
                }

                LegendActivityScheduleDetails.this.hideProgressWheel(true);

                LegendActivityScheduleDetails.this.logClassDetailOpen(request);
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.didUpdateSession = true;
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                if(LegendActivityScheduleDetails.this.scheduleItem == null) {
                    LegendActivityScheduleDetails.this.showErrorMessage(error.getTitle(), error.getDescription(), true);
                } else {
                    LegendActivityScheduleDetails.this.showErrorDialog(error);
                }

                KinesisEventLog eventDetailError = getEventLoggerForRequest((LegendBaseRequest) request);
                eventDetailError.setApiError(error);
                eventDetailError.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_GET_ITEM__ERROR.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null)
                {
                    eventDetailError.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, eventDetailError);

                }
                else
                {
                    eventDetailError.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );

                }
                eventDetailError.save();
                eventDetailError.submit();
            }
        });
        request.providerId = this.getModule().getProviderIdAsString();

        request.fire();
        this.showProgressWheel();
    }


    /**
     * Home closes the screen and the login item starts login. The superclass still receives every
     * selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.login:
                this.callLogin();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.legend_login_menu, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        updateMenuColor(menu);

        return true;
    }

    /**
     * Wires the listeners once, from onCreate. The two action buttons share
     * didClickOnMainActionButton, and the tag on each button decides what it does.
     */
    private void addEvents() {
        Button actionBtn = (Button) findViewById(R.id.action_button_1);

        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnMainActionButton(view);
            }
        });
        Button actionBtn2 = (Button) findViewById(R.id.action_button_2);
        actionBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnMainActionButton(view);
            }
        });
        Button shareButton = (Button) findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnShareButton(null);
            }
        });
        shareButton.setAlpha(1.0f);
        shareButton.setClickable(true);

        Button addCalenderButton = (Button) findViewById(R.id.add_to_calendar_button);
        addCalenderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnAddToCalender(null);
            }
        });

        Button favouritesButton = (Button) findViewById(R.id.favourites_button);
        // Favourites is disabled when the module has no filters, because didClickOnFavorite builds
        // the saved record's filters from them.
        if (this.getLegendModule().getFavouriteFilters() == null || this.getLegendModule().getFavouriteFilters().isEmpty()) {
            favouritesButton.setEnabled(false);
        } else {
            favouritesButton.setEnabled(true);
        }
        favouritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnFavorite();
            }
        });

       Button pickAnotherSlotButton = (Button) findViewById(R.id.pick_another_slot);
        pickAnotherSlotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnPickAnotherSlot();
            }
        });

        ViewGroup facSelector = (ViewGroup) findViewById(R.id.facility_selector);
        facSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LegendActivityScheduleDetails.this.didClickOnFacSelector();
            }
        });

    }
    /**
     * Removes any fragment tagged "dialog" and adds the transaction to the back stack, then shows
     * the facility picker with the item's available facilities.
     */
    private void didClickOnFacSelector() {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);



        LegendFacilityPickerDialog dialogFragment =
                LegendFacilityPickerDialog.newInstance(this.scheduleItem.getAvailableFacilities());

        dialogFragment.show(ft, "LegendFacilityPickerDialog");

    }

    /**
     * Receives the picker's choice. An identifier equal to "0", in any case, clears the selection,
     * so addToCart falls back to the first available facility; any other choice is stored on the
     * item. The label shows the chosen name either way.
     */
    public void didSelectFacility(LegendFacility legendFacility) {
        ((TextView) findViewById(R.id.selected_facility)).setText(legendFacility.getName());
        if (legendFacility.getIdentifier().equalsIgnoreCase("0") == false) {
            this.scheduleItem.setSelectedFacility(legendFacility);
        } else {
            this.scheduleItem.setSelectedFacility(null);
        }
    }

    /**
     * Opens the slot picker with this item and the module parcelled and fromDetail set. Its result
     * comes back to onActivityResult under REQUEST_SLOT.
     */
    private void didClickOnPickAnotherSlot() {

            LegendScheduleItem scheduleItem = this.scheduleItem;
            Intent intent = new Intent(LegendActivityScheduleDetails.this, LegendSlotPickerActivity.class);

            intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, scheduleItem));
            intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, this.getModule()));
            intent.putExtra("fromDetail", true);


            startActivityForResult(intent, REQUEST_SLOT);

    }
    /**
     * Shows the inline flash message. With canRetry, its button hides the message and calls
     * updateView, which fetches again only when an intent id is known.
     */
    private void showErrorMessage(String title, String description, boolean canRetry) {
        this.flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        if(title != null) {
            flashMessage.setTitleText(title);
        }

        if(description != null) {
            flashMessage.setSubTitleText(description);
        }

        if(canRetry) {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {

                    LegendActivityScheduleDetails.this.flashMessage.hide(true);
                    LegendActivityScheduleDetails.this.updateView();
                }
            });
        } else {
            this.flashMessage.hideButton();
        }
        this.flashMessage.present();
    }

    /**
     * Removes the waiting-list entry using both the item id and the reservation id. On success the
     * queue moves on to GetSession and a success dialog appears; the log records the URL, duration
     * and HTTP 200 explicitly.
     */
    private void removeFromWaitList() {
        LegendRemoveFromWaitListRequest request = new LegendRemoveFromWaitListRequest(Config.getInstance().getLegendBaseUrl(), this.scheduleItem.getId(),this.scheduleItem.getReservationId() ,new MFRpcRequest.Listener<LegendRemoveFromWaitListRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendRemoveFromWaitListRequest response) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
               LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.RemoveFromWaitList);

               LegendActivityScheduleDetails.this.triggerPendingTasks();
                MFBus.getInstance().setNeedToUpdateLegendBookingsList(true);

                LegendActivityScheduleDetails.this.showDialog(getString(R.string.legend_remove_from_waitlist_success_title),getString(R.string.legend_remove_from_waitlist_success_message));
               KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
               orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_REMOVE_FROM_WAITLIST_SUCCESS.getValue());


               if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                   orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                   addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
               } else {
                   orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );
               }

                orderPlaceLog.addHeaderParam("bookingId",LegendActivityScheduleDetails.this.scheduleItem.getReservationId());

                orderPlaceLog.addApiParam("url",request.getUrl());
                orderPlaceLog.addApiParam("duration",request.getExecutionTime());
                orderPlaceLog.addApiParam("url",request.getUrl());
                orderPlaceLog.addApiParam("success",true);
                orderPlaceLog.addApiParam("httpStatus",200);

               orderPlaceLog.save();
               orderPlaceLog.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {

                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_REMOVE_FROM_WAITLIST_FAILURE.getValue());


                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                } else {
                    orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );
                }

                orderPlaceLog.addHeaderParam("bookingId",LegendActivityScheduleDetails.this.scheduleItem.getReservationId());


                orderPlaceLog.setApiError(error);
                orderPlaceLog.save();
                orderPlaceLog.submit();

            }
        });

        request.providerId = this.getModule().getProviderIdAsString();
        request.fire();
        this.showProgressWheel();
    }


    /**
     * Loads a reservation by the item's reservation id, or by the intent id when no item was
     * passed. Its success does not advance the queue, so it is only ever queued as a final step.
     */
    private void getReservationDetails() {
        String reservationID = null;

        if(this.scheduleItem != null)
            reservationID = this.scheduleItem.getReservationId();
        else
            reservationID = this.itemId;

        LegendGetReservationItemRequest request = new LegendGetReservationItemRequest(Config.getInstance().getLegendBaseUrl(), reservationID, new MFRpcRequest.Listener<LegendGetReservationItemRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendGetReservationItemRequest response) {
            LegendActivityScheduleDetails.this.tasks.remove(PendingTask.ReservationDetails);

                // The current item's slot is copied onto the response item before it replaces
                // scheduleItem, so slot-based actions such as sharing and calendar links still
                // find a slot.
                if(LegendActivityScheduleDetails.this.scheduleItem != null) {
                    response.scheduleItem.setSlot(LegendActivityScheduleDetails.this.scheduleItem.getSlot());
                }
                LegendActivityScheduleDetails.this.scheduleItem = response.scheduleItem;




                LegendActivityScheduleDetails.this.didUpdateSession = true;

                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                LegendActivityScheduleDetails.this.updateView();

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_GET_RESERVATION_DETAILS_SUCCESS.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                } else {
                    orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );
                }

                orderPlaceLog.addApiParam("duration",request.getExecutionTime());
                orderPlaceLog.addApiParam("url",request.getUrl());
                orderPlaceLog.addApiParam("success",true);
                orderPlaceLog.addApiParam("httpStatus",200);
                orderPlaceLog.save();
                orderPlaceLog.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                // Error code 1008 closes the screen at once, without hiding the wheel, showing an
                // error or logging.
                if (1008 == error.getCode()) {
                    LegendActivityScheduleDetails.this.finish();
                    return;
                }
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if(error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.setApiError(error);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_GET_RESERVATION_DETAILS_FAILURE.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                } else {
                    orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );
                }
                LegendActivityScheduleDetails.this.didUpdateSession = true;

                orderPlaceLog.save();
                orderPlaceLog.submit();
            }
        });
        request.providerId = this.getModule().getProviderIdAsString();
        request.fire();
        this.showProgressWheel();
    }
    /**
     * Shows the cancellation confirmation. If the item has no cached cancel message, the
     * reservation's user message is fetched and cached first. This method never removes
     * GetCancelMessage; only the dialog's Yes button does.
     */
    private void getCancellationMessage() {
        if (this.scheduleItem.getCancelMessage() != null) {
            this.hideProgressWheel(true);
            this.showCancelMessage();
            return;
        }
        LegendGetReservationItemRequest request = new LegendGetReservationItemRequest(Config.getInstance().getLegendBaseUrl(), this.scheduleItem.getReservationId(), new MFRpcRequest.Listener<LegendGetReservationItemRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendGetReservationItemRequest response) {
                LegendActivityScheduleDetails.this.scheduleItem.setCancelMessage(response.userMessage);
                LegendActivityScheduleDetails.this.showCancelMessage();
                LegendActivityScheduleDetails.this.hideProgressWheel(true);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_CANCELLATION_USER_MESSAGE_SUCCESS.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                } else {
                    orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );
                }

                orderPlaceLog.addApiParam("duration",request.getExecutionTime());
                orderPlaceLog.addApiParam("url",request.getUrl());
                orderPlaceLog.addApiParam("success",true);
                orderPlaceLog.addApiParam("httpStatus",200);
                orderPlaceLog.save();
                orderPlaceLog.submit();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                LegendActivityScheduleDetails.this.hideProgressWheel(true);
                if (error.getCode() == 1013 && !LegendActivityScheduleDetails.this.hasLegendCredential()) {
                    LegendActivityScheduleDetails.this.userRemovedForcefully();
                }
                LegendActivityScheduleDetails.this.showErrorDialog(error);

                KinesisEventLog orderPlaceLog = getEventLoggerForRequest((LegendBaseRequest) request);
                orderPlaceLog.setApiError(error);
                orderPlaceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.LEGEND_CANCELLATION_USER_MESSAGE_FAILURE.getValue());

                if(LegendActivityScheduleDetails.this.scheduleItem != null && LegendActivityScheduleDetails.this.scheduleItem.getId() != null) {

                    orderPlaceLog.addHeaderParam("sourceId", LegendActivityScheduleDetails.this.scheduleItem.getId());

                    addDetail(LegendActivityScheduleDetails.this.scheduleItem, request, orderPlaceLog);
                } else {
                    orderPlaceLog.addHeaderParam("sourceId",LegendActivityScheduleDetails.this.itemId );
                }

                orderPlaceLog.save();
                orderPlaceLog.submit();
            }
        });
        request.providerId = this.getModule().getProviderIdAsString();
        request.fire();
        this.showProgressWheel();
    }

    /**
     * A non-empty cancel message is inserted into the "with implication" template, with its
     * matching title; otherwise the generic question is asked. Yes removes GetCancelMessage and
     * runs Cancel, while No leaves the queue waiting until the next action clears it.
     */
    private void showCancelMessage() {
        String message = getString(R.string.legend_cancel_msg_areyousure);
        String title = getString(R.string.legend_cancel_title_with_no_implication);
        if (this.scheduleItem.getCancelMessage() != null && this.scheduleItem.getCancelMessage().length() > 0) {
            message = String.format(getString(R.string.legend_cancel_msg_with_implication),this.scheduleItem.getCancelMessage());
            title = getString(R.string.legend_cancel_title_with_implication);
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.legend_cancel_button_areyousure_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LegendActivityScheduleDetails.this.tasks.remove(LegendActivityScheduleDetails.PendingTask.GetCancelMessage);
                        LegendActivityScheduleDetails.this.triggerPendingTasks();
                    }
                })
                .setNegativeButton(R.string.legend_cancel_button_areyousure_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    protected void refreshClass() {

    }



    private void doPayment()
    {

    }
}
