/*
 * Exercises the activity booking module through its three tabs, Discover, My bookings and
 * Favourites, against a local Backend. The device zone is set to Europe/Berlin for each test and
 * restored afterwards. setUp opens the module from the home screen and waits for the Discover
 * list. Screens are not linked automatically, so the tests tap a view, catch the started intent
 * with nextStarted, build the next activity from it and hand results back with receiveResult. The
 * helpers either act and then wait (showPage, openDetails, openPicker, pickDay, confirm) or look
 * something up and return null while it is absent, which lets waitFor poll them; backend effects
 * are read from the seed and the request log.
 */
package com.albelix.gsActivity;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.gsActivity.entity.GSSlot;
import com.albelix.gsClass.GSActivityScheduleDetails;
import com.albelix.home.MainActivity;
import com.albelix.myfitapplib.R;
import com.albelix.views.MFToolbar;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * A 1600 dp tall screen: the row and slot lookups scan only laid-out child views, so a taller
 * screen gives them more rows to find.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class GSActivityBookingTest {

    private Backend backend;
    private TabActivity tabs;
    /**
     * The zone in force before setUp, put back in tearDown so the zone change does not outlast the
     * test.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        // The device shares the clubs' zone, so the picker's days are the clubs' days.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        Launcher.reset();
        backend = Backend.start();
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        tabs = (TabActivity) Launcher.openModule(home, "Activities", TabActivity.class.getName(), false);
        // Sauna appearing on Discover means the list has loaded.
        waitFor(() -> activityRow("Sauna") != null);
    }

    @After
    public void tearDown() {
        backend.stop();
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void logInPickADayAndAFreeSlotBookItAndFindItInMyBookings() throws Exception {
        // The screen's description doubles as the failure message, so a missing club or activity
        // shows what was on screen.
        String screen = Launcher.describe(tabs);
        assertTrue(screen, screen.contains("Albelix Fitness Mitte") && screen.contains("Squash") && screen.contains("Tennis"));

        // Without a login, My bookings shows its flash message, and its retry button leads to the
        // GS login screen.
        showPage(1);
        waitFor(() -> flash(page(1)).getVisibility() == View.VISIBLE);
        flash(page(1)).findViewById(R.id.re_try).performClick();
        waitFor(() -> nextStarted(tabs, GSLoginActivity.class) != null);
        Intent loginIntent = shadowOf(tabs).getNextStartedActivity();
        GSLoginActivity login = Robolectric.buildActivity(GSLoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.gs_login_username)).setText("anna.berg");
        ((EditText) login.findViewById(R.id.gs_login_password)).setText("Lauf2024!");
        login.findViewById(R.id.gs_login_btn_login).performClick();
        waitFor(login::isFinishing);
        // The login result is handed back by hand; the tab then requests the booking list, and
        // with no bookings it shows the no-data text in the flash.
        shadowOf(tabs).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitFor(() -> lastCall("/gs/api/booking/list") != null);
        waitFor(() -> text(flash(page(1))).contains(tabs.getString(R.string.gs_activity_booking_upcomming_nodata_found)));

        showPage(0);
        GSActivityScheduleDetails details = openDetails("Sauna");
        SingleDaySlotPickerActivity picker = openPicker(details, SingleDaySlotPickerActivity.class);
        // The day views are indexed from today, so offset 2 is today plus two days, which the
        // day-tapping test confirms by its assertion.
        pickDay(picker, 2);
        slot(picker, "18:00").performClick();
        // Picking a free slot finishes the picker at once; its result, fed back to details, turns
        // the main button from select to book.
        assertTrue(picker.isFinishing());
        shadowOf(details).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> text(details, R.id.main_action_button).equals(details.getString(R.string.activity_booking_book_button)));

        details.findViewById(R.id.main_action_button).performClick();
        // After the confirmation, details show booked-and-paid status and the seed holds a Booked
        // entry for member gs-1001, activity act-sauna, item sauna-1.
        confirm();
        waitFor(() -> text(details, R.id.status).equals(details.getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_PAID)));
        JSONObject booking = activityBooking("gs-1001", "act-sauna", "sauna-1");
        assertNotNull(booking);
        assertEquals("Booked", booking.getString("status"));

        details.finish();
        // Returning the details' result lets My bookings refresh; it then lists Sauna and hides
        // the flash.
        shadowOf(tabs).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        showPage(1);
        waitFor(() -> text(page(1).getView()).contains("Sauna"));
        assertEquals(View.INVISIBLE, flash(page(1)).getVisibility());

        // Badminton's first item stands for its courts; a court picked shows its slots and is booked.
        showPage(0);
        GSActivityScheduleDetails badminton = openDetails("Badminton");
        // Reset so the latest dialog can only be the item chooser that this tap opens.
        ShadowAlertDialog.reset();
        badminton.findViewById(R.id.main_action_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Choosing list item 1 starts SlotPickerActivity for that court.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> nextStarted(badminton, SlotPickerActivity.class) != null);
        SlotPickerActivity courts = Robolectric.buildActivity(SlotPickerActivity.class, shadowOf(badminton).getNextStartedActivity()).setup().get();
        // Waits for the first day's slots before switching days, so the call count in pickDay
        // starts after the initial load.
        waitFor(() -> slotOrNull(courts, "18:00") != null);
        pickDay(courts, 2);
        String columns = text(courts.findViewById(R.id.slot_picker));
        // Only the picked court's column is shown.
        assertTrue(columns, columns.contains("Court 1") && !columns.contains("Court 2"));
        slot(courts, "18:00").performClick();
        shadowOf(badminton).receiveResult(courts.getIntent(), shadowOf(courts).getResultCode(), shadowOf(courts).getResultIntent());
        waitFor(() -> text(badminton, R.id.main_action_button).equals(badminton.getString(R.string.activity_booking_book_button)));
        badminton.findViewById(R.id.main_action_button).performClick();
        confirm();
        // The backend now holds a booking for item bd-1.
        waitFor(() -> activityBooking("gs-1001", "act-badminton", "bd-1") != null);
    }

    @Test
    public void aFullSlotCannotBePickedButAFreeOneCan() throws Exception {
        GSActivityScheduleDetails details = openDetails("Squash");
        SingleDaySlotPickerActivity picker = openPicker(details, SingleDaySlotPickerActivity.class);
        pickDay(picker, 1);
        // Court 1 at 18:00 tomorrow is taken by another member.
        String full = picker.getResources().getQuantityString(R.plurals.gs_slot_spaces_left, 0, 0);
        assertTrue(text(slot(picker, "18:00")), text(slot(picker, "18:00")).contains(full));
        slot(picker, "18:00").performClick();
        // Tapping the full slot leaves the picker open.
        assertFalse(picker.isFinishing());

        // A free slot finishes the picker with RESULT_OK and the chosen GSSlot under
        // GS_SLOT_PARCEL_KEY.
        slot(picker, "17:00").performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertNotNull(shadowOf(picker).getResultIntent().getParcelableExtra("GS_SLOT_PARCEL_KEY"));
    }

    @Test
    public void aDayTappedWhileAnotherDayLoadsShowsAndBooksItsOwnSlots() throws Exception {
        GSActivityScheduleDetails details = openDetails("Sauna");
        SingleDaySlotPickerActivity picker = openPicker(details, SingleDaySlotPickerActivity.class);
        ViewGroup days = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.days_list)).getChildAt(0);
        // Day 2 is tapped right after day 1, before day 1's slots have arrived.
        waitFor(() -> days.getChildCount() > 2);
        days.getChildAt(1).performClick();
        days.getChildAt(2).performClick();
        waitFor(() -> slotOrNull(picker, "18:00") != null);
        slot(picker, "18:00").performClick();
        // The picked slot's start seconds, read in the device zone, must fall on today plus two
        // days, so the later tap's slots are the ones shown and booked.
        GSSlot picked = Parcels.unwrap(shadowOf(picker).getResultIntent().getParcelableExtra("GS_SLOT_PARCEL_KEY"));
        assertEquals(LocalDate.now().plusDays(2),
                Instant.ofEpochSecond(picked.getStartTime()).atZone(ZoneId.systemDefault()).toLocalDate());
    }

    @Test
    public void aFavouriteShowsOnTheFavouritesTabUntilRemoved() throws Exception {
        GSActivityScheduleDetails details = openDetails("Tennis");
        // Marking the favourite and returning the result lets the Favourites tab reload.
        details.findViewById(R.id.favourites_button).performClick();
        details.finish();
        shadowOf(tabs).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());

        showPage(2);
        waitFor(() -> text(page(2).getView()).contains("Tennis"));
        // While the list has an entry, the flash is hidden.
        assertEquals(View.INVISIBLE, flash(page(2)).getVisibility());

        // Removing the only favourite brings the flash back with the no-data title.
        page(2).getView().findViewById(R.id.gs_favourite_remove).performClick();
        waitFor(() -> flash(page(2)).getVisibility() == View.VISIBLE);
        assertTrue(text(flash(page(2))).contains(tabs.getString(R.string.gs_activity_favorites_nodata_title)));
    }

    @Test
    public void searchAndTheLocationFilterNarrowTheDiscoverList() throws Exception {
        SearchView search = (SearchView) ((MFToolbar) tabs.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // The query "SQU" still finds Squash, so the search ignores case; Tennis and Sauna drop
        // out.
        search.setQuery("SQU", false);
        waitFor(() -> activityRow("Tennis") == null);
        assertNotNull(activityRow("Squash"));
        assertNull(activityRow("Sauna"));

        // Clearing the query brings every row back.
        search.setQuery("", false);
        waitFor(() -> activityRow("Tennis") != null);
        assertNotNull(activityRow("Badminton"));

        // The drawer lists "show all" and then the sites: picking Nord leaves its activities only.
        ((DrawerLayout) page(0).getView().findViewById(R.id.drawer_layout)).openDrawer(Gravity.RIGHT);
        waitFor(() -> ((ListView) page(0).getView().findViewById(R.id.left_drawer)).getAdapter() != null);
        ListView drawer = (ListView) page(0).getView().findViewById(R.id.left_drawer);
        // Waits until the drawer has laid out three rows.
        waitFor(() -> drawer.getChildCount() == 3);
        View nord = null;
        // Finds the Nord row by its text and clicks it, passing its index as both position and id.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (text(drawer.getChildAt(i)).contains("Albelix Fitness Nord")) {
                nord = drawer.getChildAt(i);
                drawer.performItemClick(nord, i, i);
            }
        }
        assertNotNull(nord);
        // Under Nord, only Tennis and Sauna remain.
        waitFor(() -> activityRow("Squash") == null);
        assertNotNull(activityRow("Tennis"));
        assertNotNull(activityRow("Sauna"));
        assertNull(activityRow("Badminton"));
    }

    /* Steps */

    private void showPage(int index) throws Exception {
        ((ViewPager) tabs.findViewById(R.id.gs_pager)).setCurrentItem(index, false);
        // Switches page without smooth scrolling, then waits until the page's fragment is added
        // and has its view.
        waitFor(() -> page(index) != null && page(index).getView() != null);
    }

    /**
     * Maps index to fragment by type: 0 is Discover, 1 My bookings, 2 Favourites. Returns null
     * until that fragment is in the manager.
     */
    private Fragment page(int index) {
        for (Fragment fragment : tabs.getSupportFragmentManager().getFragments()) {
            if (index == 0 && fragment instanceof ActivityListViewFragment
                    || index == 1 && fragment instanceof MyBookingsListFragment
                    || index == 2 && fragment instanceof FavouritesListFragment) {
                return fragment;
            }
        }
        return null;
    }

    /** Taps the activity on the Discover page and returns its detail screen, loaded. */
    private GSActivityScheduleDetails openDetails(String title) throws Exception {
        ExpandableListView list = (ExpandableListView) page(0).getView().findViewById(R.id.list);
        View row = activityRow(title);
        // Clicks the row at the position that getPositionForView reports, with id 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        waitFor(() -> nextStarted(tabs, GSActivityScheduleDetails.class) != null);
        GSActivityScheduleDetails details = Robolectric.buildActivity(GSActivityScheduleDetails.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        // Details count as loaded once the main button reads select_bookable_item.
        waitFor(() -> text(details, R.id.main_action_button).equals(details.getString(R.string.select_bookable_item)));
        assertEquals(title, text(details, R.id.gs_schedule_details_title));
        return details;
    }

    /** Taps Select on the detail screen and returns the slot picker it opens, loaded for today. */
    private <T extends SingleDaySlotPickerActivity> T openPicker(GSActivityScheduleDetails details, Class<T> type) throws Exception {
        details.findViewById(R.id.main_action_button).performClick();
        // Waits for the picker to load today's availability, so later call counts in pickDay start
        // from that first request.
        waitFor(() -> nextStarted(details, type) != null);
        T picker = Robolectric.buildActivity(type, shadowOf(details).getNextStartedActivity()).setup().get();
        waitFor(() -> lastCall("/gs/api/activity/availability") != null);
        return picker;
    }

    private void pickDay(SingleDaySlotPickerActivity picker, int offset) throws Exception {
        ViewGroup days = (ViewGroup) ((ViewGroup) picker.findViewById(R.id.days_list)).getChildAt(0);
        waitFor(() -> days.getChildCount() > offset);
        // Counts availability calls before the tap and waits for exactly one more, plus an 18:00
        // slot. For example, one call before the tap means waiting for two, so the previous day's
        // slots are not mistaken for the new day's.
        int calls = calls("/gs/api/activity/availability");
        days.getChildAt(offset).performClick();
        waitFor(() -> calls("/gs/api/activity/availability") == calls + 1 && slotOrNull(picker, "18:00") != null);
    }

    private View slot(SingleDaySlotPickerActivity picker, String time) {
        View slot = slotOrNull(picker, time);
        assertNotNull("No slot at " + time, slot);
        return slot;
    }

    private View slotOrNull(SingleDaySlotPickerActivity picker, String time) {
        // find matches by prefix, so "18:00" also matches a slot text that starts with 18:00 and
        // goes on.
        return find(picker.findViewById(R.id.slot_picker), time);
    }

    /** Presses yes on the confirmation that is showing. */
    private void confirm() throws Exception {
        // Waits for a showing dialog, taps its positive button, and idles so the click handler
        // runs. It then resets, so the next confirm cannot reuse this dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    /* Looking */

    /** The Discover page's row of that activity; null while it is not shown. */
    private View activityRow(String title) {
        Fragment discover = page(0);
        // Returns null while the Discover page or its view is missing.
        if (discover == null || discover.getView() == null) {
            return null;
        }
        ExpandableListView list = (ExpandableListView) discover.getView().findViewById(R.id.list);
        // Only laid-out children are scanned, so a row scrolled out of view counts as absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = (TextView) list.getChildAt(i).findViewById(R.id.gs_activity_item_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The page's flash message (the Favourites page renames it when it shows it). */
    private static View flash(Fragment page) {
        View flash = page.getView().findViewById(R.id.flash_message);
        // Falls back to the second id when the first is not in the page's view.
        return flash != null ? flash : page.getView().findViewById(R.id.flash_message_view_id);
    }

    /** The first text view whose text starts with the given text. */
    private static View find(View view, String start) {
        // Depth-first and parent first: a matching TextView wins over anything below it, and
        // children are searched in order.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), start);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent nextStarted(Activity activity, Class<?> type) {
        // Peeks without consuming the intent, so a later getNextStartedActivity still returns it.
        // Returns null unless the intent targets the given type.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName()) ? next : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of the visible views under view. */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        // An invisible or gone view yields "" for its whole subtree, and each visible TextView
        // adds its text and a newline; two visible labels A and B give "A\nB\n".
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private JSONObject activityBooking(String memberId, String activityId, String itemId) throws Exception {
        JSONArray bookings = backend.seed("gs").getJSONArray("activityBookings");
        JSONObject found = null;
        // Scans every booking and keeps the last match; entries without startTime never match.
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("memberId").equals(memberId) && booking.getString("activityId").equals(activityId)
                    && booking.getString("bookableItemId").equals(itemId) && booking.has("startTime")) {
                found = booking;
            }
        }
        return found;
    }

    private int calls(String path) {
        int count = 0;
        // Counts every logged request whose path equals the given one exactly.
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private Backend.Request lastCall(String path) {
        Backend.Request last = null;
        // Returns the most recent request for the path, or null if none was made.
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                last = request;
            }
        }
        return last;
    }

}
