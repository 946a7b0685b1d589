/*
 * Shared base for the Legend module's screens: it reads the module's basket setting, fetches the
 * cart count about a second after creation, and redraws the options menu with either a cart badge
 * or a login item, depending on whether a user is stored for the module's provider id. Login
 * results come back through onActivityResult, which refreshes the cart and registers the user
 * account. The cart, share and calendar paths build a KinesisEventLog with getEventLogger, add
 * auth headers from the request and, when scheduleItem is set, class details from addDetail. The
 * protected scheduleItem field is shared by the share, calendar and popup methods, so a subclass
 * must assign it before calling them.
 */
package com.albelix.legend;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.config.Config;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.GetShareUrl;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCartCountRequest;
import com.albelix.legend.modal.LegendItemStatus;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.splash.ModuleInfoRequest;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.DateUtils;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.SourceInfo;

import de.appsonair.android.utils.YesCancelDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LegendBaseActivity extends BaseActivity {

    public static final int RC_AUTH = 9001;
    /**
     * Last count stored by a successful cart request; updateCartIcon shows it on the badge only
     * when it is above zero.
     */
    public int cartCount = 0;
    /**
     * While true, a successful cart refresh still stores the count but skips
     * invalidateOptionsMenu, so the badge only changes the next time the menu is prepared.
     */
    public boolean isSearching = false;
    /**
     * Copied from the module's basket flag in onCreate; while false, updateCart returns at once
     * and updateCartIcon hides the cart item.
     */
    protected boolean showCartMenu = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no module, showCartMenu keeps its false default and the delayed cart refresh does
        // nothing.
        if(getLegendModule() != null){
            showCartMenu = getLegendModule().getShowBasket();
        }

        // The Handler is bound to the calling thread's looper, here the main thread, so updateCart
        // runs on it about 1000 ms later, after showCartMenu has been set above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCart();
            }
        }, 1000);
        // May log out a stored user and start a forced login, so it runs at the end of onCreate,
        // after the basket flag is read.
        checkLegendOldLoginMigration();
    }

    public void callLogin(){
        // Non-forced login; the overload below passes forceLogin through, and
        // checkLegendOldLoginMigration uses it with true.
        LegendLoginActivity.call(this, getLegendModule(),getSourceInfo(), false);
    }

    public void callLogin(boolean forceLogin){
        LegendLoginActivity.call(this, getLegendModule(),getSourceInfo(), forceLogin);
    }

    /**
     * Hook run after a login result; a subclass that overrides it without calling super loses the
     * cart refresh and the account sync.
     */
    public void loginDidCompleted(AppUser user){
        updateCart();
        syncUserId();
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    public void loginDidFailed(){

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // result code 5: login completed
        if(resultCode == 5){
            // Redraws the menu so updateCartIcon swaps the login item for the cart item now that a
            // user is stored.
            this.invalidateOptionsMenu();
            loginDidCompleted(getLegendUser());
        }
    }

    protected LegendModule getLegendModule(){
        // Casts the generic module, so a module that is not a LegendModule throws
        // ClassCastException here.
        return (LegendModule)getModule();
    }

    public KinesisEventLog getEventLoggerForRequest(LegendBaseRequest request) {
        // Starts from the common logger and adds the request's auth type and, when known, its
        // token expiry.
        KinesisEventLog eventLogger =  getEventLogger();
        if(request != null){
            eventLogger.addHeaderParam("authType",request.authType);
            if(request.tokenExpireTime != null){
                // tokenExpireTime is read as seconds and scaled to milliseconds for Date, e.g.
                // 3600 becomes 3,600,000 ms before formatting as ISO 8601.
                eventLogger.addHeaderParam("tokenExpiry", DateUtils.getISO8601StringFromDate(new Date(request.tokenExpireTime * 1000)));
            }
        }
        return eventLogger;
    }

    @Override
    public KinesisEventLog getEventLogger(){
        // A new logger is built on each call, so headers added by one caller never leak into
        // another event.
        KinesisEventLog eventLogger = new KinesisEventLog();
        eventLogger.setModule(getModule());
        eventLogger.addHeaderParam("externalIdentityProvider", getModule().getProviderIdAsString());
        eventLogger.setSourceInfo(getSourceInfo());
        AppUser user = getLegendUser();
        if(user != null) {
            // The external identity id is written only when a user is stored for this provider.
            eventLogger.addHeaderParam("externalIdentityId",user.getMemberId());
        }
        // The filter defaults to an empty JSON object and is replaced only when the module's
        // filters parse; on JSONException the empty object stays.
        eventLogger.addBodyParam("filter", new JSONObject());
        LegendModule legendModule = (LegendModule) getModule();
        if(legendModule != null && legendModule.getFilters() != null){
            try {
                JSONObject params = new JSONObject(((LegendModule)getModule()).getFilters());
                eventLogger.addBodyParam("filter",params);
            } catch (JSONException e) {

            }
        }

        return eventLogger;
    }

    /**
     * Adds the schedule item's fields to the body and, when a request is given, its duration and
     * url as API params; any later addApiParam with the same key, as in the cart error path, comes
     * after these.
     */
    public void addDetail(LegendScheduleItem scheduleItem, MFRpcRequest request, KinesisEventLog eventLogger) {

        eventLogger.addBodyParam("ActivityID", scheduleItem.getId());
        eventLogger.addBodyParam("ActivityName", scheduleItem.getTitle());
        if (scheduleItem.getSite() != null) {
            eventLogger.addBodyParam("ClubID", scheduleItem.getSite().getId());
            eventLogger.addBodyParam("ClubName", scheduleItem.getSite().getName());
        } else {
            // Without a site, the club keys are written with null values instead of being left
            // out.
            eventLogger.addBodyParam("ClubID", null);
            eventLogger.addBodyParam("ClubName", null);
        }

        if (scheduleItem.getStartTime() != null) {
            eventLogger.addBodyParam("StartTimeUTC", DateUtils.getISO8601StringFromDate(scheduleItem.getStartTime()));
        }
        eventLogger.addBodyParam("Capacity", scheduleItem.getMaximumAttendeeCapacity());
        // Bookings are derived as capacity minus remaining places, e.g. capacity 20 with 5
        // remaining logs 15.
        eventLogger.addBodyParam("NumberOfBookings", scheduleItem.getMaximumAttendeeCapacity() - scheduleItem.getRemainingAttendeeCapacity());
        eventLogger.addBodyParam("NumberOnWaitingList", scheduleItem.waitListPos);
        eventLogger.addBodyParam("NumberOfReservations", scheduleItem.maximumWaitingListCapacity);
        eventLogger.addBodyParam("WaitingListEnabled", scheduleItem.showAddToWaitingList);
        // Any status other than the five checked below stays logged as "Unknown".
        String userBook = "Unknown";
        if (scheduleItem.getBookingStatus() == LegendItemStatus.BOOKED) {
            userBook = "Booked";

        } else if (scheduleItem.getBookingStatus() == LegendItemStatus.RESERVED) {
            userBook = "Reserved";

        } else if (scheduleItem.getBookingStatus() == LegendItemStatus.ON_WAITING) {
            userBook = "WaitingList";

        } else if (scheduleItem.getBookingStatus() == LegendItemStatus.UNBOOKED) {
            userBook = "None";

        } else if (scheduleItem.getBookingStatus() == LegendItemStatus.CANCELLED) {
            userBook = "Cancelled";
        }
        eventLogger.addBodyParam("UserBookingStatus", userBook);


        if (scheduleItem.getReservationId() != null) {
            eventLogger.addBodyParam("bookingId", scheduleItem.getReservationId());
        } else {
            eventLogger.addBodyParam("bookingId", null);
        }

        // With a request, success is fixed to true and status to 200; the calendar and share
        // events pass null and get no API params.
        if (request != null) {
            eventLogger.addApiParam("duration", request.executionTime);
            eventLogger.addApiParam("url", request.getUrl());
            eventLogger.addApiParam("success", true);
            eventLogger.addApiParam("httpStatus", 200);
        }

        eventLogger.addBodyParam("Price", scheduleItem.getPrice());
    }

    /**
     * Refetches the module by its id; on either outcome it starts login and hides the progress
     * wheel, and with a null id nothing runs and no wheel is shown.
     */
    public void updateModuleSettings(){
        Long moduleId = getLegendModule().getId();

        if(moduleId != null){
            ModuleInfoRequest tokenRequest = new ModuleInfoRequest(new MFRpcRequest.Listener<Module>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, Module response) {
                    // Replaces the inherited module field, so later getLegendModule calls see the
                    // refreshed settings.
                    LegendBaseActivity.this.module = response;
                    callLogin();
                    hideProgressWheel(false);
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    callLogin();
                    hideProgressWheel(false);
                }
            },moduleId);

            // The wheel is shown before firing so the hide calls in both callbacks always pair
            // with it.
            showProgressWheel();
            tokenRequest.fire();
        }
    }



    public void loadCart()
    {
        // updateCommonExtras passes the shared extras so the cart screen opens on the same module;
        // request code 32 comes back to onActivityResult, which here only checks the result code.
        Intent intent = new Intent(this,LegendCartListActivity.class);
        updateCommonExtras(intent);
        startActivityForResult(intent, 32);
    }

    public void openPaymentView()
    {
        // Same launch pattern as loadCart, with request code 22.
        Intent intent = new Intent(this,LegendPaymentActivity.class);
        updateCommonExtras(intent);
        startActivityForResult(intent, 22);
    }

    /**
     * Fetches the cart count from the Legend base URL and logs the outcome; nothing is sent while
     * the basket is disabled.
     */
    public void updateCart(){
        if(showCartMenu == false){
            return;
        }
        LegendCartCountRequest cartCountRequest = new LegendCartCountRequest(Config.getInstance().getLegendBaseUrl(),new MFRpcRequest.Listener<MFRpcRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, MFRpcRequest response) {
                // The listener hands back the request object itself, so the count and cart id are
                // read from its fields after the cast.
                LegendCartCountRequest newRequest = (LegendCartCountRequest)response;
                cartCount = newRequest.count;
                if(!isSearching) {
                    invalidateOptionsMenu();
                }
                // The request is cast to LegendBaseRequest so its auth type and token expiry go
                // into the event headers.
                KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CART_COUNT_SUCCESS.getValue());
                // Class details are attached only when a schedule item with an id is set;
                // otherwise sourceId is written as null.
                if(scheduleItem != null && scheduleItem.getId() != null){
                    eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
                    addDetail(scheduleItem,request, eventLogger);
                } else {
                    eventLogger.addHeaderParam("sourceId", null);
                }
                eventLogger.addBodyParam("cartCount",newRequest.count);
                eventLogger.addBodyParam("cartId",newRequest.id);
                // The success path only saves the event; the error path below saves and submits.
                eventLogger.save();

            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError e) {
                // Passes true, unlike the share and module callbacks, which pass false.
                hideProgressWheel(true);
                KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CART_COUNT_FAILURE.getValue());
                eventLogger.setApiError(e);

                if(scheduleItem != null && scheduleItem.getId() != null){
                    eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
                    addDetail(scheduleItem,request, eventLogger);
                } else {
                    eventLogger.addHeaderParam("sourceId", null);
                }

                // Set after addDetail, so these duration and url values are the ones that remain
                // on the error event.
                eventLogger.addApiParam("duration", request.getExecutionTime());
                eventLogger.addApiParam("url", request.getUrl());

                eventLogger.save();
                eventLogger.submit();
            }
        });
        // The provider id is assigned after construction and must be set before fire.
        cartCountRequest.providerId = getModule().getProviderIdAsString();
        cartCountRequest.fire();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menu callbacks run updateCartIcon, so the first build and every
        // invalidateOptionsMenu apply the current login and cart state.
        super.onCreateOptionsMenu(menu);
        updateCartIcon(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        updateCartIcon(menu);
        return true;
    }

    /**
     * Either menu item may be missing from the menu, so each is checked for null; the cart item's
     * action view must contain the badge text and layout ids.
     */
    private void updateCartIcon(Menu menu) {
        AppUser legendUser = getLegendUser();
        MenuItem cartItem = menu.findItem(R.id.cart);
        MenuItem loginItem = menu.findItem(R.id.login);
        // A stored user hides the login item; the cart item's visibility then follows
        // showCartMenu.
        if( legendUser != null){
            if(loginItem != null){
                loginItem.setVisible(false);
            }
            if(cartItem != null ) {
                if(showCartMenu){
                    cartItem.setVisible(true);
                } else {
                    cartItem.setVisible(false);
                }
                TextView count = cartItem.getActionView().findViewById(R.id.badge_notification_1);
                // A count of zero or below clears the badge text instead of showing 0.
                if(cartCount > 0){
                    count.setText("" + cartCount);
                } else {
                    count.setText("");
                }
                FrameLayout itemLayout = cartItem.getActionView().findViewById(R.id.badge_layout1);
                // The click listener is reset on every menu prepare; tapping the badge opens the
                // cart screen.
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadCart();
                    }
                });
            }
        } else {
            if(loginItem != null){
                loginItem.setVisible(true);
            }
            if(cartItem != null ) {
                cartItem.setVisible(false);
            }
        }
    }
    /**
     * Builds the dialog from the error's title and description; a login error gets login and
     * cancel buttons, any other a single OK.
     */
    public void showErrorDialog(final MFResponseError e) {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(e.getDescription()).setTitle(e.getTitle());
            // error code 1007: login required
            if (e.getCode() == 1007) {

                builder.setPositiveButton(R.string.gs_activity_login_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callLogin();
                    }
                });

                builder.setNegativeButton(R.string.gs_activity_login_cancel, null);

            } else {
                builder.setPositiveButton(R.string.ok, null);
            }
            AlertDialog dialog = builder.create();

            dialog.show();
        }catch (WindowManager.BadTokenException er){
            er.printStackTrace();
        }catch (Exception er){
            er.printStackTrace();
        }
    }

    /**
     * Registers the stored user's member id and user name with the identity provider; only on
     * success is a login event sent, and errors are ignored.
     */
    private void syncUserId() {

        GSAddUserAccountApi request = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object response) {
                AppUser legendUser = getLegendUser();
                logSyncUser(legendUser, getModule().getIdentityProviderId(), getSourceInfo());
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {

            }
        });

        // Reads the user again here, separately from the success callback, which looks it up once
        // more when the response arrives.
        AppUser legendUser = getLegendUser();
        request.addParam("externalId", legendUser.getMemberId());
        request.addParam("providerId", getModule().getIdentityProviderId());
        request.addParam("sourceType", getSourceInfo().getSourceType());
        request.addParam("username",legendUser.getUserName());

        request.fire();
    }

    /**
     * Sends a login log with no listener; a null provider id falls back to the module's, and only
     * ids above zero are added.
     */
    protected void logSyncUser(AppUser appUser, Integer providerId, SourceInfo sourceInfo) {

        if (providerId == null && getModule() != null) {
            providerId = getModule().getIdentityProviderId();
        }

        LogGsLoginApi loginApi = new LogGsLoginApi(null);
        if (appUser != null) {
            loginApi.addParam("externalId", appUser.getMemberId());
        }

        if (providerId != null && providerId > 0) {
            loginApi.addParam("providerId", providerId);
        }

        loginApi.addParam("username",appUser.getUserName());

        loginApi.addParam("sourceType", sourceInfo.getSourceType());
        loginApi.fire();
    }

    /**
     * These two values are stored as the request tag in getShareUrl and matched again in its
     * callbacks to choose what to do with the link.
     */
    public static final String GET_SHARE_URL_CONTEXT_SHARE = "share";
    public static final String GET_SHARE_URL_CONTEXT_ADD_TO_CALENDAR = "add_to_calendar";

    /**
     * Item the share, calendar and popup paths work on; set by subclasses.
     */
    protected LegendScheduleItem scheduleItem;

    /**
     * Asks the server for a deep link to the current schedule item and, when it returns, either
     * opens the share chooser or adds a calendar event.
     */
    public void getShareUrl(final String context, String apiPath) {

        showProgressWheel();
        LegendModule legendModule = (LegendModule)this.getModule();
        GetShareUrl request = new GetShareUrl(apiPath, new MFRpcRequest.Listener<DeepLinkInfo>() {

            @Override
            public void onSuccessResponse(MFRpcRequest request, DeepLinkInfo response) {
                hideProgressWheel(false);
                // The context passed in comes back as the request tag, so the same listener serves
                // both actions.
                String reqContext = (String) request.getRequestTag();

                if(reqContext.equals(GET_SHARE_URL_CONTEXT_ADD_TO_CALENDAR)){
                    addToCalendar(response);
                } else if(reqContext.equals(GET_SHARE_URL_CONTEXT_SHARE)) {
                    shareArticle(response);
                }
            }


            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError e) {
                hideProgressWheel(false);
                String reqContext = (String) request.getRequestTag();
                // For the calendar, a failed link still adds the event, only without the URL; for
                // sharing, the error dialog is shown with deep-link texts instead.
                if(reqContext.equals(GET_SHARE_URL_CONTEXT_ADD_TO_CALENDAR)){
                    addToCalendar(null);
                } else if(reqContext.equals(GET_SHARE_URL_CONTEXT_SHARE)){
                    e.setTitle(R.string.create_deep_link_failed_title);
                    e.setDescription(R.string.create_deep_link_failed_message);
                    showErrorDialog(e);
                }
            }
        });


        // Only the ids present on the item are sent; the module id is always added.
        if(scheduleItem.getId() != null){
            request.addParam("instanceId",scheduleItem.getId().toString());
        }

        if(scheduleItem.getSlot() != null){
            request.addParam("slotId",scheduleItem.getSlot().getId());
        }
        if(scheduleItem.getSite() != null){
            request.addParam("locationId",scheduleItem.getSite().getId());
        }

        if(scheduleItem.getActivity() != null){
            request.addParam("activityId",scheduleItem.getActivity().getIdentifier());
        }

        request.addParam("moduleId", legendModule.getId().toString());

        request.setRequestTag(context);
        request.fire();
    }

    /**
     * Fills the share template with the class and club names, then appends the deep link; without
     * a title or club name the text starts empty and holds only ": " and the link.
     */
    public void shareArticle(DeepLinkInfo sharUrl) {

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        String shareText = "";
        if(scheduleItem.getTitle() != null && scheduleItem.getSite() != null && scheduleItem.getSite().getName() != null){
            // quoteReplacement makes $ and backslash in names literal in replaceFirst, e.g. a
            // title "Spin $5" is inserted unchanged instead of being read as a group reference.
            shareText =  getString(R.string.gs_class_share_template).replaceFirst("#classname#",java.util.regex.Matcher.quoteReplacement(scheduleItem.getTitle())).replaceFirst("#clubname#",java.util.regex.Matcher.quoteReplacement(scheduleItem.getSite().getName()));

        }
        share.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.gs_share_title));

        if(sharUrl != null && sharUrl.getDeepLinkUrl() != null){
            shareText += ": "+sharUrl.getDeepLinkUrl();
        }

        share.putExtra(Intent.EXTRA_TEXT, shareText);
        // The chooser is started with request code 25.
        startActivityForResult(Intent.createChooser(share, getString(R.string.Share_Heading)), 25);

    }

    /**
     * Builds an insert intent for the calendar app from the schedule item; a null start time
     * throws before the intent is assigned, so nothing is launched.
     */
    private void addToCalendar(DeepLinkInfo sharUrl) {
        Intent addCalender = null;
        try {
            addCalender = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, scheduleItem.getStartTime().getTime())

                    .putExtra(CalendarContract.Events.TITLE, scheduleItem.title)

                    .putExtra(CalendarContract.Events.CUSTOM_APP_PACKAGE, getPackageName())

                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

            try {
                // Its own catch lets a missing site skip only the time zone instead of the rest of
                // the intent.
                addCalender.putExtra(CalendarContract.Events.EVENT_TIMEZONE, scheduleItem.getSite().getTimeZone());
            } catch (NullPointerException e) {
            }
            List<String> desString = new ArrayList<>();
            if (scheduleItem.getDescription() != null) {
                desString.add(scheduleItem.getDescription());
            }
            if(sharUrl != null && sharUrl.getDeepLinkUrl() != null){
                desString.add(sharUrl.getDeepLinkUrl());
            }
            // Description and link are joined with a newline, and the extra is set only when at
            // least one is present.
            if(desString.size() > 0) {
                addCalender.putExtra(CalendarContract.Events.DESCRIPTION, TextUtils.join("\n",desString));
            }

            if(scheduleItem.getDuration() != null){
                // Duration in minutes is turned into milliseconds with int arithmetic, then 60 is
                // added to the millisecond sum, e.g. 45 minutes gives an end of start plus
                // 2,700,060 ms; the duration wins over an explicit end time.
                int duration = 60 * scheduleItem.getDuration() * 1000;
                int buffer = 60;
                addCalender.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduleItem.getStartTime().getTime() + duration + buffer);
            }else if(scheduleItem.getEndTime() != null){
                addCalender.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, scheduleItem.getEndTime().getTime());
            }

            // This is the last step, so a null site here leaves every other extra in place and the
            // intent is still launched without a location.
            addCalender.putExtra(CalendarContract.Events.EVENT_LOCATION, scheduleItem.getSite().getName());

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (addCalender != null) {

            try {
                // ActivityNotFoundException means no app handles the insert, so the user sees a
                // notice and a calendar failure event is logged.
                startActivityForResult(addCalender, 26);
            } catch (ActivityNotFoundException e) {
                YesCancelDialog.showInfo(this, "", getString(R.string.GS_SHARE_ERROR_NO_CALENDAR));
                sendFailureCalenderEvent();
            }

        }
    }

    /**
     * Logs the calendar failure, with class details when scheduleItem has an id, and submits the
     * event at once.
     */
    public void sendFailureCalenderEvent() {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CALENDER_ERROR.getValue());

        if(scheduleItem != null && scheduleItem.getId() != null){
            eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem,null, eventLogger);
        } else {
            eventLogger.addHeaderParam("sourceId", null);
        }

        eventLogger.save();
        eventLogger.submit();
    }

    public void sendSuccessShareEvent() {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_SHARE_SUCCESS.getValue());


        if(scheduleItem != null && scheduleItem.getId() != null){
            eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem,null, eventLogger);
        } else {
            eventLogger.addHeaderParam("sourceId", null);
        }

        // Confirmed is always true and the shared channel is always null here.
        eventLogger.addHeaderParam("confirmed", true);
        eventLogger.addHeaderParam("sharedChannel", null);

        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Same shape as the share success event, with the calendar success type and no channel field.
     */
    public void sendSuccessCalenderEvent() {
        KinesisEventLog eventLogger = getEventLogger();
        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_CALENDER_SUCCESS.getValue());


        if(scheduleItem != null && scheduleItem.getId() != null){
            eventLogger.addHeaderParam("sourceId", scheduleItem.getId());
            addDetail(scheduleItem,null, eventLogger);
        } else {
            eventLogger.addHeaderParam("sourceId", null);
        }

        eventLogger.addHeaderParam("confirmed", true);

        eventLogger.save();
        eventLogger.submit();
    }

    /**
     * Shows title and message with three buttons: share (neutral), close (positive) and add to
     * calendar (negative); share and calendar pick the deep-link path by the item's bookable type.
     */
    public void showSuccessWithOptionsPopUp(int title, int message) {
        final android.app.AlertDialog actionDialog = new android.app.AlertDialog.Builder(this)
                .setTitle(getString(title))
                .setMessage(getString(message))
                .setNeutralButton(R.string.activity_booking_share_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // CLASS items use the class deep-link endpoint; any other type uses the
                        // activity-slot endpoint.
                        if(scheduleItem.getBookableItemType() == LegendActivityScheduleDetails.BookableItemType.CLASS) {
                            getShareUrl(GET_SHARE_URL_CONTEXT_SHARE, "/legend/createDeepLink");
                        } else {
                            getShareUrl(GET_SHARE_URL_CONTEXT_SHARE, "/legend/createActivitySlotDeepLink");

                        }
                    }
                })
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton(R.string.legend_add_to_calender, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(scheduleItem.getBookableItemType() == LegendActivityScheduleDetails.BookableItemType.CLASS) {
                            getShareUrl(GET_SHARE_URL_CONTEXT_ADD_TO_CALENDAR, "/legend/createDeepLink");
                        } else {
                            getShareUrl(GET_SHARE_URL_CONTEXT_ADD_TO_CALENDAR, "/legend/createActivitySlotDeepLink");

                        }
                    }
                })
                .create();


        // AlertDialog only hands out its buttons once shown, so the layout changes follow show().
        actionDialog.show();
        // stack the dialog buttons vertically, aligned to the right
        try {
            // Each button is changed in its own try, so a null button or a parent that is not a
            // LinearLayout skips only that one.
            Button btnAction = actionDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            LinearLayout parent = (LinearLayout) btnAction.getParent();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnAction.getLayoutParams();
            layoutParams.gravity = 5;
            parent.setOrientation(LinearLayout.VERTICAL);
            btnAction.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }

        try {
            Button btnAction = actionDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout parent = (LinearLayout) btnAction.getParent();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnAction.getLayoutParams();
            parent.setOrientation(LinearLayout.VERTICAL);
            layoutParams.gravity = 5;
            btnAction.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }

        try {
            Button btnAction = actionDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            LinearLayout parent = (LinearLayout) btnAction.getParent();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btnAction.getLayoutParams();
            layoutParams.gravity = 5;
            parent.setOrientation(LinearLayout.VERTICAL);
            btnAction.setLayoutParams(layoutParams);
        } catch (Exception e) {
        }

    }

    protected boolean hasLegendCredential(){
        return (getLegendUser() != null);
    }

    /**
     * Looks up the stored user by the module's provider id and returns it, or null when none is
     * stored.
     */
    protected AppUser getLegendUser(){
        AppUser appuser;
        String key = getModule().getProviderIdAsString();
        appuser = AppUser.getUserByProviderId(key);
        if(appuser != null){
            return appuser;
        }
        return null;
    }


    @Override
    public void onResume(){
        super.onResume();

    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * A stored user without a password, found while the migration flag is still false, is logged
     * out, removed and sent to a forced login; with a null provider id nothing happens.
     */
    protected void checkLegendOldLoginMigration(){
        String providerId = getModule().getProviderIdAsString();
        if(providerId != null){
            AppUser appuser;
            appuser = AppUser.getUserByProviderId(providerId);
            if(appuser != null && appuser.getPassword() == null && Config.getInstance().didTriggerLegendOldLoginUserMigration() == false){
                 LogoutManager.logout(providerId, null);
                 AppUser.removeUserByProvider(providerId);
                 callLogin(true);
            }
        }
    }


    /**
     * Empty hook; nothing in this class calls it.
     */
    protected void showConfirmDisabledPopup(){

    }
}
