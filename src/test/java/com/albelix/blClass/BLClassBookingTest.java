/*
 * Robolectric end-to-end tests of the class booking module, run against a local Backend that setUp
 * starts for each test and tearDown stops. Each test opens a module from the home activity and
 * drives its screens through menu clicks, touch events and dialog buttons, polling with waitFor
 * until asynchronous requests have updated the views. The test follows every started activity
 * itself through Launcher.follow, so each activity result is handed back by hand with
 * shadowOf(...).receiveResult. Assertions read both the UI and the backend, meaning its recorded
 * requests and its live "bl" seed, through the helpers row, text, texts, calls and bookingsOf.
 */
package com.albelix.blClass;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.blClass.api.BLMyBookingsRequest;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class BLClassBookingTest {

    /**
     * Login credentials that the first test uses successfully; the wrong-password test keeps the
     * user name and changes only the password.
     */
    private static final String EMAIL = "mia.koch@example.com";
    private static final String PASSWORD = "Pilates#7";

    /**
     * A new backend is started in setUp, so request counts such as classesCalls start from this
     * test's own traffic.
     */
    private Backend backend;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
        // Every test opens its modules from this home activity.
        home = Launcher.startApp(backend, MainActivity.class.getName(), false);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logInBookShowsBookedAndInMyBookingsThenCancel() throws Exception {
        BLActivityScheduleList list = (BLActivityScheduleList) Launcher.openModule(home, "Classes",
                BLActivityScheduleList.class.getName(), false);
        // The list fills asynchronously, so the test waits for the row before reading the screen.
        waitFor(() -> row(list, "Morning Yoga") != null);
        assertTrue(Launcher.describe(list).contains("Spinning"));

        BLLoginActivity login = openLogin(list);
        logIn(login, PASSWORD);
        waitFor(login::isFinishing);
        // A successful login finishes with result code 5, and that same code is passed to the list
        // below.
        assertEquals(5, shadowOf(login).getResultCode());
        // The login stored the user under provider id "6", with the member id and a token taken
        // from the login answer.
        AppUser user = AppUser.getUserByProviderId("6");
        assertEquals("BL-2001", user.getMemberId());
        assertNotNull(user.getToken());
        // The list reacts to the login result by fetching classes again. The row already exists
        // from the first load, so the wait must also require the second /bl/classes call; waiting
        // on the row alone would pass at once.
        shadowOf(list).receiveResult(login.getIntent(), 5, null);
        waitFor(() -> classesCalls() == 2 && row(list, "Morning Yoga") != null);

        BLActivityScheduleDetails details = openDetails(list, "Morning Yoga");
        details.findViewById(R.id.bl_details_book_button).performClick();
        // Booking asks for confirmation first, so nothing is sent until the positive button is
        // pressed.
        confirm();
        waitFor(() -> text(details, R.id.bl_details_status).equals(details.getString(R.string.bl_status_booked)));
        assertEquals(View.VISIBLE, details.findViewById(R.id.bl_details_cancel_button).getVisibility());
        // Exactly one matching seed booking shows that the app reached the backend once for this
        // booking and did not book twice.
        assertEquals(1, bookingsOf("BL-2001", "101"));

        details.finish();
        // Returning the details result makes the list reload. The third classes call proves that
        // the reload happened, so the row status read below is fresh.
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
        waitFor(() -> classesCalls() == 3 && row(list, "Morning Yoga") != null);
        assertEquals(list.getString(R.string.bl_status_booked), text(row(list, "Morning Yoga"), R.id.bl_item_status));

        // My bookings is a separate module opened from home, and it lists the booking made above.
        BLMyBookingsViewActivity bookings = (BLMyBookingsViewActivity) Launcher.openModule(home, "My class bookings",
                BLMyBookingsViewActivity.class.getName(), false);
        waitFor(() -> row(bookings, "Morning Yoga") != null);

        BLActivityScheduleDetails booked = openDetails(bookings, "Morning Yoga");
        booked.findViewById(R.id.bl_details_cancel_button).performClick();
        confirm();
        // After the cancel is confirmed, the status falls back to not booked and the seed holds no
        // booking for the timeslot.
        waitFor(() -> text(booked, R.id.bl_details_status).equals(booked.getString(R.string.bl_status_not_booked)));
        assertEquals(0, bookingsOf("BL-2001", "101"));

        booked.finish();
        shadowOf(bookings).receiveResult(booked.getIntent(), shadowOf(booked).getResultCode(), null);
        // After the details result comes back, the bookings screen reloads and shows its empty
        // message, because the only booking was cancelled.
        waitFor(() -> Launcher.describe(bookings).contains(bookings.getString(R.string.bl_my_bookings_no_upcoming)));
    }

    @Test
    public void wrongPasswordShowsInvalidLoginAndStoresNoUser() throws Exception {
        BLActivityScheduleList list = (BLActivityScheduleList) Launcher.openModule(home, "Classes",
                BLActivityScheduleList.class.getName(), false);
        BLLoginActivity login = openLogin(list);
        logIn(login, "wrong-password");

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // All texts in the dialog window are gathered so that the title and message match whatever
        // views hold them. The gathered text doubles as the failure message.
        String dialog = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains(login.getString(R.string.bl_login_invalid_credentials_title)));
        assertTrue(dialog, dialog.contains(login.getString(R.string.bl_login_invalid_credentials_message)));
        // A failed login leaves the login screen open and stores no user.
        assertFalse(login.isFinishing());
        assertNull(AppUser.getUserByProviderId("6"));
    }

    @Test
    public void loginShowsTheModulesTitleAndButtonsThatOpenTheirPages() throws Exception {
        BLActivityScheduleList list = (BLActivityScheduleList) Launcher.openModule(home, "Classes",
                BLActivityScheduleList.class.getName(), false);
        BLLoginActivity login = openLogin(list);
        assertEquals("Log in to book classes", text(login, R.id.bl_login_title));
        android.view.ViewGroup buttons = (android.view.ViewGroup) login.findViewById(R.id.bl_login_buttons);
        // The login screen offers exactly one extra button.
        assertEquals(1, buttons.getChildCount());
        assertEquals("Become a member", ((TextView) buttons.getChildAt(0)).getText().toString());

        buttons.getChildAt(0).performClick();
        // The click starts ActivityWebView. That page takes the button's text as its title and
        // loads register.html under the backend's URL.
        ActivityWebView page = (ActivityWebView) Launcher.follow(login, ActivityWebView.class.getName(), false);
        assertEquals("Become a member", page.getSupportActionBar().getTitle());
        assertEquals(backend.url() + "/pages/register.html",
                shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // The button's page is no module that allows the bottom bar.
        assertEquals(View.GONE, page.findViewById(R.id.web_bottom_bar).getVisibility());
    }

    @Test
    public void refusedTokenIsRefreshedOnceAndTheListReloads() throws Exception {
        // A user is stored before the list opens, with a token the backend refuses. The app must
        // use the stored user name and password to log in again.
        AppUser stored = new AppUser();
        stored.setProviderId("6");
        stored.setProviderType("bl");
        stored.setUserName(EMAIL);
        stored.setPassword(PASSWORD);
        stored.setMemberId("BL-2001");
        stored.setToken("token-from-an-earlier-session");
        stored.save();

        BLActivityScheduleList list = (BLActivityScheduleList) Launcher.openModule(home, "Classes",
                BLActivityScheduleList.class.getName(), false);
        // Two classes calls are expected: the first is refused and the second follows the refresh.
        waitFor(() -> classesCalls() == 2 && row(list, "Morning Yoga") != null);

        String token = AppUser.getUserByProviderId("6").getToken();
        assertNotEquals("token-from-an-earlier-session", token);
        // Exactly one /bl/auth call shows that the refresh ran once and was not retried.
        assertEquals(1, calls("/bl/auth"));
        Backend.Request reload = null;
        // The last /bl/classes request is kept, because it is the reload that must carry the
        // refreshed token.
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals("/bl/classes")) {
                reload = request;
            }
        }
        assertEquals(token, reload.header("token"));
    }

    @Test
    public void myBookingsRequestGivenItsBaseUrlAfterwardsGoesThere() throws Exception {
        // The request is built with a null argument and gets its base URL only after construction.
        // Its arrival at /bl/mybookings shows that fire() used the later URL.
        BLMyBookingsRequest request = new BLMyBookingsRequest(null);
        request.setBaseUrl(backend.url() + "/bl");
        request.fire();
        waitFor(() -> calls("/bl/mybookings") > 0);
    }

    private BLLoginActivity openLogin(BLActivityScheduleList list) throws Exception {
        // The toolbar menu may not be built when the activity first appears, so the test waits for
        // the login item before touching it.
        waitFor(() -> list.getSupportActionBar() != null
                && ((android.support.v7.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.login) != null);
        // The login item must be visible, which holds only while no user is logged in.
        assertTrue(((android.support.v7.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.login).isVisible());
        shadowOf(list).clickMenuItem(R.id.login);
        // The menu click starts the login activity, and Launcher.follow returns that activity.
        return (BLLoginActivity) Launcher.follow(list, BLLoginActivity.class.getName(), false);
    }

    /**
     * Fills both fields and taps login without waiting; callers wait for the screen to finish or
     * for the error dialog.
     */
    private void logIn(BLLoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.bl_login_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.bl_login_password)).setText(password);
        login.findViewById(R.id.bl_login_button).performClick();
    }

    /**
     * Taps the centre of a row with a down and an up event sent to the RecyclerView, so any touch
     * listener the list installs sees a real tap. The row must exist, or a null row throws here.
     */
    private BLActivityScheduleDetails openDetails(Activity screen, String title) throws Exception {
        View row = row(screen, title);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Row bounds are relative to the recycler. A row with left 0, width 400, top 200 and
        // height 100 is tapped at (200, 250).
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down event at the same point, so the two events read
        // as a tap.
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return (BLActivityScheduleDetails) Launcher.follow(screen, BLActivityScheduleDetails.class.getName(), false);
    }

    /** Presses the positive button of the confirmation that is showing. */
    private void confirm() throws Exception {
        // The support-library AlertDialog type is checked so that the cast below holds, and
        // isShowing keeps an earlier dismissed dialog from being clicked.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The visible list row whose title is the given one; null when there is none. */
    private static View row(Activity screen, String title) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // Only children currently laid out are scanned, so a row scrolled out of view reads as
        // absent, and the first matching title wins.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (title.equals(text(child, R.id.bl_item_title))) {
                return child;
            }
        }
        return null;
    }

    /**
     * Reads a TextView found in the whole activity. The cast throws if the id belongs to another
     * kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Same as the activity overload, but the search stays inside one view, such as a list row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Walks the views depth-first and adds each TextView's text with a newline. A dialog with a
     * title and a message gives "Title\nMessage\n", and its buttons count too because they are
     * TextViews.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * Counts recorded backend requests whose path equals the given one exactly.
     */
    private int calls(String path) {
        int count = 0;
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private int classesCalls() {
        return calls("/bl/classes");
    }

    /**
     * Counts rather than finds, so a duplicate booking shows up as 2. It reads the backend's live
     * seed, which the app's requests change.
     */
    private int bookingsOf(String memberId, String timeslotId) throws Exception {
        JSONArray bookings = backend.seed("bl").getJSONArray("bookings");
        int count = 0;
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("memberId").equals(memberId) && booking.getString("timeslotId").equals(timeslotId)) {
                count++;
            }
        }
        return count;
    }

}
