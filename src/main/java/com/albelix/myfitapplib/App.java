package com.albelix.myfitapplib;

import android.app.Application;
import android.app.NotificationChannel;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.JobIntentService;

import com.albelix.fcm.NotificationManager;
import com.albelix.fcm.RegistrationIntentService;
import com.albelix.utils.UserModal;

import com.albelix.beacon.MFBeaconManager;
import com.albelix.utils.MFRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: the global Context of the app, and the owner of its Realm configuration.
 */
public class App extends Application {

    /** Schema version that MFRealmMigration migrates up to. */
    public static final long REALM_SCHEMA_VERSION = 10;

    /** Job id of RegistrationIntentService's work. */
    private static final int PUSH_REGISTRATION_JOB_ID = 1000;

    /**
     * Set in onCreate, before any activity or service of the app runs.
     */
    private static App instance;
    /** The GS settings a GS screen was opened with (see GSConfig), or null. */
    private com.albelix.myfitapplib.model.gs.GSConfig gsConfig;

    public static App instance() {
        return instance;
    }

    public void setGsConfig(com.albelix.myfitapplib.model.gs.GSConfig gsConfig) {
        this.gsConfig = gsConfig;
    }

    /**
     * Each call opens a Realm instance that the caller has to close.
     */
    public static Realm getRealmInstance() {
        return Realm.getDefaultInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that code run by the steps below can already reach instance().
        instance = this;
        // Realm.init must run before the configuration is built and before any getDefaultInstance
        // call.
        Realm.init(this);
        // Models that change the stored schema need REALM_SCHEMA_VERSION raised together with a
        // matching step in MFRealmMigration.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(REALM_SCHEMA_VERSION)
                .migration(new MFRealmMigration())
                .build());
        MFBeaconManager.getInstance().init();
        // Channels are created before push registration starts, so that notifications posted from
        // then on find their channel.
        createNotificationChannels();
        // The job id must stay the same for every enqueueWork call for this service.
        JobIntentService.enqueueWork(this, RegistrationIntentService.class, PUSH_REGISTRATION_JOB_ID,
                new Intent(this, RegistrationIntentService.class));
    }

    /** The channels of the app's notifications: news and beacon messages, and conversations. */
    private void createNotificationChannels() {
        // Notification channels exist only from Android 8.0 (API 26); earlier versions post
        // without them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.NotificationManager manager =
                    (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NotificationManager.DEFAULT_CHANNEL_ID,
                    getString(R.string.push_channel_news), android.app.NotificationManager.IMPORTANCE_DEFAULT));
            // High importance lets conversation messages appear as heads-up notifications.
            manager.createNotificationChannel(new NotificationChannel(NotificationManager.PERSONAL_COMM_CHANNEL_ID,
                    getString(R.string.push_channel_personal_comm), android.app.NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /** Registers this device, its push token and its club choices with the app's backend. */
    public void updateUser() {
        new UserModal(null).fire();
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Null makes the getters below fall back to 0 and an empty name.
            return null;
        }
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionCode : 0;
    }

    public String getVersion() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : "";
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }
}
