/*
 * Shows a paged, searchable list of schedule items fetched from a remote service, and opens a
 * detail screen for a tapped item. loadFromServer builds a request from the module's JSON filters,
 * a date window and paging parameters. The shared listener then adds the results to list, and
 * applyFilter copies the matching items into filteredList, which the adapter shows. The Paginate
 * callbacks, the swipe-to-refresh handler and the response listener all share the paging state in
 * kPageNumber, kPageLimit, didLoadLastPage and isLoading. Search filters only the items already
 * loaded and sends no new request.
 */
package com.albelix.legend;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.albelix.config.Config;
import com.albelix.legend.adapter.CustomLoadingListItemCreator;
import com.albelix.legend.adapter.LegendClassListAdapter;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendClassRequest;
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
import com.paginate.Paginate;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Schedule list activity
 */
public class LegendActivityScheduleList extends LegendBaseActivity {
    public static final String GS_LIST_RESERVATION_ITEM_PARCEL_KEY = "GS_LIST_RESERVATION_ITEM_PARCEL_KEY";
    RecyclerView recyclerView;
    LegendClassListAdapter adapter;
    /**
     * Page size sent to the server; a reset reload can collapse it back to
     * LEGEND_LIMIT_FOR_MAX_PAGE_ITEMS.
     */
    private int kPageLimit = 100;
    /**
     * Last page requested. Load-more increments it before calling loadFromServer, so the first
     * load-more asks for page 1.
     */
    private int kPageNumber = 0;
    /**
     * Every item received so far, in server order; a response for page 1 replaces it.
     */
    ArrayList<LegendScheduleItem> list = new ArrayList<>();
    /**
     * Subset of list that matches queryString; the same instance is handed to the adapter on each
     * filter pass.
     */
    ArrayList<LegendScheduleItem> filteredList = new ArrayList<>();

    /**
     * Set once the loaded count equals the server's totalRecords; Paginate reads it through
     * hasLoadedAllItems to stop asking for more.
     */
    private boolean didLoadLastPage = false;
    /**
     * Guards against overlapping requests. Set just before a request fires and cleared by either
     * listener callback.
     */
    private boolean isLoading = false;
    private String queryString = null;
    private boolean searchEnabled = false;
    /**
     * Counts loadFromServer calls since the last success. Six calls go out, then the seventh shows
     * an error instead and resets the count.
     */
    private int retryCount = 0;
    private int totalRecords;

    private Paginate paginate;
    private SearchView searchView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private FlashMessage flashMessage;

