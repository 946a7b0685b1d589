/*
 * Loads the BL user's bookings, splits them into an upcoming list and a past list, and shows one
 * of them by the selected tab. loadData picks the path from the stored user. With no user it shows
 * a login prompt; a user without a token gets a token refresh, whose success loads from the server
 * through didUpdatedToken; otherwise the bookings are fetched directly. Both lists are rebuilt
 * together on each reply, so switching tabs needs no request. A change on the details screen
 * (result 24) or a login (result 5) clears the message and loads again.
 */
package com.albelix.blClass;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.albelix.blClass.adapter.BLScheduleListAdapter;
import com.albelix.blClass.api.BLMyBookingsRequest;
import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.modal.AppUser;
import com.albelix.module.BLModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.RecyclerItemClickListener;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.DividerItemDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.parceler.Parcels;

/**
 * The BL_MY_BOOKINGS module: the signed-in user's BL bookings (BLMyBookingsRequest), upcoming
 * ones soonest first and past ones latest first, on two tabs. A row opens the class, where the
 * booking can be cancelled; without a BL user the screen asks to log in.
 */
public class BLMyBookingsViewActivity extends BLBaseActivity {

    /** The two tabs, in tab order. */
    public static class BookingListGrouping {
        /**
         * Tab positions and these values are the same, which onTabSelected relies on.
         */
        public static final int UPCOMING = 0;
        public static final int HISTORY = 1;
    }

    /**
     * Paired with result 24 from BLActivityScheduleDetails in onActivityResult.
     */
    private static final int REQUEST_DETAILS = 23;

