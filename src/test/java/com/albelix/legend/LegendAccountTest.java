/*
 * Drives the member-facing screens end to end under Robolectric, against a local backend started
 * fresh for each test. Each test stores a user and opens a module from the home activity through
 * Launcher. It then taps through the screens, polls with waitFor until asynchronous loads settle,
 * and checks both the views and the backend's seeded JSON. Step helpers move through the screens:
 * classes, details, basket, payment and the add-card page. Lookup helpers search the visible
 * RecyclerView children and the latest dialog, and reader helpers scan the backend's orders and
 * reservations. putInBasket calls the backend over HTTP directly, so a test can start with a
 * filled basket without touching the class screens.
 */
package com.albelix.legend;

import static com.albelix.backend.Launcher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.home.MainActivity;
import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;
import com.albelix.utils.FlashMessage;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;


/** The member's side of Legend: basket and payment, my bookings, favourites and the membership card. */
@RunWith(RobolectricTestRunner.class)
public class LegendAccountTest {

    /**
     * Provider id that storeUser saves on the AppUser; the membership tests look the user up again
     * by it.
     */
    private static final String PROVIDER = "7";
    /**
     * XXX writes a zero offset as Z, so times taken in UTC format as second-precision stamps
     * ending in Z; used to move a seeded session around the current time.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    /**
     * A new backend per test, stopped in tearDown, so seed changes made by one test never reach
     * the next.
     */
    private Backend backend;
    /**
     * The activity every module is opened from through Launcher.openModule.
     */
    private Activity home;

    @Before
    public void setUp() throws Exception {
        // Cleared before a new backend and app are started, so each test begins from the same
        // launcher state.
        Launcher.reset();
        backend = Backend.start();
        // The app is started against this test's backend, so its network calls during the test go
        // there.
        home = Launcher.startApp(backend, MainActivity.class.getName(), false);
    }

    @After
    public void tearDown() {
        // Stopping here lets the next setUp start a backend with an untouched seed.
        backend.stop();
    }

    @Test
    public void paidClassGoesThroughTheBasketAndIsPaidWithAStoredCardThenShowsInMyBookings() throws Exception {
        // The member is saved before any screen opens, so the classes load with this member's
        // credentials.
        storeUser("olivia.hart@example.com", "Swim!2024", "LC-3001");
        LegendActivityScheduleList list = openClasses();
        LegendActivityScheduleDetails details = openDetails(list, "Aqua Fit");
        // The checkout button is only waited for after add-to-basket is clicked, so its appearance
        // also shows the add succeeded.
        waitForActionButton(details, R.string.legend_add_to_cart_button_label).performClick();
        waitForActionButton(details, R.string.legend_checkout_button_label).performClick();

        // follow returns the activity the given one started, cast here to the screen expected
        // next.
        LegendCartListActivity cart = (LegendCartListActivity) Launcher.follow(details, LegendCartListActivity.class.getName(), false);
        waitFor(() -> row(cart, R.id.legend_cart_item_name, "Aqua Fit") != null);
        cart.findViewById(R.id.pay_button).performClick();
        LegendPaymentActivity payment = (LegendPaymentActivity) Launcher.follow(cart, LegendPaymentActivity.class.getName(), false);
        // The card is picked by the label its row shows, so the text must match exactly what the
        // payment screen renders.
        payWithCard(payment, "Visa ending 4242", "737");

        // Success is detected from the dialog's text because the payment completes asynchronously.
        waitFor(() -> dialogText().contains(payment.getString(R.string.legend_place_payment_success_title)));
        // The positive button closes the success dialog; the looper idle in pressInDialog lets the
        // payment screen finish before the checks below.
        pressInDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        // order returns the contact's last order in the seed, which is the one just paid.
        JSONObject order = order("LC-3001");
        assertEquals("Active", order.getString("status"));
        assertEquals("Confirmed", reservation(order.getJSONArray("items").getJSONObject(0).getString("reservationId")).getString("status"));
        // The first recorded payment must equal the class price of 6.5; the tolerance absorbs
        // floating-point rounding of the parsed amount.
        assertEquals(6.5, backend.seed("legend").getJSONArray("payments").getJSONObject(0).getDouble("amount"), 0.0001);

        // Bookings open from home, on the first tab, which lists upcoming bookings.
        MyBookingsListViewActivity bookings = (MyBookingsListViewActivity) Launcher.openModule(home, "Legend bookings",
                MyBookingsListViewActivity.class.getName(), false);
        waitFor(() -> row(bookings, R.id.legend_item_title, "Aqua Fit") != null);
        assertEquals(bookings.getString(R.string.legend_status_booked),
                text(row(bookings, R.id.legend_item_title, "Aqua Fit"), R.id.legend_item_status));
        // Sunday Stretch belongs to the other tab, so it must be absent until tab 1 is selected.
        assertNull(row(bookings, R.id.legend_item_title, "Sunday Stretch"));
        ((TabLayout) bookings.findViewById(R.id.group_by)).getTabAt(1).select();
        waitFor(() -> row(bookings, R.id.legend_item_title, "Sunday Stretch") != null);
        assertNull(row(bookings, R.id.legend_item_title, "Aqua Fit"));
    }

