/*
 * Lists favourite schedule items in a RecyclerView, each row showing a title, a "type, site" line
 * and a remove button. A tap opens GSActivityScheduleDetails through the host fragment with
 * request code 24, so the result arrives in that fragment. Remove deletes the item from
 * FavouritesDataSource, drops it from the adapter's list and tells the listener. The adapter
 * removes from the list it was given, so any caller holding the same list sees the removal too.
 */
package com.albelix.gsActivity.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.gsActivity.utils.FavouritesDataSource;
import com.albelix.gsClass.GSActivityScheduleDetails;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's favourite GS activities and classes: a tap opens its detail screen (for a result
 * of the host fragment, which then reloads the list); Remove takes it off the favourites.
 */
public class FavouritesListAdapter extends RecyclerView.Adapter<FavouritesListAdapter.ViewHolder> {

    public interface FavouritesListAdapterListener {
        /**
         * Called after a row has been deleted from storage and removed from the adapter; it is not
         * called when no listener is set.
         */
        void didRemoveRow();
    }

    /** The request code of a detail screen opened from the favourites. */
    public static final int REQUEST_DETAIL = 24;

    private final Context context;
    private final Module module;
    private final Fragment host;
    private List<GSScheduleItem> data;
    private FavouritesListAdapterListener listener;

    public FavouritesListAdapter(Context context, List<GSScheduleItem> data, Module module, Fragment host) {
        this.context = context;
        // A null list becomes an empty one here and in setData, so getItemCount and the bind code
        // never dereference null.
        this.data = data != null ? data : new ArrayList<GSScheduleItem>();
        this.module = module;
        this.host = host;
    }

    public void setData(List<GSScheduleItem> data) {
        this.data = data != null ? data : new ArrayList<GSScheduleItem>();
        notifyDataSetChanged();
    }

    public void setFavouritesListAdapterListener(FavouritesListAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.gs_favourites_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        GSScheduleItem item = data.get(position);
        holder.title.setText(item.getTitle());
        // Example: type "Yoga" and site "North" give "Yoga, North"; with only one of the two, that
        // name stands alone, and with neither the text is null.
        String desc = item.getType() != null ? item.getType().getName() : null;
        if (item.getSite() != null && item.getSite().getName() != null) {
            desc = desc == null ? item.getSite().getName() : desc + ", " + item.getSite().getName();
        }
        holder.desc.setText(desc);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind, because
                // removals shift rows without rebinding them; NO_POSITION, as during a pending
                // update, is ignored.
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION) {
                    openDetail(data.get(at));
                }
            }
        });
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int at = holder.getAdapterPosition();
                if (at == RecyclerView.NO_POSITION) {
                    return;
                }
                // The order is fixed: delete from storage, remove at the same index from the list,
                // then notifyItemRemoved with that index so only this row animates out.
                new FavouritesDataSource(context).delete(data.get(at));
                // Removes by index, so the list must be mutable; a fixed-size list here would
                // throw.
                data.remove(at);
                notifyItemRemoved(at);
                if (listener != null) {
                    listener.didRemoveRow();
                }
            }
        });
    }

    private void openDetail(GSScheduleItem item) {
        Intent intent = new Intent(context, GSActivityScheduleDetails.class);
        intent.putExtra("GSScheduleItem.PARCEL_KEY", Parcels.wrap(GSScheduleItem.class, item));
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, module));
        // An item whose categoryType is CATEGORY_ACTIVITY opens as an activity detail; any other
        // value opens as a class detail.
        intent.putExtra(GSActivityScheduleDetails.GS_DETAIL_TYPE_PARCEL_KEY,
                item.categoryType == GSScheduleItem.CATEGORY_ACTIVITY
                        ? GSActivityScheduleDetails.DETAIL_TYPE_GS_ACTIVITY : GSActivityScheduleDetails.DETAIL_TYPE_GS_CLASS);
        // Started from the host fragment rather than the context, so onActivityResult reaches that
        // fragment with request code 24.
        host.startActivityForResult(intent, REQUEST_DETAIL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView desc;
        final View remove;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.gs_favourite_title);
            desc = (TextView) view.findViewById(R.id.gs_favourite_desc);
            remove = view.findViewById(R.id.gs_favourite_remove);
        }
    }
}
