/*
 * Binds a list of News to RecyclerView rows. The public type field picks either list rows or grid
 * cells for all of them. Each ViewHolder keeps the article it shows. A tap opens
 * NewsDetailActivity with that article and the owning screen's module as parcelled extras. setData
 * replaces the whole list and redraws every row.
 */
package com.albelix.news;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.utils.MFRequestQueue;
import com.albelix.views.MFNetworkImageView;

import java.util.ArrayList;

import org.parceler.Parcels;

/**
 * The articles of a news list, as list rows or grid cells (type is a NewsLayoutOptions id); a tap
 * opens the article in NewsDetailActivity.
 */
public class NewsListAdapter extends RecyclerView.Adapter<NewsListAdapter.ViewHolder> {

    /**
     * Every row reports this same type. After a change, rows keep their old layout until the
     * adapter is notified, for example through setData.
     */
    public int type = NewsLayoutOptions.LIST_VIEW.id;
    private final Context context;
    private ArrayList<News> rows;

    public NewsListAdapter(Context context, ArrayList<News> rows) {
        this.context = context;
        this.rows = rows;
    }

    public void setData(ArrayList<News> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return rows == null ? 0 : rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        return type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type other than the grid id, including an unknown one, gets the list row layout.
        int layout = viewType == NewsLayoutOptions.GRID_VIEW.id ? R.layout.news_grid_cell : R.layout.news_list_row;
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(rows.get(position));
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final MFNetworkImageView imageView;
        private final TextView titleView;
        private final TextView summaryView;
        private News row;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = (MFNetworkImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.title_view);
            summaryView = (TextView) itemView.findViewById(R.id.summary_view);
            itemView.setOnClickListener(this);
        }

        /**
         * The row is kept for onClick. A null summary or picture hides its view, so a text-only
         * article takes less space.
         */
        void bind(News row) {
            this.row = row;
            titleView.setText(row.getTitle());
            summaryView.setText(row.getSummary());
            summaryView.setVisibility(row.getSummary() == null ? View.GONE : View.VISIBLE);
            imageView.setImageUrl(row.getImage(), MFRequestQueue.getImageLoader());
            imageView.setVisibility(row.getImage() == null ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            // The adapter's context must be a NewsListViewActivity, because of the cast below. Its
            // module goes along under "Module_PARCEL_KEY" and the tapped article under
            // "News_PARCEL_KEY", which NewsDetailActivity.loadArticle unwraps.
            Intent i = new Intent(view.getContext(), NewsDetailActivity.class);
            i.putExtra("Module_PARCEL_KEY",
                    Parcels.wrap(Module.class, ((NewsListViewActivity) context).getModule()));
            i.putExtra("News_PARCEL_KEY",
                    Parcels.wrap(News.class, this.row));
            view.getContext().startActivity(i);
        }
    }
}
