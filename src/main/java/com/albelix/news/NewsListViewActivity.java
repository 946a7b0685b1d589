/*
 * Shows a news module's articles as a list or a two-column grid, with pull to refresh and a retry
 * message on errors. onCreate picks the starting layout, fills the adapter with nothing and fires
 * the first NewsRequest. Swipe refresh and the retry button fire it again with forceRefresh set.
 * Each answer fills the adapter or shows the error in the flash message. The menu item steps
 * through the module's supported layouts. Each step is saved per module id through Config, and
 * setLayout applies it.
 */
package com.albelix.news;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;

import com.albelix.config.Config;
import com.albelix.module.NewsModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.ServerLogRequest;
import com.albelix.views.GridRecyclerView;

import java.util.ArrayList;

/**
 * Lists the articles of a news module as a list or a two-column grid (the layout switch is saved
 * per module), with pull to refresh and the empty and error states in the flash message.
 */
public class NewsListViewActivity extends BaseActivity {
    /**
     * Must be set before setLayout or any menu callback runs, because both read it.
     */
    private NewsLayoutOptions currentLayout;
    private GridRecyclerView listView;
    private NewsListAdapter newsListAdapter;
    private FlashMessage flashMessage;
    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule().getName());

        listView = (GridRecyclerView) findViewById(R.id.recycler_view);
        // The saved choice is used only if the module still lists it; otherwise the module's
        // default.
        currentLayout = getDefaultLayout();
        newsListAdapter = new NewsListAdapter(this, null);
        listView.setAdapter(newsListAdapter);
        // First layout without the layout animation; later switches animate.
        setLayout(false);

        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        updateRefreshColor(swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataFromServer(true);
            }
        });
        // Shows the refresh spinner while the first load runs, since that load does not come from
        // a pull.
        swipeRefreshLayout.setRefreshing(true);
        loadDataFromServer(false);
    }

    /**
     * Pull refresh and retry pass true; only the first load passes false. Both callbacks return
     * early once the screen is finishing or destroyed, so a late answer touches no released views.
     */
    private void loadDataFromServer(boolean forceRefresh) {
        NewsRequest request = new NewsRequest(new MFRpcRequest.Listener<ArrayList<News>>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, ArrayList<News> articles) {
                if (isActivityDestroyed()) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                hideProgressWheel(true);
                flashMessage.hide(false);
                newsListAdapter.setData(articles);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                if (isActivityDestroyed()) {
                    return;
                }
                swipeRefreshLayout.setRefreshing(false);
                hideProgressWheel(true);
                // Clears any articles from an earlier load, so the error message is not shown over
                // stale rows.
                newsListAdapter.setData(new ArrayList<News>());
                flashMessage.setTitleText(error.getTitle());
                flashMessage.setSubTitleText(error.getDescription());
                flashMessage.setReTryButtonText(getString(R.string.re_try));
                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage message) {
                        // Retry swaps the message for the progress wheel; the callbacks hide the
                        // wheel again.
                        message.hide(true);
                        showProgressWheel();
                        loadDataFromServer(true);
                    }
                });
                flashMessage.present();
            }
        }, getModule().getId());
        request.setForceRefresh(forceRefresh);
        request.fire();
    }

    /** The saved layout while the module still offers it, else the module's default. */
    private NewsLayoutOptions getDefaultLayout() {
        NewsModule module = (NewsModule) getModule();
        String saved = Config.getInstance().getActiveModuleLayout(module.getId());
        // Matches the stored string against each option's toString(); the first match wins.
        for (NewsLayoutOptions option : module.supportedLayoutOptions) {
            if (option.toString().equals(saved)) {
                return option;
            }
        }
        return module.defaultLayout;
    }

    private NewsLayoutOptions getNextLayout() {
        ArrayList<NewsLayoutOptions> options = ((NewsModule) getModule()).supportedLayoutOptions;
        // Next option after the current one, wrapping round: with [LIST, GRID] and GRID current,
        // (1 + 1) % 2 = 0 gives LIST. A current layout missing from the list has index -1, so the
        // first option is picked.
        return options.get((options.indexOf(currentLayout) + 1) % options.size());
    }

    private void setLayout(boolean animate) {
        // Span count 2 for GRID_VIEW, 1 for every other layout.
        listView.setLayoutManager(new GridLayoutManager(this, currentLayout == NewsLayoutOptions.GRID_VIEW ? 2 : 1));
        // The adapter reads type to pick its row layout, so every row must be redrawn after it
        // changes.
        newsListAdapter.type = currentLayout.id;
        newsListAdapter.notifyDataSetChanged();
        if (animate) {
            listView.scheduleLayoutAnimation();
        }
        // Makes onPrepareOptionsMenu run again, so the switch icon follows the new layout.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_switch, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The icon shows the layout a tap switches to; with one layout there is no switch.
        menu.getItem(0).setIcon(getNextLayout().icon);
        // Tinting comes after setIcon, because setIcon replaces the drawable that would have been
        // tinted.
        updateMenuColor(menu);
        menu.getItem(0).setVisible(((NewsModule) getModule()).supportedLayoutOptions.size() > 1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.news_switch) {
            currentLayout = getNextLayout();
            // Saved under the module id, so getDefaultLayout can restore the choice the next time
            // the screen opens.
            Config.getInstance().setActiveModuleLayout(getModule().getId(), currentLayout.name);
            setLayout(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
