/*
 * Shows activities fetched from a server as an expandable list whose sections are either sites or
 * activity types. The user can switch grouping with two tabs, filter by title with a search box,
 * and filter by site from a right-hand drawer. onCreate wires the views and posts the first load;
 * loadDateFromServer fires ActivityListApi, and its listener stores sites, types and activities
 * and calls applyFilter. applyFilter refills the section list and item map that the list adapter
 * shares; search, tab and drawer changes update their state and rerun it, drawer taps going
 * through the static tableUpdateHandler. Every response, success or failure, is logged through a
 * KinesisEventLog built by getEventLoggerForRequest.
 */
package com.albelix.legend;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.albelix.config.Config;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.legend.adapter.ActivityExpandableListAdapter;
import com.albelix.legend.adapter.ActivityLocationFilterListAdapter;
import com.albelix.legend.api.ActivityListApi;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.modal.LegendActivitySection;
import com.albelix.legend.modal.LegendActivityType;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.legend.modal.Site;
import com.albelix.module.GSActivityModule;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.DateUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFStyle;
import com.albelix.utils.ServerLogRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.parceler.Parcels;

public class LegendActivityListActivity extends LegendBaseActivity {

    /**
     * Orders sections by name with String.compareTo, which is case-sensitive, so "Zumba" sorts
     * before "aqua"; a null name throws.
     */
    public static Comparator<LegendActivitySection> rowsSort = new Comparator<LegendActivitySection>() {
        @Override
        public int compare(LegendActivitySection lhs, LegendActivitySection rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };
    /**
     * Orders items within a section by title, case-sensitively in the same way.
     */
    public static Comparator<LegendScheduleItem> sortActivities = new Comparator<LegendScheduleItem>() {
        @Override
        public int compare(LegendScheduleItem lhs, LegendScheduleItem rhs) {
            return lhs.getTitle().compareTo(rhs.getTitle());
        }
    };
    /**
     * Created at the end of onCreate; a drawer tap sends message 0 and handleMessage reruns
     * applyFilter after the click handler has returned.
     */
    private static Handler tableUpdateHandler;
    ExpandableListView listView;
    ActivityExpandableListAdapter listAdapter;
    /**
     * This list and the map below are handed to the adapter once, in onCreate, and are afterwards
     * cleared and refilled in place rather than replaced. The map is keyed by section id.
     */
    private List<LegendActivitySection> filteredSections = new ArrayList<LegendActivitySection>();
    private HashMap<String, List<LegendScheduleItem>> filteredActivities = new HashMap<String, List<LegendScheduleItem>>();
    // 1 groups by site, 0 groups by activity type
    private int sectionBy = 1;
    /**
     * Null or empty means no title filter.
     */
    private String queryString = null;
    /**
     * Set by the search listener, passed to the adapter by the next applyFilter call and then
     * reset to false.
     */
    private boolean isSearching = false;
    /**
     * Cleared by both listener callbacks and checked at the start of loadDateFromServer.
     */
    private boolean isLoading;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private TabLayout mSlidingTabLayout;
    private FlashMessage flashMessage;
    private ActivityLocationFilterListAdapter locationListAdapter;
    /**
     * All three stay null until the first successful response; the code treats activities != null
     * as meaning data has loaded.
     */
    public ArrayList<LegendActivityType> types = null;
    public ArrayList<Site> sites = null;
    public List<LegendScheduleItem> activities = null;

    MFRpcRequest.Listener listener = new MFRpcRequest.Listener<ActivityListApi>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, ActivityListApi response) {
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            // The response brings new Site objects, so each new site copies canShow from the old
            // site with the same id; a site ticked in the drawer stays ticked after a refresh.
            // Example: old A ticked and B not, new A and B arrive, and only the new A gets canShow
            // true.
            if (sites != null) {
                for (Site savedSite :
                        sites) {
                    for (Site site :
                            response.sites) {
                        if (savedSite.getId().equals(site.getId())) {
                            site.canShow = savedSite.canShow;
                        }
                    }
                }
            }
            sites = response.sites;
            types = response.types;
            activities = response.activities;

            // canExpandAll returns false in this class, so sections start collapsed unless a
            // subclass overrides it.
            if (canExpandAll()) {
                for (Site site : response.sites) {
                    site.isExpanded =true;
                }
                for (LegendActivityType type : response.types) {
                    type.isExpanded =true;
                }
            }
            int oldSectionBy = sectionBy;

            try {
                applyFilter();

                // invalidateOptionsMenu makes onPrepareOptionsMenu decide again whether to show
                // the location filter, now that the site count is known.
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                mSlidingTabLayout.setVisibility(View.VISIBLE);
                invalidateOptionsMenu();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // The success event always records HTTP status 200.
            KinesisEventLog apiEvent = getEventLoggerForRequest((LegendBaseRequest) request);
            apiEvent.addHeaderParam("eventType", com.albelix.utils.KinesisEventLog.ServerLogEventType.LEGEND_ACTIVITY_LIST_SUCCESS.getValue());
            apiEvent.addHeaderParam("sourceId", null);
            apiEvent.addApiParam("success", true);
            apiEvent.addApiParam("httpStatus", 200);
            apiEvent.save();
            apiEvent.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            if (locationListAdapter != null)
                locationListAdapter.setData(new ArrayList<Site>());
            showErrorMessage(error.getTitle(), error.getDescription());

            KinesisEventLog apiEvent = getEventLoggerForRequest((LegendBaseRequest) request);
            apiEvent.setApiError(error);
            apiEvent.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_ACTIVITY_LIST_FAILURE.getValue());
            apiEvent.addHeaderParam("sourceId", null);
            apiEvent.save();
            apiEvent.submit();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.legend_activity_activity_list);