    private final ArrayList<BLScheduleItem> upcomingList = new ArrayList<>();
    private final ArrayList<BLScheduleItem> historyList = new ArrayList<>();
    /**
     * Starts on UPCOMING to match the first tab, which is selected before the listener is
     * attached, so onTabSelected does not set it at start.
     */
    private int groupBy = BookingListGrouping.UPCOMING;
    private BLScheduleListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the module-open event type is in place before the base
        // class runs.
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_my_bookings_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getModule().getName());
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BLScheduleListAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getItem can give null, and such a touch opens nothing.
                BLScheduleItem item = adapter.getItem(position);
                if (item != null) {
                    Intent intent = new Intent(view.getContext(), BLActivityScheduleDetails.class);
                    // The module and the tapped item go by parcel; the list learns of changes made
                    // there through result 24, on which it reloads.
                    intent.putExtra(BLModule.PARCEL_KEY, Parcels.wrap(BLModule.class, getModule()));
                    intent.putExtra(BLActivityScheduleDetails.ITEM_PARCEL_KEY, Parcels.wrap(BLScheduleItem.class, item));
                    startActivityForResult(intent, REQUEST_DETAILS);
                }
            }
        }));

        TabLayout tabs = (TabLayout) findViewById(R.id.bl_my_bookings_tabs);
        tabs.addTab(tabs.newTab().setText(R.string.bl_my_bookings_upcoming));
        tabs.addTab(tabs.newTab().setText(R.string.bl_my_bookings_history));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Switching tabs only redraws from the lists already loaded.
                groupBy = tab.getPosition() == 0 ? BookingListGrouping.UPCOMING : BookingListGrouping.HISTORY;
                showList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        loadData();
    }

    public int getGroupBy() {
        return groupBy;
    }

    private void loadData() {
        AppUser user = getBLUser();
        if (user == null) {
            showLogin();
        } else if (user.getToken() == null) {
            swipeRefreshLayout.setRefreshing(true);
            refreshToken();
        } else {
            swipeRefreshLayout.setRefreshing(true);
            loadFromServer();
        }
    }

    private void loadFromServer() {
        BLMyBookingsRequest request = new BLMyBookingsRequest(getBlModule().getBaseUrl(), listener);
        request.addHeader("apikey", getBlModule().getApiKey());
        // The token is read when the request is built, including when this runs from
        // didUpdatedToken.
        request.addHeader("token", getBLUser().getToken());
        request.fire();
    }

    private final MFRpcRequest.Listener listener = new MFRpcRequest.Listener<BLMyBookingsRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, BLMyBookingsRequest reply) {
            swipeRefreshLayout.setRefreshing(false);
            setBookings(reply.list);
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            // A 1007 reply leads to a token refresh with the spinner left running; after that the
            // list is reloaded from didUpdatedToken, or the failure is handled in
            // didFailedToUpdatedToken.
            if (error.getCode() == 1007) {
                refreshToken();
                return;
            }
            swipeRefreshLayout.setRefreshing(false);
            if (error.getCode() == 1005) {
                // No bookings at all: both tabs are empty.
                setBookings(new ArrayList<BLScheduleItem>());
                return;
            }
            // Any other error empties both tabs before showing the error with a retry button, so
            // no stale bookings stay under it.
            setBookings(new ArrayList<BLScheduleItem>());
            showError(error, true);
        }
    };

    private void setBookings(ArrayList<BLScheduleItem> bookings) {
        upcomingList.clear();
        historyList.clear();
        // Each booking goes to exactly one list, by whether it has passed.
        for (BLScheduleItem item : bookings) {
            (item.isPast() ? historyList : upcomingList).add(item);
        }
        // Example: upcoming classes at 18:00 and 09:00 show as 09:00 then 18:00, while past
        // classes of Monday and Wednesday show Wednesday first.
        Collections.sort(upcomingList, new Comparator<BLScheduleItem>() {
            @Override
            public int compare(BLScheduleItem a, BLScheduleItem b) {
                return a.getSlot().getStartTime().compareTo(b.getSlot().getStartTime());
            }
        });
        Collections.sort(historyList, new Comparator<BLScheduleItem>() {
            @Override
            public int compare(BLScheduleItem a, BLScheduleItem b) {
                return b.getSlot().getStartTime().compareTo(a.getSlot().getStartTime());
            }
        });
        // Redraws the selected tab at once; the other tab's list is ready for a switch.
        showList();
    }

    private void showList() {
        // Without a BL user the login prompt is left in place and the adapter is not touched.
        if (!hasBlUser()) {
            return;
        }
        ArrayList<BLScheduleItem> rows = groupBy == BookingListGrouping.UPCOMING ? upcomingList : historyList;
        adapter.setData(rows);
        // An empty tab shows its own message without a button, not the error message.
        if (rows.isEmpty()) {
            flashMessage.setTitleText(getString(R.string.bl_my_bookings_404_error_title));
            flashMessage.setSubTitleText(getString(groupBy == BookingListGrouping.UPCOMING
                    ? R.string.bl_my_bookings_no_upcoming : R.string.bl_my_bookings_no_history));
            flashMessage.hideButton();
            flashMessage.present();
        } else {
            flashMessage.hide(false);
        }
    }

    private void showError(MFResponseError error, boolean retry) {
        flashMessage.setTitleText(error.getTitle());
        flashMessage.setSubTitleText(error.getDescription());
        // With retry, the button hides the message and runs loadData again, which checks the user
        // and the token afresh.
        if (retry) {
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    flashMessage.hide(true);
                    loadData();
                }
            });
        } else {
            flashMessage.hideButton();
        }
        flashMessage.present();
    }

    private void showLogin() {
        // Stops any spinner, since this can follow a failed refresh or a reload.
        swipeRefreshLayout.setRefreshing(false);
        adapter.setData(null);
        flashMessage.setTitleText(getString(R.string.bl_my_bookings_login_title));
        flashMessage.setSubTitleText(getString(R.string.bl_my_bookings_login_message));
        flashMessage.setReTryButtonText(getString(R.string.bl_login));
        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
            @Override
            public void onClicked(FlashMessage message) {
                // The login's result 5 comes back to onActivityResult, which reloads.
                BLLoginActivity.call(BLMyBookingsViewActivity.this, getModule(), getSourceInfo());
            }
        });
        flashMessage.present();
    }

    @Override
    public void didUpdatedToken() {
        // Called after a successful refresh, whether it came from loadData or from a 1007 reply.
        loadFromServer();
    }

    @Override
    public void didFailedToUpdatedToken(MFResponseError error) {
        swipeRefreshLayout.setRefreshing(false);
        // Only a failure other than the network drops the stored user and shows the login prompt;
        // a network failure keeps the user and offers a retry.
        if (!error.isANetWorkError()) {
            LogoutManager.logout(getModule().getProviderIdAsString(), null);
            AppUser.removeUserByProvider(getModule().getProviderIdAsString());
            showLogin();
        } else {
            showError(error, true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 24 counts only for the details request, while result 5 is taken from any request;
        // the details screen turns its own logins into result 24.
        if ((requestCode == REQUEST_DETAILS && resultCode == 24) || resultCode == BLLoginActivity.RESULT_LOGGED_IN) {
            flashMessage.hide(false);
            loadData();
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
