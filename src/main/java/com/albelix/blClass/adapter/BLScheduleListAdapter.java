/*
 * Feeds a RecyclerView with BLScheduleItem rows and gives the sticky-header library a day header
 * per group. getHeaderId gives each row its day key, and rows sharing a key sit under one header
 * whose text comes from the row at that position. setData swaps the whole list and redraws, and
 * the ViewHolder turns each item's counts and booking state into availability and status badges.
 */
package com.albelix.blClass.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.blClass.api.BLBookingRequest;
import com.albelix.blClass.model.BLScheduleItem;
import com.albelix.myfitapplib.R;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

/**
 * The rows of a BL class list under sticky day headers: activity, time, club and instructor, the
 * free places or the waiting list, and the user's booking.
 */
public class BLScheduleListAdapter extends RecyclerView.Adapter<BLScheduleListAdapter.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Can become null through setData; getItem and getItemCount treat null as an empty list.
     */
    private ArrayList<BLScheduleItem> rows = new ArrayList<>();
    private final Context context;

    public BLScheduleListAdapter(Context context) {
        this.context = context;
    }

    /** The row at the position; null when there is none. */
    public BLScheduleItem getItem(int position) {
        // Covers null rows and out-of-range positions, so callers such as getHeaderId get null
        // instead of an exception.
        if (rows == null || position < 0 || position >= rows.size()) {
            return null;
        }
        return rows.get(position);
    }

    /** Shows these rows; null shows none. */
    public void setData(ArrayList<BLScheduleItem> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bl_schedule_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    @Override
    public long getHeaderId(int position) {
        BLScheduleItem item = getItem(position);
        // The key is the start day as a yyyyMMdd number, so day 3 of month 6 in year Y gives
        // Y*10000 + 603; a missing row gets -1.
        return item == null ? -1 : item.getListSectionId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.bl_section_view, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated header.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header layout's root must be a TextView, because the holder's itemView is cast to
        // one.
        BLScheduleItem item = getItem(position);
        ((TextView) holder.itemView).setText(item == null ? "" : item.getSectionTitle());
    }

    /**
     * Not static, so bind can reach the adapter's context for formatted strings.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView time;
        final TextView site;
        final TextView availability;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.bl_item_title);
            time = (TextView) view.findViewById(R.id.bl_item_time);
            site = (TextView) view.findViewById(R.id.bl_item_site);
            availability = (TextView) view.findViewById(R.id.bl_item_availability);
            status = (TextView) view.findViewById(R.id.bl_item_status);
        }

        void bind(BLScheduleItem row) {
            title.setText(row.getTitle());
            time.setText(row.getTimeText());
            String instructor = row.getInstructor();
            // With an instructor the line reads club name, a middle dot, then the instructor; an
            // empty instructor shows the club name alone.
            site.setText(instructor.length() > 0 ? row.getSite().getName() + " · " + instructor : row.getSite().getName());

            // getSlotsAvailable never goes below 0. With 20 places and 18 booked it shows 2 of 20
            // free; with 22 booked it falls through to the waiting-list count if that list is
            // enabled, and otherwise to the full badge.
            if (row.getSlotsAvailable() > 0) {
                availability.setText(context.getString(R.string.bl_list_places_free, row.getSlotsAvailable(), row.getSlotsTotal()));
                availability.setBackgroundResource(R.drawable.bl_list_slots_free_bg);
            } else if (row.isWaitingListEnabled()) {
                availability.setText(context.getString(R.string.bl_list_waiting_list, row.getWaitListCount()));
                availability.setBackgroundResource(R.drawable.bl_list_slots_wait_bg);
            } else {
                availability.setText(R.string.bl_list_full);
                availability.setBackgroundResource(R.drawable.bl_list_slots_full_bg);
            }

            // Every branch sets the visibility, because a recycled holder keeps the state of the
            // row it showed before.
            if (!row.isBooked()) {
                status.setVisibility(View.GONE);
            } else if (row.getBookingStatus() == BLBookingRequest.BLBookingSuccessStatus.BookedOnWaitingList) {
                status.setText(context.getString(R.string.bl_status_on_waiting_list, row.getWaitListPos()));
                status.setBackgroundResource(R.drawable.bl_list_slots_wait_bg);
                status.setVisibility(View.VISIBLE);
            } else {
                status.setText(R.string.bl_status_booked);
                status.setBackgroundResource(R.drawable.bl_list_slots_booked_bg);
                status.setVisibility(View.VISIBLE);
            }
        }
    }
}
