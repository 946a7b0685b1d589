/*
 * Opens the info, news and course modules from the home screen, with a Backend started fresh for
 * each test. It checks what their lists show, what tapping a row opens, and that the info layout
 * choice persists. Launcher starts the app, opens a module by its title and follows the activity a
 * tap started, and its describe text is searched with substring checks. Content arrives
 * asynchronously, so the helpers keep advancing the main looper, up to a bound, until rows or
 * messages appear.
 */
package com.albelix.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.courses.CoursesListActivity;
import com.albelix.home.MainActivity;
import com.albelix.myfitapplib.R;
import com.albelix.news.NewsDetailActivity;
import com.albelix.news.NewsListViewActivity;
import com.albelix.utils.FlashMessage;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;


/** The info, news and course modules, each opened from the home screen against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContentModulesTest {

    private Backend backend;

    @Before
    public void setUp() throws Exception {
        Launcher.reset();
        backend = Backend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void infoListShowsCategoriesAndOpensAnArticle() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Activity list = openList(home, "Club info", InfoListViewActivity.class);
        String screen = Launcher.describe(list);
        // The whole screen text is the failure message, so a failed check shows what was actually
        // on screen.
        assertTrue(screen, screen.contains("Opening hours") && screen.contains("Monday to Friday")
                && screen.contains("Contact") && screen.contains("Reception"));

        tapRow(list, "Reception");
        Activity detail = Launcher.follow(list, InfoDetailActivity.class.getName(), false);
        assertEquals("Reception", ((TextView) detail.findViewById(R.id.title_view)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) detail.findViewById(R.id.content_view)).getLastLoadDataWithBaseURL();
        // The article HTML must carry the telephone text and a stylesheet link built from the
        // Backend's base URL.
        assertTrue(page.data, page.data.contains("Telephone 030 1234567")
                && page.data.contains(backend.url() + "/content/article.css"));
    }

    @Test
    public void emptyInfoListShowsNoDataMessage() throws Exception {
        // The seed is edited before the app starts, so the info module's first entry comes back
        // with no categories.
        backend.seed("content").getJSONArray("info").getJSONObject(0).put("categories", new JSONArray());
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        // openModule is called directly because openList would fail on a list with no rows.
        Activity list = Launcher.openModule(home, "Club info", InfoListViewActivity.class.getName(), false);
        FlashMessage flash = (FlashMessage) list.findViewById(R.id.flash_message);
        // Waits up to 200 idle steps, each 50 ms of looper time plus 10 ms of real time, until the
        // flash message has faded fully in.
        for (int i = 0; i < 200 && flash.getAlpha() < 1f; i++) {
            idle();
        }
        assertEquals(list.getString(R.string.default_error_title_no_data),
                ((TextView) flash.findViewById(android.support.v4.R.id.title)).getText().toString());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void infoLayoutSwitchSurvivesReopeningTheModule() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Activity list = openList(home, "Club info", InfoListViewActivity.class);
        assertEquals(1, spans(list));

        // The layout switch turns the one-column list into a two-column grid; ten idle steps let
        // the change take effect.
        shadowOf(list).clickMenuItem(R.id.news_switch);
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertEquals(2, spans(list));
        // The list is finished and reopened from the same home activity, so a span count of 2
        // afterwards shows the choice outlived the first activity.
        list.finish();

        Activity reopened = openList(home, "Club info", InfoListViewActivity.class);
        assertEquals(2, spans(reopened));
    }

    @Test
    public void newsListShowsNewestFirstAndOpensAnArticle() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Activity list = openList(home, "News", NewsListViewActivity.class);
        // The news list opens as a two-column grid, and its first laid-out row is the newest
        // article.
        assertEquals(2, spans(list));
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        assertEquals("More yoga classes",
                ((TextView) recycler.getChildAt(0).findViewById(R.id.title_view)).getText().toString());

        tapRow(list, "New sauna area");
        Activity detail = Launcher.follow(list, NewsDetailActivity.class.getName(), false);
        assertEquals("New sauna area", ((TextView) detail.findViewById(R.id.title_view)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL page =
                shadowOf((WebView) detail.findViewById(R.id.content_view)).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("Three saunas"));
    }

    /**
     * The taller screen lets more rows be laid out, so rows down to the share entry can be found
     * and tapped.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void courseListShowsTheCoursesBannersAndShareEntry() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Activity list = openList(home, "Courses", CoursesListActivity.class);
        String screen = Launcher.describe(list);
        assertTrue(screen, screen.contains("Yoga for beginners") && screen.contains("Monday 18:00–19:00, Anna")
                && screen.contains("Spinning") && screen.contains("Thursday 18:30–19:30"));
        // Banner order is checked by text position: the Monday banner must come before the first
        // course, and the Sunday banner after the last course but before the share entry.
        int monday = screen.indexOf("Monday: new beginners' courses");
        int sunday = screen.indexOf("Sunday: family swimming");
        assertTrue(screen, monday >= 0 && monday < screen.indexOf("Yoga for beginners")
                && screen.indexOf("Pilates") < sunday && sunday < screen.indexOf("Train with friends"));

        tapRow(list, "Train with friends");
        // The share entry starts a chooser whose wrapped ACTION_SEND intent carries the invitation
        // text with the Backend's welcome page URL.
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join me at Albelix Fitness! " + backend.url() + "/pages/welcome.html",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Opens the module from home and waits until its list has rows. */
    private static Activity openList(Activity home, String module, Class<? extends Activity> screen) throws Exception {
        Activity list = Launcher.openModule(home, module, screen.getName(), false);
        // A module that opens a different screen class fails here, before any waiting.
        assertEquals(screen, list.getClass());
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        // Waits until the first row is laid out, at most 200 idle steps.
        for (int i = 0; i < 200 && recycler.getChildCount() == 0; i++) {
            idle();
        }
        assertTrue(module + " shows no rows", recycler.getChildCount() > 0);
        return list;
    }

    private static int spans(Activity list) {
        // Reads the column count from the list's GridLayoutManager; the cast fails for any other
        // layout manager.
        return ((GridLayoutManager) ((RecyclerView) list.findViewById(R.id.recycler_view)).getLayoutManager()).getSpanCount();
    }

    private static void tapRow(Activity list, String title) {
        // Only rows currently laid out as children are searched, rows without a title_view are
        // skipped, and the first exact title match is clicked.
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView titleView = (TextView) row.findViewById(R.id.title_view);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("No row " + title);
    }

    private static void idle() throws InterruptedException {
        // idleFor advances the main looper's simulated clock and runs the tasks that fall due; the
        // short real sleep gives other threads time to progress, which simulated time does not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }
}
