/*
 * Turns a list of Info rows into RecyclerView items. Header rows get the header layout, and
 * articles get the list-row or grid-cell layout chosen by the public type field. setData swaps the
 * rows, and tapping an article starts InfoDetailActivity with the current module and that row as
 * parcels.
 */
package com.albelix.info;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.MFRequestQueue;
import com.albelix.views.MFNetworkImageView;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * The rows of an info list: category headers, and articles as list rows or grid cells (type is
 * an InfoLayoutOptions id). A tap on an article opens it in InfoDetailActivity.
 */
public class InfoListAdapter extends RecyclerView.Adapter<InfoListAdapter.ViewHolder> {

    /**
     * View type for headers; -1 cannot clash with the InfoLayoutOptions ids 0 and 1.
     */
    private static final int HEADER = -1;

    /**
     * Holds an InfoLayoutOptions id and applies only to articles, through getItemViewType.
     */
    public int type = InfoLayoutOptions.LIST_VIEW.id;
    private final BaseActivity activity;
    private ArrayList<Info> rows;

    public InfoListAdapter(BaseActivity activity, ArrayList<Info> rows) {
        this.activity = activity;
        this.rows = rows;
    }

    public void setData(ArrayList<Info> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    public Info getItem(int position) {
        return rows.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With type at GRID_VIEW's id 1, an article reports 1 and a header -1, which become
        // news_grid_cell and info_list_header below.
        return getItem(position).getIsHeader() ? HEADER : type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the header and the grid id gets the list row layout.
        int layout = viewType == HEADER ? R.layout.info_list_header
                : viewType == InfoLayoutOptions.GRID_VIEW.id ? R.layout.news_grid_cell : R.layout.news_list_row;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getItem(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView titleView;
        private final TextView summaryView;
        private final MFNetworkImageView imageView;
        private Info row;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            summaryView = (TextView) itemView.findViewById(R.id.summary_view);
            imageView = (MFNetworkImageView) itemView.findViewById(R.id.image);
        }

        void bind(Info row) {
            this.row = row;
            titleView.setText(row.getTitle());
            // Headers set only their title and return before the summary and image views are
            // touched; with the listener cleared, a tap does nothing.
            if (row.getIsHeader()) {
                itemView.setOnClickListener(null);
                itemView.setClickable(false);
                return;
            }
            itemView.setOnClickListener(this);
            summaryView.setText(row.getSummary());
            // A null summary or image hides its view.
            summaryView.setVisibility(row.getSummary() == null ? View.GONE : View.VISIBLE);
            imageView.setImageUrl(row.getImage(), MFRequestQueue.getImageLoader());
            imageView.setVisibility(row.getImage() == null ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, InfoDetailActivity.class);
            // Sends the host activity's module and the row last bound to this holder, under the
            // keys the detail screen unwraps.
            intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, activity.getModule()));
            intent.putExtra("Info_PARCEL_KEY", Parcels.wrap(Info.class, row));
            activity.startActivity(intent);
        }
    }
}
