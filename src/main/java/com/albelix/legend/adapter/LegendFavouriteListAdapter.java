/*
 * Lists the favourites and handles two row actions. A tap builds a new LegendModule from the
 * favourites module's settings plus the favourite's own name, filters and type, then opens the
 * matching list activity for a result with REQUEST_LIST. Remove deletes the stored favourite in a
 * Realm transaction, drops the row and notifies the listener. Both handlers read the holder's
 * current adapter position instead of the bound position.
 */
package com.albelix.legend.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.legend.LegendActivityListActivity;
import com.albelix.legend.LegendActivityScheduleList;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.utils.MFFavourite;

import io.realm.Realm;
import io.realm.RealmResults;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's Legend favourites: name and site. A tap opens the list of what the favourite
 * likes (the class list, or the activity list for an "Activity" favourite), filtered by the
 * filters the favourite keeps (meta2); Remove deletes the favourite from Realm.
 */
public class LegendFavouriteListAdapter extends RecyclerView.Adapter<LegendFavouriteListAdapter.ViewHolder> {

    public interface FavouritesListAdapterListener {
        void didRemoveRow();
    }

    /** The request code of a list opened from a favourite. */
    public static final int REQUEST_LIST = 31;

    private final Context context;
    private final LegendModule module;
    /**
     * Held by reference rather than copied, so removing a row also removes it from the list the
     * caller passed in.
     */
    private List<MFFavourite> data;
    /**
     * Optional; told after a removal so that the screen can react, for example when the list
     * becomes empty.
     */
    private FavouritesListAdapterListener listener;

    public LegendFavouriteListAdapter(Context context, List<MFFavourite> data, LegendModule module) {
        this.context = context;
        this.data = data != null ? data : new ArrayList<MFFavourite>();
        this.module = module;
    }

    public void setFavouritesListAdapterListener(FavouritesListAdapterListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<MFFavourite> data) {
        this.data = data != null ? data : new ArrayList<MFFavourite>();
        notifyDataSetChanged();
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
        MFFavourite favourite = data.get(position);
        holder.title.setText(favourite.getName());
        // The row's second line is the favourite's meta1 value.
        holder.desc.setText(favourite.getMeta1());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current adapter position is read at click time because earlier removals
                // shift rows; NO_POSITION means the row is being removed, so the tap is ignored.
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION) {
                    openList(data.get(at));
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
                // The store is updated before the in-memory list, and data.get(at) must run before
                // data.remove(at) shifts the indices.
                remove(data.get(at));
                data.remove(at);
                notifyItemRemoved(at);
                if (listener != null) {
                    listener.didRemoveRow();
                }
            }
        });
    }

    private void remove(MFFavourite favourite) {
        Realm realm = App.getRealmInstance();
        realm.beginTransaction();
        // Matches on both id and type, so a favourite of another type with the same id is kept;
        // every match is deleted.
        RealmResults<MFFavourite> stored = realm.where(MFFavourite.class).equalTo("id", favourite.getId())
                .equalTo("type", favourite.getType()).findAll();
        stored.deleteAllFromRealm();
        realm.commitTransaction();
        // The Realm instance obtained here is closed once the commit is done.
        realm.close();
    }

    /** A module of the favourites module's settings that lists with the favourite's filters. */
    private void openList(MFFavourite favourite) {
        // meta4 selects the screen: "Activity" opens the activity list with an activity module,
        // and any other value, including null, opens the class schedule list.
        boolean activity = "Activity".equals(favourite.getMeta4());
        LegendModule list = new LegendModule(activity ? Module.ModuleType.LEGEND_ACTIVITY : Module.ModuleType.LEGEND_CLASS);
        list.setId(module.getId());
        list.setName(favourite.getName());
        list.setClubId(module.getClubId());
        list.setIdentityProviderId(module.getIdentityProviderId());
        list.setHidePriceIfZero(module.getHidePriceIfZero());
        // The favourite's saved filters from meta2 replace the favourites module's own filters.
        // The module id, club and other settings below are copied from the favourites module.
        list.setFilters(favourite.getMeta2());
        list.setFavouriteFilters(module.getFavouriteFilters());
        list.setPastMidnightDays(module.getPastMidnightDays());
        list.setUntilMidnightDays(module.getUntilMidnightDays());
        list.setShowWaitListDetail(module.getShowWaitListDetail());
        list.setShowBasket(module.getShowBasket());
        list.setActivityLicenesedForMyBookings(module.isActivityLicenesedForMyBookings());
        list.setDefaultGrouping(module.getDefaultGrouping());
        Intent intent = new Intent(context, activity ? LegendActivityListActivity.class : LegendActivityScheduleList.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, list));
        ((Activity) context).startActivityForResult(intent, REQUEST_LIST);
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
