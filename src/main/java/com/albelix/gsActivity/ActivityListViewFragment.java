/*
 * Loads an activity list from the server and shows it in an expandable list grouped either by site
 * or by type, filtered by a title search and by sites picked in a right-hand drawer.
 * loadDateFromServer fires the request, and the listener stores sites, types and activities, then
 * calls applyFilter. applyFilter rebuilds filteredSections and filteredActivities in place; these
 * same list and map objects are handed to the adapter. Tab changes set sectionBy and refilter
 * directly. Drawer taps change the canShow flags and refilter through tableUpdateHandler. Tapping
 * a child row opens the schedule details screen for that item.
 */
package com.albelix.gsActivity;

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
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.albelix.gsActivity.adapter.ActivityExpandableListAdapter;
import com.albelix.gsActivity.adapter.ActivityLocationListAdapter;
import com.albelix.gsActivity.api.ActivityList;
import com.albelix.gsActivity.entity.ActivitySection;
import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.gsActivity.entity.ActivityType;
import com.albelix.gsActivity.extend.GSBaseFragment;
import com.albelix.gsActivity.utils.GSBus;
import com.albelix.gsClass.GSActivityScheduleDetails;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.module.GSActivityModule;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.MFStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.parceler.Parcels;

public class ActivityListViewFragment extends GSBaseFragment {
    ExpandableListView listView;
    ActivityExpandableListAdapter listAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    private TabLayout mSlidingTabLayout;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActivityLocationListAdapter locationListAdapter;
    private GSGlobalInfo globalInfo;

    /**
     * Sections in display order; applyFilter clears and refills this list in place rather than
     * replacing it, so the reference given to the adapter at construction stays current.
     */
    private List<ActivitySection> filteredSections = new ArrayList<>();
    /**
     * Maps a section id to that section's items; it is refilled together with filteredSections,
     * and every id key has exactly one entry in that list.
     */
    private HashMap<String, List<GSScheduleItem>> filteredActivities = new HashMap<>();

    /**
     * Static, so each onCreateView replaces it. Its only job is to run applyFilter, and drawer
     * clicks send message 0 to it.
     */
    private static Handler tableUpdateHandler;
    /**
     * 1 groups rows by site, 0 by type; tab 0 maps to 1 and tab 1 maps to 0.
     */
    private int sectionBy = 1; // site
    private String queryString = null;
    private boolean isSearching = false;

    static ActivityListViewFragment newInstance(com.albelix.module.Module module , int modelHomeScreen) {
        ActivityListViewFragment f = new ActivityListViewFragment();
        Bundle args = new Bundle();
        args.putParcelable("Module_PARCEL_KEY", Parcels.wrap(GSActivityModule.class , module));
        args.putInt("ModelHomeScreen_PARCEL_KEY", modelHomeScreen);
        f.setArguments(args);
        return f;
    }

