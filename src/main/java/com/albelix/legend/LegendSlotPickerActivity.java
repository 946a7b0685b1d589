/*
 * Builds a day-tabbed browser of the slots of one facility use. onCreate reads the item from the
 * intent and builds two parallel lists, one LegendActivityDateSection and one tab title per day. A
 * pager adapter turns each position into a LegendSlotsListFragment that carries the item, the
 * module and that day's section. A tapped slot row in ActivitySlotListAdapter calls didSelectSlot,
 * which puts the slot on the item and starts the details screen for a result.
 */
package com.albelix.legend;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.albelix.legend.modal.ActivitySlot;
import com.albelix.legend.modal.LegendActivityDateSection;
import com.albelix.legend.modal.LegendScheduleItem;
import com.albelix.module.LegendModule;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.utils.ActionBarUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * The slots of a facility use (extra "LegendScheduleItem.PARCEL_KEY"), one tab per day from today
 * to the module's untilMidnightDays, each a LegendSlotsListFragment. A picked slot opens in the
 * details screen; when the picker was opened from a details screen ("fromDetail"), it answers
 * RESULT_OK and closes, and that details screen closes too.
 */
public class LegendSlotPickerActivity extends LegendBaseActivity {

    /**
     * The facility use whose slots are listed; set in onCreate before the pager is built, and
     * every day's fragment gets a wrapped copy of it.
     */
    private LegendScheduleItem activityItem;
    /**
     * One entry per day tab, indexed like the titles list; getCount and getItem read it, so it
     * must be filled before the adapter is attached.
     */
    private final ArrayList<LegendActivityDateSection> sections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legend_slot_picker_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        // Must come before the title line below and before the pager, which both read
        // activityItem.
        activityItem = Parcels.unwrap(getIntent().getParcelableExtra("LegendScheduleItem.PARCEL_KEY"));
        getActiveActionBar().setTitle(activityItem.getTitle());

        final ArrayList<String> titles = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        // The bound is inclusive, so there are untilMidnightDays + 1 tabs; for example 6 gives 7
        // tabs, today plus the next six days.
        for (int i = 0; i <= getLegendModule().getUntilMidnightDays(); i++) {
            sections.add(new LegendActivityDateSection(i));
            // The calendar is advanced after formatting, so i = 1 formats tomorrow; only day 0
            // uses the "today" string instead of a date.
            titles.add(i == 0 ? getString(R.string.legend_today) : format.format(day.getTime()));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.legend_day_pager);
        // The state adapter may destroy and recreate day fragments as the member swipes, so
        // getItem builds a fresh fragment and argument bundle every time it is called.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle args = new Bundle();
                args.putParcelable("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, activityItem));
                args.putParcelable("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, getModule()));
                LegendSlotsListFragment fragment = new LegendSlotsListFragment();
                fragment.setArguments(args);
                // The section is handed over by a setter rather than in the argument bundle, and
                // is picked by the same position as the tab title.
                fragment.setSection(sections.get(position));
                return fragment;
            }

            @Override
            public int getCount() {
                return sections.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        ((TabLayout) findViewById(R.id.legend_day_tabs)).setupWithViewPager(pager);
    }

    /** A day's fragment got a page of slots; the fragment shows them itself. */
    public void updateSectionStatus(boolean loaded, int sectionIndex) {
    }

    /** The member's token was refused while loading slots: offers the login. */
    public void handleAuthError() {
        MFResponseError error = new MFResponseError();
        // The error code and the two localised strings are passed to showErrorDialog of the base
        // activity, which decides how to present them.
        error.setCode(1007);
        error.setTitle(getString(R.string.legend_authantication_error_title));
        error.setDescription(getString(R.string.legend_authantication_error_message));
        showErrorDialog(error);
    }

    /** Opens the picked slot of the facility use in the details screen. */
    public void didSelectSlot(LegendScheduleItem item, ActivitySlot slot) {
        // Changes the caller's item in place, so the fragment's copy of the item also carries the
        // picked slot.
        item.setSlot(slot);
        Intent intent = new Intent(this, LegendActivityScheduleDetails.class);
        intent.putExtra("LegendScheduleItem.PARCEL_KEY", Parcels.wrap(LegendScheduleItem.class, item));
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(LegendModule.class, getModule()));
        updateCommonExtras(intent);
        startActivityForResult(intent, LegendActivityScheduleDetails.REQUEST_DETAIL);
        // When this picker was opened from a details screen, setResult comes before finish so that
        // the opener receives RESULT_OK rather than the default cancelled result.
        if (getIntent().getBooleanExtra("fromDetail", false)) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes the picker without setting a result, so an opener waiting for
            // one gets RESULT_CANCELED.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
