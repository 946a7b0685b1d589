/*
 * Shows a pull-to-refresh list of MF schedule items loaded by MFClassRequest. Opened from an event
 * type, the request carries that type's URL; otherwise it carries the module's filters as a body
 * param. load is started from onCreate, a swipe, the flash message's retry button and a detail
 * screen's update result. Each response is posted to the UI thread and handed to loaded, which
 * replaces the adapter's data and shows or hides the flash message. Tapping a row passes the item
 * and the screen's two flags to MFActivityScheduleDetail.
 */
package com.albelix.mfClass;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.aws.SLApiClient;
import com.albelix.mfClass.api.MFClassRequest;
import com.albelix.mfClass.model.MFEventStatusType;
import com.albelix.mfClass.model.MFScheduleItem;
import com.albelix.module.MFBookingModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.RecyclerItemClickListener;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.DividerItemDecoration;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * The events of an MF class module (MFClassRequest with the module's filters), or the times of
 * one event type when an event type's "Times" button opened it (the type's URL, no module). A
 * row opens MFActivityScheduleDetail; when that reports a change (result 24) the list reloads.
 */
public class MFActivityScheduleList extends MFBaseActivity {

    /**
     * Intent extra keys; the favourite and event-type flags read through them are passed on again
     * to the detail screen.
     */
    public static final String FROM_EVENT_TYPE_KEY = "isFromEventTypeDetail";
    public static final String SHOW_FAVOURITE_KEY = "isShowFavourite";
    public static final String EVENT_TYPE_URL_KEY = "eventTypeUrl";

