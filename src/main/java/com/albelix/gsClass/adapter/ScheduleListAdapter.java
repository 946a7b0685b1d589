/*
 * Feeds a RecyclerView with schedule rows, one inflated list item per GSScheduleItem, and supplies
 * sticky section headers through the StickyRecyclerHeadersAdapter interface. setData swaps in a
 * whole list and triggers a full redraw. getItem is the single lookup that both row binding and
 * the header methods use. Each row's ViewHolder fills in the title, time, type name and location,
 * then picks which availability and booking badges to show from the row's booking status and slot
 * counts.
 */
package com.albelix.gsClass.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSSessionStatusType;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder>  implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    /**
     * Replaced wholesale by setData. It can become null if null is passed in, and getItemCount
     * then reports 0.
     */
    private ArrayList <GSScheduleItem> rows = new ArrayList<>();
    /**
     * Read by the inner ViewHolder to look up string resources for the wait-list and availability
     * text.
     */
    private Context context;
    public GSScheduleItem lastSelectedSchool;

    /**
     * Any exception from the lookup, such as an out-of-range position or a null list, yields null
     * instead of propagating.
     */
    public GSScheduleItem getItem(int pos) {
        try {
            return rows.get(pos);
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list reach the screen only
     * after another notify call.
     */
    public void setData(ArrayList<GSScheduleItem> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    public ScheduleListAdapter(Context context)
    {
        this.context = context;
    }

    @Override
    public ScheduleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gs_schedule_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ScheduleListAdapter.ViewHolder holder, int position) {
        holder.bindVehicle(getItem(position));
    }

    @Override
    public int getItemCount() {
        try {
            return rows.size();
        } catch(NullPointerException e) {
            return 0;
        }
    }

    /**
     * Non-static so it can reach the adapter's context field when building badge text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private GSScheduleItem row;
        TextView title;
        TextView desc;
        TextView time;
        TextView timeMeridiem;
        TextView waitStatus;
        TextView loc;
        TextView bookingStatus;

        ViewHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.gs_schedule_list_item_title);
            this.desc = view.findViewById(R.id.gs_schedule_list_item_desc);
            this.time = view.findViewById(R.id.gs_schedule_list_item_time);
            this.timeMeridiem = view.findViewById(R.id.gs_schedule_list_item_time_meridiem);
            this.waitStatus = view.findViewById(R.id.gs_schedule_list_item_wait_status);
            this.loc = view.findViewById(R.id.gs_schedule_list_item_loc);
            this.bookingStatus = view.findViewById(R.id.gs_schedule_list_item_booking_status);
        }

        /**
         * The first four fields are each set in their own try, so a null value in one of them (for
         * example a missing type) still leaves the others filled.
         */
        public void bindVehicle(GSScheduleItem row) {
            this.row = row;

            try {
                this.title.setText(row.getTitle());
            } catch(NullPointerException e) {

            }

            try {
                this.time.setText(row.getTimeForList(this.time.getContext()));
            } catch(NullPointerException e) {

            }

            try {
                this.desc.setText(row.getType().getName());
            } catch(NullPointerException e) {

            }

            try {
                this.loc.setText(row.getResourceName());
            } catch(NullPointerException e) {

            }

            // The meridiem label appears only under the device's 12-hour setting. GONE, unlike the
            // INVISIBLE used for the badges below, also frees its space in the layout.
            boolean is24Hour = DateFormat.is24HourFormat(timeMeridiem.getContext());
            if (!is24Hour) {
                timeMeridiem.setVisibility(View.VISIBLE);
                timeMeridiem.setText(this.row.getMeridiem());
            } else {
                timeMeridiem.setVisibility(View.GONE);
            }

            // Rows booked as paid or unpaid hide the availability badge but keep its space, since
            // an INVISIBLE view still takes part in layout.
            if (showAvailabilityInfo(this.row.getBookingStatus())) {
                waitStatus.setBackgroundResource(getAvailabilityBgDrawable(this.row));
                waitStatus.setText(getAvailabilityText(this.row));
                waitStatus.setVisibility(View.VISIBLE);
            } else {
                waitStatus.setVisibility(View.INVISIBLE);
            }

            // At most one booking badge is shown. A waitlist booking shows it together with the
            // availability badge, because only paid and unpaid bookings hide that badge.
            if (row.getBookingStatus() == GSSessionStatusType.BOOKED_PAID) {
                bookingStatus.setText(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_PAID);
                bookingStatus.setBackgroundResource(R.drawable.gs_list_slots_green_bg);
                bookingStatus.setVisibility(View.VISIBLE);
            } else if (row.getBookingStatus() == GSSessionStatusType.BOOKED_UNPAID) {
                bookingStatus.setText(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_UNPAID);
                bookingStatus.setBackgroundResource(R.drawable.gs_list_slots_purple_bg);
                bookingStatus.setVisibility(View.VISIBLE);
            } else if (row.getBookingStatus() == GSSessionStatusType.BOOKED_WAITLIST) {
                // A position of 0 gets the plain on-waiting-list text. Any other position is
                // appended to the label, e.g. position 3 gives the waiting-list label followed by
                // " 3".
                if(row.getWaitListPos()==0){
                    bookingStatus.setText(context.getResources().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_ON_WAITING_LIST));
                }else {
                    bookingStatus.setText(context.getResources().getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_WAITING_LIST) + " " + row.getWaitListPos());
                }
                bookingStatus.setBackgroundResource(R.drawable.gs_list_slots_blue_bg);
                bookingStatus.setVisibility(View.VISIBLE);
            } else {
                bookingStatus.setVisibility(View.INVISIBLE);
            }
        }

        private boolean showAvailabilityInfo(GSSessionStatusType status) {
            if (status == GSSessionStatusType.BOOKED_PAID || status == GSSessionStatusType.BOOKED_UNPAID) {
                return false;
            }

            return true;
        }

        /**
         * Zero or negative free slots pick the red background; one or more pick the grey.
         */
        private int getAvailabilityBgDrawable(GSScheduleItem row) {
            if (row.slotsAvailable < 1) {
                return R.drawable.gs_list_slots_red_bg;
            } else {
                return R.drawable.gs_list_slots_grey_bg;
            }
        }

        private String getAvailabilityText(GSScheduleItem row) {
            // a wait list count of -1 means there is no wait list to show
            if (row.slotsAvailable < 1 && row.waitListCount != -1) {
                // With 0 free slots and waitListCount 4, the text is the wait label followed by "
                // 4".
                return context.getResources().getString(R.string.GS_LIST_AVAILBADGE_WAIT) + " " + row.waitListCount;
            } else {
                // Used when slots are free or the wait list count is -1, e.g. 3 free of 12 gives
                // "3 / 12".
                return row.slotsAvailable + " / " + row.slotsTotal;
            }
        }
    }

    /* StickyRecyclerHeadersAdapter interfac implementaion */
    @Override
    public long getHeaderId(int position) {
            // The sticky-headers library gives adjacent rows with the same id one shared header,
            // so rows of one section need to sit next to each other in the list.
            return getItem(position).getListSectionId();
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.section_view, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the header
        // view.
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(view) {
        };
        return holder;
    }

    /**
     * The header layout's root view must be a TextView, because binding casts itemView to TextView
     * and sets the section title of the row at that position.
     */
    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
      ((TextView) holder.itemView).setText(getItem(position).getSectionTitle());
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes whenever rows before it are added or removed.
        return position;
    }
}