    /**
     * Cap on pageSize for a reset reload that would otherwise ask for several pages at once.
     */
    public static final int LEGEND_LIMIT_FOR_MAX_PAGE_ITEMS = 100;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place while the base activity's
        // onCreate runs.
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legend_schedule_list_activity);
        setTitle(getModule().getName());
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        //Line in recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration());

        //Recycler view
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        //set header details
        adapter = new LegendClassListAdapter(this);
        // The wait-list detail flag is applied only when a legend module is available; otherwise
        // the adapter keeps its default.
        if (getLegendModule() != null){
            adapter.setShowWaitDetail(getLegendModule().getShowWaitListDetail());
        }
        recyclerView.setAdapter(adapter);
        // Sticky section headers read their data from the same adapter as the rows.
        StickyRecyclerHeadersDecoration headersDecor = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headersDecor);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hides the paging spinner during a full reload; loadFromServer turns it back on
                // after firing.
                paginate.setHasMoreDataToLoad(false);
                // Resetting to page 1 makes the reset reload ask for just one page of kPageLimit
                // items, starting at page 1.
                kPageNumber = 1;
                didLoadLastPage = false;
                loadFromServer(true);
            }
        });
        updateRefreshColor(swipeRefreshLayout);
        // Flash message
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        //Recycler item click
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                LegendScheduleItem item = adapter.getItem(position);
                if (item != null) {
                    Intent intent = new Intent(view.getContext(), LegendActivityScheduleDetails.class);
                    // Both the item and the module travel to the detail screen as parcels. Request
                    // code 23 is checked again in onActivityResult.
                    intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, item));
                    intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, getModule()));
                    startActivityForResult(intent, 23);
                }
            }
        }));

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Pagination
        Paginate.Callbacks callbacks = new Paginate.Callbacks() {
            @Override
            public void onLoadMore() {
                kPageNumber += 1;
                loadFromServer(false);
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

            @Override
            public boolean hasLoadedAllItems() {
                return didLoadLastPage;
            }
        };

        // Unbinds a previous Paginate instance before binding a new one, so two never drive the
        // same RecyclerView.
        if (paginate != null) {
            paginate.unbind();
        }
        // Threshold 2 means load-more fires when the list scrolls to within two items of its end.
        // The custom creator draws the loading row at the bottom.
        paginate = Paginate.with(recyclerView, callbacks)
                .setLoadingTriggerThreshold(2)
                .addLoadingListItem(true)
                .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                .build();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from code 23 or 32 always refreshes the cart. The list is reloaded only when
        // the bus flag asks for it, and a successful load clears that flag.
        if (requestCode == 23 || requestCode == 32) {
            updateCart();
            if(MFBus.getInstance().isNeedToUpdateLegendBookingsList()) {
                swipeRefreshLayout.setRefreshing(true);
                paginate.setHasMoreDataToLoad(false);
                loadFromServer(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.legend_login_menu, menu);

        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        // A LayoutTransition on the search bar animates its children when the view expands or
        // collapses.
        LinearLayout searchFrame = (LinearLayout) searchView.findViewById(android.support.design.R.id.search_bar);
        searchFrame.setLayoutTransition(new LayoutTransition());

        // Setup searching ================================================
        if (searchView != null) {

            searchView.setOnQueryTextListener(queryListener);
            menu.findItem(R.id.search).setVisible(true);
        }
        //style the search view

        int foreground = MFStyle.getInstance().getThemeContrastColor();
        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.design.R.id.search_src_text);
        searchText.setTextColor(foreground);
        searchView.setQueryHint("Search Here");
        searchText.setHintTextColor(foreground);
        searchView.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        ImageView imageView = (ImageView) searchView.findViewById(android.support.design.R.id.search_button);
        imageView.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
        ImageView imageView2 = (ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn);
        imageView2.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSearching = true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets SearchView do its default close handling after the local
                // search state is cleared.
                searchCloseAction();
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Leaves search mode and clears the query.
     */
    private void searchCloseAction() {
        isSearching = false;
        queryString = null;
        // Rebuilds the menu, so onPrepareOptionsMenu decides again whether the search item is
        // visible.
        invalidateOptionsMenu();
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            isSearching = true;
            // An empty query is stored as null, which applyFilter treats as "show everything".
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
            // Clearing focus after submit hides the keyboard but keeps the query text in place.
            searchView.clearFocus();
            return false;
        }
    };

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mSearch = menu.findItem(R.id.search);
        // Search is offered only after a successful load returns at least one item; an error
        // response turns it off.
        if (searchEnabled) {
            mSearch.setVisible(true);
        } else {
            mSearch.setVisible(false);
        }
        updateMenuColor(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
        } else if (itemId == R.id.login) {
            // loginDidCompleted further down reloads the list from page 1 once login succeeds.
            callLogin();
        }

        return super.onOptionsItemSelected(item);
    }

    private void loadFromServer(boolean reset) {

        // Returns without touching retryCount or the page number while a request is still running.
        if (isLoading) {
            return;
        }

        if(retryCount > 5){
            flashMessage.setTitleText(getString(R.string.legend_class_list_unknown_error_title));
            flashMessage.setSubTitleText(getString(R.string.legend_class_list_unknown_error_message));
            flashMessage.hideButton();
            flashMessage.present();
            retryCount = 0;
            return;
        }else{
            retryCount++;
        }

        LegendModule legendModule = (LegendModule) getModule();
        String url = Config.getInstance().getLegendBaseUrl();
        LegendClassRequest request = new LegendClassRequest(url, listener);
        // Dates and paging are added only when the module has filters and they parse as JSON;
        // otherwise the request carries just the provider id.
        if (legendModule.getFilters() != null) {
            try {
                JSONObject object = new JSONObject(legendModule.getFilters());
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        // Each filter key is copied into the request as-is, so the module's filter
                        // JSON sets server-side parameters directly.
                        request.addParam(key, object.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The Z pattern writes a numeric zone offset such as +0100, so the server receives
                // local times with their offset.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                request.addParam("dateFrom", sdf.format(new Date()));
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                try {
                    // Moves the end date forward by whole days. For example, untilMidnightInDays 2
                    // at 10:00 on day 0 gives an end of 23:59:59 on day 2. Without the key the
                    // window ends tonight.
                    cal.add(Calendar.DATE, object.getInt("untilMidnightInDays"));
                } catch (JSONException e) {
                    // untilMidnightInDays is optional
                }
                // Pushes the end time to the last second of that day, so classes later that
                // evening are still included.
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 59);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                request.addParam("dateEnd", sdf.format(cal.getTime()));

                if (reset) {
                    // A reset tries to reload every page seen so far in one call. With kPageLimit
                    // 100 and kPageNumber 1 the product is 100, which is not over the cap, so
                    // pageSize is 100. With kPageNumber 3 it is 300, which is over the cap, so
                    // paging restarts at one page of 100 and later pages load again through
                    // load-more.
                    if(kPageLimit * kPageNumber > LEGEND_LIMIT_FOR_MAX_PAGE_ITEMS){
                        kPageLimit = LEGEND_LIMIT_FOR_MAX_PAGE_ITEMS;
                        kPageNumber = 1;
                        didLoadLastPage = false;
                        request.addParam("pageSize", kPageLimit);
                    }else{
                        request.addParam("pageSize", kPageLimit * kPageNumber);
                    }
                    // Every reset asks for page 1, which tells the success handler to clear list
                    // instead of appending.
                    request.addParam("pageNo", 1);
                } else {
                    // Load-more requests exactly one page, the one kPageNumber was just moved to.
                    request.addParam("pageSize", kPageLimit);
                    request.addParam("pageNo", kPageNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        request.providerId = this.getModule().getProviderIdAsString();
        // isLoading is raised before fire(), so a load-more callback arriving during the request
        // is refused.
        isLoading = true;
        request.fire();
        if (paginate != null) {
            paginate.setHasMoreDataToLoad(true);
        }
    }

    MFRpcRequest.Listener listener = new MFRpcRequest.Listener<LegendClassRequest>() {

        @Override
        public void onSuccessResponse(MFRpcRequest request, LegendClassRequest response) {
            retryCount = 0;
            // Page 1 replaces the list and later pages append, so a reset reload never duplicates
            // rows.
            if (response.currentPage == 1) {
                list.clear();
            }
            totalRecords = response.totalRecords;
            list.addAll(response.list);

            // Search availability follows whether anything has loaded at all, not whether the
            // current filter matches.
            if (list.size() > 0) {
                searchEnabled = true;
            } else {
                searchEnabled = false;
            }
            // The menu is rebuilt only when no search is in progress, so an open SearchView is
            // left alone.
            if (!isSearching) {
                invalidateOptionsMenu();
            }
            applyFilter();
            swipeRefreshLayout.setRefreshing(false);
            // This check follows applyFilter, so the empty-list message is shown last and
            // applyFilter cannot override it.
            if (list == null || list.size() == 0) {
                flashMessage.setTitleText(getString(R.string.GS_LIST_MSGTITLE_EMPTY));
                flashMessage.setSubTitleText(getString(R.string.GS_LIST_MSG_EMPTY));
                flashMessage.hideButton();
                flashMessage.present();
            }

            MFBus.getInstance().setNeedToUpdateLegendBookingsList(false);

            isLoading = false;
            // Paging ends when the loaded count equals totalRecords. For example, 250 records with
            // pages of 100 end after the third response.
            if (!didLoadLastPage && list.size() == totalRecords) {
                didLoadLastPage = true;
                paginate.setHasMoreDataToLoad(false);
            }

            //Event logging
            KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_LIST_SUCCESS.getValue());
            eventLogger.addHeaderParam("sourceId", null);
            eventLogger.addApiParam("url", request.getUrl());
            eventLogger.addApiParam("duration", request.getExecutionTime());
            eventLogger.addApiParam("url", request.getUrl());
            eventLogger.addApiParam("success", true);
            eventLogger.addApiParam("httpStatus", 200);
            eventLogger.save();
            eventLogger.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            // Any error drops all loaded data and closes search, so the screen shows only the
            // error message.
            recyclerView.setVisibility(View.INVISIBLE);
            list.clear();
            filteredList.clear();
            searchEnabled = false;
            isLoading = false;
            searchCloseAction();
            swipeRefreshLayout.setRefreshing(false);
            flashMessage.setTitleText(error.getTitle());
            flashMessage.setSubTitleText(error.getDescription());

            // Code 1005 gets no retry button set up here; any other error gets a button that
            // starts a full reload.
            if (error.getCode() != 1005) {
                flashMessage.setReTryButtonText("Try again");
                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage message) {
                        // The retry button runs the same sequence as pull-to-refresh, then
                        // dismisses the message.
                        swipeRefreshLayout.setRefreshing(true);
                        paginate.setHasMoreDataToLoad(false);
                        loadFromServer(true);
                        flashMessage.hide(true);
                    }
                });
            }
            flashMessage.present();

            KinesisEventLog eventLogger = getEventLoggerForRequest((LegendBaseRequest) request);
            eventLogger.setApiError(error);
            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_LIST_ERROR.getValue());
            eventLogger.addHeaderParam("sourceId", null);
            eventLogger.addApiParam("duration", request.getExecutionTime());
            eventLogger.addApiParam("url", request.getUrl());
            eventLogger.save();
            eventLogger.submit();
        }
    };

    @Override
    public void loginDidCompleted(AppUser user) {
        super.loginDidCompleted(user);
        Toast toast = Toast.makeText(this, getString(R.string.legend_login_success_in_list), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        invalidateOptionsMenu();
        // After login the whole list is reloaded from page 1 and any shown message is hidden.
        paginate.setHasMoreDataToLoad(false);
        swipeRefreshLayout.setRefreshing(true);
        flashMessage.hide(true);
        loadFromServer(true);
    }

    @Override
    public void loginDidFailed() {
        super.loginDidFailed();
    }

    /**
     * Rebuilds filteredList from list using queryString, updates the adapter, and shows or hides
     * the "no matches" message. Both query changes and each successful response call it.
     */
    private void applyFilter() {
        // With an empty source list this clears the adapter and returns early, leaving the
        // empty-state message as it was.
        if (list.size() == 0) {
            filteredList.clear();
            adapter.setData(filteredList);
            return;
        }
        filteredList.clear();
        // query text is matched literally, case-insensitive
        String searchPattern = queryString != null ? String.format("(?i:.*%s.*)", Pattern.quote(queryString)) : null;
        for (LegendScheduleItem item : list) {
            if (queryString != null && queryString.length() > 0) {
                if (item.getSearchIndex().matches(searchPattern)) {
                    filteredList.add(item);
                }
            } else {
                filteredList.add(item);
            }
        }
        //search empty
        if (filteredList.size() == 0) {
            flashMessage.setTitleText(getString(R.string.mf_list_msgtitle_empty));
            flashMessage.setSubTitleText("");
            flashMessage.hideButton();
            flashMessage.present();
        } else {
            flashMessage.hide(true);
        }
        adapter.setData(filteredList);
        // Makes the list visible again, since onErrorResponse hides it.
        recyclerView.setVisibility(View.VISIBLE);
    }
}