    /**
     * onCreateView later overwrites sectionBy from defaultSectionType. That method falls back to
     * SITES (1) when the module or its grouping is null, whereas this branch yields 0 in that
     * case.
     */
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        isLoading = false;
        if(getModule() != null && getModule().getDefaultGrouping() != null && getModule().getDefaultGrouping() == GSActivityModule.ListGrouping.SITES){
            sectionBy = 1;
        }else{
            sectionBy = 0;
        }
    }

    @Override
    public GSActivityModule getModule() {
        return (GSActivityModule) super.getModule();
    }

    public ArrayList<ActivityType> types = null;
    public ArrayList<ActivitySite> sites = null;
    /**
     * Stays null until the first successful response, and several methods treat non-null as "data
     * loaded". The listener always sets it together with sites, so sites is assumed non-null
     * whenever this is.
     */
    public List<GSScheduleItem> activities = null;
    /**
     * Guards loadDateFromServer so only one request is in flight; it is cleared on both success
     * and error.
     */
    private boolean isLoading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.gs_activity_activity_list, container, false);




        listView = (ExpandableListView)rootView.findViewById(R.id.list);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The detail screen receives the tapped item, the module, the globalInfo from the
                // last response and detail type 333. It is started through the host activity with
                // request code 23, so the result is delivered to that activity.
                GSScheduleItem item = (GSScheduleItem) listAdapter.getChild(groupPosition , childPosition);
                Intent upcomingClassesIntent = new Intent(v.getContext(), GSActivityScheduleDetails.class);
                upcomingClassesIntent.putExtra("GSScheduleItem.PARCEL_KEY",Parcels.wrap(GSScheduleItem.class, item));
                upcomingClassesIntent.putExtra("Module_PARCEL_KEY",Parcels.wrap(com.albelix.module.Module.class, getModule()));
                upcomingClassesIntent.putExtra("GSGlobalInfo.PARCEL_KEY",Parcels.wrap(GSGlobalInfo.class,globalInfo));
                upcomingClassesIntent.putExtra("GS_DETAIL_TYPE_PARCEL_KEY", 333);
                getActivity().startActivityForResult(upcomingClassesIntent , 23);
                return true;
            }
        });



        flashMessage = (FlashMessage) rootView.findViewById(R.id.flash_message);

        mDrawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) rootView.findViewById(R.id.left_drawer);
        ActionBarDrawerToggle abdt = new ActionBarDrawerToggle(
                getActivity(),                  /* Host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_menu_location,  /* nav drawer icon to replace 'Up' caret */
                R.string.preferences_test_title,  /* "open drawer" description */
                R.string.preferences_test_title  /* "close drawer" description */
        ) {
            @Override
            public void onDrawerStateChanged(int newState) {
                // build the location list lazily once the drawer starts settling
                if (newState == 2 && activities != null && sites.size() > 0 && locationListAdapter == null) {
                    locationListAdapter = new ActivityLocationListAdapter(getActivity(), sites);
                    mDrawerList.setAdapter(locationListAdapter);
                }
            }
        };

        mDrawerLayout.setDrawerListener(abdt);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a selected row deselects it. Tapping an unselected row selects it and,
                // unless it is at position 0, switches the show-all flag off. Trace: with show-all
                // on, tapping site A at position 2 turns show-all off and A on. Tapping A again
                // turns A off; no site is left selected, so show-all turns back on.
                ActivitySection section = locationListAdapter.getItem(position);
                Log.d("onItemClick" , "1");
                if(section.canShow) {
                    Log.d("onItemClick" , "2");
                    section.canShow = false;
                }
                else {
                    Log.d("onItemClick" , "3");
                    if(position != 0) {
                        locationListAdapter.getShowAll().canShow = false;
                    }
                    section.canShow = true;
                }
                // Turning show-all on clears every site flag, so the two modes never mix.
                if(locationListAdapter.getShowAll().canShow) {
                    for (ActivitySite s :sites) {
                        s.canShow = false;
                    }
                }
                else if(!section.canShow) {
                    boolean hasSelection = false;
                    for (ActivitySite s :sites) {
                        if (s.canShow) {
                            hasSelection = true;
                            break;
                        }
                    }

                    if(!hasSelection) {
                        locationListAdapter.getShowAll().canShow = true;
                    }
                }
                locationListAdapter.notifyDataSetChanged();
                // The refilter is queued to the handler rather than called inline, so applyFilter
                // runs after this click callback returns.
                tableUpdateHandler.sendEmptyMessage(0);
            }
        });

        setHasOptionsMenu(true);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                loadDateFromServer();
            }
        });
        updateRefreshColor(swipeRefreshLayout);


        listAdapter = new ActivityExpandableListAdapter(getActivity() , filteredSections, filteredActivities);
        listView.setGroupIndicator(null);
        listView.setAdapter(listAdapter);
        listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {

                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                        // Pull-to-refresh is only enabled while the first row is the first visible
                        // item; otherwise a downward drag scrolls the list instead of reloading.
                        if (firstVisibleItem == 0)
                            swipeRefreshLayout.setEnabled(true);
                        else
                            swipeRefreshLayout.setEnabled(false);
                    }
                });

        mSlidingTabLayout = (TabLayout) rootView.findViewById(R.id.section_types);

        mSlidingTabLayout.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        mSlidingTabLayout.setTabTextColors(
                                MFStyle.getInstance().getThemeContrastColor(),
                                MFStyle.getInstance().getThemeContrastColor());
        mSlidingTabLayout.setSelectedTabIndicatorColor(MFStyle.getInstance().getThemeContrastColor());

        mSlidingTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getPosition() == 0){
                    sectionBy = 1;
                }
                else{
                    sectionBy = 0;
                }

                // The adapter must know the grouping before applyFilter hands it sections of the
                // matching kind.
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
        // Selecting a tab can fire the tab listener before any data exists; applyFilter then
        // returns at its null check.
        if(defaultSectionType() == GSActivityModule.ListGrouping.SITES) {
            mSlidingTabLayout.getTabAt(0).select();
            sectionBy = 1;
        }
        else {
            mSlidingTabLayout.getTabAt(1).select();
            sectionBy = 0;
        }

        // Posted so the spinner is switched on after the layout has been attached and measured.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {

                swipeRefreshLayout.setRefreshing(true);

            }
        });
        loadDateFromServer();


        tableUpdateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                applyFilter();
            }
        };

        return rootView;
    }
    /**
     * Rebuilds both filtered collections from activities. A row is skipped when its title fails
     * the search or its site is hidden. The row is filed under its site or type section, and then
     * sections and rows are sorted by name.
     */
    private void applyFilter() {

        if(activities == null || sites == null) return;

        filteredSections.clear();
        filteredActivities.clear();

        for(GSScheduleItem item:activities)
        {
            if(queryString != null && queryString.length() > 0) {
                // Pattern.quote makes regex characters in the query literal, and the (?i:.*q.*)
                // form makes the test a case-insensitive "contains". Example: the query "yo" keeps
                // "Morning Yoga".
                String queryStringPattern = String.format("(?i:.*%s.*)", Pattern.quote(queryString));


                if(!item.getTitle().matches(queryStringPattern)) {
                    continue;
                }
            }
                // When the drawer adapter has not been built, or show-all is off, an item is kept
                // only if its site's canShow flag is set.
                if(locationListAdapter == null || locationListAdapter.getShowAll().canShow == false) {
                    if(item.getSite().canShow == false) {
                        continue;
                    }
                }
                // The first item seen for an id creates that section, using that item's section
                // object. Later items with the same id reuse the same row list, so duplicate ids
                // collapse into one section.
                ActivitySection row = sectionBy == 1 ? item.getSite() : item.getType();


                listAdapter.changeSectionType(sectionBy);

                List<GSScheduleItem> rowItems = filteredActivities.get(row.getId());
                if(rowItems == null) {
                    rowItems = new ArrayList<>();
                    filteredActivities.put(row.getId(), rowItems);
                    filteredSections.add(row);
                }
                rowItems.add(item);
        }

        // isSearching is passed once and then reset, so only the run triggered by a search query
        // carries the flag.
        listAdapter.setData(filteredSections,filteredActivities, isSearching);
        isSearching = false;

        // String.compareTo is case-sensitive, so for example "Zumba" sorts before "aerobics". A
        // null name or title would throw here.
        Collections.sort(filteredSections, rowsSort);
        for(ActivitySection section:filteredSections) {
            List<GSScheduleItem> rowItems = filteredActivities.get(section.getId());
            Collections.sort(rowItems,sortActivities);
        }

        // Only the subtitle text is set here; the flash message is not presented.
        if(filteredActivities.size() == 0) {
            flashMessage.setSubTitleText(getString(R.string.gs_no_activity_found_summary));
        }
    }

    protected void userDidClickOnLoginButton() {

    }


    public static Comparator<ActivitySection> rowsSort = new Comparator<ActivitySection>() {
        @Override
        public int compare(ActivitySection lhs, ActivitySection rhs) {
            return lhs.getName().compareTo(rhs.getName()) ;
        }
    };
    public static Comparator<GSScheduleItem> sortActivities = new Comparator<GSScheduleItem>() {
        @Override
        public int compare(GSScheduleItem lhs, GSScheduleItem rhs) {
            return lhs.getTitle().compareTo(rhs.getTitle()) ;
        }
    };

    /**
     * Empty text becomes null, which disables the title test in applyFilter. Returning false
     * leaves SearchView's default handling in place.
     */
    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener(){
        @Override
        public boolean onQueryTextChange(String newText) {

            if (TextUtils.isEmpty(newText)) {
                queryString = null;
            } else {
                queryString = newText;
            }
            isSearching = true;
            applyFilter();
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            queryString = query;
            isSearching = true;
            applyFilter();
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        setTitle(getString(R.string.gs_tab_discover));
        // Clearing first prevents items inflated earlier for this menu from appearing twice.
        menu.clear();
        inflater.inflate(R.menu.activity, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        if (searchView != null) {
            searchView.setOnQueryTextListener(queryListener);
        }

        int contrastColor = MFStyle.getInstance().getThemeContrastColor();

        // The text, hint, search icon and close icon are recolored with the theme contrast colors.
        // SRC_IN keeps each icon's shape and replaces its color.
        SearchView.SearchAutoComplete textview = (SearchView.SearchAutoComplete) searchView.findViewById(android.support.design.R.id.search_src_text);
        textview.setTextColor(contrastColor);
        textview.setHintTextColor(MFStyle.getInstance().getThemeLightContrastColor());

        // Setting search icon (magnifier)
        ImageView searchIcon = (ImageView)searchView.findViewById(android.support.design.R.id.search_button);
        searchIcon.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);

        // Setting close icon
        ImageView closeIcon = (ImageView)searchView.findViewById(android.support.design.R.id.search_close_btn);
        closeIcon.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The location filter is shown only after a load that returned more than one site.
        // invalidateOptionsMenu in the success listener re-runs this check.
        if(activities != null && sites.size() > 1) {
            menu.findItem(R.id.location_filter).setVisible(true);
        }
        else {
            menu.findItem(R.id.location_filter).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.location_filter) {
            if (activities == null) {
                // ideally it should not goes here
                return true;
            }
            // The location drawer is attached at the right edge, so it is toggled with
            // Gravity.RIGHT.
            if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    MFRpcRequest.Listener listener = new MFRpcRequest.Listener<ActivityList>() {
        @Override
        public void onSuccessResponse(MFRpcRequest req, ActivityList response) {
            // On success the response replaces all loaded data. When the module's expand mode is
            // EXPAND_ALL, every site and type is marked expanded before filtering.
            GSBus.getInstance().setNeedToUpdateBookingsList(true);
            sites = response.sites;
            types = response.types;
            activities = response.activities;
            globalInfo = response.globalInfo;

            if(canExpandAll()) {
                for (ActivitySite site : response.sites) {
                    site.isExpanded = true;
                }

                for (ActivityType type : response.types) {
                    type.isExpanded = true;
                }
            }
            final int selectedTab = sectionBy;
            // If the response arrives after the fragment has left its activity, getActivity()
            // returns null. The resulting NullPointerException is caught here, and the event is
            // still logged below.
            try{
                applyFilter();
                swipeRefreshLayout.setRefreshing(false);
                isLoading = false;
                mSlidingTabLayout.setVisibility(View.VISIBLE);
                getActivity().invalidateOptionsMenu();
            }
            catch (NullPointerException e){
                e.printStackTrace();
            }

            // The success event always records HTTP status 200 and a null sourceId.
            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) req);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_LIST_SUCCESS.getValue());
            event.addHeaderParam("sourceId", null);
            event.addApiParam("success", true);
            event.addApiParam("httpStatus", 200);
            event.save();
            event.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest req, MFResponseError errorResponse) {
            Log.d("ActivityListView" , "ActivityListViewFragment 4");
            // The error path stops the spinner, shows the server's title and description with a
            // retry button, and clears isLoading so that the retry can fire.
            swipeRefreshLayout.setRefreshing(false);
            showErrorMessage(errorResponse.getTitle(), errorResponse.getDescription());
            isLoading = false;

            KinesisEventLog event = getEventLoggerForRequest((GSBaseRequest) req);
            event.setApiError(errorResponse);
            event.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_ACTIVITY_LIST_FAILURE.getValue());
            event.addHeaderParam("sourceId", null);
            event.save();
            event.submit();
        }
    };

    /**
     * A call made while a request is in flight, such as a swipe during the first load, is dropped.
     * Clearing the drawer adapter makes the next drawer movement rebuild it from the new sites.
     */
    private void loadDateFromServer() {
        if(!isLoading) {
            locationListAdapter = null;
            ActivityList request = new ActivityList(listener, getModule());
            request.providerId = getModule().getProviderIdAsString();
            request.fire();

            isLoading = true;
        }
    }

    public boolean canExpandAll() {
        return   getModule() != null&& getModule().getExpandMode()!= null && getModule().getExpandMode() == GSActivityModule.ExpandMode.EXPAND_ALL;
    }

    /**
     * Falls back to SITES when the module or its grouping is absent.
     */
    public GSActivityModule.ListGrouping defaultSectionType() {
        if(getModule() != null && getModule().getDefaultGrouping() != null) {
            return getModule().getDefaultGrouping();
        }
        return GSActivityModule.ListGrouping.SITES;
    }

    private void showErrorMessage(String title, String description) {
        flashMessage.setTitleText(title);
        // The description is optional; when it is null, the subtitle keeps whatever text it held
        // before.
        if (description != null) {
            flashMessage.setSubTitleText(description);
        }
        flashMessage.setReTryButtonText("Try again");
        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
            @Override
            public void onClicked(FlashMessage message) {
                // Retry hides the message, shows the spinner and reloads. The isLoading guard
                // still applies.
                flashMessage.hide(true);
                swipeRefreshLayout.setRefreshing(true);
                loadDateFromServer();
            }
        });
        flashMessage.present();
    }
}
