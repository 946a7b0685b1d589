package com.albelix.myfitapplib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings. The active host, the base URL of the app's own backend, is read from them;
 * its default is the string resource default_active_host.
 */
public class Preferences {

    /**
     * These key names are what is stored on the device; renaming one loses the value already saved
     * under it.
     */
    public static final String ACTIVE_HOST = "active_host";
    public static final String PUSH_SCOPE = "push_scope";
    /** Push scope: pushes of the default club only (the other scope is "allClubs"). */
    public static final String DEFAULT_CLUB_ONLY = "defaultClubOnly";

    public static String getActiveHost(Context context) {
        // This falls back to the default_active_host resource only while nothing is stored under
        // ACTIVE_HOST.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(ACTIVE_HOST, context.getString(R.string.default_active_host));
    }

    public static String getPushScope(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PUSH_SCOPE, DEFAULT_CLUB_ONLY);
    }
}
