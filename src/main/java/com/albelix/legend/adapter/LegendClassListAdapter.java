/*
 * Supplies both the row views and the sticky day headers for the class list. The header library
 * groups consecutive rows whose getHeaderId values are equal, and that id is derived from the
 * start date in the item's own time zone. Rows are copied on setData. Each ViewHolder binds time,
 * title, a subtitle of site and instructors, availability HTML and an optional booking-status
 * badge. Subclasses can reach rows, subtitle and siteName.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.R;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The rows of the Legend class list under sticky day headers: time, title, site and instructors,
 * the places left (and the waiting list when showWaitDetail) and the member's booking state.
 */
public class LegendClassListAdapter extends RecyclerView.Adapter<LegendClassListAdapter.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Protected so that subclasses can read or replace the rows; getItem guards the index range
     * for them.
     */
    protected ArrayList<LegendScheduleItem> rows = new ArrayList<>();
    /**
     * Passed to getAvailabilityInfo on every bind; a setter call only shows on rows bound
     * afterwards.
     */
    private Boolean showWaitDetail = true;

    public LegendClassListAdapter(Context context) {
        this.context = context;
    }

    public void setShowWaitDetail(Boolean showWaitDetail) {
        this.showWaitDetail = showWaitDetail;
    }

    /** Shows these rows (a copy is kept, so the caller may go on changing its list). */
    public void setData(ArrayList<LegendScheduleItem> rows) {
        this.rows = new ArrayList<>(rows);
        notifyDataSetChanged();
    }

    /** The row at the position; null when there is none. */
    public LegendScheduleItem getItem(int position) {
        // Header callbacks may ask for positions outside the list, so out-of-range positions give
        // null rather than throwing.
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.legend_class_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(rows.get(position));
    }

    /** The day of the start in the site's time zone, as yyyyMMdd; -1 when unknown. */
    @Override
    public long getHeaderId(int position) {
        LegendScheduleItem item = getItem(position);
        if (item == null || item.getStartTime() == null) {
            return -1;
        }
        // The calendar uses the item's time zone, so a late-evening class falls under the site's
        // own date even when the device is in another zone.
        Calendar day = Calendar.getInstance(item.getTimeZone());
        day.setTime(item.getStartTime());
        // Calendar months are 0-based, hence the + 1. The long literal keeps the multiplication in
        // long arithmetic. The digits read year, two-digit month, then two-digit day, so month 3,
        // day 7 of year Y gives Y*10000 + 307, and rows on the same local day share one header.
        return day.get(Calendar.YEAR) * 10000L + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The inflated section_view root must be a TextView, because onBindHeaderViewHolder casts
        // itemView to TextView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_view, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        LegendScheduleItem item = getItem(position);
        String title = "";
        if (item != null && item.getStartTime() != null) {
            DateFormat date = DateFormat.getDateInstance(DateFormat.LONG);
            date.setTimeZone(item.getTimeZone());
            // The title combines the item's own day text with a long date in the site's zone; a
            // row without a start time gives an empty header.
            title = item.getDay() + ", " + date.format(item.getStartTime());
        }
        ((TextView) holder.itemView).setText(title);
    }

    /** The row's second line: the site and the instructors. */
    protected String subtitle(LegendScheduleItem item) {
        StringBuilder text = new StringBuilder(siteName(item));
        for (int i = 0; i < item.getLeaders().size(); i++) {
            // The first leader follows the site after " · ", and later leaders follow ", ". With
            // no site name, text is empty for the first leader, so no separator is added: site
            // "Pool" with leaders A and B gives "Pool · A, B", and no site gives "A, B".
            text.append(text.length() > 0 ? (i == 0 ? " · " : ", ") : "").append(item.getLeaders().get(i).getName());
        }
        return text.toString();
    }

    protected static String siteName(LegendScheduleItem item) {
        // Either a missing site or a missing name gives an empty string, so subtitle can always
        // start its builder from it.
        return item.getSite() != null && item.getSite().getName() != null ? item.getSite().getName() : "";
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        final TextView time;
        final TextView title;
        final TextView subtitle;
        final TextView availability;
        final TextView status;

        ViewHolder(View view) {
            super(view);
            time = (TextView) view.findViewById(R.id.legend_item_time);
            title = (TextView) view.findViewById(R.id.legend_item_title);
            subtitle = (TextView) view.findViewById(R.id.legend_item_subtitle);
            availability = (TextView) view.findViewById(R.id.legend_item_availability);
            status = (TextView) view.findViewById(R.id.legend_item_status);
        }

        void bind(LegendScheduleItem item) {
            if (item.getStartTime() != null) {
                // Follows the device's 12- or 24-hour setting but formats in the item's zone,
                // matching the header's day.
                SimpleDateFormat format = new SimpleDateFormat(
                        android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", Locale.getDefault());
                format.setTimeZone(item.getTimeZone());
                time.setText(format.format(item.getStartTime()));
            } else {
                time.setText("");
            }
            title.setText(item.getTitle());
            subtitle.setText(subtitle(item));
            String places = item.getAvailabilityInfo(showWaitDetail);
            // The availability text is HTML; a null value clears the view, since recycled holders
            // may still show an old row's text.
            availability.setText(places == null ? "" : Html.fromHtml(places));
            String statusName = item.getBookingStatusDisplayName();
            // A null status name hides the badge, so a row from a recycled holder never keeps
            // another class's status.
            if (statusName != null) {
                status.setText(statusName);
                status.setBackgroundColor(item.getBookingStatusBgDetailColor());
                status.setVisibility(View.VISIBLE);
            } else {
                status.setVisibility(View.GONE);
            }
        }
    }
}