        setTitle(getModule().getName());
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        isLoading = false;
        if (getModule() != null && getModule().getDefaultGrouping() != null && getModule().getDefaultGrouping().equals("SITES"))
            sectionBy = 1;
        else
            sectionBy = 0;
        listView = (ExpandableListView) findViewById(R.id.list);
        // Tapping an item opens the slot picker, parcelling the tapped item and the module into
        // the intent.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                final LegendScheduleItem item = (LegendScheduleItem) listAdapter.getChild(groupPosition, childPosition);
                Intent intent = new Intent(v.getContext(), LegendSlotPickerActivity.class);
                intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, item));
                intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, getModule()));
                startActivityForResult(intent, 24);
                return true;
            }
        });

        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_menu_location,  /* nav drawer icon to replace 'Up' caret */
                R.string.preferences_test_title,  /* "open drawer" description */
                R.string.preferences_test_title  /* "close drawer" description */
        ) {

            // The drawer adapter is built lazily when the drawer starts settling, and only when
            // data has loaded and the adapter has not been built since the last reload.
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_SETTLING) {
                    if (activities != null && sites.size() > 0 && locationListAdapter == null) {
                        locationListAdapter = new ActivityLocationFilterListAdapter(LegendActivityListActivity.this, sites);
                        mDrawerList.setAdapter(locationListAdapter);
                    }
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // A tap toggles the row. Ticking a site row (any position but 0) unticks "show all". If
        // "show all" ends up ticked, every site flag is cleared. If a row was unticked and no site
        // remains ticked, "show all" is ticked again. Example with sites A and B: tapping A
        // filters to A; tapping A again re-ticks "show all"; tapping "show all" while A is ticked
        // clears A.
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LegendActivitySection site = locationListAdapter.getItem(position);
                if (site.canShow) {
                    site.canShow = false;
                } else {
                    if (position != 0)
                        locationListAdapter.getShowAll().canShow = false;
                    site.canShow = true;
                }
                if (locationListAdapter.getShowAll().canShow) {
                    for (Site site1 : sites) {
                        site1.canShow = false;
                    }
                } else if (!site.canShow) {
                    boolean atLeastOne = false;
                    for (Site site1 : sites) {
                        if (site1.canShow) {
                            atLeastOne = true;
                            break;
                        }
                    }
                    if (!atLeastOne) {
                        locationListAdapter.getShowAll().canShow = true;
                    }
                }
                locationListAdapter.notifyDataSetChanged();
                // The rebuild is queued on the handler rather than run inside the click.
                tableUpdateHandler.sendEmptyMessage(0);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDateFromServer();
            }
        });
        updateRefreshColor(swipeRefreshLayout);

        // The adapter gets the same list and map objects that applyFilter later refills.
        listAdapter = new ActivityExpandableListAdapter(this, filteredSections, filteredActivities);
        listView.setGroupIndicator(null);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mSlidingTabLayout = (TabLayout) findViewById(R.id.section_types);
        mSlidingTabLayout.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        mSlidingTabLayout.setTabTextColors(MFStyle.getInstance().getThemeContrastColor(), MFStyle.getInstance().getThemeContrastColor());
        mSlidingTabLayout.setSelectedTabIndicatorColor(MFStyle.getInstance().getThemeContrastColor());
        // Tab 0 groups by site (sectionBy 1) and any other tab groups by type (0); the adapter is
        // told the new type before the list is rebuilt.
        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    sectionBy = 1;
                } else {
                    sectionBy = 0;
                }
                listAdapter.changeSectionType(sectionBy);
                applyFilter();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // This overrides the sectionBy chosen above. Selecting a tab may run onTabSelected, but
        // applyFilter then does nothing because activities is still null.
        if (defaultSectionType() == GSActivityModule.ListGrouping.SITES) {
            mSlidingTabLayout.getTabAt(0).select();
            sectionBy = 1;
        } else {
            mSlidingTabLayout.getTabAt(1).select();
            sectionBy = 0;
        }


        // Posted to the view's queue, so the spinner and first load start after onCreate returns.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadDateFromServer();
            }
        });
        tableUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                applyFilter();
            }
        };
    }

    @Override
    public LegendModule getModule() {
        return (LegendModule) super.getModule();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing until both activities and sites are set. The method drops items that fail the
     * title search or the site filter, then buckets the rest into sections by site or type.
     * Sections are then sorted by name and items by title, and the result is pushed to the
     * adapter.
     */
    private void applyFilter() {
        if (activities != null && sites != null) {
            filteredSections.clear();
            filteredActivities.clear();
            boolean anySiteShown = false;
            for (Site site : sites) {
                // True if any site is ticked; this feeds the fallback used when the drawer adapter
                // is null.
                anySiteShown |= site.canShow;
            }

            for (LegendScheduleItem item : activities) {
                if (queryString != null && queryString.length() > 0) {
                    // The query is quoted so characters such as "+" are taken literally. Matching
                    // ignores case and may fall anywhere in the title, so "yo" matches "Power
                    // Yoga".
                    String regex = String.format("(?i:.*%s.*)", Pattern.quote(queryString));
                    if (!item.getTitle().matches(regex)) {
                        continue;
                    }
                }
                // Sites pass when the drawer's "show all" row is ticked or when their own canShow
                // is set. The drawer adapter is nulled on every reload, and until the drawer is
                // opened again "show all" counts as ticked when no site's canShow is set.
                if ((locationListAdapter != null ? locationListAdapter.getShowAll().canShow : !anySiteShown) || item.getSite().canShow) {
                    LegendActivitySection section = null;
                    if (sectionBy == 1) {
                        section = item.getSite();
                    } else {
                        section = item.getType();
                    }
                    listAdapter.changeSectionType(sectionBy);
                    // A section is added to filteredSections when its first passing item is seen,
                    // so only sections with at least one item appear.
                    List<LegendScheduleItem> items = filteredActivities.get(section.getId());
                    if (items == null) {
                        items = new ArrayList<>();
                        filteredActivities.put(section.getId(), items);
                        filteredSections.add(section);
                    }

                    items.add(item);
                }
            }
            // Sorting runs after bucketing, so the order of the server's activities has no effect
            // on what is shown.
            Collections.sort(filteredSections, rowsSort);
            for (LegendActivitySection section : filteredSections) {
                Collections.sort(filteredActivities.get(section.getId()), sortActivities);
            }
            // isSearching is sent once and then reset, so only the rebuild caused by a query
            // change carries it.
            listAdapter.setData(filteredSections, filteredActivities, isSearching);
            isSearching = false;
            // With no passing items, the flash message's subtitle is set to the no-activity text.
            if (filteredActivities.size() == 0) {
                flashMessage.setSubTitleText(getString(R.string.gs_no_activity_found_summary));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setTitle(getString(R.string.gs_tab_discover));
        // Clearing first stops a re-created menu from holding two copies of the inflated items.
        menu.clear();

        getMenuInflater().inflate(R.menu.activity, menu);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryListener);
        }

        // The search field's text, hint, search icon and close icon are all tinted with the theme
        // contrast colour to match the tabs.
        int defaultColour = MFStyle.getInstance().getThemeContrastColor();

        SearchView.SearchAutoComplete searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchTextView.setHintTextColor(defaultColour);
        searchTextView.setTextColor(defaultColour);
        ImageView searchIcon = (ImageView) searchView.findViewById(R.id.search_button);
        searchIcon.setColorFilter(defaultColour, PorterDuff.Mode.SRC_IN);

        ImageView closeIcon = (ImageView) searchView.findViewById(R.id.search_close_btn);
        closeIcon.setColorFilter(defaultColour, PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The location filter is shown only after data has loaded and there is more than one site;
        // with one site there is nothing to choose between.
        if (activities != null && sites.size() > 1)
            menu.findItem(R.id.location_filter).setVisible(true);
        else
            menu.findItem(R.id.location_filter).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before the first load the tap is ignored; otherwise it toggles the right-hand drawer.
        if (item.getItemId() == R.id.location_filter) {
            if (activities == null)
                return true;
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // An empty box sets the query to null, so every title passes again.
            if (TextUtils.isEmpty(newText)) {
                queryString = null;
            } else {
                queryString = newText;
            }
            isSearching = true;
            //true if the query has been handled by the listener.
            applyFilter();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // An empty submitted query is stored as it is; applyFilter's length check still treats
            // it as no filter.
            queryString = query;
            isSearching = true;
            applyFilter();
            return false;
        }
    };

    /**
     * Returns at once if isLoading is true. The request uses the module's provider id and its
     * filters, parsed as JSON. If parsing fails, the error is printed and the request is fired
     * without a filter.
     */
    private void loadDateFromServer() {
        if (isLoading) return;
        // Dropping the location adapter makes the drawer rebuild from the new sites on its next
        // opening. In the meantime "show all" is derived from the per-site flags.
        locationListAdapter = null;
        ActivityListApi api = new ActivityListApi(Config.getInstance().getLegendBaseUrl(), listener);
        api.providerId = getModule().getProviderIdAsString();
        try {

            api.filter = new JSONObject(getModule().getFilters());
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        api.fire();
    }

    /**
     * Adds the URL, execution time and auth type to the base logger. A token expiry, in seconds,
     * is multiplied by 1000L into milliseconds for Date and logged as an ISO-8601 string. POST
     * parameters are logged as "body", other methods' as "params". A null request returns the
     * logger unchanged.
     */
    public KinesisEventLog getEventLoggerForRequest(LegendBaseRequest request) {
        KinesisEventLog eventLog = getEventLogger();
        if (request != null) {
            eventLog.addApiParam("url", request.getUrl());
            eventLog.addApiParam("duration", request.getExecutionTime());
            eventLog.addHeaderParam("authType", request.accessType);
            if (request.tokenExpireTime != null) {
                eventLog.addHeaderParam("tokenExpiry", DateUtils.getISO8601StringFromDate(new Date(request.tokenExpireTime * 1000L)));
            }
            // 1 is a POST request
            if (request.getRequestMethod() == 1) {
                eventLog.addApiParam("body", request.postParams);
                eventLog.addApiParam("params", null);
            } else {
                eventLog.addApiParam("body", null);
                eventLog.addApiParam("params", request.postParams);
            }
        }
        return eventLog;
    }

    /**
     * Public and not final, so a subclass can return true to have every site and type expanded on
     * each load.
     */
    public boolean canExpandAll() {
        return false;
    }
    /**
     * Falls back to SITES when the module or its default grouping is null.
     */
    public GSActivityModule.ListGrouping defaultSectionType() {
        if (getModule() != null && getModule().getDefaultGrouping() != null) {
            return getModule().getDefaultGrouping();
        }
        return GSActivityModule.ListGrouping.SITES;
    }

    /**
     * The subtitle is set only when a summary is given. The retry button hides the message, shows
     * the spinner and reloads through the same path as a pull to refresh.
     */
    private void showErrorMessage(String title, String summary) {
        flashMessage.setTitleText(title);
        if (summary != null) {
            flashMessage.setSubTitleText(summary);
        }
        flashMessage.setReTryButtonText("Try again");
        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
            @Override
            public void onClicked(FlashMessage flashMessage) {
                LegendActivityListActivity.this.flashMessage.hide(true);
                swipeRefreshLayout.setRefreshing(true);
                loadDateFromServer();
            }
        });
        flashMessage.present();
    }

    protected void userDidClickOnLoginButton() {

    }
}
