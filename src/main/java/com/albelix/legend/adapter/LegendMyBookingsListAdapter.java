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
 * The member's Legend bookings under sticky day headers: time, title, site, the places left (and
 * the waiting list when showWaitDetail) and the booking's state. It shows the list it is given itself,
 * so the screen's sorts and clears of that list show after notifyDataSetChanged.
 */
public class LegendMyBookingsListAdapter extends RecyclerView.Adapter<LegendMyBookingsListAdapter.ViewHolder>
        implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {

    private final Context context;
    private ArrayList<LegendScheduleItem> rows = new ArrayList<>();
    private Boolean showWaitDetail = true;

    public LegendMyBookingsListAdapter(Context context) {
        this.context = context;
    }

    public void setShowWaitDetail(Boolean showWaitDetail) {
        this.showWaitDetail = showWaitDetail;
    }

    public void setData(ArrayList<LegendScheduleItem> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    /** The row at the position; null when there is none. */
    public LegendScheduleItem getItem(int position) {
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
        Calendar day = Calendar.getInstance(item.getTimeZone());
        day.setTime(item.getStartTime());
        return day.get(Calendar.YEAR) * 10000L + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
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
            title = item.getDay() + ", " + date.format(item.getStartTime());
        }
        ((TextView) holder.itemView).setText(title);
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
                SimpleDateFormat format = new SimpleDateFormat(
                        android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a", Locale.getDefault());
                format.setTimeZone(item.getTimeZone());
                time.setText(format.format(item.getStartTime()));
            } else {
                time.setText("");
            }
            title.setText(item.getTitle());
            subtitle.setText(item.getSite() != null && item.getSite().getName() != null ? item.getSite().getName() : "");
            String places = item.getAvailabilityInfo(showWaitDetail);
            availability.setText(places == null ? "" : Html.fromHtml(places));
            String statusName = item.getBookingStatusDisplayName();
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
