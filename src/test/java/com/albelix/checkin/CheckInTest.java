/*
 * End-to-end Robolectric tests of the check-in flows, each starting from a reset Launcher and a
 * fresh local Backend. The backend's "checkin" seed both feeds the app and records what the app
 * issued. The tests drive real activities through several flows. These are a check-in at a
 * location with login, a failed login, beacon region entry with suppression of a repeat
 * notification, monitoring of two beacon regions, and a retry after a failed member request. Each
 * step acts, then calls waitFor, which advances the main looper in 50 ms steps until a condition
 * holds.
 */
package com.albelix.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.albelix.backend.Backend;
import com.albelix.backend.Launcher;
import com.albelix.beacon.MFBeaconManager;
import com.albelix.config.Config;
import com.albelix.home.MainActivity;
import com.albelix.locationFinder.Location;
import com.albelix.module.CheckInModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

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
    public void checkInAtLocationFromSignedOutStartListsTheNewPass() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        JSONObject site = backend.seed("checkin").getJSONArray("locations").getJSONObject(0);
        // Passes the check-in module from the loaded config and the first seed location, wrapped
        // under the keys the passes screen reads.
        Intent checkIn = new Intent(home, MyTicketsListActivity.class)
                .putExtra(Module.PARCEL_KEY, Parcels.wrap(CheckInModule.class, Config.getInstance().getModuleById(9)))
                .putExtra("PARCEL_KEY_Location", Parcels.wrap(Location.class, new Location(site)));
        home.startActivity(checkIn);
        Activity tickets = Launcher.follow(home, MyTicketsListActivity.class.getName(), false);

        // Logging in with the seed member's correct password lets the pending check-in go through.
        Activity login = logIn(tickets, "Lift-2024");
        waitFor(login::isFinishing);
        // The login's result is handed to the passes screen explicitly, as the screen would
        // receive it on return.
        shadowOf(tickets).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        RecyclerView list = (RecyclerView) tickets.findViewById(R.id.recycle_view);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Gives pending UI work half a second of looper time to settle before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        JSONArray issued = backend.seed("checkin").getJSONArray("checkIns");
        // The backend recorded exactly one issued check-in. Its entry code must appear on screen
        // along with the site name and the member's name.
        assertEquals(1, issued.length());
        String code = issued.getJSONObject(0).getString("entryPassCode");
        String screen = Launcher.describe(tickets);
        assertTrue(screen, screen.contains(code) && screen.contains(site.getString("name")) && screen.contains("Anna Berg"));
        assertEquals(2, list.getAdapter().getItemCount()); // the new pass and the "previous passes" button
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.success_banner).getVisibility());
        assertEquals(2, backend.seed("checkin").getJSONArray("passes").length());
    }

    @Test
    public void wrongMemberPasswordShowsTheLoginError() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Activity tickets = Launcher.openModule(home, "Check-in", MyTicketsListActivity.class.getName(), false);

        Activity login = logIn(tickets, "wrong");
        // The error dialog is found by its fragment tag once the failed login has shown it.
        waitFor(() -> login.getFragmentManager().findFragmentByTag("loginError") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) login.getFragmentManager().findFragmentByTag("loginError")).getDialog();
        assertEquals(login.getString(R.string.interfit_login_failed_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed login leaves no token and opens no session on the backend.
        assertNull(InterFitUser.instance().getAuthToken());
        assertTrue(backend.seed("checkin").getJSONArray("sessions").length() == 0);
    }

    @Test
    public void regionEntryNotifiesOnceWithinTheRefireTime() throws Exception {
        // the library monitors only on a device with Bluetooth LE
        shadowOf(App.instance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Launcher.startApp(backend, MainActivity.class.getName(), false);
        JSONObject seed = backend.seed("checkin").getJSONArray("beacons").getJSONObject(0);
        JSONObject enter = seed.getJSONArray("events").getJSONObject(0);
        MFBeaconManager manager = MFBeaconManager.getInstance();
        // the start stored the seed beacon's region from the config and monitors it
        Region region = BeaconManager.getInstanceForApplication(App.instance()).getMonitoredRegions().iterator().next();
        // Only uuid and major are compared here; the beacon built below also carries the minor.
        assertEquals(seed.getString("uuid"), region.getId1().toString());
        assertEquals(seed.getInt("major"), region.getId2().toInt());
        assertEquals(1, manager.getRegionCount());
        // A beacon matching the seed's uuid, major and minor, with a signal strength close to its
        // transmit power.
        Beacon beacon = new Beacon.Builder().setId1(seed.getString("uuid")).setId2(seed.getString("major"))
                .setId3(seed.getString("minor")).setRssi(-60).setTxPower(-59).build();
        NotificationManager notifications = (NotificationManager) App.instance().getSystemService(Context.NOTIFICATION_SERVICE);

        // The first entry must fetch the beacon config once and post one notification with the
        // seed event's title and message.
        enterAndRange(manager, region, beacon, 1);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(enter.getString("title"), shadowOf(shown).getContentTitle().toString());
        assertEquals(enter.getString("message"), shadowOf(shown).getContentText().toString());

        // A second entry fetches the config a second time but must not post another notification.
        enterAndRange(manager, region, beacon, 2);
        // the second entry is logged as suppressed, and shows nothing
        waitFor(() -> backend.requests().stream().anyMatch(r -> r.path.equals("/logEvent/logAppEventV2")
                && "SUPRESS".equals(r.param("meta1")) && seed.optString("id").equals(r.param("sourceId"))));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void twoBeaconRegionsAreBothMonitored() throws Exception {
        shadowOf(App.instance().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        JSONArray beacons = backend.seed("checkin").getJSONArray("beacons");
        // A copy of the first seed beacon with a new id and uuid, added before the app starts so
        // that the config lists both.
        beacons.put(new JSONObject(beacons.getJSONObject(0).toString()).put("id", "B-2")
                .put("uuid", "8d1c5e2a-3b4f-4c6d-9e7f-0a1b2c3d4e5f"));
        Launcher.startApp(backend, MainActivity.class.getName(), false);
        // Both regions must be counted by the app's manager and registered with the beacon
        // library.
        assertEquals(2, MFBeaconManager.getInstance().getRegionCount());
        assertEquals(2, BeaconManager.getInstanceForApplication(App.instance()).getMonitoredRegions().size());
    }

    @Test
    public void retryAfterAFailedMemberRequestShowsTheMember() throws Exception {
        Activity home = Launcher.startApp(backend, MainActivity.class.getName(), false);
        Activity tickets = Launcher.openModule(home, "Check-in", MyTicketsListActivity.class.getName(), false);
        Activity login = logIn(tickets, "Lift-2024");
        waitFor(login::isFinishing);
        JSONObject member = backend.seed("checkin").getJSONArray("members").getJSONObject(0);
        // Removing birthDay from the seed member makes the member request fail, which shows the
        // retry button. The value is put back before retrying.
        Object birthDay = member.remove("birthDay");

        JSONObject site = backend.seed("checkin").getJSONArray("locations").getJSONObject(0);
        tickets.startActivity(new Intent(tickets, CheckInPassViewActivity.class)
                .putExtra(Module.PARCEL_KEY, Parcels.wrap(CheckInModule.class, Config.getInstance().getModuleById(9)))
                .putExtra("PARCEL_KEY_Location", Parcels.wrap(Location.class, new Location(site))));
        Activity pass = Launcher.follow(tickets, CheckInPassViewActivity.class.getName(), false);
        waitFor(() -> pass.findViewById(R.id.re_try).getVisibility() == View.VISIBLE);
        member.put("birthDay", birthDay);

        // The retry fetches the member again, now complete, and the pass view must show it.
        pass.findViewById(R.id.re_try).performClick();
        waitFor(() -> Launcher.describe(pass).contains("Anna Berg"));
        assertEquals(View.VISIBLE, pass.findViewById(R.id.wrapper_view).getVisibility());
    }

    /** As the library calls back: the region is entered, then its ranging finds the beacon; waits for the config call. */
    private void enterAndRange(MFBeaconManager manager, Region region, Beacon beacon, int configCalls) throws Exception {
        manager.didEnterRegion(region);
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(App.instance()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), region);
        }
        // Waits for a given total of /beacon/configs calls, so the first entry waits for 1 and the
        // second for 2.
        waitFor(() -> backend.requests().stream().filter(r -> r.path.equals("/beacon/configs")).count() == configCalls);
    }

    /** Follows from the passes screen to the member login and submits the seed member with that password. */
    private Activity logIn(Activity tickets, String password) throws Exception {
        // The login screen is the activity started from the passes screen.
        Activity login = Launcher.follow(tickets, InterFitLoginActivity.class.getName(), false);
        ((EditText) login.findViewById(R.id.gs_login_username)).setText("anna.berg");
        ((EditText) login.findViewById(R.id.gs_login_password)).setText(password);
        login.findViewById(R.id.gs_login_btn_login).performClick();
        return login;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // At most 400 rounds, each advancing the looper clock 50 ms and sleeping 10 ms for other
        // threads. That gives up to 20 s of looper time.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // The condition is checked again after the loop, so a timeout fails with "timed out"
        // instead of passing silently.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
