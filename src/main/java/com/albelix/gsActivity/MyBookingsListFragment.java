/*
 * Shows the signed-in user's activity bookings in a list that a tab bar splits into upcoming and
 * history views, and opens a detail screen for a tapped booking. Loading starts from a posted
 * runnable once the view exists, and again from pull-to-refresh, a returned login or detail
 * screen, or the fragment becoming visible while the shared GSBus flag asks for a refresh. Every
 * load goes through loadDateFromServer, which checks for a stored user and either prompts for
 * login or fires GSMyBookingsApi with updateBooking as its listener. The listener fills the
 * adapter, keeps the returned global info for the detail screen, updates the empty or error
 * message, and sends log events. The isLoading field, set before a request fires and cleared in
 * both listener callbacks, keeps at most one request running.
 */
package com.albelix.gsActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.albelix.gsActivity.adapter.MyBookingsListAdapter;
import com.albelix.gsActivity.api.GSMyBookingsApi;
import com.albelix.gsActivity.extend.ActivityBaseFragment;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.gsClass.GSActivityScheduleDetails;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.api.GSLogApi;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.GSActivityModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.GSErrorLog;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFStyle;

import org.parceler.Parcels;

public class MyBookingsListFragment extends ActivityBaseFragment {

    /**
     * Set up in onCreateView; its pull-to-refresh gesture is gated by the scroll listener so it
     * only works at the top of the list.
     */
    ListView listView;
    MyBookingsListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    FlashMessage flashMessage;
    private TabLayout mSlidingTabLayout;
    /**
     * Set to true only by pageDidLoad; chooses between opening the login screen directly and
     * showing the login message in the flash banner.
     */
    boolean isVisible = false;
    /**
     * Taken from the last successful response and passed to the detail screen; it stays null until
     * a load succeeds.
     */
    private GSGlobalInfo globalInfo;
    /**
     * Request code for the detail screen, matched in onActivityResult to decide whether to reload
     * after it closes.
     */
    public static final int ACTIVITY_OPENED_FROM_MY_BOOKINGS = 14;

    /**
     * Flag to prevent multiple api request call
     */
    boolean isLoading = false;

