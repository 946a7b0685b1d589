/*
 * Exercises the studio class screens and event types with a Backend started fresh for each test,
 * starting from the home activity made in setUp. A class is opened from the schedule list and
 * marked as a favourite, which lands in Realm. It is then booked, which first routes through
 * BLLoginActivity when no member is stored, and cancelled. After each step the Backend's seed is
 * read to confirm the booking state there. Other tests cover a stored session the Backend refuses
 * and event types opened from a list or by id, with helpers that tap rows by touch, answer dialogs
 * and poll with waitFor.
 */
package com.albelix.mfClass;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.blClass.BLLoginActivity;
import com.albelix.eventTypeList.EventTypeDetailActivity;
import com.albelix.eventTypeList.EventTypeListActivity;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.utils.MFFavourite;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class MFClassBookingTest {

    private Backend backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
        home = Launcher.startApp(backend, MainActivity.class.getName(), false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void favouriteThenLogInBookAndCancelAClass() throws Exception {
        MFActivityScheduleList list = (MFActivityScheduleList) Launcher.openModule(home, "Studio classes",
                MFActivityScheduleList.class.getName(), false);
        // The schedule loads asynchronously, so the test polls until the row is laid out.
        waitFor(() -> row(list, "Vinyasa Yoga") != null);
        assertTrue(Launcher.describe(list).contains("HIIT Circuit"));

        MFActivityScheduleDetail detail = openDetail(list, "Vinyasa Yoga");
        assertEquals("Vinyasa Yoga", text(detail, R.id.mf_schedule_details_title));

        detail.findViewById(R.id.favourites_button).performClick();
        // The favourite is stored in Realm under the template id with type 2; its meta2 holds the
        // schedule filters as JSON, here the one included type and club 1.
        MFFavourite favourite = App.getRealmInstance().where(MFFavourite.class)
                .equalTo("id", "t-vinyasa").equalTo("type", 2).findFirst();
        assertNotNull(favourite);
        assertEquals("Vinyasa Yoga", favourite.getName());
        JSONObject filters = new JSONObject(favourite.getMeta2());
        assertEquals("t-vinyasa", filters.getJSONArray("includeTypes").getString(0));
        assertEquals(1, filters.getInt("clubId"));

        // Without a member the login comes first; booking then needs a second tap.
        detail.findViewById(R.id.main_action_button).performClick();
        // Confirms the dialog the booking tap shows; with no member stored, this leads on to the
        // login screen.
        answer(DialogInterface.BUTTON_POSITIVE);
        BLLoginActivity login = (BLLoginActivity) Launcher.follow(detail, BLLoginActivity.class.getName(), false);
        ((EditText) login.findViewById(R.id.bl_login_username)).setText("lena.weber@example.com");
        ((EditText) login.findViewById(R.id.bl_login_password)).setText("Studio#24");
        login.findViewById(R.id.bl_login_button).performClick();
        // The login activity finishes itself once sign-in succeeds; after that its result code and
        // the stored AppUser for provider 8 are checked.
        waitFor(login::isFinishing);
        assertEquals(BLLoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        assertEquals("MF-3001", com.albelix.modal.AppUser.getUserByProviderId("8").getMemberId());
        // Robolectric does not hand a finished activity's result to the one that started it, so
        // the login result is delivered to the detail by hand.
        shadowOf(detail).receiveResult(login.getIntent(), BLLoginActivity.RESULT_LOGGED_IN, null);

        detail.findViewById(R.id.main_action_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Polls until the status label shows the booked-and-paid text, then checks that the cancel
        // button has replaced the main action and that the Backend's seed holds the booking.
        waitFor(() -> detail.getString(R.string.GS_STATUS_DISPLAYNAME_BOOKED_PAID).equals(text(detail, R.id.status)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.main_action_button).getVisibility());
        assertEquals("BOOKED", bookingOf("MF-3001", "ev-201").getString("status"));
        assertEquals(MFActivityScheduleDetail.NEED_TO_UPDATE, shadowOf(detail).getResultCode());
        // Dismisses the dialog that follows the booking with its negative button.
        answer(DialogInterface.BUTTON_NEGATIVE);

        detail.findViewById(R.id.cancel_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the confirmed cancel the buttons swap back and the seed's booking turns CANCELLED.
        waitFor(() -> detail.getString(R.string.mf_status_display_cancelled).equals(text(detail, R.id.status)));
        assertEquals(View.GONE, detail.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.main_action_button).getVisibility());
        assertEquals("CANCELLED", bookingOf("MF-3001", "ev-201").getString("status"));
    }

    @Test
    public void bookingWithAnExpiredSessionOffersALogin() throws Exception {
        // Stores a user with a member id and an old token before the list opens, so booking is
        // tried with that session instead of starting with a login.
        AppUser stored = new AppUser();
        stored.setProviderId("8");
        stored.setProviderType("bl");
        stored.setUserName("lena.weber@example.com");
        stored.setMemberId("MF-3001");
        stored.setToken("token-from-an-earlier-session");
        stored.save();
        MFActivityScheduleList list = (MFActivityScheduleList) Launcher.openModule(home, "Studio classes",
                MFActivityScheduleList.class.getName(), false);
        waitFor(() -> row(list, "Vinyasa Yoga") != null);
        MFActivityScheduleDetail detail = openDetail(list, "Vinyasa Yoga");

        detail.findViewById(R.id.main_action_button).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The NEED_TO_UPDATE result code marks that the refused booking has been handled; a dialog
        // must then be showing whose positive button reads as the login title.
        waitFor(() -> shadowOf(detail).getResultCode() == MFActivityScheduleDetail.NEED_TO_UPDATE);
        assertTrue("no dialog after the refused booking", ShadowDialog.getLatestDialog().isShowing());
        assertEquals(detail.getString(R.string.mf_booking_list_login_title), ((android.support.v7.app.AlertDialog)
                ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Pressing it opens BLLoginActivity, and the seed holds no booking for that member and
        // event.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Launcher.follow(detail, BLLoginActivity.class.getName(), false) instanceof BLLoginActivity);
        assertNull(bookingOf("MF-3001", "ev-201"));
    }

    @Test
    public void eventTypeOpensItsTimes() throws Exception {
        EventTypeListActivity types = (EventTypeListActivity) Launcher.openModule(home, "Events",
                EventTypeListActivity.class.getName(), false);
        waitFor(() -> rowWith(types, "Yoga") != null);
        assertTrue(Launcher.describe(types).contains("Open day"));

        tap(types, rowWith(types, "Yoga"));
        EventTypeDetailActivity detail = (EventTypeDetailActivity) Launcher.follow(types,
                EventTypeDetailActivity.class.getName(), false);
        assertEquals("Yoga", text(detail, R.id.title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.seeScheduleButton).getVisibility());

        detail.findViewById(R.id.seeScheduleButton).performClick();
        MFActivityScheduleList times = (MFActivityScheduleList) Launcher.follow(detail,
                MFActivityScheduleList.class.getName(), false);
        // Yoga's schedule button opens a schedule list limited to that event type: Yoga classes
        // are listed, HIIT Circuit is not.
        waitFor(() -> row(times, "Yin Yoga") != null);
        String screen = Launcher.describe(times);
        assertTrue(screen, screen.contains("Vinyasa Yoga"));
        assertFalse(screen, screen.contains("HIIT Circuit"));
    }

    @Test
    public void eventTypeByIdLoadsAndAnUnknownIdShowsNotFound() throws Exception {
        // Built straight from an intent carrying the id, bypassing the type list; a known id loads
        // its title, and for Open day the schedule button stays hidden.
        EventTypeDetailActivity known = openEventType("et-open-day");
        waitFor(() -> "Open day".equals(text(known, R.id.title)));
        assertEquals(View.GONE, known.findViewById(R.id.seeScheduleButton).getVisibility());

        EventTypeDetailActivity unknown = openEventType("et-unknown");
        // An id the Backend does not know leads to the not-found title and description on screen.
        waitFor(() -> Launcher.describe(unknown).contains(unknown.getString(R.string.NEWS_DETAIL_404_ERROR_TITLE)));
        assertTrue(Launcher.describe(unknown).contains(unknown.getString(R.string.NEWS_DETAIL_404_ERROR_DESCRIPTION)));
    }

    private EventTypeDetailActivity openEventType(String id) {
        // The id travels in the detail_view_article_id extra, and setup() takes the activity
        // through create, start and resume.
        Intent intent = new Intent(home, EventTypeDetailActivity.class).putExtra("detail_view_article_id", id);
        return Robolectric.buildActivity(EventTypeDetailActivity.class, intent).setup().get();
    }

    private MFActivityScheduleDetail openDetail(MFActivityScheduleList list, String title) throws Exception {
        tap(list, row(list, title));
        return (MFActivityScheduleDetail) Launcher.follow(list, MFActivityScheduleDetail.class.getName(), false);
    }

    /**
     * Sends a touch down and up at the row's centre to the list instead of calling performClick on
     * the row. getLeft and getTop are relative to the row's parent, the list itself, so a row at
     * top 120 with height 80 is touched at y 160. The up follows the down by 50 ms, well under the
     * long-press timeout, so it reads as a tap.
     */
    private static void tap(Activity screen, View row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler_view);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses a button of the dialog that is showing. */
    private static void answer(int button) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // The app may show either a support or a framework AlertDialog, and each exposes its
        // buttons through its own getButton.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
        // Runs the work the click posted to the main looper before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible MF list row of the event with that name; null when there is none. */
    private static View row(Activity screen, String title) {
        return rowWith(screen, R.id.mf_item_title, title);
    }

    private static View rowWith(Activity screen, String name) {
        return rowWith(screen, R.id.event_type_name, name);
    }

    /**
     * Searches only rows laid out as children and returns the first whose view with that id has
     * exactly the given text; each row must contain that view.
     */
    private static View rowWith(Activity screen, int id, String text) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (text.equals(((TextView) child.findViewById(id)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private JSONObject bookingOf(String memberId, String eventId) throws Exception {
        // Reads the bookings list the Backend keeps in its mf seed, which reflects booking and
        // cancelling; when several entries match, the last one wins, and null means none matched.
        JSONArray bookings = backend.seed("mf").getJSONArray("bookings");
        JSONObject found = null;
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("memberId").equals(memberId) && booking.getString("eventId").equals(eventId)) {
                found = booking;
            }
        }
        return found;
    }

}
