/*
 * Feeds an ExpandableListView from a list of sections and a map from section id to items. Each
 * group shows a section name, and each child shows an item's title plus the name of its other
 * grouping. Each section's isExpanded flag is the source of truth. onGroupExpanded and
 * onGroupCollapsed write the list's state back into the flag, and getGroupView posts a correction
 * whenever the drawn state differs. That correction is how the flags set by setData during a
 * search take effect on the next draw.
 */
package com.albelix.gsActivity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.albelix.gsActivity.entity.ActivitySection;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.myfitapplib.R;

import java.util.HashMap;
import java.util.List;

/**
 * The Discover list: a group per site or per type (the list's sections) with its activities
 * under it. A group is open while its section is marked expanded; the list opens it when drawn,
 * and a tap on its header changes the mark. A search opens every group it leaves.
 */
public class ActivityExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * Replaced together with items in setData; a section whose id has no entry in the map shows no
     * children.
     */
    private List<ActivitySection> sections;
    private HashMap<String, List<GSScheduleItem>> items;
    /** 1: grouped by site (a row names its type); 0: grouped by type (a row names its site). */
    private int sectionBy = 1;

    public ActivityExpandableListAdapter(Context context, List<ActivitySection> sections,
                                         HashMap<String, List<GSScheduleItem>> items) {
        this.context = context;
        this.sections = sections;
        this.items = items;
    }

    public void changeSectionType(int sectionBy) {
        // Does not call notifyDataSetChanged, so existing rows keep their old description until
        // the next redraw, such as the one setData triggers.
        this.sectionBy = sectionBy;
    }

    public void setData(List<ActivitySection> sections, HashMap<String, List<GSScheduleItem>> items, boolean isSearching) {
        this.sections = sections;
        this.items = items;
        // A search forces every section open so its matches are visible; outside a search the
        // existing flags are kept as they are.
        if (isSearching) {
            for (ActivitySection section : sections) {
                section.isExpanded = true;
            }
        }
        notifyDataSetChanged();
    }

    private List<GSScheduleItem> children(int groupPosition) {
        // Looks up the group's section id in the map and returns null when the map has no list for
        // it; getChildrenCount turns that null into 0.
        return items.get(sections.get(groupPosition).getId());
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<GSScheduleItem> children = children(groupPosition);
        return children == null ? 0 : children.size();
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
        // Ids are plain positions and hasStableIds is false, so the list itself cannot carry
        // expansion across data changes; the sections' isExpanded flags carry it instead.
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.gs_activity_list_group, parent, false));
        final ActivitySection section = sections.get(groupPosition);
        view.setText(section.getName());
        // Example: setData marks section 2 expanded during a search while the list still shows it
        // collapsed, so drawing group 2 sees true against false and posts expandGroup(2).
        // Expanding inside getGroupView would change the list in the middle of its own layout,
        // which is why the change is posted.
        if (section.isExpanded != isExpanded && parent instanceof ExpandableListView) {
            // Brings the list in line with the section's mark once this layout pass is over.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    ExpandableListView list = (ExpandableListView) parent;
                    // The data may have been replaced before the runnable runs; a shorter list, or
                    // a different section at this position, cancels it so the wrong group is not
                    // toggled.
                    if (groupPosition >= getGroupCount() || sections.get(groupPosition) != section) {
                        return;
                    }
                    if (section.isExpanded) {
                        list.expandGroup(groupPosition);
                    } else {
                        list.collapseGroup(groupPosition);
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Writing the flag back makes the next draw find the mark and the list in agreement, so no
        // correction is posted.
        sections.get(groupPosition).isExpanded = true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        // A collapse reported for a position past the current sections is ignored instead of
        // throwing.
        if (groupPosition < sections.size()) {
            sections.get(groupPosition).isExpanded = false;
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.gs_activity_list_item, parent, false);
        GSScheduleItem item = (GSScheduleItem) getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.gs_activity_item_title)).setText(item.getTitle());
        // With sectionBy 1 (grouped by site) the row names the item's type, otherwise its site; if
        // that is missing the description is left empty.
        ActivitySection other = sectionBy == 1 ? item.getType() : item.getSite();
        ((TextView) view.findViewById(R.id.gs_activity_item_desc)).setText(other != null ? other.getName() : null);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
