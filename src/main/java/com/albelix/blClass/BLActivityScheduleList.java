/*
 * Shows the module's schedule items in a list that the user can pull to refresh, search by text,
 * and tap to open a details screen. onCreate sets up the RecyclerView, adapter and sticky headers,
 * then loadData either starts a request or first renews the token. The response listener stores
 * reply.list, turns the search menu item on or off, and calls applyFilter, which builds
 * filteredList and hands it to the adapter. queryString, isSearching and searchEnabled are shared
 * by the search listeners, the menu callbacks and the response listener. A result from the details
 * screen can start a reload.
 */
package com.albelix.blClass;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.albelix.blClass.adapter.BLScheduleListAdapter;
import com.albelix.blClass.api.BLClassRequest;
import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.modal.AppUser;
import com.albelix.module.BLModule;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.MFStyle;
import com.albelix.utils.RecyclerItemClickListener;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.DividerItemDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class BLActivityScheduleList extends BLBaseActivity {

    /**
     * list holds the items from the last successful reply. filteredList is cleared and refilled
     * from list on every applyFilter call, and is the list passed to the adapter.
     */
    ArrayList<BLScheduleItem> list = new ArrayList<>();
    ArrayList<BLScheduleItem> filteredList = new ArrayList<>();
    GSGlobalInfo config;
    RecyclerView recyclerView;
    /**
     * Key for the intent extra that onCreate reads into reservationId.
     */
    public static final String BL_LIST_RESERVATION_ITEM_PARCEL_KEY = "BL_LIST_RESERVATION_ITEM_PARCEL_KEY";
    private String reservationId;
    BLScheduleListAdapter adapter;
    private FlashMessage flashMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;
    /**
     * A null value means no text filter. The query listener sets it, and both searchCloseAction
     * and non-token errors clear it.
     */
    private String queryString = null;
    /**
     * Only a successful reply with at least one item sets this to true. onPrepareOptionsMenu reads
     * it to decide whether the search item is shown.
     */
    private boolean searchEnabled = false;
    /**
     * While this is true, a successful reply skips invalidateOptionsMenu. Without that,
     * onCreateOptionsMenu would inflate a new menu and SearchView in the middle of a search.
     */
    public boolean isSearching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_schedule_list_activity);
        setTitle(getModule().getName());
        reservationId = getIntent().getStringExtra(BL_LIST_RESERVATION_ITEM_PARCEL_KEY);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration());
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayout.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BLScheduleListAdapter(this);
        recyclerView.setAdapter(adapter);
        // The sticky header decoration takes its header data from the same adapter as the rows, so
        // it must be built after the adapter.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                  // A pull to refresh starts a new request, and the response listeners turn the
                  // spinner off again.
                  loadFromServer(true);
            }
        });
        // Posted to the view's queue so the spinner appears while the first request from loadData
        // is running. It stays on until a success reply or a non-1007 error stops it.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        updateRefreshColor(swipeRefreshLayout);

        flashMessage = (FlashMessage)findViewById(R.id.flash_message);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {

                // The null check skips taps for which the adapter has no item at that position.
                BLScheduleItem scheduleItem = adapter.getItem(position);
                if(scheduleItem != null){
                    Intent activityDetailsIntent = new Intent(view.getContext(), BLActivityScheduleDetails.class);
                    activityDetailsIntent.putExtra("Module_PARCEL_KEY", Parcels.wrap(BLModule.class,getModule()));
                    activityDetailsIntent.putExtra("BLScheduleItem_PARCEL_KEY", Parcels.wrap(BLScheduleItem.class, scheduleItem));
                    // Request code 23 is what onActivityResult pairs with result code 24 to
                    // rebuild the menu and reload the list.
                    startActivityForResult(activityDetailsIntent, 23);
                }
            }
        }));

        loadData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mf_login_button_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Animate layout changes of the search bar
        LinearLayout searchBar = (LinearLayout) searchView.findViewById(android.support.design.R.id.search_bar);
        searchBar.setLayoutTransition(new LayoutTransition());

        if(searchView != null){
            searchView.setOnQueryTextListener(queryListener);
            menu.findItem(R.id.search).setVisible(true);
        }

        // Change search view color depending on the theme color
        int contrastColor = MFStyle.getInstance().getThemeContrastColor();
        SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.design.R.id.search_src_text);
        searchAutoComplete.setTextColor(contrastColor);
        searchView.setQueryHint("Search Here");
        searchAutoComplete.setHintTextColor(contrastColor);
        searchView.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        ImageView searchButtonImage = (ImageView) searchView.findViewById(android.support.design.R.id.search_button);
        searchButtonImage.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
        ImageView closeButtonImage = (ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn);
        closeButtonImage.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);

        searchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opening the search field marks a search as in progress, which stops success
                // replies from rebuilding the menu.
                isSearching = true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchCloseAction();
                // Returning false leaves the SearchView to do its default close handling after the
                // search state is reset.
                return false;
            }
        });

        return true;
    }

    /**
     * Clears the search flag and query, then rebuilds the menu so onPrepareOptionsMenu can apply
     * the current searchEnabled value.
     */
    private void searchCloseAction(){
        isSearching = false;
        queryString = null;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The login item is hidden while a user is stored for this module's provider and shown
        // when there is none.
        AppUser user = getBLUser();
        MenuItem item = menu.findItem(R.id.login);

        if (user != null) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
        item =  menu.findItem(R.id.search);
        if(searchEnabled){
            item.setVisible(true);
        }else{
            item.setVisible(false);
        }

        updateMenuColor(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        // Home closes the screen and login opens the login screen. Both still pass through to the
        // superclass.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.login) {
            openLoginView();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void openLoginView() {
        BLLoginActivity.call(this, getModule(), getSourceInfo());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads in two cases: the details screen (request 23) returns 24, or any request returns
        // result code 5. The menu is rebuilt too, since the login state may have changed.
        if (requestCode == 23 && resultCode == 24) {
            invalidateOptionsMenu();
            swipeRefreshLayout.setRefreshing(true);
            loadFromServer(true);
        }else if (resultCode == 5){
            invalidateOptionsMenu();
            swipeRefreshLayout.setRefreshing(true);
            loadFromServer(true);
        }
    }

    /**
     * If a user is stored but has no token, refreshToken runs first, and its success hook
     * didUpdatedToken then loads the list. In every other case the list is loaded at once, with a
     * token header only when a user exists.
     */
    private void loadData() {
        if (hasBlUser()) {

            if (getBLUser().getToken() == null) {
                refreshToken();
            } else {
                loadFromServer(true);
            }

        } else {
            loadFromServer(true);
        }

    }

    /**
     * Sends the module's filters as a JSON "filters" param and the API key as a header. If the
     * filter string does not parse, the stack trace is printed and the request goes out without
     * filters. The reply goes to listener.
     */
    private void loadFromServer(boolean fetchConfig) {

        BLModule module = (BLModule) getModule();
        BLClassRequest request = new BLClassRequest(module.getBaseUrl(), listener);
        try {
            JSONObject filterObj = new JSONObject(module.getFilters());
            request.addParam("filters", filterObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.addHeader("apikey", module.getApiKey());
        AppUser blUser = this.getBLUser();
        if (blUser != null) {
            request.addHeader("token", blUser.getToken());
        }
        request.fire();

    }

    @Override
    public void didUpdatedToken() {
        loadFromServer(true);
    }

    @Override
    public void didFailedToUpdatedToken(MFResponseError error) {
        // When the failure is not a network error, the stored login is treated as invalid. The
        // user is logged out and removed, the menu is rebuilt so login shows, the list is loaded
        // without a token, and the login screen opens. A network error shows a retry message
        // instead.
        if(!error.isANetWorkError()){
            LogoutManager.logout(getModule().getProviderIdAsString(), null);
            AppUser.removeUserByProvider(getModule().getProviderIdAsString());
            invalidateOptionsMenu();
            loadFromServer(true);
            openLoginView();
        }else{
            flashMessage.setTitleText(error.getTitle());
            flashMessage.setSubTitleText(error.getDescription());
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {

                @Override
                public void onClicked(FlashMessage message) {
                    swipeRefreshLayout.setRefreshing(true);
                    loadFromServer(true);
                    flashMessage.hide(true);
                }
            });

            flashMessage.present();
        }
    }

    /**
     * The reply is the BLClassRequest itself, which carries the parsed list and config.
     */
    MFRpcRequest.Listener listener = new MFRpcRequest.Listener<BLClassRequest>() {

        @Override
        public void onSuccessResponse(MFRpcRequest request, BLClassRequest reply) {

            list = reply.list;
            config = reply.config;
            if (list.size() > 0) {
                searchEnabled = true;
            }else{
                searchEnabled = false;
            }

            // The menu is rebuilt only when no search is in progress, so an open search view keeps
            // its query.
            if(!isSearching){
                invalidateOptionsMenu();
            }

            // Applies the current query to the new items, so the search result stays in place
            // across refreshes.
            applyFilter();

            swipeRefreshLayout.setRefreshing(false);

            // Logs a success event. The HTTP status is always recorded as 200 on this path.
            KinesisEventLog eventLog = getEventLogger();
            eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.BL_LIST_SUCCESS.getValue());
            eventLog.addHeaderParam("sourceId", null);
            eventLog.addApiParam("url", request.getUrl());
            eventLog.addApiParam("duration", request.getExecutionTime());
            eventLog.addApiParam("url", request.getUrl());
            eventLog.addApiParam("success", true);
            eventLog.addApiParam("httpStatus", 200);
            eventLog.save();
            eventLog.submit();

            // For an empty reply, applyFilter has already cleared the adapter, and this message
            // takes the place of the list.
            if(list == null  || list.size() == 0){
                flashMessage.setTitleText(getString(R.string.GS_LIST_MSGTITLE_EMPTY));
                flashMessage.setSubTitleText(getString(R.string.GS_LIST_MSG_EMPTY));
                flashMessage.hideButton();
                flashMessage.present();
            }

            GSBus.getInstance().setNeedToUpdateBookingsList(false);
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {

            adapter.setData(null);
            searchEnabled = false;
            // Code 1007 starts a token refresh rather than showing an error. The spinner stays on
            // until the reload after the refresh, or the failure hook, follows.
            if (error.getCode() == 1007) {
                refreshToken();
            } else {
                queryString = null;
                invalidateOptionsMenu();
                swipeRefreshLayout.setRefreshing(false);
                flashMessage.setTitleText(error.getTitle());
                flashMessage.setSubTitleText(error.getDescription());
                // Every error except code 1005 gets a retry button that reloads the list and hides
                // the message.
                if (error.getCode() != 1005) {
                    flashMessage.setReTryButtonText(getString(R.string.re_try));
                    flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {

                        @Override
                        public void onClicked(FlashMessage message) {
                            swipeRefreshLayout.setRefreshing(true);
                            loadFromServer(true);
                            flashMessage.hide(true);
                        }
                    });
                }
                flashMessage.present();
            }


            // An error event is logged for every error, including 1007.
            KinesisEventLog eventLog = getEventLogger();
            eventLog.setApiError(error);
            eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.BL_LIST_ERROR.getValue());
            eventLog.addHeaderParam("sourceId", null);
            eventLog.addApiParam("duration", request.getExecutionTime());
            eventLog.addApiParam("url", request.getUrl());
            eventLog.save();
            eventLog.submit();


        }
    };

    // listener for search textbox
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Any change of text marks a search as in progress. Empty text clears the filter, so
            // an empty search box shows every item.
            isSearching = true;
            if (TextUtils.isEmpty(newText)) {
                queryString = null;
            } else {
                queryString = newText;
            }
            applyFilter();

            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            queryString = query;
            isSearching = true;
            applyFilter();
            // Takes focus off the search field once the query is submitted.
            searchView.clearFocus();
            return false;
        }

    };

    /**
     * Rebuilds filteredList from list on each call; with no query every item is kept. While list
     * is empty it only clears the adapter data.
     */
    private void applyFilter() {
        // With no items there is nothing to filter, so the adapter is cleared and the flash
        // message is left as the success handler set it.
        if (list.size() == 0) {
            adapter.setData(null);
            return;
        }
        filteredList.clear();
        for (BLScheduleItem bookingItem : list) {
            if (queryString != null && queryString.length() > 0) {
                // Pattern.quote makes the query literal, and matches() on (?i:.*q.*) checks it as
                // a case-insensitive substring of the item's search index. For example, the query
                // "yo" matches the index "Hot Yoga".
                String searchStr = String.format("(?i:.*%s.*)", Pattern.quote(queryString));
                if (!bookingItem.getSearchIndex().matches(searchStr)) {
                    continue;
                }
            }

            filteredList.add(bookingItem);
        }
        // When no item matches, a "no results" title is shown with an empty subtitle. When some
        // do, any visible message is hidden.
        if (filteredList.size() == 0) {
            flashMessage.setTitleText(getString(R.string.mf_list_msgtitle_empty));
            flashMessage.setSubTitleText("");
            flashMessage.hideButton();
            flashMessage.present();
        } else {
            flashMessage.hide(true);
        }

        adapter.setData(filteredList);
    }

}
