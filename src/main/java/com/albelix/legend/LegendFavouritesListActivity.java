/*
 * Lists the favourites stored locally in Realm and shows a no-data flash message whenever the list
 * is empty. onCreate loads them into the adapter once. onActivityResult reloads them and rechecks
 * the empty state, and the adapter's didRemoveRow callback also rechecks it. Each load copies the
 * Realm results into a plain list, so the rows can still be used after the Realm instance is
 * closed.
 */
package com.albelix.legend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.albelix.legend.adapter.LegendFavouriteListAdapter;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.MFFavourite;
import com.albelix.utils.ServerLogRequest;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

public class LegendFavouritesListActivity extends LegendBaseActivity {
    public static final String BL_LIST_RESERVATION_ITEM_PARCEL_KEY = "BL_LIST_RESERVATION_ITEM_PARCEL_KEY";
    RecyclerView listView;
    LegendFavouriteListAdapter adapter;
    ArrayList<MFFavourite> list = new ArrayList<>();
    private String reservationId;
    public static boolean isNeedToUpdateList =false;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FlashMessage flashMessage;
    /**
     * Holds only the instance opened by getFavourotes, which closes it before returning.
     */
    private Realm mRealm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the event type is already set when the base activity's
        // onCreate runs.
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_favourite_bookings_list);

        setTitle(getModule().getName());
        this.reservationId = this.getIntent().getStringExtra(BL_LIST_RESERVATION_ITEM_PARCEL_KEY);

        ActionBarUtils.setActionBar(this, true);
        updateActionBar();

        listView = (RecyclerView) findViewById(R.id.recycler_view);
        // Created with no data; setData below fills it once flashMessage exists.
        adapter = new LegendFavouriteListAdapter(this, null, getLegendModule());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        listView.setAdapter(adapter);
        listView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this).build());

        adapter.setFavouritesListAdapterListener(new LegendFavouriteListAdapter.FavouritesListAdapterListener() {
            @Override
            public void didRemoveRow() {
                updateFlashMessage();
            }
        });
        // flashMessage must be assigned before updateFlashMessage runs, either here or from the
        // didRemoveRow callback.
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        adapter.setData(getFavourotes());
        updateFlashMessage();
    }

    /**
     * Shows the no-data title and summary when the adapter has no rows or does not exist yet, and
     * hides the message otherwise.
     */
    private void updateFlashMessage(){
        if (adapter==null || adapter.getItemCount() == 0) {
            flashMessage.setTitleText(getResources().getString(R.string.gs_activity_favorites_nodata_title));
            flashMessage.setSubTitleText(getResources().getString(R.string.gs_activity_favorites_nodata_summary));
            flashMessage.setId(R.id.flash_message_view_id);
            flashMessage.present();
        } else
            flashMessage.hide(false);
    }
    /**
     * Returns true without inflating anything, so the options menu has no items of its own.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Both branches still fall through to super.onOptionsItemSelected.
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.login) {
            openLoginView();
        }

        return super.onOptionsItemSelected(item);
    }

    private void openLoginView() {
    }

    /**
     * Every returning activity, whatever its request or result code, causes the favourites to be
     * reloaded from Realm and the empty state to be checked again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adapter.setData(getFavourotes());
        updateFlashMessage();
    }

    /**
     * Opens Realm, reads every stored MFFavourite and returns them as a new list. An empty store
     * gives an empty list, not null.
     */
    public ArrayList<MFFavourite> getFavourotes(){
        mRealm = App.getRealmInstance();
        RealmResults<MFFavourite> favouriteRealmResults = mRealm.where(MFFavourite.class).findAll();
        // copyFromRealm makes copies that are not tied to Realm, which is why the instance can be
        // closed on the next line while the list stays readable.
        ArrayList<MFFavourite> list = new ArrayList<>(mRealm.copyFromRealm(favouriteRealmResults));
        mRealm.close();
        return list;
    }
}