    @Test
    public void historyTabListsOnlyItsOwnBookingsAndSaysWhenThereAreNone() throws Exception {
        storeUser("sam.reed@example.com", "Court#88", "LC-3002");
        MyBookingsListViewActivity bookings = (MyBookingsListViewActivity) Launcher.openModule(home, "Legend bookings",
                MyBookingsListViewActivity.class.getName(), false);
        TabLayout tabs = (TabLayout) bookings.findViewById(R.id.group_by);
        waitFor(() -> row(bookings, R.id.legend_item_title, "Spin Express") != null);

        tabs.getTabAt(1).select();
        // describe gives the screen's text, so the empty-history description shows up in it once
        // the tab has loaded with nothing.
        waitFor(() -> Launcher.describe(bookings).contains(bookings.getString(R.string.legend_my_bookings_404_error_description)));
        assertNull(row(bookings, R.id.legend_item_title, "Spin Express"));

        // a class that is still running when the history is asked for is history, not upcoming
        tabs.getTabAt(0).select();
        // UTC now, so the session below runs from 30 minutes ago to 30 minutes ahead and is in
        // progress whenever the app fetches.
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        // The sixth seeded session is reused and moved to straddle now; its identifier links the
        // reservation added next.
        JSONObject running = backend.seed("legend").getJSONArray("sessions").getJSONObject(5);
        running.put("startDate", now.minusMinutes(30).format(ISO)).put("endDate", now.plusMinutes(30).format(ISO));
        // A confirmed reservation for this contact is put straight into the seed, so the app sees
        // it on its next fetch.
        backend.seed("legend").getJSONArray("reservations").put(new JSONObject().put("identifier", "LR-9100")
                .put("contactId", "LC-3002").put("sessionId", running.getString("identifier")).put("status", "Confirmed"));
        // History must now list the running class, Sunday Stretch.
        tabs.getTabAt(1).select();
        waitFor(() -> row(bookings, R.id.legend_item_title, "Sunday Stretch") != null);
        // Waiting for Spin Express shows the upcoming list has reloaded before checking that the
        // running class is not in it.
        tabs.getTabAt(0).select();
        waitFor(() -> row(bookings, R.id.legend_item_title, "Spin Express") != null);
        assertNull(row(bookings, R.id.legend_item_title, "Sunday Stretch"));
    }

