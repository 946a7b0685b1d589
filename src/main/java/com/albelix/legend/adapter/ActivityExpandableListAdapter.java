/*
 * Feeds an ExpandableListView from two inputs: a list of sections that become the groups, and a
 * map from section id to that section's activities that become the children. Both are copied on
 * construction and in setData, so later changes to the caller's list and map do not reach the
 * adapter. Children are looked up by group position through the section's id. sectionBy only
 * chooses which grouping each child row shows as its subtitle.
 */
package com.albelix.legend.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.albelix.legend.modal.LegendActivitySection;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.myfitapplib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Legend activity list: one group per section (a site or an activity type), the group's
 * activities (facility uses) under it, each with the other grouping as its subtitle.
 */
public class ActivityExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Group order; position i here is group i in the list.
     */
    private List<LegendActivitySection> sections;
    /**
     * Keyed by section id; a section with no entry simply has no children.
     */
    private HashMap<String, List<LegendScheduleItem>> activities;
    /** 1 while grouped by site, 0 while grouped by activity type. */
    private int sectionBy = 1;

    public ActivityExpandableListAdapter(Context context, List<LegendActivitySection> sections,
                                         HashMap<String, List<LegendScheduleItem>> activities) {
        this.context = context;
        this.sections = new ArrayList<>(sections);
        this.activities = new HashMap<>(activities);
    }

    /**
     * Does not notify the list itself, so the new subtitle choice shows once child rows are bound
     * again, for example after setData.
     */
    public void changeSectionType(int sectionBy) {
        this.sectionBy = sectionBy;
    }

    /** Shows these sections and activities (copies are kept); isSearching changes nothing here. */
    public void setData(List<LegendActivitySection> sections, HashMap<String, List<LegendScheduleItem>> activities,
                        boolean isSearching) {
        this.sections = new ArrayList<>(sections);
        this.activities = new HashMap<>(activities);
        notifyDataSetChanged();
    }

    /**
     * Returns a new empty list when the section's id has no entry in the map, so counts are 0 and
     * the group expands to nothing instead of failing. HashMap also accepts a null section id as a
     * key.
     */
    private List<LegendScheduleItem> children(int groupPosition) {
        List<LegendScheduleItem> items = activities.get(sections.get(groupPosition).getId());
        return items != null ? items : new ArrayList<LegendScheduleItem>();
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions and hasStableIds is false, so the list does not try to keep
        // expansion state across data changes by id.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled group view when there is one and only inflates a new group row when
        // there is none.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.legend_activity_list_group, parent, false);
        ((TextView) view.findViewById(R.id.legend_group_title)).setText(sections.get(groupPosition).getName());
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.legend_activity_list_item, parent, false);
        LegendScheduleItem item = children(groupPosition).get(childPosition);
        ((TextView) view.findViewById(R.id.legend_activity_title)).setText(item.getTitle());
        // Shows the grouping that is not in use: grouped by site (1) shows the activity type, and
        // any other value shows the site. A missing section gives an empty subtitle.
        LegendActivitySection other = sectionBy == 1 ? item.getType() : item.getSite();
        ((TextView) view.findViewById(R.id.legend_activity_subtitle)).setText(other != null ? other.getName() : "");
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
