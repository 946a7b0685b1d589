/*
 * Opens the app's web, PDF and native-app modules from the home screen under Robolectric and
 * checks what each one does with the Backend's seeded pages. setUp resets Launcher, starts a
 * Backend and launches MainActivity, and tearDown stops the Backend. The web test drives the
 * shadow WebView's history with the bottom bar buttons. The PDF tests complete the pending
 * download and idle the main looper before checking the saved file or the error dialog. The
 * native-app test opens the same module twice: first with nothing installed, then with a launcher
 * activity registered in the shadow package manager.
 */
package com.albelix.myfitapplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Downloads;
import com.albelix.backend.Launcher;
import com.albelix.home.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;


@RunWith(RobolectricTestRunner.class)
public class WebModulesTest {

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
    public void webModuleShowsItsPage() throws Exception {
        // The module titled Welcome opens as an ActivityWebView, and that title becomes the action
        // bar title.
        ActivityWebView web = (ActivityWebView) Launcher.openModule(home, "Welcome", ActivityWebView.class.getName(), false);

        assertEquals("Welcome", web.getSupportActionBar().getTitle());
        // The Up arrow takes the theme's contrast colour, as on the other screens.
        assertNotNull(((Toolbar) web.findViewById(R.id.toolbar)).getNavigationIcon().getColorFilter());
        WebView page = (WebView) web.findViewById(R.id.webview);
        // The loaded URL is the Backend URL followed by the module's page path.
        assertEquals(backend.url() + "/pages/welcome.html", shadowOf(page).getLastLoadedUrl());

        // The module allows the bottom bar: back, forward and reload act on the page.
        assertEquals(View.VISIBLE, web.findViewById(R.id.web_bottom_bar).getVisibility());
        // The history the browser keeps: the welcome page, then a page it links to.
        shadowOf(page).pushEntryToHistory(backend.url() + "/pages/welcome.html");
        // After two pushes, help.html is the current entry with welcome.html behind it, so both
        // back and forward have somewhere to go.
        shadowOf(page).pushEntryToHistory(backend.url() + "/pages/help.html");
        web.findViewById(R.id.web_back).performClick();
        // Each check reads a fresh copy of the back-forward list: back moves to welcome.html, and
        // forward then returns to help.html.
        assertEquals(backend.url() + "/pages/welcome.html", page.copyBackForwardList().getCurrentItem().getUrl());
        web.findViewById(R.id.web_forward).performClick();
        assertEquals(backend.url() + "/pages/help.html", page.copyBackForwardList().getCurrentItem().getUrl());
        web.findViewById(R.id.web_reload).performClick();
        // Reload is checked by counting invocations on the shadow, not by any new load.
        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void pdfModuleDownloadsItsFileFromTheServerAndOpensIt() throws Exception {
        Activity pdf = Launcher.openModule(home, "Timetable", PDFViewerActivity.class.getName(), false);
        // The progress bar (id prgrass_bar) is visible while the download is pending.
        View progress = pdf.findViewById(R.id.prgrass_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Downloads.complete returns 1 here, one pending download finished for this activity.
        // Idling the looper then lets the activity handle the completion.
        assertEquals(1, Downloads.complete(pdf));
        shadowOf(Looper.getMainLooper()).idle();

        // The file is saved under the app's external Downloads directory with the page's name.
        File file = new File(pdf.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "timetable.pdf");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
        // Reading the file as ASCII and finding both the PDF header and the seeded text shows the
        // bytes came from the server.
        assertTrue(text, text.startsWith("%PDF-") && text.contains("Course timetable"));
        // On success the progress bar is hidden and no dialog is shown.
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedPdfDownloadShowsTheErrorAndClosesOnOk() throws Exception {
        // Removing every timetable.pdf entry from the seeded pages makes the download fail. The
        // loop walks backwards so that removing an entry does not shift indexes not yet visited.
        JSONArray pages = backend.seed("pages").getJSONArray("pages");
        for (int i = pages.length() - 1; i >= 0; i--) {
            if (pages.getJSONObject(i).getString("name").equals("timetable.pdf")) {
                pages.remove(i);
            }
        }
        Activity pdf = Launcher.openModule(home, "Timetable", PDFViewerActivity.class.getName(), false);
        // Completing the failed download and idling the looper lets the activity show its error
        // dialog.
        Downloads.complete(pdf);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(pdf.getString(R.string.pdf_show_local_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK is the dialog's positive button, and once the looper runs, the activity is finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pdf.isFinishing());
    }

    @Test
    public void nativeAppModuleOpensTheStorePageOrLaunchesTheInstalledApp() throws Exception {
        // On the first open nothing is installed, so the module starts an ACTION_VIEW intent for
        // the store page seeded on the Backend.
        Launcher.openModule(home, "Albelix Coach", MainActivity.class.getName(), false);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(backend.url() + "/pages/coach.html", store.getDataString());

        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        // Registering an activity with a MAIN/LAUNCHER filter in the shadow package manager makes
        // the app count as installed.
        ComponentName coach = new ComponentName("com.albelix.coach", "com.albelix.coach.MainActivity");
        packages.addActivityIfNotPresent(coach);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(coach, launcher);
        Launcher.openModule(home, "Albelix Coach", MainActivity.class.getName(), false);
        // The second open starts that component instead of the store page.
        assertEquals(coach, shadowOf(home).getNextStartedActivity().getComponent());
    }
}
