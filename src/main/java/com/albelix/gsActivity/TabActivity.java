/*
 * Shows the module's three pages (activities, bookings, favourites) in a tabbed ViewPager whose
 * adapter builds each fragment from the module and a club id. Each fragment the adapter hands out
 * is recorded in the pages array. The page-change listener uses that array to call pageDidLoad on
 * the selected page. onActivityResult uses it to forward detail-screen results with request code
 * 23 to every page still attached. Tab colours come from the app's theme style.
 */
package com.albelix.gsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.albelix.config.Config;
import com.albelix.gsActivity.extend.ActivityBaseFragment;
import com.albelix.gsClass.GSBaseActivity;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.MFStyle;

/**
 * The GS_ACTIVITY module's screen: three pages in tabs, Discover (the activities), My bookings
 * and Favourites. A page that is shown is told so (pageDidLoad); the result of a detail screen
 * opened from a page (request code 23) is handed to every page.
 */
public class TabActivity extends GSBaseActivity {

    /** The request code of a detail screen opened from the Discover page. */
    public static final int REQUEST_DETAIL = 23;

    /**
     * Filled in instantiateItem rather than getItem, so it also holds fragments the
     * FragmentManager re-attaches after recreation; a slot stays null until its page is first
     * instantiated.
     */
    private final Fragment[] pages = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gs_activity_tabs);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getModule().getName());

        final Module module = getModule();
        // A module with no club id of its own falls back to the configured default club, and every
        // page gets that same id.
        final int clubId = module.getClubId() != null ? module.getClubId() : Config.getInstance().getDefaultClubId();
        ViewPager pager = (ViewPager) findViewById(R.id.gs_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return ActivityListViewFragment.newInstance(module, clubId);
                    case 1:
                        return MyBookingsListFragment.newInstance(module, clubId);
                    default:
                        return FavouritesListFragment.newInstance(module, clubId);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Fragment page = (Fragment) super.instantiateItem(container, position);
                // Recorded on every instantiation, so the slot tracks the fragment actually
                // attached at that position, whether newly made or restored.
                pages[position] = page;
                return page;
            }

            @Override
            public int getCount() {
                // The page count comes from the array length, so adding a tab means growing the
                // array and both switch statements together.
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.gs_tab_discover);
                    case 1:
                        return getString(R.string.gs_tab_my_bookings);
                    default:
                        return getString(R.string.gs_tab_favourites);
                }
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The slot may still be null or hold a fragment that is not an
                // ActivityBaseFragment; only the latter are told they are showing. ViewPager does
                // not report the initial page through this listener.
                if (pages[position] instanceof ActivityBaseFragment) {
                    ((ActivityBaseFragment) pages[position]).pageDidLoad();
                }
            }
        });

        TabLayout tabs = (TabLayout) findViewById(R.id.gs_tabs);
        tabs.setupWithViewPager(pager);
        tabs.setBackgroundColor(MFStyle.getInstance().getThemeColor());
        tabs.setTabTextColors(MFStyle.getInstance().getThemeLightContrastColor(), MFStyle.getInstance().getThemeContrastColor());
        tabs.setSelectedTabIndicatorColor(MFStyle.getInstance().getThemeContrastColor());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only detail results are forwarded; pages that are null or no longer added are skipped,
        // since a detached fragment has nothing to act on.
        if (requestCode == REQUEST_DETAIL) {
            for (Fragment page : pages) {
                if (page != null && page.isAdded()) {
                    page.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home/up button closes this screen instead of navigating elsewhere.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