    private boolean isFromEventType;
    private boolean isShowFavourite;
    private String eventTypeUrl;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    private ScheduleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only an opening that did not come from an event type is logged as a module open; the log
        // type is set before super.onCreate runs.
        if (!getIntent().getBooleanExtra(FROM_EVENT_TYPE_KEY, false)) {
            setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_schedule_list_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();

        // The same extra that chose the log type above is kept here for load and openDetail.
        isFromEventType = getIntent().getBooleanExtra(FROM_EVENT_TYPE_KEY, false);
        eventTypeUrl = getIntent().getStringExtra(EVENT_TYPE_URL_KEY);
        MFBookingModule module = getMFModule();
        // A module's own setting wins, and a null setting counts as false. Without a module the
        // flag comes from the intent extra, which is false when absent.
        isShowFavourite = module != null ? Boolean.TRUE.equals(module.getIsShowFavourite())
                : getIntent().getBooleanExtra(SHOW_FAVOURITE_KEY, false);
        getActiveActionBar().setTitle(module != null ? module.getName() : getString(R.string.mf_event_times_title));

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration());
        adapter = new ScheduleAdapter();
        recyclerView.setAdapter(adapter);
        // getItem returns null for a position outside the list, so a tap that resolves to no row
        // opens nothing.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                MFScheduleItem item = adapter.getItem(position);
                if (item != null) {
                    openDetail(item);
                }
            }
        }));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        updateRefreshColor(swipeRefreshLayout);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        // Only the first load shows the progress wheel; a swipe load relies on the swipe indicator
        // instead.
        showProgressWheel();
        load();
    }

    private void load() {
        // Each call builds a new request. Both callbacks post to the UI thread before loaded
        // touches any view.
        MFClassRequest request = new MFClassRequest(new SLApiClient.ResultListener<MFClassRequest>() {
            @Override
            public void onSuccessResponse(SLApiClient caller, final MFClassRequest response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaded(response.list, null);
                    }
                });
            }

            @Override
            public void onErrorResponse(SLApiClient caller, final MFResponseError error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loaded(null, error);
                    }
                });
            }
        });
        // The event-type path takes precedence and sends no filters, even when a module is
        // present.
        if (isFromEventType) {
            request.setFromEventType(true);
            request.setEventTypeUrl(eventTypeUrl);
        } else if (getMFModule() != null) {
            try {
                // getFilters is parsed as JSON text; if it does not parse, no filters param is
                // added.
                request.addBodyParam("filters", new JSONObject(getMFModule().getFilters()));
            } catch (JSONException e) {
                // A module without filters lists every event.
            }
        }
        request.fire();
    }

    private void loaded(ArrayList<MFScheduleItem> items, MFResponseError error) {
        // A response can arrive after the screen is gone; it is then ignored so that no view of a
        // destroyed activity is touched.
        if (isActivityDestroyed()) {
            return;
        }
        hideProgressWheel(true);
        swipeRefreshLayout.setRefreshing(false);
        // On error, items is null, so the list is cleared rather than keeping stale rows.
        adapter.setData(items);
        if (error == null) {
            flashMessage.hide(true);
            return;
        }
        flashMessage.setTitleText(error.getTitle());
        flashMessage.setSubTitleText(error.getDescription());
        // An empty list is an answer, not a failure: nothing to retry.
        if (error.getCode() == 1005) {
            flashMessage.hideButton();
        } else {
            // Other errors get a retry button that hides the message, shows the progress wheel and
            // loads again.
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    message.hide(true);
                    showProgressWheel();
                    load();
                }
            });
        }
        flashMessage.present();
    }

    private void openDetail(MFScheduleItem item) {
        Intent intent = new Intent(this, MFActivityScheduleDetail.class);
        updateCommonExtras(intent);
        intent.putExtra(MFScheduleItem.PARCEL_KEY, Parcels.wrap(MFScheduleItem.class, item));
        // The detail screen receives the same favourite and event-type flags this list was built
        // with.
        intent.putExtra(SHOW_FAVOURITE_KEY, isShowFavourite);
        intent.putExtra(FROM_EVENT_TYPE_KEY, isFromEventType);
        intent.putExtra("from", MFActivityScheduleDetail.CalledFrom.MF_CLASS_LIST);
        startActivityForResult(intent, MFActivityScheduleDetail.REQUEST_DETAIL);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result leaves the list untouched.
        if (requestCode == MFActivityScheduleDetail.REQUEST_DETAIL && resultCode == MFActivityScheduleDetail.NEED_TO_UPDATE) {
            load();
        }
    }

    /** One row per event: time, name, day and place, and the booking (or event) status. */
    private class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.Row> {

        private ArrayList<MFScheduleItem> items = new ArrayList<>();

        void setData(ArrayList<MFScheduleItem> rows) {
            // A null list becomes empty, so getItemCount and getItem never meet null.
            items = rows != null ? rows : new ArrayList<MFScheduleItem>();
            notifyDataSetChanged();
        }

        MFScheduleItem getItem(int position) {
            // An out-of-range position such as -1 gives null instead of throwing.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.mf_schedule_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            MFScheduleItem item = items.get(position);
            String time = item.getTimeForList(MFActivityScheduleList.this);
            // The 12-hour form of getTimeForList has no AM/PM marker; getMeridiem gives it.
            if (!android.text.format.DateFormat.is24HourFormat(MFActivityScheduleList.this)) {
                time = time + " " + item.getMeridiem();
            }
            row.time.setText(time);
            row.title.setText(item.getTitle());
            // The place text starts with the section title. The sub-site name is added on a second
            // line only when both the sub-site and its name are present.
            StringBuilder place = new StringBuilder(item.getSectionTitle());
            if (item.getSubSite() != null && item.getSubSite().getName() != null) {
                place.append("\n").append(item.getSubSite().getName());
            }
            row.place.setText(place);

            // For a cancelled or changed event, the event status replaces the booking status in
            // the badge's text and background. For example, a cancelled event shows the event's
            // short name even if the member had booked it.
            boolean eventChanged = item.getEventStatus() == MFEventStatusType.CANCELLED
                    || item.getEventStatus() == MFEventStatusType.CHANGED;
            String status = eventChanged ? item.getEventStatusDisplayShortName() : item.getBookingStatusDisplayShortName();
            // A null short name hides the badge; GONE also frees its space.
            row.status.setVisibility(status != null ? View.VISIBLE : View.GONE);
            row.status.setText(status);
            row.status.setBackgroundResource(eventChanged ? item.getEventStatusBgResource() : item.getBookingStatusBgResource());

            // The waiting-list text is shown only when the item has reservation availability and
            // the event is neither cancelled nor changed. Otherwise the label is hidden, though
            // its background is still set.
            String places = item.reservation != null && item.reservation.availability != null && !eventChanged
                    ? item.getWaitingListCountString() : null;
            row.availability.setVisibility(places != null ? View.VISIBLE : View.GONE);
            row.availability.setText(places);
            row.availability.setBackgroundResource(item.getAvailabilityBgDrawable());
        }

        /**
         * Holds the row's five text views, looked up once per inflated row and reused on every
         * bind.
         */
        class Row extends RecyclerView.ViewHolder {
            final TextView time;
            final TextView title;
            final TextView place;
            final TextView status;
            final TextView availability;

            Row(View view) {
                super(view);
                time = (TextView) view.findViewById(R.id.mf_item_time);
                title = (TextView) view.findViewById(R.id.mf_item_title);
                place = (TextView) view.findViewById(R.id.mf_item_place);
                status = (TextView) view.findViewById(R.id.mf_item_status);
                availability = (TextView) view.findViewById(R.id.mf_item_availability);
            }
        }
    }
}
