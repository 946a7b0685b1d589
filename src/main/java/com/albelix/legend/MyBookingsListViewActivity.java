/*
 * Shows the signed-in user's bookings from the Legend service in two tabs, upcoming and history,
 * each filled by its own server request over a date window. loadDataFromServer is the one path to
 * the server; it runs on create, on pull-to-refresh, when a tab with an empty cache is selected,
 * after login, and after the detail or login screen returns. The groupBy field decides both the
 * window a request asks for and which cached list its response fills. isLoading drops overlapping
 * requests and swallows tab touches, so the tab cannot change under a running request. Results are
 * sorted, cached per tab and handed to the adapter, while empty, failing and logged-out states are
 * shown through the flash message view.
 */
package com.albelix.legend;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.albelix.blClass.BLMyBookingsViewActivity;
import com.albelix.config.Config;
import com.albelix.gsActivity.adapter.MyBookingsListAdapter;
import com.albelix.legend.adapter.LegendMyBookingsListAdapter;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendMyBookings;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFBus;
import com.albelix.utils.MFStyle;
import com.albelix.utils.RecyclerItemClickListener;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.DividerItemDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.parceler.Parcels;

public class MyBookingsListViewActivity extends LegendBaseActivity {
    RecyclerView recyclerView;
    FlashMessage flashMessage;
    LegendMyBookingsListAdapter adapter;
    boolean isVisible = false;
    /**
     * Set just before a request is fired and cleared in both response callbacks; while true,
     * loadDataFromServer returns at once and touches on the tabs are consumed.
     */
    boolean isLoading = false;
    private TabLayout mSlidingTabLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request code for the schedule details screen; onActivityResult uses it to decide whether to
     * reload after that screen closes.
     */
    public static final int ACTIVITY_OPENED_FROM_MY_BOOKINGS = 14;
    public static class BookingListGrouping {
        public static int UPCOMING = 0;
        public static int HISTORY = 1;
    }
    public static class BookingLoadedInitially {
        protected boolean UPCOMING = false;
        protected boolean HISTORY = false;
    }
    /**
     * Selected tab, 0 for upcoming and 1 for history, matching the positions checked in
     * onTabSelected. It is read again when a response arrives, so the result goes to the list of
     * the tab selected at that moment.
     */
    public int groupBy = BookingListGrouping.UPCOMING;
    /**
     * onActivityResult clears UPCOMING when a detail or login result comes back while the history
     * tab is selected.
     */
    public BookingLoadedInitially loaded = new BookingLoadedInitially();
    /**
     * Per-tab caches; a null or empty cache makes a tab selection fetch from the server instead of
     * reusing data.
     */
    public ArrayList<LegendScheduleItem> upComingList = new ArrayList<LegendScheduleItem>();
    public ArrayList<LegendScheduleItem> historyList = new ArrayList<LegendScheduleItem>();
    /**
     * Empty list given to the adapter before any response arrives, and cleared and given again
     * when a request fails.
     */
    public ArrayList<LegendScheduleItem> list = new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the event type is already in place while the base class's
        // onCreate runs.
        this.setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_schedule_list_activity);
        setTitle(getModule().getName());
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        findViewById(R.id.group_by).setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new LegendMyBookingsListAdapter(this);
        // The wait-list detail flag is passed on only when a Legend module is present; otherwise
        // the adapter keeps its own default.
        if (this.getLegendModule()!=null)
            adapter.setShowWaitDetail(this.getLegendModule().getShowWaitListDetail());
        recyclerView.setAdapter(adapter);
        adapter.setData(this.list);
        StickyRecyclerHeadersDecoration headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecoration);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the current tab without the full-screen wheel. If a request is already
                // running this call returns at once, and the spinner keeps turning until that
                // request's callback stops it.
                loadDataFromServer(false);
            }
        });
        updateRefreshColor(swipeRefreshLayout);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // The tapped item is wrapped with Parceler together with the module and a caller
                // tag, and the details screen is started for a result so onActivityResult can
                // decide on a reload.
                LegendScheduleItem scheduleItem = (LegendScheduleItem) adapter.getItem(pos);

                Intent intent = new Intent(MyBookingsListViewActivity.this, LegendActivityScheduleDetails.class);
                intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, scheduleItem));
                intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, getModule()));
                intent.putExtra("from", LegendActivityScheduleDetails.CalledFrom.LEGEND_MY_BOOKINGS);
                MyBookingsListViewActivity.this.startActivityForResult(intent, ACTIVITY_OPENED_FROM_MY_BOOKINGS);
            }
        }));
        mSlidingTabLayout = (TabLayout) findViewById(R.id.group_by);
        mSlidingTabLayout.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        mSlidingTabLayout.setTabTextColors(MFStyle.getInstance().getThemeContrastColor(), MFStyle.getInstance().getThemeContrastColor());
        mSlidingTabLayout.setSelectedTabIndicatorColor(MFStyle.getInstance().getThemeContrastColor());

        // block tab switching while a request is running
        try {
            // The first child of the TabLayout holds one view per tab; each gets a touch listener
            // returning isLoading, so a touch is consumed and the tab stays put while a request
            // runs. If the strip is missing the NullPointerException is caught and the tabs are
            // simply left unguarded.
            LinearLayout tabStrip = ((LinearLayout) mSlidingTabLayout.getChildAt(0));
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return isLoading;
                    }
                });
            }
        } catch (NullPointerException e) {
        }

        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                try {
                    // Brings the list above the flash message and hides any message left from the
                    // other tab; failures here are ignored so the switch still goes on.
                    recyclerView.bringToFront();
                    flashMessage.hide(false);
                } catch (Exception e) {
                }
                // Position 0 is upcoming and any other position is history. A non-empty cache is
                // shown at once; a null or empty one triggers a fetch, which uses the newly set
                // groupBy to pick its date window.
                if (tab.getPosition() == 0) {
                    groupBy = BLMyBookingsViewActivity.BookingListGrouping.UPCOMING;
                    if (upComingList==null || upComingList.size()==0) {
                        loadDataFromServer(true);
                    } else {
                        adapter.setData(upComingList);
                    }
                } else {
                    groupBy = MyBookingsListAdapter.BookingListGrouping.HISTORY;
                    if (historyList==null || historyList.size()==0) {
                        loadDataFromServer(true);
                    } else {
                        adapter.setData(historyList);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // First load, for the default upcoming tab, with the progress wheel shown.
        loadDataFromServer(true);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 112, result 5 clears the message and reloads, and any other result
        // shows the login prompt again. For the details screen, a reload happens only when MFBus
        // reports that the bookings list needs updating.
        switch (requestCode) {
            case 112:
                if (resultCode == 5) {
                    flashMessage.hide(false);
                    loadDataFromServer(true);
                } else {
                    showLoginFlashMessage();
                }
                break;
            case ACTIVITY_OPENED_FROM_MY_BOOKINGS:
                if (MFBus.getInstance().isNeedToUpdateLegendBookingsList()) {
                    loadDataFromServer(true);
                }
                break;
            default:
                break;
        }
        // A further reload is asked for on result 24 from the details screen or result 5 from any
        // screen. If the switch above already fired a request, isLoading is true and this call
        // returns at once, so at most one request goes out.
        if (requestCode == ACTIVITY_OPENED_FROM_MY_BOOKINGS && resultCode == 24) {
            if (groupBy == BLMyBookingsViewActivity.BookingListGrouping.HISTORY) {
                loaded.UPCOMING = false;
            }
            loadDataFromServer(true);
        } else if (resultCode == 5){
            if (groupBy == BLMyBookingsViewActivity.BookingListGrouping.HISTORY) {
                loaded.UPCOMING = false;
            }
            loadDataFromServer(true);
        }
    }

    public int getGroupBy() {
        return groupBy;
    }

    @Override
    public LegendModule getModule() {

        // Narrows the base module to LegendModule; the cast throws ClassCastException if the base
        // returns another module type.
        return (LegendModule) super.getModule();
    }

    protected void userDidClickOnLoginButton() {
        callLogin();
    }

    public void didChangeListViewData() {
        // Called after a successful response; it checks the adapter's item count, not the cached
        // lists, to decide on a no-data message. Both tabs share the title and differ only in
        // subtitle, so an empty history tab shows the history summary text.
        if (adapter.getItemCount() == 0) {
            try {
                if (getGroupBy() == BLMyBookingsViewActivity.BookingListGrouping.UPCOMING) {
                    flashMessage.setTitleText(getString(R.string.gs_activity_booking_history_nodata_found_title));
                    flashMessage.setSubTitleText(getString(R.string.gs_activity_booking_upcomming_nodata_found));
                    flashMessage.hideButton();
                } else {
                    flashMessage.setTitleText(getString(R.string.gs_activity_booking_history_nodata_found_title));
                    flashMessage.setSubTitleText(getString(R.string.gs_activity_booking_history_nodata_found_summary));
                    flashMessage.hideButton();
                }
                flashMessage.present();
            } catch (NullPointerException e) {
            }
        } else {
            flashMessage.hide(false);
        }
    }

    /**
     * Fetches bookings for the tab held in groupBy. showProgressWheel controls only the
     * full-screen wheel; the swipe spinner is stopped by either callback. A NullPointerException
     * during setup is caught and swallowed, so no request is fired and isLoading stays false.
     */
    private void loadDataFromServer(final boolean showProgressWheel) {
        if (isLoading)
            return;

        // Without a credential both loading indicators are cleared, so a pull-to-refresh spinner
        // does not keep turning under the login prompt.
        if (!hasLegendCredential()) {
            hideProgressWheel(false);
            swipeRefreshLayout.setRefreshing(false);
            showLoginFlashMessage();
            return;
        }

        try {

            if (showProgressWheel)
                showProgressWheel();

            LegendMyBookings adminRequest = new LegendMyBookings(Config.getInstance().getLegendBaseUrl(), new MFRpcRequest.Listener<ArrayList<LegendScheduleItem>>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, ArrayList<LegendScheduleItem> result) {
                    isLoading = false;
                    // An empty result leaves the cached lists, the adapter data and the tab bar as
                    // they were; didChangeListViewData below then shows the no-data message if the
                    // adapter holds nothing.
                    if (result.size() > 0) {
                        // The target list is the one of the tab the result was requested for.
                        if (getGroupBy() == BLMyBookingsViewActivity.BookingListGrouping.UPCOMING) {
                            upComingList = result;
                            // Upcoming items are sorted by start time ascending, so a 9:00 booking
                            // comes before an 11:00 one; history below uses the reverse order and
                            // lists 11:00 first.
                            Collections.sort(upComingList, new Comparator<LegendScheduleItem>() {
                                @Override
                                public int compare(LegendScheduleItem o1, LegendScheduleItem o2) {
                                    return o1.getStartTime().compareTo(o2.getStartTime());
                                }
                            });

                            adapter.setData(upComingList);
                        } else {
                            historyList = result;
                            Collections.sort(historyList, new Comparator<LegendScheduleItem>() {
                                @Override
                                public int compare(LegendScheduleItem o1, LegendScheduleItem o2) {
                                    return o2.getStartTime().compareTo(o1.getStartTime());
                                }
                            });
                            adapter.setData(historyList);
                        }
                        mSlidingTabLayout.setVisibility(View.VISIBLE);
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    didChangeListViewData();
                    hideProgressWheel(false);

                    // Records the successful call with its URL and duration, then saves and
                    // submits the log entry.
                    KinesisEventLog log = getEventLoggerForRequest((LegendBaseRequest)request);
                    log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_MY_BOOKINGS_API_SUCCESS.getValue());
                    log.addHeaderParam("sourceId", null);
                    log.addApiParam("url", request.getUrl());
                    log.addApiParam("duration", request.getExecutionTime());
                    log.addApiParam("url", request.getUrl());
                    log.addApiParam("success", true);
                    log.addApiParam("httpStatus", 200);
                    log.save();
                    log.submit();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    isLoading = false;
                    swipeRefreshLayout.setRefreshing(false);
                    // Only the cached list for the current tab is emptied, so the other tab keeps
                    // its data. Because that list is now empty, switching back to this tab fetches
                    // it again. The list shows nothing, whichever list it showed before.
                    if (getGroupBy() == BLMyBookingsViewActivity.BookingListGrouping.UPCOMING) {
                        upComingList.clear();
                    } else {
                        historyList.clear();
                    }
                    list.clear();
                    adapter.setData(list);
                    hideProgressWheel(false);
                    flashMessage.setTitleText(error.getTitle());
                    flashMessage.setSubTitleText(error.getDescription());
                    flashMessage.hideButton();

                    // Code 1008 keeps the button hidden by hideButton above; every other code gets
                    // a retry button that hides the message and reloads the current tab without
                    // the progress wheel.
                    if (error.getCode() == 1008) {
                        // no re-try button for this error code
                    } else {
                        flashMessage.setReTryButtonText(getString(R.string.re_try));
                        flashMessage.showButtonIcon();
                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage flashMessage) {
                                try {
                                    MyBookingsListViewActivity.this.flashMessage.hide(false);
                                    loadDataFromServer(false);
                                } catch (Exception e) {
                                }
                            }
                        });
                    }


                    flashMessage.present();

                    // The failure entry carries the error object along with the duration and URL.
                    KinesisEventLog log = getEventLoggerForRequest((LegendBaseRequest)request);
                    log.setApiError(error);
                    log.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_MY_BOOKINGS_API_FAILURE.getValue());
                    log.addHeaderParam("sourceId", null);
                    log.addApiParam("duration", request.getExecutionTime());
                    log.addApiParam("url", request.getUrl());
                    log.save();
                    log.submit();

                }
            });

            adminRequest.setRequestMethod(0);

            // Times are formatted in UTC with a numeric offset, so the zone part is always +0000.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Upcoming asks from now to now plus getUntilMidnightDays days at the same clock time;
            // with 7, the window ends exactly a week from now. History asks from now minus
            // getPastMidnightDays days up to now; with 30, that is the last thirty days.
            if (groupBy == BookingListGrouping.UPCOMING) {

                adminRequest.addParam("startDateTime", dateFormat.format(new Date()));

                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DATE, getModule().getUntilMidnightDays());
                adminRequest.addParam("endDateTime", dateFormat.format(c.getTime()));
            } else {

                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                c.add(Calendar.DATE, -getModule().getPastMidnightDays());
                adminRequest.addParam("startDateTime", dateFormat.format(c.getTime()));
                Calendar endTime = Calendar.getInstance();
                endTime.setTime(new Date());
                adminRequest.addParam("endDateTime", dateFormat.format(endTime.getTime()));

            }

            // Up to 100 bookings are asked for, and no further page is requested here, so the list
            // holds at most what that one page returns.
            adminRequest.addParam("pageSize", 100);
            adminRequest.providerId = getModule().getProviderIdAsString();
            adminRequest.reservationForFacilityUseEnabled = getModule().isActivityLicenesedForMyBookings();

            // Set only after all parameters are built, just before firing, so a
            // NullPointerException during setup leaves the flag false and the tabs usable.
            isLoading = true;
            adminRequest.fire();

        } catch (NullPointerException e) {

        }
    }

    /**
     * Turns the flash message into a login prompt: a title, no subtitle, and a login button
     * without icon. A click starts login through callLogin and, only on API levels above 19, hides
     * the message; an exception from the login call is ignored so the hide still runs. Failures
     * while building the message are swallowed.
     */
    public void showLoginFlashMessage() {
        try {
            flashMessage.setTitleText(getString(R.string.gs_activity_booking_list_not_logged_in_error_description));
            flashMessage.removeSubTitle();
            flashMessage.setButtonText(getString(R.string.gs_activity_login_title));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessage) {
                    try {
                        MyBookingsListViewActivity.this.userDidClickOnLoginButton();
                    } catch (Exception e) {
                    }
                    if (Build.VERSION.SDK_INT > 19) {
                        MyBookingsListViewActivity.this.flashMessage.hide(true);

                    }

                }
            });
            flashMessage.hideButtonIcon();
            flashMessage.present();
        } catch (Exception e) {

        }
    }

    @Override
    public void loginDidCompleted(AppUser user) {
        super.loginDidCompleted(user);
        loadDataFromServer(true);
    }

    @Override
    public void loginDidFailed() {
        super.loginDidFailed();
        showLoginFlashMessage();
    }
}
