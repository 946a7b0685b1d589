package com.albelix.utils;

import android.support.v4.app.NotificationManagerCompat;

import com.albelix.myfitapplib.App;

/**
 * The state of the app's notifications in the system settings.
 */
public class NotificationUtils {

    /** Whether the user lets the app show notifications. */
    public static boolean isNotificationEnabled() {
        // This is only the app-wide switch. Channels blocked one by one are not seen.
        return NotificationManagerCompat.from(App.instance()).areNotificationsEnabled();
    }
}
