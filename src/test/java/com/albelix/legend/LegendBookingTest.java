/*
 * Tests booking flows and token handling under Robolectric, against a fresh local backend per
 * test. The flows cover logging in, booking and cancelling a class, joining a waiting list,
 * booking a free activity slot through the basket, and keeping the full activity list after a
 * refresh. Two tests start with a stored token the app must replace, then check the backend's
 * recorded requests for the new login and the call that follows it. One test calls
 * LegendGetReservationItemRequest's success handler directly with hand-built answers. Helpers open
 * screens, find visible rows and dialogs, and count or pick recorded requests by path.
 */
package com.albelix.legend;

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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.home.MainActivity;
import com.albelix.legend.api.LegendGetReservationItemRequest;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class LegendBookingTest {

    /**
     * The seeded member LC-3001's login, typed into the login screen and also saved by storeUser.
     */
    private static final String PROVIDER = "7";
    private static final String EMAIL = "olivia.hart@example.com";
    private static final String PASSWORD = "Swim!2024";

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
    public void logInBookAClassThenCancelIt() throws Exception {
        // No user is stored here, so the login item in the class list's menu is used.
        LegendActivityScheduleList list = openClasses();
        LegendLoginActivity login = openLogin(list);
        logIn(login, PASSWORD);
        waitFor(login::isFinishing);
        // The login screen finishes with result code 5 on success.
        assertEquals(5, shadowOf(login).getResultCode());
        AppUser user = AppUser.getUserByProviderId(PROVIDER);
        assertEquals("LC-3001", user.getMemberId());
        assertEquals(PASSWORD, user.getPassword());
        assertNotNull(user.getToken());
        // Robolectric does not route results by itself, so the login's result goes to the list
        // here; the list then fetches sessions again, bringing the count to 2.
        shadowOf(list).receiveResult(login.getIntent(), 5, null);
        waitFor(() -> calls("/legend/api/sessions") == 2 && row(list, "Morning Yoga") != null);

        LegendActivityScheduleDetails details = openDetails(list, "Morning Yoga");
        Button book = waitForActionButton(details, R.string.legend_buy_now_button_label);
        book.performClick();
        // Booking asks for confirmation in a dialog before the backend is called.
        pressInDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> actionButton(details, R.string.activity_booking_cancel_button) != null);
        assertEquals(details.getString(R.string.legend_status_booked), text(details, R.id.status));
        // LSE-101 is the session shown as Morning Yoga; LC-3001's reservation for it must now be
        // Confirmed.
        assertEquals("Confirmed", reservationStatus("LSE-101"));

        actionButton(details, R.string.activity_booking_cancel_button).performClick();
        waitFor(() -> dialogText().contains(details.getString(R.string.legend_cancel_msg_areyousure)));
        pressInDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> actionButton(details, R.string.legend_buy_now_button_label) != null);
        assertEquals("Cancelled", reservationStatus("LSE-101"));
        // After cancelling, the whole status area is GONE rather than left empty.
        assertEquals(View.GONE, details.findViewById(R.id.status_wrapper).getVisibility());
    }

    @Test
    public void fullClassOffersTheWaitingListAndJoiningShowsTheMemberOnIt() throws Exception {
        // Credentials only, no token.
        storeUser(null);
        LegendActivityScheduleList list = openClasses();
        LegendActivityScheduleDetails details = openDetails(list, "Spin Express");

        // Spin Express, session LSE-102, is full, so the main action offers the waiting list
        // instead of booking.
        waitForActionButton(details, R.string.legend_add_to_waiting_list_button_label).performClick();
        waitFor(() -> actionButton(details, R.string.legend_remove_from_waiting_list_button_label) != null);
        assertEquals(details.getString(R.string.legend_status_on_waiting_list), text(details, R.id.status));
        // The description must read position 1, the member being first on the list.
        assertEquals(details.getString(R.string.legend_status_waiting_list_position, 1), text(details, R.id.status_description));
        assertEquals("OnWaitingList", reservationStatus("LSE-102"));
    }

    @Test
    public void expiredUserTokenIsRefreshedWithTheStoredLoginAndTheCallGoesOn() throws Exception {
        // exp is in seconds since the epoch; one minute ago makes the token already expired.
        String expired = jwt(new JSONObject().put("sub", "LC-3001").put("exp", System.currentTimeMillis() / 1000 - 60));
        storeUser(expired);

        // Opening the class list alone must lead to the new login.
        LegendActivityScheduleList list = openClasses();

        String token = AppUser.getUserByProviderId(PROVIDER).getToken();
        assertNotEquals(expired, token);
        // The last token request must have used the stored email and password.
        Backend.Request login = last("/legend/oauth/token");
        assertEquals(EMAIL, login.param("username"));
        assertEquals(PASSWORD, login.param("password"));
        assertEquals("Bearer " + token, last("/legend/api/sessions").header("Authorization"));
        // A single sessions call shows the expired token was replaced before the call, not after
        // the backend refused it.
        assertEquals(1, calls("/legend/api/sessions"));
    }

    @Test
    public void tokenTheServerRefusesIsDroppedAndTheCallIsFiredAgainWithANewLogin() throws Exception {
        // exp is an hour ahead, so the token looks valid and is sent; the test expects the backend
        // to refuse it and a new login to follow.
        String refused = jwt(new JSONObject().put("sub", "LC-3001").put("exp", System.currentTimeMillis() / 1000 + 3600));
        storeUser(refused);

        openClasses();

        String token = AppUser.getUserByProviderId(PROVIDER).getToken();
        assertNotEquals(refused, token);
        // The first sessions call carries the refused token and the last the new one, so the same
        // call was sent again after the login.
        assertEquals("Bearer " + refused, first("/legend/api/sessions").header("Authorization"));
        assertEquals("Bearer " + token, last("/legend/api/sessions").header("Authorization"));
        assertEquals(EMAIL, last("/legend/oauth/token").param("username"));
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationErrorAndStoresNoUser() throws Exception {
        LegendActivityScheduleList list = openClasses();
        LegendLoginActivity login = openLogin(list);
        logIn(login, "not-my-password");

        // The error shows in a dialog; the login screen stays open and no user is saved for the
        // provider.
        waitFor(() -> dialogText().contains(login.getString(R.string.legend_authantication_error_title)));
        assertTrue(dialogText().contains(login.getString(R.string.legend_authantication_error_message)));
        assertFalse(login.isFinishing());
        assertNull(AppUser.getUserByProviderId(PROVIDER));
    }

    @Test
    public void freeActivitySlotIsBookedThroughTheBasket() throws Exception {
        storeUser(null);
        LegendActivityListActivity activities = (LegendActivityListActivity) Launcher.openModule(home, "Legend activities",
                LegendActivityListActivity.class.getName(), false);
        ExpandableListView list = (ExpandableListView) activities.findViewById(R.id.list);
        // One group once loaded; it is expanded to reach its child rows.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        list.expandGroup(0);
        waitFor(() -> childRow(list, "Squash court") >= 0);
        // The flat position from childRow serves both to pick the child view and as the clicked
        // position.
        list.performItemClick(list.getChildAt(childRow(list, "Squash court")), childRow(list, "Squash court"), 0);
        LegendSlotPickerActivity picker = (LegendSlotPickerActivity) Launcher.follow(activities,
                LegendSlotPickerActivity.class.getName(), false);

        // tomorrow's first slot: today's may all be past
        ((ViewPager) picker.findViewById(R.id.legend_day_pager)).setCurrentItem(1);
        // slotRows is null until the day's fragment has a view, and the list fills in after that,
        // hence both checks.
        waitFor(() -> slotRows(picker, 1) != null && slotRows(picker, 1).getChildCount() > 0);
        slotRows(picker, 1).getChildAt(0).performClick();
        LegendActivityScheduleDetails details = (LegendActivityScheduleDetails) Launcher.follow(picker,
                LegendActivityScheduleDetails.class.getName(), false);
        waitForActionButton(details, R.string.legend_buy_now_button_label).performClick();
        pressInDialog(DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> actionButton(details, R.string.activity_booking_cancel_button) != null);
        assertEquals(details.getString(R.string.legend_status_booked), text(details, R.id.status));
        // The last reservation in the seed is this booking; it names a slot and a facility instead
        // of a session.
        JSONObject reservation = lastReservation();
        assertEquals("Confirmed", reservation.getString("status"));
        assertTrue(reservation.getString("slotId").startsWith("LFU-2-"));
        assertEquals("LF-S1", reservation.getString("facilityId"));
        // The order the reservation belongs to was last changed with a PATCH, showing the booking
        // went through the basket.
        assertEquals("PATCH", last("/legend/api/orders/" + reservation.getString("orderId")).method);
    }

    @Test
    public void showAllSitesKeepsEveryActivityListedAfterAPullToRefresh() throws Exception {
        LegendActivityListActivity activities = (LegendActivityListActivity) Launcher.openModule(home, "Legend activities",
                LegendActivityListActivity.class.getName(), false);
        ExpandableListView list = (ExpandableListView) activities.findViewById(R.id.list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        ((DrawerLayout) activities.findViewById(R.id.drawer_layout)).openDrawer(Gravity.RIGHT);
        ListView drawer = (ListView) activities.findViewById(R.id.left_drawer);
        waitFor(() -> drawer.getChildCount() == 3);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        ((DrawerLayout) activities.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.RIGHT);

        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activities.findViewById(R.id.swipe_container);
        // setRefreshing alone does not call the listener, so the private mListener is read by
        // reflection and called as a pull would.
        swipe.setRefreshing(true);
        Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
        refresh.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) refresh.get(swipe)).onRefresh();
        // A second activities call and the spinner stopping mark the refresh as finished.
        waitFor(() -> calls("/legend/api/facility-uses/activities") == 2 && !swipe.isRefreshing());

        // After the refresh, still one group, holding both court activities.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        waitFor(() -> childRow(list, "Squash court") >= 0);
        assertTrue(childRow(list, "Badminton court") >= 0);
    }

    @Test
    public void reservationAnswerWithoutItsClassIsAnErrorAndOneWithoutCancelTermsStillGivesTheClass() throws Exception {
        List<Object> answers = new ArrayList<>();
        MFRpcRequest.Listener<LegendGetReservationItemRequest> listener = new MFRpcRequest.Listener<LegendGetReservationItemRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, LegendGetReservationItemRequest response) {
                answers.add(response.scheduleItem.getTitle());
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                answers.add(error.getCode());
            }
        };
        // cancellationAction holds a single empty result, so there are no cancel terms in it.
        JSONObject answer = new JSONObject().put("identifier", "LR-9001").put("reservationStatus", "Confirmed")
                .put("cancellationAction", new JSONObject().put("results", new JSONArray().put(new JSONObject())));
        new LegendGetReservationItemRequest(backend.url(), "LR-9001", listener).handleSuccessResponse(answer);
        answer.put("reservationFor", new JSONObject().put("identifier", "LSE-102").put("name", "Spin Express"));
        new LegendGetReservationItemRequest(backend.url(), "LR-9001", listener).handleSuccessResponse(answer);
        new LegendGetReservationItemRequest(backend.url(), "LR-9001", null).handleSuccessResponse(answer);
        // Exactly two answers in this order; the null-listener call adds none.
        assertEquals(Arrays.asList(1004, "Spin Express"), answers);
    }

    /* Steps */

    private LegendActivityScheduleList openClasses() throws Exception {
        LegendActivityScheduleList list = (LegendActivityScheduleList) Launcher.openModule(home, "Legend classes",
                LegendActivityScheduleList.class.getName(), false);
        // The Morning Yoga row marks the class list as loaded.
        waitFor(() -> row(list, "Morning Yoga") != null);
        return list;
    }

    private LegendLoginActivity openLogin(Activity list) throws Exception {
        // The menu is built after the activity starts, so the login item is awaited, then checked
        // visible and clicked through the shadow.
        waitFor(() -> ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.login) != null);
        assertTrue(((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.login).isVisible());
        shadowOf(list).clickMenuItem(R.id.login);
        return (LegendLoginActivity) Launcher.follow(list, LegendLoginActivity.class.getName(), false);
    }

    private void logIn(LegendLoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    private LegendActivityScheduleDetails openDetails(Activity list, String title) throws Exception {
        // This version does not wait: the row must already be shown, or row returns null. The tap
        // is a down and up pair at its centre, sent to the RecyclerView.
        View row = row(list, title);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return (LegendActivityScheduleDetails) Launcher.follow(list, LegendActivityScheduleDetails.class.getName(), false);
    }

    /** A Legend user stored from an earlier login: the password, and the given token. */
    private void storeUser(String token) {
        AppUser user = new AppUser();
        user.setProviderId(PROVIDER);
        user.setProviderType("legend");
        user.setUserName(EMAIL);
        user.setPassword(PASSWORD);
        user.setMemberId("LC-3001");
        // A null token stores the user with credentials only.
        user.setToken(token);
        user.save();
    }

    private Button waitForActionButton(Activity details, int label) throws Exception {
        // Polls until the labelled button is visible, then looks it up again to return it.
        waitFor(() -> actionButton(details, label) != null);
        return actionButton(details, label);
    }

    /** The visible main action button with the label; null when there is none. */
    private static Button actionButton(Activity details, int label) {
        for (int id : new int[]{R.id.action_button_1, R.id.action_button_2}) {
            Button button = (Button) details.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && button.getText().toString().equals(details.getString(label))) {
                return button;
            }
        }
        return null;
    }

    /** Presses a button of the dialog that shows last (the platform's or the support library's). */
    private static void pressInDialog(int which) throws Exception {
        // The click is not followed by idling the looper; callers wait for its effect with
        // waitFor.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
    }

    private static String dialogText() {
        // The empty string while no dialog shows keeps waitFor's contains checks false.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The visible class row with the title; null when there is none. */
    private static View row(Activity list, String title) {
        // Only laid-out children are searched; a row scrolled out of view is not found.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            TextView titleView = (TextView) child.findViewById(R.id.legend_item_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return child;
            }
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        // The id must name a TextView in the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // Depth-first, with a TextView's own text before its children's; button labels are
        // included, each text on its own line.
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

    /** The state of LC-3001's latest reservation of the session in the stand-in; null when none. */
    private String reservationStatus(String sessionId) throws Exception {
        // Each match overwrites the last, so the last matching reservation in the array decides
        // the status.
        JSONArray reservations = backend.seed("legend").getJSONArray("reservations");
        String status = null;
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject reservation = reservations.getJSONObject(i);
            // optString lets reservations without a sessionId be skipped instead of throwing.
            if (sessionId.equals(reservation.optString("sessionId")) && reservation.getString("contactId").equals("LC-3001")) {
                status = reservation.getString("status");
            }
        }
        return status;
    }

    /** The position in the list view of the visible activity row with the title; -1 when none. */
    private static int childRow(ExpandableListView list, String title) {
        // Only visible children are scanned, and the child index is offset by the first visible
        // position. With first visible position 2 and the match at child 1, the result is 3.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = (TextView) list.getChildAt(i).findViewById(R.id.legend_activity_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    /** The slot rows of the picker's day; null before its page is shown. */
    private static RecyclerView slotRows(LegendSlotPickerActivity picker, int day) {
        // Fragments without a view are skipped; section.index is the day, 1 being the second page.
        for (Fragment fragment : picker.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LegendSlotsListFragment && ((LegendSlotsListFragment) fragment).section.index == day
                    && fragment.getView() != null) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recycle_view_scheduler);
            }
        }
        return null;
    }

    private JSONObject lastReservation() throws Exception {
        JSONArray reservations = backend.seed("legend").getJSONArray("reservations");
        // Last entry of the reservations array; an empty array makes getJSONObject throw.
        return reservations.getJSONObject(reservations.length() - 1);
    }

    private int calls(String path) {
        int count = 0;
        for (Backend.Request request : backend.requests()) {
            // Paths are compared exactly.
            if (request.path.equals(path)) {
                count++;
            }
        }
        return count;
    }

    private Backend.Request first(String path) {
        for (Backend.Request request : backend.requests()) {
            // Earliest recorded request with the path; null when none.
            if (request.path.equals(path)) {
                return request;
            }
        }
        return null;
    }

    private Backend.Request last(String path) {
        // Each match overwrites the last, so the latest recorded request with the path is
        // returned; null when none.
        Backend.Request last = null;
        for (Backend.Request request : backend.requests()) {
            if (request.path.equals(path)) {
                last = request;
            }
        }
        return last;
    }

    /** An unsigned JWT with these claims: the app reads the claims without checking a signature. */
    private static String jwt(JSONObject claims) {
        // URL-safe Base64 without padding, as JWT segments use; the header declares alg none and
        // the third segment is the literal x.
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".x";
    }

}
