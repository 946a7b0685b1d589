/*
 * Checks that the home screen, built from a saved server config, lists the default club's modules
 * and launches the right screen when a row is clicked. The config is saved before the activity is
 * built, so MainActivity reads it during setup, and each click is checked through the intent
 * Robolectric recorded.
 */
package com.albelix.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.albelix.config.Config;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;

import org.json.JSONObject;
import org.parceler.Parcels;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheActiveClubsModulesAndOpensThem() throws Exception {
        // Default club 1 and three modules: the test expects module 2, whose clubId is 2, to be
        // left out and module 3, which has no clubId, to be listed, which gives the two rows
        // asserted below.
        Config.getInstance().saveServerConfig(new JSONObject("{\"config\":{}, \"defaultClubId\":1,"
                + " \"clubs\":[{\"id\":1,\"name\":\"Club\"}],"
                + " \"modules\":[{\"id\":1,\"name\":\"Timetable\",\"type\":5,\"clubId\":1},"
                + " {\"id\":2,\"name\":\"Other club\",\"type\":5,\"clubId\":2},"
                + " {\"id\":3,\"name\":\"Partner app\",\"type\":31,\"playStoreUrl\":\"https://store.example/app\"}]}"));

        // setup() takes the activity through create, start and resume, so the list is laid out and
        // its rows exist as children.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Club", activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.module_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Timetable", ((TextView) list.getChildAt(0).findViewById(R.id.module_name)).getText());
        assertEquals("Partner app", ((TextView) list.getChildAt(1).findViewById(R.id.module_name)).getText());

        // A web module opens its screen with the module in the intent; a native app not installed
        // opens its store page.
        list.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so the call after the second click
        // yields that click's intent rather than this one.
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), web.getComponent().getClassName());
        WebModule module = Parcels.unwrap(web.getParcelableExtra(Module.PARCEL_KEY));
        assertEquals("Timetable", module.getName());
        list.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://store.example/app", started.getDataString());
    }
}
