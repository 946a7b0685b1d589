/*
 * Feeds an Android list from a BookingsData answer. setData and updateGroupBy store their input
 * and call showRows, which rebuilds the private rows list: it filters by slot end time against the
 * current clock, sorts by slot start and notifies observers. getCount, getItem and getView read
 * only rows, so they show the last rebuild. Time passing does not move a booking into history
 * until one of the two setters is called again.
 */
package com.albelix.gsActivity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.myfitapplib.model.gs.GSSessionStatusType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The member's GS bookings (classes and activities), either the upcoming ones (soonest first) or
 * the past ones (latest first): title, date and time, place and booking state.
 */
public class MyBookingsListAdapter extends BaseAdapter {

    /** Which bookings the list shows; ints, as the Legend bookings screen keeps them in an int. */
    public static class BookingListGrouping {
        /**
         * showRows and the sort compare only against UPCOMING; any other int, HISTORY included,
         * selects past bookings in newest-first order.
         */
        public static final int UPCOMING = 0;
        public static final int HISTORY = 1;
    }

    /** The booking list answer: the booked items and the booking system's settings. */
    public static class BookingsData {
        /**
         * Starts empty. showRows iterates it directly, so a BookingsData passed to setData needs a
         * non-null list here.
         */
        public List<GSScheduleItem> bookings = new ArrayList<>();
        public GSGlobalInfo globalInfo;
    }

    private final Context context;
    private BookingsData data;
    private int groupBy = BookingListGrouping.UPCOMING;
    /**
     * The filtered, sorted copy of data.bookings that every adapter method reads; showRows
     * rebuilds it in place.
     */
    private final List<GSScheduleItem> rows = new ArrayList<>();

    public MyBookingsListAdapter(Context context) {
        this.context = context;
    }

    public void setData(BookingsData data) {
        this.data = data;
        // A null data clears the rows and shows an empty list.
        showRows();
    }

    public void updateGroupBy(int groupBy) {
        this.groupBy = groupBy;
        // Re-filters the same data against the clock at this moment, so the split between upcoming
        // and past is worked out again.
        showRows();
    }

    public int getGroupBy() {
        return groupBy;
    }

    /** Picks the bookings of the current grouping: upcoming until the booked time has ended. */
    private void showRows() {
        rows.clear();
        // Slot times are in epoch seconds, so the clock is divided down to seconds before
        // comparing.
        long now = System.currentTimeMillis() / 1000;
        if (data != null) {
            for (GSScheduleItem item : data.bookings) {
                // An item without a slot has no time to sort by, so it is left out of both
                // groupings; the sort below relies on every kept row having a slot.
                if (item.getSlot() == null) {
                    continue;
                }
                // A slot with no end time counts as ending at its start; the start time must then
                // be present, since it is unboxed in the comparison below.
                Long end = item.getSlot().getEndTime() != null ? item.getSlot().getEndTime() : item.getSlot().getStartTime();
                // Keeps the item when "ends after now" matches "grouping is UPCOMING". With now =
                // 1000, a slot ending at 1000 is not > now and goes to HISTORY; one ending at 1001
                // stays UPCOMING.
                if ((end > now) == (groupBy == BookingListGrouping.UPCOMING)) {
                    rows.add(item);
                }
            }
        }
        Collections.sort(rows, new Comparator<GSScheduleItem>() {
            @Override
            public int compare(GSScheduleItem lhs, GSScheduleItem rhs) {
                // Long.compare gives ascending start order without subtraction overflow; HISTORY
                // negates it to put the latest first.
                int order = Long.compare(lhs.getSlot().getStartTime(), rhs.getSlot().getStartTime());
                return groupBy == BookingListGrouping.UPCOMING ? order : -order;
            }
        });
        // Makes the attached view ask again for the count and rows; without it the list keeps
        // showing the previous rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever rows is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given; all four views are set on every call, so
        // nothing from an earlier booking remains.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.gs_my_bookings_list_item, parent, false);
        GSScheduleItem item = rows.get(position);
        ((TextView) view.findViewById(R.id.gs_booking_item_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.gs_booking_item_time)).setText(item.getDateAndTimeToDisplay());
        String place = item.getResourceName();
        if (item.getSite() != null && item.getSite().getName() != null) {
            // A resource "Court 2" at site "Main Club" shows "Court 2, Main Club". A null or empty
            // resource shows only the site name; no site name leaves the resource alone, possibly
            // null.
            place = place == null || place.isEmpty() ? item.getSite().getName() : place + ", " + item.getSite().getName();
        }
        ((TextView) view.findViewById(R.id.gs_booking_item_loc)).setText(place);

        TextView status = (TextView) view.findViewById(R.id.gs_booking_item_status);
        status.setText(item.getBookingStatusDisplayName());
        // Green for booked and paid, purple for booked unpaid, blue for waitlist, grey for
        // anything else, null included.
        if (item.getBookingStatus() == GSSessionStatusType.BOOKED_PAID) {
            status.setBackgroundResource(R.drawable.gs_list_slots_green_bg);
        } else if (item.getBookingStatus() == GSSessionStatusType.BOOKED_UNPAID) {
            status.setBackgroundResource(R.drawable.gs_list_slots_purple_bg);
        } else if (item.getBookingStatus() == GSSessionStatusType.BOOKED_WAITLIST) {
            status.setBackgroundResource(R.drawable.gs_list_slots_blue_bg);
        } else {
            status.setBackgroundResource(R.drawable.gs_list_slots_grey_bg);
        }
        // INVISIBLE rather than GONE keeps the badge's space in the row when there is no status
        // label.
        status.setVisibility(item.getBookingStatusDisplayName() != null ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
