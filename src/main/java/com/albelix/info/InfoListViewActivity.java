/*
 * Loads the list of info entries for the current module and shows them in a recycler view, with
 * pull-to-refresh, a retry message on errors and a menu toggle that cycles through the module's
 * supported layouts. Each load builds an InfoRequest whose callbacks fill the shared adapter and
 * then call setLayout, which builds a layout manager for currentLayout. The chosen layout is saved
 * in Config per module id and read back by getDefaultLayout on the next start. A response holding
 * one header and one item skips the list and opens that item's detail screen instead.
 */
package com.albelix.info;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import com.albelix.config.Config;
import com.albelix.module.InfoModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.GridRecyclerView;

import java.util.ArrayList;

import org.parceler.Parcels;

public class InfoListViewActivity extends BaseActivity {
    InfoLayoutOptions currentLayout;
    GridRecyclerView listView;
    private Menu menu;
    private FlashMessage flashMessage;
    private InfoModule module;
    private InfoListAdapter infoListAdapter;
    private int clubId;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);

        super.onCreate(savedInstanceState);
        // Falls back to 0 when the starting intent carries no club id.
        clubId = getIntent().getIntExtra("clubId", 0);
        setContentView(R.layout.news_list);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule().getName());
        updateActionBar();

        listView = (GridRecyclerView) findViewById(R.id.recycler_view);

        // Picked before any data arrives, but setLayout only runs once a response has filled the
        // adapter.
        currentLayout = getDefaultLayout();
        // The adapter starts with null data until the first response replaces it.
        infoListAdapter = new InfoListAdapter(this, null);
        listView.setAdapter(infoListAdapter);
        listView.setHasFixedSize(true);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A user pull always forces a refresh, unlike the first load below.
                loadDataFromServer(true);
            }
        });

        this.flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        // Posted to the view's queue so the spinner is switched on after layout, then the first
        // load runs without forcing a refresh.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
                loadDataFromServer(false);
            }
        });
        isSubscribedClub();
    }


    /**
     * Builds a request for this module's id, and its listener updates the adapter, spinner,
     * progress wheel and flash message. The retry button calls this method again with forceRefresh
     * set to true.
     */
    private void loadDataFromServer(boolean forceRefresh) {
        final InfoRequest infoRequest = new InfoRequest(new MFRpcRequest.Listener<ArrayList<Info>>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, ArrayList<Info> o) {
                    // a single header with a single item opens the item directly
                    if (o.size() == 2 &&
                            o.get(0).getIsHeader() == true &&
                            o.get(1).getIsHeader() == false &&
                            redirectForSingleItem) {

                        // For example, a response of [header, item] opens the item directly. The
                        // module and the item go along as parcels, and finish() takes the list off
                        // the back stack.
                        Intent intent = new Intent(InfoListViewActivity.this, InfoDetailActivity.class);
                        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, getModule()));
                        intent.putExtra("Info_PARCEL_KEY", Parcels.wrap(Info.class, o.get(1)));
                        startActivity(intent);
                        finish();
                    } else {
                        try {
                            // The layout manager is rebuilt after the data is set, because its
                            // span lookup reads items from the adapter.
                            infoListAdapter.setData(o);
                            setLayout(false);
                            swipeRefreshLayout.setRefreshing(false);
                            flashMessage.hide(false);
                            hideProgressWheel(true);

                            // An empty list still passes through the normal path above, then shows
                            // the no-news message over the empty view.
                            if (o == null || o.size() == 0) {
                                flashMessage.setSubTitleText(getString(R.string.No_News_found_));
                                flashMessage.present();
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                try {
                    // Clears old entries so the error message is not shown over stale rows.
                    infoListAdapter.setData(new ArrayList<Info>());
                    swipeRefreshLayout.setRefreshing(false);
                    flashMessage.setTitleText(error.getTitle());
                    flashMessage.setSubTitleText(error.getDescription());
                    flashMessage.setReTryButtonText(getString(R.string.re_try));
                    flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {

                        @Override
                        public void onClicked(FlashMessage flashMessage) {
                            // Retry hides the message, forces a fresh load and shows the progress
                            // wheel until one of the callbacks hides it.
                            InfoListViewActivity.this.flashMessage.hide(true);
                            loadDataFromServer(true);
                            showProgressWheel();
                        }
                    });
                    flashMessage.present();
                    hideProgressWheel(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }, getModule().getId());
        infoRequest.setForceRefresh(forceRefresh);
        infoRequest.fire();
    }

    /**
     * Compares the stored layout name with each supported option's toString. It falls back to the
     * module's default when nothing is stored or no option matches.
     */
    private InfoLayoutOptions getDefaultLayout() {
        InfoModule module = (InfoModule) getModule();

        String activeLayout = Config.getInstance().getActiveModuleLayout(module.getId());

        if(activeLayout != null) {
            for (InfoLayoutOptions option : module.supportedLayoutOptions) {
                if (option.toString().equals(activeLayout)) {
                    return option;
                }
            }
        }

        return module.defaultLayout;
    }

    /**
     * Cycles forward through the supported options and wraps at the end. With [LIST, GRID] and
     * GRID current, index 1 equals size-1, so it returns LIST. A current layout missing from the
     * list gives indexOf -1, which becomes 0. onPrepareOptionsMenu only calls this when the list
     * is not empty.
     */
    private InfoLayoutOptions getNextLayout() {
        InfoModule module = (InfoModule) getModule();

        int index = module.supportedLayoutOptions.indexOf(currentLayout);

        if(index == module.supportedLayoutOptions.size() - 1) {
            index = 0;
        }
        else {
            index = index + 1;
        }

        return  module.supportedLayoutOptions.get(index);
    }

    private void setLayout(boolean animate){
        int spans = 1;

        // The grid uses two columns, and every other layout uses a single column.
        if(currentLayout == InfoLayoutOptions.GRID_VIEW) {
            spans = 2;
        }

        final GridLayoutManager layoutManager = new GridLayoutManager(this, spans);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position) {
                // Headers take the whole row, so in the two-span grid a header uses both spans and
                // starts a new section, while each article fills one cell.
                if(infoListAdapter.getItem(position).getIsHeader()) {
                    return layoutManager.getSpanCount();
                }
                return 1;
            }
        });

        listView.setLayoutManager(layoutManager);
        // The adapter reads this layout id to choose which row view to inflate.
        infoListAdapter.type = currentLayout.id;
        infoListAdapter.notifyDataSetChanged();

        if(animate) {
            listView.scheduleLayoutAnimation();
        }

        // Reruns onPrepareOptionsMenu so the toggle icon shows the layout that comes next.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_switch, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (!((InfoModule) getModule()).supportedLayoutOptions.isEmpty()) {
            InfoLayoutOptions option = getNextLayout();
            // The icon previews the layout a tap will switch to, not the current one.
            menu.getItem(0).setIcon(option.icon);
        }

        updateMenuColor(menu);

        // With zero or one supported layouts there is nothing to cycle through, so the toggle is
        // hidden.
        if(((InfoModule) getModule()).supportedLayoutOptions.size() <= 1) {
            menu.getItem(0).setVisible(false);
        }
        else {
            menu.getItem(0).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return super.onOptionsItemSelected(item);
        }
        if (itemId == R.id.news_switch) {
            currentLayout = getNextLayout();
            // Saved per module id so getDefaultLayout restores this choice next time.
            Config.getInstance().setActiveModuleLayout(getModule().getId(), currentLayout.name);
            // Fades the list out over 100 ms, swaps the layout, then fades back in. The listener
            // is cleared on the fade-in so that ending it does not call setLayout again.
            listView.animate().alpha(0F).setDuration(100).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    setLayout(true);
                    listView.animate().alpha(1F).setDuration(100).setListener(null);
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