    /**
     * Factory that stores the module under "Module_PARCEL_KEY" and the club id under
     * "ModelHomeScreen_PARCEL_KEY", the same keys openLoginActivity uses for the login screen.
     */
    static MyBookingsListFragment newInstance(Module m, int clubId) {
        MyBookingsListFragment f = new MyBookingsListFragment();
        Bundle args = new Bundle();
        args.putParcelable("Module_PARCEL_KEY", Parcels.wrap(GSActivityModule.class, m));
        args.putInt("ModelHomeScreen_PARCEL_KEY", clubId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.gs_my_bookings_list, container, false);
        setHasOptionsMenu(true);

        listView = (ListView) rootView.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter position maps straight to a schedule item, so the adapter's getItem
                // must return GSScheduleItem objects.
                GSScheduleItem item = (GSScheduleItem) adapter.getItem(position);
                Intent bookingDetail = new Intent(getActivity(), GSActivityScheduleDetails.class);
                bookingDetail.putExtra("GSScheduleItem.PARCEL_KEY", Parcels.wrap(GSScheduleItem.class, item));
                bookingDetail.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, getModule()));
                bookingDetail.putExtra("from", GSActivityScheduleDetails.CalledFrom.GS_MY_BOOKINGS);
                bookingDetail.putExtra("clubid", clubId);
                // globalInfo is null here if no load has succeeded yet.
                bookingDetail.putExtra("GSGlobalInfo.PARCEL_KEY", Parcels.wrap(globalInfo));
                // Category type 2 sends detail type 333; any other category sends 332.
                if (item.categoryType == 2) {
                    bookingDetail.putExtra("GS_DETAIL_TYPE_PARCEL_KEY", 333);
                } else {
                    bookingDetail.putExtra("GS_DETAIL_TYPE_PARCEL_KEY", 332);
                }
                // Started for a result so that closing the detail screen can trigger a reload
                // through onActivityResult.
                startActivityForResult(bookingDetail, ACTIVITY_OPENED_FROM_MY_BOOKINGS);
            }
        });

        // The adapter starts empty; data arrives only through updateBooking.
        adapter = new MyBookingsListAdapter(getActivity());
        listView.setAdapter(adapter);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDateFromServer();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only while the first visible row is index 0, so a
                // downward swipe in the middle of the list scrolls it instead of starting a
                // reload.
                if (firstVisibleItem == 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });
        mSlidingTabLayout = (TabLayout) rootView.findViewById(R.id.group_by);
        mSlidingTabLayout.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        mSlidingTabLayout.setTabTextColors(MFStyle.getInstance().getThemeContrastColor(), MFStyle.getInstance().getThemeContrastColor());
        mSlidingTabLayout.setSelectedTabIndicatorColor(MFStyle.getInstance().getThemeContrastColor());

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registered here rather than in onCreateView; flashMessage is assigned a few lines later,
        // so the try/catch covers the case where it is not set yet.
        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab selectedTab) {
                try {
                    listView.bringToFront();
                    flashMessage.hide(false);
                } catch (Exception e) {

                }
                // Tab 0 shows upcoming bookings and any other tab shows history; the adapter
                // regroups its data and the empty-state message is then recomputed.
                if (selectedTab.getPosition() == 0) {
                    adapter.updateGroupBy(MyBookingsListAdapter.BookingListGrouping.UPCOMING);
                } else {
                    adapter.updateGroupBy(MyBookingsListAdapter.BookingListGrouping.HISTORY);
                }
                didChangeListViewData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Looked up here, after onCreateView, so methods that touch flashMessage before this point
        // rely on their NullPointerException catches.
        flashMessage = (FlashMessage) view.findViewById(R.id.flash_message);
        // Posted so the spinner and first load run after the view is attached; showing the spinner
        // first keeps it visible until a listener callback or the login branch turns it off.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadDateFromServer();
            }
        });
    }

    @Override
    public void pageDidLoad() {
        isVisible = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 111 is the request code used by openLoginActivity; result code 4 clears the banner
            // and reloads, and any other result shows the login prompt again.
            case 111:
                if (resultCode == 4) {
                    flashMessage.hide(false);
                    swipeRefreshLayout.setRefreshing(true);
                    loadDateFromServer();
                } else {
                    showLoginFlashMessage();
                }
                break;
            case ACTIVITY_OPENED_FROM_MY_BOOKINGS:
                // The detail screen signals a change through the shared GSBus flag; the list
                // reloads only when that flag is set.
                if (GSBus.getInstance().isNeedToUpdateBookingsList()) {
                    loadDateFromServer();
                    swipeRefreshLayout.setRefreshing(true);
                }
                break;
        }
    }

    // To handle the swipe refresh loading
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This can run before the views are inflated; then swipeRefreshLayout is still null and
        // the resulting NullPointerException is swallowed.
        if (isVisibleToUser) {
            try {
                if (GSBus.getInstance().isNeedToUpdateBookingsList()) {
                    loadDateFromServer();
                    swipeRefreshLayout.setRefreshing(true);
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public GSActivityModule getModule() {
        // Narrows the base module to GSActivityModule; the cast assumes the fragment was created
        // through newInstance.
        return (GSActivityModule) super.getModule();
    }

    @Override
    protected void userDidClickOnLoginButton() {
        openLoginActivity();
    }

    public void didChangeListViewData() {
        // An empty adapter shows a grouping-specific message with no button; both groupings share
        // one title string and differ only in the subtitle.
        if (adapter.getCount() == 0) {
            try {
                if (adapter.getGroupBy() == MyBookingsListAdapter.BookingListGrouping.UPCOMING) {
                    flashMessage.setTitleText(getString(R.string.gs_activity_booking_history_nodata_found_title));
                    flashMessage.setSubTitleText(getString(R.string.gs_activity_booking_upcomming_nodata_found));
                    flashMessage.hideButton();
                } else {
                    flashMessage.setTitleText(getString(R.string.gs_activity_booking_history_nodata_found_title));
                    flashMessage.setSubTitleText(getString(R.string.gs_activity_booking_history_nodata_found_summary));
                    flashMessage.hideButton();
                }
                flashMessage.present();
            } catch (NullPointerException ignored) {
            }
        } else {
            // A non-empty list hides the banner without animation so the rows are visible.
            flashMessage.hide(false);
        }
    }

    private void loadDateFromServer() {
        // The GSBus flag is cleared before the isLoading check, so a call skipped because a
        // request is already running still uses up a pending refresh request.
        GSBus.getInstance().setNeedToUpdateBookingsList(false);
        if (isLoading) {
            return;
        }
        try {
            // The stored user is looked up by the module's provider id; no user means the request
            // is not sent.
            AppUser user = AppUser.getUserByProviderId(getModule().getProviderIdAsString());
            if (user == null) {
                if (isVisible) {
                    openLoginActivity();
                } else {
                    showLoginFlashMessage();
                }
                // The spinner is turned off on this branch because no listener callback will run.
                swipeRefreshLayout.setRefreshing(false);
                return;
            } else {
                GSMyBookingsApi api = new GSMyBookingsApi(updateBooking);
                // Past bookings are requested together with current ones so the history tab can be
                // filled from the same response.
                api.addParam("includePast", 1);
                api.addParam("globalInfo", 1);
                api.providerId = getModule().getProviderIdAsString();
                // Set before fire so a second call during the request returns at the isLoading
                // check.
                isLoading = true;
                api.fire();
            }
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Listener for every bookings request; both callbacks clear isLoading and send a server log
     * entry and a Kinesis event.
     */
    MFRpcRequest.Listener updateBooking = new MFRpcRequest.Listener<MyBookingsListAdapter.BookingsData>() {

        @Override
        public void onSuccessResponse(MFRpcRequest request, MyBookingsListAdapter.BookingsData response) {
            // A null response leaves the adapter, globalInfo and tab bar as they were; only the
            // empty-state check below still runs.
            if (response != null) {
                globalInfo = response.globalInfo;
                adapter.setData(response);
                // The tab bar appears only after data has loaded.
                mSlidingTabLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(false);
            }
            didChangeListViewData();
            isLoading = false;
            sendLog(GSErrorLog.GSActivityLogTypes.BOOKING_LIST_SUCCESS, request.getUrl());

            //Kinesis Logging
            KinesisEventLog kinesisEventLog = getEventLoggerForRequest((GSBaseRequest) request);
            // The success event records a fixed success flag and HTTP status 200 rather than
            // values read from the response.
            kinesisEventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_MYBOOKINGS_SUCCESS.getValue());
            kinesisEventLog.addHeaderParam("sourceId", null);
            kinesisEventLog.addApiParam("success", true);
            kinesisEventLog.addApiParam("httpStatus", 200);

            // save is called before submit for each event.
            kinesisEventLog.save();
            kinesisEventLog.submit();

        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            swipeRefreshLayout.setRefreshing(false);

            // 1007: login required
            if (error.getCode() == 1007) {
                if (isVisible) {
                    openLoginActivity();
                } else {
                    showLoginFlashMessage();
                }
            } else {
                // Any other error shows the server's title and description with a retry button.
                flashMessage.setTitleText(error.getTitle());
                flashMessage.setSubTitleText(error.getDescription());
                flashMessage.showRetryButton();
                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage flashMessage) {
                        try {
                            ((ViewGroup) getView()).removeView(flashMessage);
                            swipeRefreshLayout.setRefreshing(true);
                            loadDateFromServer();
                        } catch (Exception e) {
                        }
                        MyBookingsListFragment.this.flashMessage.hide(true);
                    }
                });
                flashMessage.present();
            }

            // Cleared after the error message is shown so a retry from the banner can start a new
            // request.
            isLoading = false;
            sendErrorLog(GSErrorLog.GSActivityLogTypes.BOOKING_LIST_ERROR, error.getDescription(), request.getUrl());

            //Kinesis Logging
            KinesisEventLog kinesisEventLog = getEventLoggerForRequest((GSBaseRequest) request);
            kinesisEventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_MYBOOKINGS_FAILURE.getValue());
            kinesisEventLog.addHeaderParam("sourceId", null);
            kinesisEventLog.setApiError(error);

            kinesisEventLog.save();
            kinesisEventLog.submit();
        }
    };

    /**
     * Uses request code 111, which onActivityResult handles to reload or prompt for login again.
     */
    private void openLoginActivity() {
        Intent i = new Intent(getActivity(), GSLoginActivity.class);
        i.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, getModule()));
        i.putExtra("ModelHomeScreen_PARCEL_KEY", clubId);
        startActivityForResult(i, 111);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // The screen title is set while the options menu is built.
        setTitle(getString(R.string.gs_tab_my_bookings));
    }

    /**
     * Turns the flash banner into a login prompt whose button calls userDidClickOnLoginButton,
     * which opens the login screen; any exception while setting it up is swallowed.
     */
    @Override
    public void showLoginFlashMessage() {
        try {
            flashMessage.setTitleText(getString(R.string.gs_activity_booking_list_not_logged_in_error_description));
            flashMessage.setButtonText(getString(R.string.gs_activity_login_title));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage flashMessage) {
                    try {
                        userDidClickOnLoginButton();
                    } catch (Exception ignored) {
                    }
                    MyBookingsListFragment.this.flashMessage.hide(true);
                }
            });
            flashMessage.hideButtonIcon();
            flashMessage.present();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows an error in a dialog; error code 1007 offers login and cancel buttons, and any other
     * code offers only OK.
     */
    private void showErrorDialog(MFResponseError err) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(err.getDescription()).setTitle(err.getTitle());
            if (err.getCode() == 1007) {
                builder.setPositiveButton(R.string.gs_activity_login_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        openLoginActivity();
                    }
                });
                builder.setNegativeButton(R.string.gs_activity_login_cancel, null);
            } else {
                builder.setPositiveButton(R.string.ok, null);
            }
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a log entry for a successful booking list request.
     *
     * @param actionType Action type
     * @param url        Request url
     */
    private void sendLog(GSErrorLog.GSActivityLogTypes actionType, String url) {
        // Scope and module ids are added only when a module is present; the request URL is always
        // sent.
        GSLogApi api = new GSLogApi(null, actionType);
        GSActivityModule m = getModule();
        api.addParam("rURL", url);
        if (m != null) {
            api.addParam("scopeId", getModule().getParam1());
            api.addParam("mod", getModule().getId());
        }

        api.fire();
    }

    /**
     * Sends a log entry for a failed booking list request.
     *
     * @param actionType   Action type
     * @param errorMessage Error message
     * @param url          Request url
     */
    private void sendErrorLog(GSErrorLog.GSActivityLogTypes actionType, String errorMessage, String url) {
        // Same payload as sendLog plus the error description under "err".
        GSLogApi api = new GSLogApi(null, actionType);
        GSActivityModule m = getModule();
        api.addParam("err", errorMessage);
        api.addParam("rURL", url);
        if (m != null) {
            api.addParam("scopeId", getModule().getParam1());
            api.addParam("mod", getModule().getId());
        }
        api.fire();
    }
}
