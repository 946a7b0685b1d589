/*
 * Shows a pull-to-refresh list of event types for the module's club and opens a detail screen for
 * a tapped row. onCreate builds the list and starts the first load. load sends an EventRequest
 * carrying the club id, and both its success and error callbacks move to the UI thread to call
 * loaded. loaded stops both spinners, replaces the adapter's rows, and then either hides the flash
 * message or shows the error, with a retry button for most codes. The adapter holds the only copy
 * of the rows, so both tap handling and row rendering read from it.
 */
package com.albelix.eventTypeList;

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
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.RecyclerItemClickListener;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.DividerItemDecoration;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * The screen of an EVENT_TYPE module: the club's event types (EventRequest, the SL API's
 * /eventTypes). A row opens EventTypeDetailActivity with the event type.
 */
public class EventTypeListActivity extends EventTypeBaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    private EventAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mf_schedule_list_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getModule().getName());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration());
        adapter = new EventAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // getItem returns null for a position outside the current rows, for example a tap
                // registered just after a refresh emptied the list; the null check then skips
                // starting the detail screen.
                Event event = adapter.getItem(position);
                if (event != null) {
                    Intent intent = new Intent(EventTypeListActivity.this, EventTypeDetailActivity.class);
                    // The base class's common extras go on the intent first, then the event itself
                    // is wrapped with Parceler so the whole object travels in the intent.
                    updateCommonExtras(intent);
                    intent.putExtra("News_PARCEL_KEY", Parcels.wrap(Event.class, event));
                    startActivity(intent);
                }
            }
        }));

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Pull-to-refresh reloads without the progress wheel; the swipe layout's own spinner is
        // stopped in loaded.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });
        updateRefreshColor(swipeRefreshLayout);
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        // Only the first load and retries show the progress wheel; loaded hides it whatever the
        // outcome.
        showProgressWheel();
        load();
    }

    private void load() {
        EventRequest request = new EventRequest(new SLApiClient.ResultListener<EventRequest>() {
            @Override
            public void onSuccessResponse(SLApiClient caller, final EventRequest response) {
                // Views may only be touched on the UI thread, so both outcomes are posted there
                // before loaded runs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A success passes the response's list and no error; an error passes no
                        // list, which setData turns into an empty list.
                        loaded(response.newsList, null);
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
        request.addBodyParam("clubId", getModule().getClubId());
        request.fire();
    }

    private void loaded(ArrayList<Event> events, MFResponseError error) {
        // The callback can arrive after the screen has been destroyed; returning here keeps loaded
        // from touching the views of a dead activity.
        if (isActivityDestroyed()) {
            return;
        }
        hideProgressWheel(true);
        swipeRefreshLayout.setRefreshing(false);
        // Rows are replaced on both outcomes, so an error leaves an empty list rather than stale
        // rows under the message.
        adapter.setData(events);
        if (error == null) {
            flashMessage.hide(true);
            return;
        }
        flashMessage.setTitleText(error.getTitle());
        flashMessage.setSubTitleText(error.getDescription());
        // Error code 1005 shows the message with no button; every other error gets a Retry button
        // that hides the message, shows the wheel and loads again.
        if (error.getCode() == 1005) {
            flashMessage.hideButton();
        } else {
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

    /** One row per event type: its name and short description. */
    private class EventAdapter extends RecyclerView.Adapter<EventAdapter.Row> {

        private ArrayList<Event> events = new ArrayList<>();

        void setData(ArrayList<Event> rows) {
            // A null list, as passed on error, becomes an empty one, so getItemCount and getItem
            // never dereference null.
            events = rows != null ? rows : new ArrayList<Event>();
            notifyDataSetChanged();
        }

        Event getItem(int position) {
            // Out-of-range positions yield null instead of throwing; the click handler in onCreate
            // relies on this.
            return position >= 0 && position < events.size() ? events.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        @Override
        public Row onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Row(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_type_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Row row, int position) {
            Event event = events.get(position);
            row.name.setText(event.getName());
            row.summary.setText(event.getShortDescription());
            // Only a null description hides the summary; an empty string still leaves the view
            // visible, with no text.
            row.summary.setVisibility(event.getShortDescription() != null ? View.VISIBLE : View.GONE);
        }

        class Row extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView summary;

            Row(View view) {
                super(view);
                name = (TextView) view.findViewById(R.id.event_type_name);
                summary = (TextView) view.findViewById(R.id.event_type_summary);
            }
        }
    }
}
