/*
 * Robolectric tests of the group session module, run against the backend's "gs" seed. setUp opens
 * the schedule list and waits for its rows, and the tests open details screens by tapping those
 * rows. Booking while logged out starts GSLoginActivity for a result; the test builds that
 * activity from the started intent, submits the login and hands the result back to the details
 * screen. The details screen then starts payment the same way, and GSPaymentPage finishes it. The
 * helpers read the screen, the backend's recorded requests and its live seed. A last test calls
 * GSGetToken's success handler directly to check the error it reports.
 */
package com.albelix.gsClass;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.GSPaymentPage;
import com.albelix.backend.Launcher;
import com.albelix.gsActivity.GSLoginActivity;
import com.albelix.gsClass.api.GSGetToken;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.gs.GSActivityPayment;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.views.MFToolbar;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class GSClassBookingTest {

    private Backend backend;
    /**
     * The list is opened in setUp and used by every test and by row and openDetails.
     */
    private GSActivityScheduleList list;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        list = (GSActivityScheduleList) Launcher.openModule(home, "Group sessions", GSActivityScheduleList.class.getName(), false);
        // The list loads asynchronously, so each test starts only once the "Pilates Core" row is
        // present.
        waitFor(() -> row("Pilates Core") != null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void logInWhenAskedBookSeeItBookedAndCancel() throws Exception {
        String screen = Launcher.describe(list);
        assertTrue(screen, screen.contains("Morning Yoga") && screen.contains("Spin Express"));
        // The list must not show "Aqua Fit", even though other sessions appear.
        assertFalse(screen, screen.contains("Aqua Fit"));

        GSActivityScheduleDetails details = openDetails("Morning Yoga");
        // The first Book press while logged out leads to a login instead of a booking, so Book is
        // pressed again after logIn.
        book(details);
        logIn(details);
        book(details);
        waitFor(() -> text(details, R.id.status).equals(details.getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_PAID)));
        assertEquals("Booked", booking("gs-1001", "gs-s1").getString("status"));
        // The duration text is built from gs_duration_minutes with 60.
        assertTrue(texts(details.findViewById(R.id.group_duration)).contains(details.getString(R.string.gs_duration_minutes, 60)));
        details.findViewById(R.id.add_to_calendar_button).performClick();
        waitFor(() -> shadowOf(details).peekNextStartedActivity() != null);
        Intent calendar = shadowOf(details).getNextStartedActivity();
        long begin = calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The calendar event must run for one hour: end minus begin must equal 3 600 000 ms,
        // within 60 ms.
        assertEquals(Duration.ofHours(1).toMillis(), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin, 60);
        assertEquals(View.VISIBLE, details.findViewById(R.id.cancel_button).getVisibility());

        details.findViewById(R.id.cancel_button).performClick();
        confirm();
        // After the cancel, the status area is hidden, the seed marks the booking "Cancelled" and
        // the main button shows the book text again.
        waitFor(() -> details.findViewById(R.id.status_wrapper).getVisibility() == View.GONE);
        assertEquals("Cancelled", booking("gs-1001", "gs-s1").getString("status"));
        assertEquals(details.getString(R.string.activity_booking_book_button), text(details, R.id.main_action_button));

        details.finish();
        shadowOf(list).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // Once the details result reaches the list, the list hides its login item because a member
        // is now logged in.
        waitFor(() -> !((MFToolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.login).isVisible());
    }

    @Test
    public void paidClassGoesThroughThePaymentPageAndComesBackPaid() throws Exception {
        GSActivityScheduleDetails details = openDetails("Spin Express");
        book(details);
        logIn(details);
        // The loyalty option appears only after login, and turning it on fills in 600 points.
        waitFor(() -> details.findViewById(R.id.loyalty_points_wrapper).getVisibility() == View.VISIBLE);
        details.findViewById(R.id.enable_loyalty).performClick();
        waitFor(() -> text(details, R.id.edit_loyalty).equals("600"));

        book(details);
        // The confirmed booking starts the payment activity for a result, and the test builds it
        // from that intent.
        waitFor(() -> nextStarted(details, GSActivityPayment.class) != null);
        Intent started = shadowOf(details).getNextStartedActivity();
        GSActivityPayment payment = Robolectric.buildActivity(GSActivityPayment.class, started).setup().get();
        WebView web = (WebView) payment.findViewById(R.id.webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // The payment URL carries the points to use and the booking reference that the seed gave
        // the new booking.
        assertTrue(url, url.contains("usePoints=600") && url.contains("bookingRef=" + booking("gs-1001", "gs-s2").getInt("bookingRef")));
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        // The header name is spelled "Authorisation" and must carry the stored access token as a
        // Bearer token.
        assertEquals("Bearer " + AppUser.getUserByProviderId("5").getAccessToken(), headers.get("Authorisation"));

        GSPaymentPage.complete(payment, "pay");
        assertTrue(payment.isFinishing());
        assertEquals("SUCCESS", shadowOf(payment).getResultIntent().getStringExtra("status"));
        // The payment result, with status "SUCCESS", is handed back to the details screen, which
        // then shows the booking as paid.
        shadowOf(details).receiveResult(started, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        waitFor(() -> text(details, R.id.status).equals(details.getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_PAID)));
        JSONObject booking = booking("gs-1001", "gs-s2");
        assertTrue(booking.getBoolean("paid"));
        assertEquals(6.5, booking.getDouble("paidCard"), 0.001);
        // The seed records the booking as paid, 6.5 charged to the card, and the account's points
        // at 0.
        assertEquals(0, account("gs-1001").getInt("points"));
    }

    @Test
    public void fullClassBooksOntoTheWaitingList() throws Exception {
        // Before any booking, the badge shows the waiting text followed by " 0".
        assertEquals(list.getString(R.string.GS_LIST_AVAILBADGE_WAIT) + " 0",
                ((TextView) row("Pilates Core").findViewById(R.id.gs_schedule_list_item_wait_status)).getText().toString());

        GSActivityScheduleDetails details = openDetails("Pilates Core");
        book(details);
        logIn(details);
        book(details);
        // After booking a full session, the status shows the waiting-list text followed by " 1".
        waitFor(() -> text(details, R.id.status).equals(
                details.getString(R.string.GS_STATUS_LISTDISPLAYNAME_BOOKED_WAITING_LIST) + " 1"));
        assertEquals("BookedOnWaitingList", booking("gs-1001", "gs-s3").getString("status"));
        // The success dialog must hold the waiting-list message.
        String dialog = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains(details.getString(R.string.GS_BOOKING_MSG_SUCCESS_ONWAITLIST)));
    }

    @Test
    public void expiredTokenIsRefreshedOnceAndTheCallGoesOn() throws Exception {
        // Tokens issued now end within the app's 60 s margin: the app counts them as expired.
        backend.seed("gs").put("tokenLifetime", 30);
        shadowOf(list).clickMenuItem(R.id.login);
        GSLoginActivity login = (GSLoginActivity) Launcher.follow(list, GSLoginActivity.class.getName(), false);
        submitLogin(login);
        String expired = AppUser.getUserByProviderId("5").getAccessToken();
        // The normal lifetime is restored before the list reacts to the login, so the refreshed
        // token counts as valid and is not refreshed again.
        backend.seed("gs").put("tokenLifetime", 3600);

        shadowOf(list).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // Two session calls are expected, the second of them made after the token refresh.
        waitFor(() -> calls("/gs/api/session") == 2 && row("Morning Yoga") != null);

        String token = AppUser.getUserByProviderId("5").getAccessToken();
        assertNotEquals(expired, token);
        // Exactly one token call shows that the expired token was refreshed once.
        assertEquals(1, calls("/gs/api/token"));
        assertEquals("Bearer " + token, lastCall("/gs/api/session").header("Authorisation"));
    }

    @Test
    public void tokenAnswerForAMemberNoLongerStoredFailsWithItsTitleAndMessageInPlace() throws Exception {
        // A one-element array lets the anonymous listener hand the error back, because captured
        // locals must be effectively final.
        MFResponseError[] failed = new MFResponseError[1];
        GSGetToken request = new GSGetToken(new MFRpcRequest.Listener<GSGetToken>() {
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                failed[0] = error;
            }

            @Override
            public void onSuccessResponse(MFRpcRequest request, GSGetToken response) {
            }
        });
        request.providerId = "5";
        // The success handler is called directly with a token answer for provider "5", while no
        // user is stored under that id. It must report an error carrying the default unknown-error
        // title and message.
        request.handleSuccessResponse(new JSONObject().put("jwtToken", "token").put("timeValidUntil", 0));
        assertEquals(list.getString(R.string.default_unknown_error_title), failed[0].getTitle());
        assertEquals(list.getString(R.string.default_unknown_error_message), failed[0].getDescription());
    }

    /* Steps */

    private GSActivityScheduleDetails openDetails(String title) throws Exception {
        // The row must exist, or this throws. The tap uses the same centre down and up events as
        // in the BL tests.
        View row = row(title);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        GSActivityScheduleDetails details = (GSActivityScheduleDetails) Launcher.follow(list,
                GSActivityScheduleDetails.class.getName(), false);
        // The title check shows that the tap opened the intended session.
        assertEquals(title, text(details, R.id.gs_schedule_details_title));
        return details;
    }

    /** Taps the main button (Book) and says yes. */
    private void book(GSActivityScheduleDetails details) throws Exception {
        details.findViewById(R.id.main_action_button).performClick();
        confirm();
    }

    /** The login the detail screen opened: log in as Anna and hand the result back. */
    private void logIn(GSActivityScheduleDetails details) throws Exception {
        // The details screen starts the login for a result rather than through Launcher. The test
        // builds that activity from the intent and returns its result by hand.
        waitFor(() -> nextStarted(details, GSLoginActivity.class) != null);
        Intent started = shadowOf(details).getNextStartedActivity();
        GSLoginActivity login = Robolectric.buildActivity(GSLoginActivity.class, started).setup().get();
        submitLogin(login);
        assertEquals("gs-1001", AppUser.getUserByProviderId("5").getMemberId());
        shadowOf(details).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The wait ends once a session call carries an Authorisation header, which shows the app
        // acted on the new login.
        waitFor(() -> lastCall("/gs/api/session").header("Authorisation") != null);
    }

    /**
     * Both login paths use this helper. It waits until the login screen finishes and requires the
     * success result code.
     */
    private void submitLogin(GSLoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.gs_login_username)).setText("anna.berg");
        ((EditText) login.findViewById(R.id.gs_login_password)).setText("Lauf2024!");
        login.findViewById(R.id.gs_login_btn_login).performClick();
        waitFor(login::isFinishing);
        assertEquals(GSLoginActivity.GS_ACTIVITY_LOGIN_RESULT_SUCCESS, shadowOf(login).getResultCode());
    }

    /** Presses yes on the confirmation that is showing. */
    private void confirm() throws Exception {
        // The wait requires a dialog that is showing, so the click goes to the current
        // confirmation.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted before the test moves on.
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting forgets this dialog, so the next confirm waits for a new confirmation instead
        // of finding this one.
        ShadowAlertDialog.reset();
    }

    /* Looking */

    private Intent nextStarted(Activity activity, Class<?> type) {
        // peekNextStartedActivity does not consume the intent. An intent for another class yields
        // null, so waitFor keeps polling until the expected activity starts.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(type.getName()) ? next : null;
    }

    private View row(String title) {
        // Scans only the rows currently laid out; the first title match wins, and a missing title
        // gives null.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (title.equals(((TextView) child.findViewById(R.id.gs_schedule_list_item_title)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // Collects texts depth-first, each followed by a newline, including button labels, so
        // dialog contents can be searched as one string.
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
     * The last matching entry in the live seed wins, so after repeated bookings the newest is
     * returned. null means no booking exists.
     */
    private JSONObject booking(String memberId, String sessionId) throws Exception {
        JSONArray bookings = backend.seed("gs").getJSONArray("bookings");
        JSONObject found = null;
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.getJSONObject(i);
            if (booking.getString("memberId").equals(memberId) && booking.getString("sessionId").equals(sessionId)) {
                found = booking;
            }
        }
        return found;
    }

    private JSONObject account(String memberId) throws Exception {
        // Looks up the member's entry in the seed's "accounts" list by memberId.
        return backend.find("gs", "accounts", "memberId", memberId);
    }

    private int calls(String path) {
        // Counts recorded requests whose path matches exactly.
        int count = 0;
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private Backend.Request lastCall(String path) {
        // Returns the most recent matching request, or null when none was recorded.
        Backend.Request last = null;
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                last = request;
            }
        }
        return last;
    }

}