    @Test
    public void basketTotalWithAFractionIsPaidUnderALocaleWithADecimalComma() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is process-wide, so the finally block restores it even when an
        // assertion fails.
        Locale.setDefault(Locale.GERMANY);
        try {
            storeUser("olivia.hart@example.com", "Swim!2024", "LC-3001");
            // The session is put in the basket through the API; LSE-103 is the session the basket
            // shows as Aqua Fit.
            putInBasket("olivia.hart@example.com", "Swim!2024", "LSE-103");
            LegendCartListActivity cart = openCart(openClasses());
            cart.findViewById(R.id.pay_button).performClick();
            LegendPaymentActivity payment = (LegendPaymentActivity) Launcher.follow(cart, LegendPaymentActivity.class.getName(), false);
            payWithCard(payment, "Visa ending 4242", "737");

            waitFor(() -> dialogText().contains(payment.getString(R.string.legend_place_payment_success_title)));
            assertEquals("Active", order("LC-3001").getString("status"));
            assertEquals(6.5, backend.seed("legend").getJSONArray("payments").getJSONObject(0).getDouble("amount"), 0.0001);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void cardAddedOnItsPageIsListedAndAWrongSecurityCodeLeavesTheOrderUnpaid() throws Exception {
        storeUser("sam.reed@example.com", "Court#88", "LC-3002");
        putInBasket("sam.reed@example.com", "Court#88", "LSE-103");
        LegendCartListActivity cart = openCart(openClasses());
        cart.findViewById(R.id.pay_button).performClick();
        LegendPaymentActivity payment = (LegendPaymentActivity) Launcher.follow(cart, LegendPaymentActivity.class.getName(), false);
        // The add-new-card row shows before any card is chosen, and the pay button stays disabled
        // until then.
        waitFor(() -> row(payment, R.id.legend_card_name, payment.getString(R.string.legend_add_new_card)) != null);
        assertFalse(payment.findViewById(R.id.pay_button).isEnabled());

        // Tapping the add-card row opens a web view page rather than a native form.
        row(payment, R.id.legend_card_name, payment.getString(R.string.legend_add_new_card)).performClick();
        ActivityWebView page = (ActivityWebView) Launcher.follow(payment, ActivityWebView.class.getName(), false);
        addCardOnPage(page, "4111 1111 1111 1111", "12/30", "123");
        // Robolectric does not return activity results by itself, so the page's result is handed
        // to the payment screen here, as cancelled; the new card must still be listed afterwards.
        shadowOf(payment).receiveResult(page.getIntent(), Activity.RESULT_CANCELED, null);
        // The card was added with security code 123, so 999 is wrong and the payment is expected
        // to be declined.
        payWithCard(payment, "Visa ending 1111", "999");

        waitFor(() -> dialogText().contains("Payment declined"));
        assertTrue(dialogText().contains("The card's security code is wrong."));
        // After a decline the order stays Draft, its reservation stays Reserved, and no payment is
        // recorded.
        assertEquals("Draft", order("LC-3002").getString("status"));
        assertEquals("Reserved", reservation(order("LC-3002").getJSONArray("items").getJSONObject(0).getString("reservationId")).getString("status"));
        assertEquals(0, backend.seed("legend").getJSONArray("payments").length());
    }

    @Test
    public void removingTheLastItemEmptiesTheBasketAndGivesUpItsPlace() throws Exception {
        storeUser("olivia.hart@example.com", "Swim!2024", "LC-3001");
        // putInBasket returns the reservation id so its status can be read after the removal.
        String reservationId = putInBasket("olivia.hart@example.com", "Swim!2024", "LSE-103");
        LegendCartListActivity cart = openCart(openClasses());

        row(cart, R.id.legend_cart_item_name, "Aqua Fit").findViewById(R.id.legend_cart_item_remove).performClick();
        // The flash message and the empty-basket text must both show before the checks below run.
        waitFor(() -> ((FlashMessage) cart.findViewById(R.id.flash_message)).getVisibility() == View.VISIBLE
                && Launcher.describe(cart).contains(cart.getString(R.string.your_cart_is_empty)));
        // The pay button becomes INVISIBLE, not GONE, once the basket is empty.
        assertEquals(View.INVISIBLE, cart.findViewById(R.id.pay_button).getVisibility());
        assertEquals(0, order("LC-3001").getJSONArray("items").length());
        // The reservation still exists but is Cancelled, so removal gives up the place rather than
        // deleting the record.
        assertEquals("Cancelled", reservation(reservationId).getString("status"));
    }

    @Test
    public void favouriteOpensItsFilteredClassListAndRemovingItLeavesNone() throws Exception {
        storeUser("olivia.hart@example.com", "Swim!2024", "LC-3001");
        LegendActivityScheduleDetails details = openDetails(openClasses(), "Morning Yoga");
        // Waiting for the buy-now button ensures the details have loaded before the favourites
        // button is tapped.
        waitForActionButton(details, R.string.legend_buy_now_button_label);
        details.findViewById(R.id.favourites_button).performClick();

        LegendFavouritesListActivity favourites = (LegendFavouritesListActivity) Launcher.openModule(home, "Legend favourites",
                LegendFavouritesListActivity.class.getName(), false);
        waitFor(() -> row(favourites, R.id.gs_favourite_title, "Yoga") != null);
        View yoga = row(favourites, R.id.gs_favourite_title, "Yoga");
        // The favourite's description is the site's name.
        assertEquals("Albelix Leisure Centre", text(yoga, R.id.gs_favourite_desc));
        yoga.performClick();
        LegendActivityScheduleList list = (LegendActivityScheduleList) Launcher.follow(favourites,
                LegendActivityScheduleList.class.getName(), false);
        waitFor(() -> row(list, R.id.legend_item_title, "Evening Yoga") != null);
        assertNotNull(row(list, R.id.legend_item_title, "Morning Yoga"));
        assertNull(row(list, R.id.legend_item_title, "Spin Express"));

        // The favourites screen is still queried after the filtered class list was opened from it.
        row(favourites, R.id.gs_favourite_title, "Yoga").findViewById(R.id.gs_favourite_remove).performClick();
        waitFor(() -> Launcher.describe(favourites).contains(favourites.getString(R.string.gs_activity_favorites_nodata_title)));
        assertEquals(0, ((RecyclerView) favourites.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void membershipCardShowsTheMembersNumberAsABarcodeAndStoresTheContact() throws Exception {
        storeUser("olivia.hart@example.com", "Swim!2024", "LC-3001");
        LegendMembershipActivity card = (LegendMembershipActivity) Launcher.openModule(home, "Membership",
                LegendMembershipActivity.class.getName(), false);
        // The barcode number is filled in once the member has been fetched, so non-empty text
        // marks loading as done.
        waitFor(() -> ((TextView) card.findViewById(R.id.legend_barcode_number)).getText().length() > 0);

        // The same number 100234 appears with a prefix on the barcode, after No: on the card, and
        // lower-cased as the stored card id checked below.
        assertEquals("ALB-100234", ((TextView) card.findViewById(R.id.legend_barcode_number)).getText().toString());
        assertEquals("No: 100234", ((TextView) card.findViewById(R.id.legend_membership_number)).getText().toString());
        assertEquals("Olivia Hart", ((TextView) card.findViewById(R.id.legend_membership_username)).getText().toString());
        // A BitmapDrawable shows the barcode was drawn as an image.
        assertTrue(((ImageView) card.findViewById(R.id.legend_barcode)).getDrawable() instanceof BitmapDrawable);
        // The screen saves the contact's access id, card id and site id onto the stored user; they
        // are read back here.
        AppUser user = AppUser.getUserByProviderId(PROVIDER);
        assertEquals("100234", user.getAccessId());
        assertEquals("alb-100234", user.getCardId());
        assertEquals("LS-1", user.getLocationId());
    }

    @Test
    public void membershipCardOfAContactWithoutASiteIsStillShown() throws Exception {
        storeUser("olivia.hart@example.com", "Swim!2024", "LC-3001");
        backend.seed("legend").getJSONArray("members").getJSONObject(0).put("location", "LS-GONE");
        LegendMembershipActivity card = (LegendMembershipActivity) Launcher.openModule(home, "Membership",
                LegendMembershipActivity.class.getName(), false);
        waitFor(() -> ((TextView) card.findViewById(R.id.legend_barcode_number)).getText().length() > 0);

        assertEquals("ALB-100234", ((TextView) card.findViewById(R.id.legend_barcode_number)).getText().toString());
        // The first name is saved onto the user even without a matching site.
        assertEquals("Olivia", AppUser.getUserByProviderId(PROVIDER).getFirstName());
    }

    /* Steps */

    private LegendActivityScheduleList openClasses() throws Exception {
        // The Morning Yoga row marks the class list as loaded; callers that need other rows wait
        // for those themselves.
        LegendActivityScheduleList list = (LegendActivityScheduleList) Launcher.openModule(home, "Legend classes",
                LegendActivityScheduleList.class.getName(), false);
        waitFor(() -> row(list, R.id.legend_item_title, "Morning Yoga") != null);
        return list;
    }

    /**
     * A down and an up event 50 ms apart go to the RecyclerView at the row's centre. The row's
     * coordinates are relative to its parent, the RecyclerView, so the events land on it. For a
     * row at left 0, width 1080, top 200 and height 100, the tap is at (540, 250).
     */
    private LegendActivityScheduleDetails openDetails(Activity list, String title) throws Exception {
        waitFor(() -> row(list, R.id.legend_item_title, title) != null);
        View row = row(list, R.id.legend_item_title, title);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        return (LegendActivityScheduleDetails) Launcher.follow(list, LegendActivityScheduleDetails.class.getName(), false);
    }

    /** Taps the basket in the list's menu and waits for the basket's lines. */
    private LegendCartListActivity openCart(LegendActivityScheduleList list) throws Exception {
        Toolbar toolbar = (Toolbar) list.findViewById(R.id.toolbar);
        // The cart item is waited for until it is both present and visible, since the menu fills
        // in after the list starts; the click goes to the badge layout inside its action view.
        waitFor(() -> toolbar.getMenu().findItem(R.id.cart) != null && toolbar.getMenu().findItem(R.id.cart).isVisible());
        toolbar.getMenu().findItem(R.id.cart).getActionView().findViewById(R.id.badge_layout1).performClick();
        LegendCartListActivity cart = (LegendCartListActivity) Launcher.follow(list, LegendCartListActivity.class.getName(), false);
        // Every caller has the Aqua Fit session in the basket, so that row marks the basket as
        // loaded.
        waitFor(() -> row(cart, R.id.legend_cart_item_name, "Aqua Fit") != null);
        return cart;
    }

    /** Waits for the card's row, types the security code into it and pays. */
    private void payWithCard(LegendPaymentActivity payment, String card, String securityCode) throws Exception {
        // The wait covers both the card's row and its security code field becoming visible, since
        // the code is typed into that field.
        waitFor(() -> row(payment, R.id.legend_card_name, card) != null
                && row(payment, R.id.legend_card_name, card).findViewById(R.id.legend_card_cvv).getVisibility() == View.VISIBLE);
        ((EditText) row(payment, R.id.legend_card_name, card).findViewById(R.id.legend_card_cvv)).setText(securityCode);
        payment.findViewById(R.id.pay_button).performClick();
    }

    /**
     * Fills in and posts the add-card page the web view was asked to load, as a browser would (the
     * host's WebView loads no page), then follows the page on to where it sends the browser.
     */
    private void addCardOnPage(ActivityWebView page, String number, String expiry, String securityCode) throws Exception {
        WebView webView = (WebView) page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        // The URL the app asked the WebView to load is fetched over HTTP; the form marker confirms
        // it is the add-card form.
        String url = web.getLastLoadedUrl();
        assertTrue(http(url, null).contains("<form id=\"card\" method=\"post\">"));
        // The number and expiry are URL-encoded because of their spaces and slash; the security
        // code is digits only and goes in unencoded.
        String saved = http(url, "number=" + URLEncoder.encode(number, "UTF-8") + "&expiry=" + URLEncoder.encode(expiry, "UTF-8")
                + "&securityCode=" + securityCode);
        // The saved page sends the browser on with a meta refresh; the pattern takes the target
        // from url= up to the closing quote.
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(saved);
        assertTrue(saved, refresh.find());
        assertEquals("mfa://closeview", refresh.group(1));
        // The target is offered to the page's WebViewClient as a navigation would be; when the
        // client does not take it, the page activity is finished here.
        if (!web.getWebViewClient().shouldOverrideUrlLoading(webView, refresh.group(1))) {
            page.finish();
        }
    }

    /** Logs the member in at the stand-in and puts the session in their basket; returns the reservation id. */
    private String putInBasket(String email, String password, String sessionId) throws Exception {
        // A password grant at the token endpoint gives a bearer token; an order is then created
        // and the session added as an order item, whose ordered item carries the reservation id.
        String api = backend.url() + "/legend/api";
        String token = new JSONObject(http(backend.url() + "/legend/oauth/token", "client_id=legend-albelix-app&client_secret=Lg5pX9vR2cT"
                + "&grant_type=password&username=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")))
                .getString("access_token");
        // An empty JSON body creates the order; its identifier goes into the order-item path.
        String orderId = new JSONObject(json(api + "/orders", token, new JSONObject())).getString("identifier");
        JSONObject item = new JSONObject(json(api + "/orders/" + orderId + "/orderitems/session", token,
                new JSONObject().put("Session", new JSONObject().put("identifier", sessionId))));
        return item.getJSONObject("orderedItem").getString("reservationIdentifier");
    }

    /**
     * Saves the AppUser for this provider with the login and the contact id that the backend's
     * orders and reservations are looked up by.
     */
    private void storeUser(String email, String password, String memberId) {
        AppUser user = new AppUser();
        user.setProviderId(PROVIDER);
        user.setProviderType("legend");
        user.setUserName(email);
        user.setPassword(password);
        user.setMemberId(memberId);
        user.save();
    }

    /* Looks */

    private Button waitForActionButton(Activity details, int label) throws Exception {
        // Polls until the labelled button is visible, then looks it up again to return it.
        waitFor(() -> actionButton(details, label) != null);
        return actionButton(details, label);
    }

    /**
     * The action can sit on either of two buttons, so both are checked; a hidden button with a
     * matching label does not count. null means neither matches, which waitForActionButton polls
     * on.
     */
    private static Button actionButton(Activity details, int label) {
        for (int id : new int[]{R.id.action_button_1, R.id.action_button_2}) {
            Button button = (Button) details.findViewById(id);
            if (button.getVisibility() == View.VISIBLE && button.getText().toString().equals(details.getString(label))) {
                return button;
            }
        }
        return null;
    }

    /** The visible row of the screen's list whose view textId shows the text; null when none. */
    private static View row(Activity activity, int textId, String text) {
        // Only laid-out children are searched, so a row scrolled out of view is not found.
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            TextView view = (TextView) child.findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /**
     * The id must name a TextView inside the given row.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog may be a platform or a support-library AlertDialog, and each has its own
     * getButton. After the click the main looper is idled, so work the button posts, such as
     * finishing the activity, runs before the caller asserts.
     */
    private static void pressInDialog(int which) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The empty string while no dialog shows keeps waitFor's contains checks false until one
     * appears.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first, with a TextView's own text before its children's; buttons are TextViews, so
     * their labels are included, each text on its own line.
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

    /* The stand-in's state */

    /** The member's latest order. */
    private JSONObject order(String contactId) throws Exception {
        // Every order is scanned and each match overwrites the last, so the last matching order in
        // the array wins; null when the contact has none.
        JSONArray orders = backend.seed("legend").getJSONArray("orders");
        JSONObject found = null;
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("contactId").equals(contactId)) {
                found = orders.getJSONObject(i);
            }
        }
        return found;
    }

    /**
     * Returns the first reservation with the id, or null.
     */
    private JSONObject reservation(String id) throws Exception {
        JSONArray reservations = backend.seed("legend").getJSONArray("reservations");
        for (int i = 0; i < reservations.length(); i++) {
            if (reservations.getJSONObject(i).getString("identifier").equals(id)) {
                return reservations.getJSONObject(i);
            }
        }
        return null;
    }

    /** GET, or POST of the form when given; the answer's body. */
    private static String http(String url, String form) throws Exception {
        // Setting doOutput makes the request a POST; without a form it stays a GET.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return read(connection);
    }

    /**
     * Always a POST of the JSON body with the bearer token; error bodies come back through read as
     * well.
     */
    private static String json(String url, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // Status 400 and above is read from the error stream, so the caller gets the body instead
        // of an IOException.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

}
