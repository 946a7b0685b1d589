/*
 * Backs the site filter list, with a synthetic "show all" section at position 0 followed by the
 * sites, so every site index is shifted by one. setData copies the sites and ticks "show all" only
 * when no site has canShow set. The shared showAll object is exposed through getShowAll.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.albelix.legend.modal.LegendActivitySection;
import com.albelix.legend.modal.Site;
import com.albelix.myfitapplib.R;

import java.util.ArrayList;

/**
 * The site filter of the activity list's drawer: row 0 "show all sites", then one row per site,
 * each ticked by its canShow. "Show all" starts ticked only when no site is.
 */
public class ActivityLocationFilterListAdapter extends BaseAdapter {

    private final Context context;
    private final LegendActivitySection showAll;
    private ArrayList<Site> sites;

    public ActivityLocationFilterListAdapter(Context context, ArrayList<Site> sites) {
        this.context = context;
        // The show-all entry has a null id so that it cannot match a real site; the same instance
        // lives for the whole adapter.
        this.showAll = new LegendActivitySection(null, context.getString(R.string.legend_show_all_sites));
        setData(sites);
    }

    public LegendActivitySection getShowAll() {
        return showAll;
    }

    public void setData(ArrayList<Site> sites) {
        this.sites = new ArrayList<>(sites);
        boolean anyShown = false;
        for (Site site : this.sites) {
            // For example, three sites with canShow false, true, false make anyShown true, so
            // "show all" is unticked.
            anyShown |= site.canShow;
        }
        showAll.canShow = !anyShown;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One more row than there are sites, for the show-all row; an empty site list still shows
        // that single row.
        return sites.size() + 1;
    }

    @Override
    public LegendActivitySection getItem(int position) {
        // Position 0 maps to showAll, and position p > 0 maps to site p - 1; for example, position
        // 3 is sites.get(2).
        return position == 0 ? showAll : sites.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform multiple-choice row is a CheckedTextView, which is why the cast holds for
        // both reused and inflated views.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        LegendActivitySection section = getItem(position);
        view.setText(section.getName());
        view.setChecked(section.canShow);
        return view;
    }
}
