package com.albelix.legend.adapter;

import android.content.Context;

import com.albelix.legend.modal.LegendScheduleItem;

import java.util.ArrayList;

/**
 * The member's Legend bookings, shown as the class list shows its rows, with the site alone as the
 * second line. It shows the list it is given itself, so the screen's sorts and clears of that list
 * show after notifyDataSetChanged.
 */
public class LegendMyBookingsListAdapter extends LegendClassListAdapter {

    public LegendMyBookingsListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setData(ArrayList<LegendScheduleItem> rows) {
        // The list object itself is kept, not a copy, so the screen only has to call
        // notifyDataSetChanged after changing it.
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    protected String subtitle(LegendScheduleItem item) {
        // Replaces the class list's second line with the site name alone.
        return siteName(item);
    }
}
