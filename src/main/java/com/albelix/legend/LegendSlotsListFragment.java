/*
 * Loads and lists the activity slots for one day section of a schedule item. Once the view exists
 * and a section is attached, loadFromServer fetches slot pages one at a time: each success stores
 * its page in the section and calls loadFromServer again, until the section reports every page
 * loaded or the request cap is reached. The stored pages are then flattened into items and handed
 * to the adapter. The section object is shared with the hosting LegendSlotPickerActivity, which is
 * told of each loaded page and runs handleAuthError for error code 1007 or when the fragment has
 * no context. Swipe refresh shows progress while loading and is disabled once loading ends.
 */
package com.albelix.legend;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelix.config.Config;
import com.albelix.legend.adapter.ActivitySlotListAdapter;
import com.albelix.legend.api.GetActivitySlotsApi;
import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendActivityDateSection;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.FlashMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.parceler.Parcels;

public class LegendSlotsListFragment extends LegendBaseFragment {
    RecyclerView recyclerView;
    ActivitySlotListAdapter scheduleListAdapter;
    private FlashMessage flashMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Counts requests sent by this instance and is never reset in this code, so the cap in
     * loadFromServer applies across refreshes and retries too.
     */
    private Integer requestCount = 0;

    /**
     * Holds the pages loaded so far and the day offset (index); setSection must assign it before
     * loading can start, since most methods read it without a null check.
     */
    public LegendActivityDateSection section;
    private LegendScheduleItem scheduleItem;
    /**
     * Flat list of every slot from all of the section's pages, rebuilt from scratch by updateRows.
     */
    ArrayList<ActivitySlot> items = new ArrayList<>();
    protected String sourceId;
    protected EventSourceType sourceType;
    boolean isVisible = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.legend_slots_list_fragment, container, false);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The schedule item arrives as a Parceler-wrapped argument; if it unwraps to null, the
        // first successful response fills it in instead.
        scheduleItem = Parcels.unwrap(getArguments().getParcelable("LegendScheduleItem.PARCEL_KEY"));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_scheduler);
        scheduleListAdapter = new ActivitySlotListAdapter(getActivity(), scheduleItem, getLegendModule());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(scheduleListAdapter);

        flashMessage = (FlashMessage) view.findViewById(R.id.flash_message);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFromServer(section.index);
            }
        });

        // Posting delays the spinner and first load until the layout is attached; with no section
        // yet, the spinner shows but nothing loads.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                if (section !=null) {
                    loadFromServer(section.index);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Clears before copying so that repeated calls never duplicate slots; item order follows the
     * iteration order of the section's page map.
     */
    private void updateRows() {
        items.clear();
        for (ArrayList<ActivitySlot> pagedData : section.getPages().values()){
            items.addAll(pagedData);
        }
    }

    /**
     * The list is only replaced when slots exist, so an empty result leaves the previous content
     * and message in place; swipe refresh is then disabled.
     */
    private void didCompletedApiRequests(){
        updateRows();
        if (items.size() > 0) {
            setupRecycleView();
        }
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setEnabled(false);
    }

    // Keeps requesting pages until all are loaded or the request cap is reached.
    private void loadFromServer(int dayOffset){

        // Both branches end the loop: with requestCount starting at 0, requests go out while it is
        // 0 through 15, so at most 16 pages of 100 slots (1600 slots) are fetched.
        if (section.didLoadAllPages() || requestCount > 15){
            didCompletedApiRequests();
        } else {

            requestCount++;
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setRefreshing(true);
            GetActivitySlotsApi request = new GetActivitySlotsApi(Config.getInstance().getLegendBaseUrl(), new MFRpcRequest.Listener<GetActivitySlotsApi>() {

                @Override
                public void onSuccessResponse(MFRpcRequest request, GetActivitySlotsApi result) {
                    if (scheduleItem==null){
                        scheduleItem = result.scheduleItem;
                    }

                    if (section !=null){
                        section.setTotalRecords(result.totalRecords);
                        // Pages are keyed by the server's page number as a string, so a repeated
                        // page overwrites its old entry instead of adding one.
                        section.getPages().put(Integer.toString(result.currentPage), result.slots);
                    }

                    LegendSlotPickerActivity activity = (LegendSlotPickerActivity)getActivity();
                    if (activity !=null){
                        activity.updateSectionStatus(true, section.index);
                    }

                    // Recursion drives paging: the next call either requests the following page or
                    // finishes through didCompletedApiRequests.
                    loadFromServer(section.index);
                }
                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    Context context = getContext();
                    // Codes 1008 and 1005 count as the end of the data once at least one page has
                    // loaded, so the slots already fetched are shown.
                    if ((error.getCode() == 1008 || error.getCode() == 1005) && section.getPages().size()>0){
                        didCompletedApiRequests();
                    } else if (context!=null && error.getCode() != 1007){
                        swipeRefreshLayout.setRefreshing(false);
                        swipeRefreshLayout.setEnabled(false);
                        flashMessage.setTitleText(error.getTitle());
                        flashMessage.setSubTitleText(error.getDescription());
                        if (error.getCode() != 1008 && error.getCode() != 1005){
                            flashMessage.setReTryButtonText(getString(R.string.re_try));
                            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                                @Override
                                public void onClicked(FlashMessage msg) {
                                    // Retry reloads through setupRecycleView, which calls
                                    // loadFromServer only while items is empty.
                                    setupRecycleView();
                                }
                            });
                        }

                        flashMessage.present();
                    } else {

                        LegendSlotPickerActivity activity = (LegendSlotPickerActivity)getActivity();
                        if (activity !=null){
                            activity.handleAuthError();
                        }
                    }
                }
            });

            // A failure while building parameters is only printed, and the request is still sent
            // with the parameters added so far.
            try {
                JSONArray locationIds = new JSONArray();
                locationIds.put(scheduleItem.getSite().getId());
                request.addParam("locationIds", locationIds);
                JSONArray activityIds = new JSONArray();
                activityIds.put(scheduleItem.getActivity().getIdentifier());
                request.addParam("activityIds", activityIds);

                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date now = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(now);
                // The day is shifted by dayOffset and then truncated to 00:00:00, so offset 2 asks
                // for the start of the day after tomorrow.
                cal.add(Calendar.DAY_OF_MONTH, dayOffset);
                cal.set(Calendar.MINUTE , 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.SECOND, 0);
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));

                // For today the range starts at the current moment rather than midnight, so slots
                // that have already begun today are not requested.
                if (dayOffset == 0){
                    request.addParam("dateFrom",  dateFormat.format(new Date()));
                } else {
                    request.addParam("dateFrom",  dateFormat.format(cal.getTime()));
                }

                // Reusing the same shifted day, the end of the range becomes 23:59:59, giving a
                // one-day window.
                cal.set(Calendar.MINUTE , 59);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.SECOND, 59);
                request.providerId = getLegendModule().getProviderIdAsString();
                request.addParam("dateEnd",  dateFormat.format(cal.getTime()));
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            request.addParam("pageSize", 100);
            // Requests the page after the highest one already stored, e.g. pageNo 3 once pages 1
            // and 2 are loaded.
            request.addParam("pageNo", section.lastLoadedIndex() + 1);

            request.fire();
            LegendSlotPickerActivity activity = (LegendSlotPickerActivity)getActivity();
        }
    }

    /**
     * With nothing to show this restarts loading; otherwise it pushes items to the adapter and
     * hides any error message.
     */
    private void setupRecycleView() {
        if(items == null || (items.size() == 0)){
            loadFromServer(section.index);
        } else if (items != null && items.size()>0) {

            scheduleListAdapter.setData(items);
            scheduleListAdapter.notifyDataSetChanged();
            flashMessage.hide(false);
            swipeRefreshLayout.setEnabled(false);
        }
    }

    private LegendModule getLegendModule() {
        LegendModule module = (LegendModule) getModule();
        return module;
    }

    /**
     * Rebuilds items from pages the section may already hold, without refreshing the adapter; call
     * it before the view's posted load runs so that loading starts.
     */
    public void setSection(LegendActivityDateSection section){
        this.section = section;
        updateRows();
    }
}
