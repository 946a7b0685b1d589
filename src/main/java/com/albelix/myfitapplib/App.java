package com.albelix.myfitapplib;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.albelix.utils.MFRealmMigration;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: the global Context of the app, and the owner of its Realm configuration.
 */
public class App extends Application {

    /** Schema version that MFRealmMigration migrates up to. */
    public static final long REALM_SCHEMA_VERSION = 10;

    private static App instance;

    public static App instance() {
        return instance;
    }

    public static Realm getRealmInstance() {
        return Realm.getDefaultInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(REALM_SCHEMA_VERSION)
                .migration(new MFRealmMigration())
                .build());
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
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
