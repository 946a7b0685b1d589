package com.albelix.backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.aws.AWSConfig;
import com.albelix.config.Config;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.Preferences;
import com.albelix.myfitapplib.R;
import com.albelix.splash.SplashActivity;
import com.albelix.utils.AppSyncClientFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The host's part of the start: starts the backend stand-in, points the app's settings at it,
 * launches the app from SplashActivity in Robolectric, follows the screens it opens, prints what
 * each shows and saves a PNG of the last one as target/start.png.
 * Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Backend backend = Backend.start();
        try {
            Activity last = startApp(backend, "com.albelix.home.MainActivity", true);
            System.out.println("Registered devices: " + backend.seed("push").getJSONArray("devices"));
            System.out.println("Push consent: " + backend.seed("events").getJSONArray("subscriptions"));
            screenshot(last, new File("target/start.png"));
        } finally {
            backend.stop();
        }
    }

    /**
     * Starts the app as a fresh install within one JVM: the app's singletons (the Realm store,
     * the AWS credentials, the current user, the AppSync client) outlive one test's Application.
     */
    public static void reset() {
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        AWSConfig.getInstance().clearCredentials();
        Config.getInstance().clearUser();
        AppSyncClientFactory.clear();
    }

    /** Runs the main looper until the condition holds (20 seconds at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Points the app at the backend; the app then starts as on a device. */
    public static void useBackend(Backend backend) {
        PreferenceManager.getDefaultSharedPreferences(App.instance()).edit()
                .putString(Preferences.ACTIVE_HOST, backend.url()).commit();
    }

    /**
     * Starts SplashActivity and follows the activities it starts until one of the named class
     * shows (or 60 seconds pass); returns the last activity shown.
     */
    public static Activity startApp(Backend backend, String untilClass, boolean print) throws Exception {
        useBackend(backend);
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), untilClass, print);
    }

    /** Runs the main looper and follows the activities started from the given one. */
    public static Activity follow(Activity current, String untilClass, boolean print) throws Exception {
        if (print) {
            System.out.println(describe(current));
        }
        long deadline = System.currentTimeMillis() + 60_000;
        while (!current.getClass().getName().equals(untilClass) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Downloads.complete(current);
            runJobs(current);
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // The previous activity stays resumed here; on Android, starting this one would
                // pause and stop it.
                current = Robolectric.buildActivity(type, next).setup().get();
                if (print) {
                    System.out.println(describe(current));
                }
            } else {
                Thread.sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return current;
    }

    /**
     * The host's part of JobScheduler, which Robolectric only records (dropping the work items):
     * runs each pending JobIntentService job as Android would, handing onHandleWork the work
     * the app enqueues (an intent naming the service); the host's other jobs stay pending.
     */
    public static void runJobs(Context context) throws Exception {
        JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            Class<? extends Service> type = Class.forName(job.getService().getClassName()).asSubclass(Service.class);
            if (!JobIntentService.class.isAssignableFrom(type)) {
                continue;
            }
            scheduler.cancel(job.getId());
            Method work = type.getDeclaredMethod("onHandleWork", Intent.class);
            work.setAccessible(true);
            // onHandleWork runs on the calling thread with an intent that names only the service,
            // without the extras the app enqueued; Android runs it on a background thread with
            // each enqueued intent.
            work.invoke(Robolectric.buildService(type).create().get(), new Intent().setComponent(job.getService()));
        }
    }

    /** Taps the home screen's row of the named module and follows to the screen of the given class. */
    public static Activity openModule(Activity home, String moduleName, String untilClass, boolean print) throws Exception {
        RecyclerView list = (RecyclerView) home.findViewById(R.id.module_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (moduleName.equals(((TextView) row.findViewById(R.id.module_name)).getText().toString())) {
                    row.performClick();
                    return follow(home, untilClass, print);
                }
            }
        }
        throw new AssertionError("No module named " + moduleName + " on the home screen");
    }

    /** The screen's class and the texts of its visible views. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
