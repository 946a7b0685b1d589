package com.albelix.gsActivity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.albelix.gsActivity.entity.ActivitySection;
import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.myfitapplib.R;

import java.util.ArrayList;

/**
 * The location filter of the Discover list: a "show all" row first, then one row per site, each
 * ticked while it is shown. It starts with "show all" ticked and no site picked.
 */
public class ActivityLocationListAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<ActivitySite> sites;
    /**
     * The "show all" row is a section of its own, kept apart from sites.
     */
    private final ActivitySection showAll = new ActivitySection();

    public ActivityLocationListAdapter(Context context, ArrayList<ActivitySite> sites) {
        this.context = context;
        this.sites = sites;
        showAll.canShow = true;
        // The given sites are changed in place: every new adapter unticks them all.
        for (ActivitySite site : sites) {
            site.canShow = false;
        }
    }

    public ActivitySection getShowAll() {
        return showAll;
    }

    @Override
    public int getCount() {
        // One row more than there are sites, for "show all".
        return sites.size() + 1;
    }

    /** Position 0 is the "show all" row. */
    @Override
    public ActivitySection getItem(int position) {
        // Rows are shifted by one: position 1 is sites[0].
        return position == 0 ? showAll : sites.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_checked, parent, false));
        ActivitySection section = getItem(position);
        // The "show all" row shows a string of its own, never a section name.
        view.setText(position == 0 ? context.getString(R.string.gs_location_show_all) : section.getName());
        view.setChecked(section.canShow);
        return view;
    }
}
