package com.albelix.accounts;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.esWeb.ESCredentials;
import com.albelix.myfitapplib.App;

/**
 * The ES web account that older versions of the app kept in their settings.
 */
public class ESAccount {

    private static final String PREFS = "es_account";
    private static ESAccount instance;

    /**
     * Created on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized ESAccount getInstance() {
        if (instance == null) {
            instance = new ESAccount();
        }
        return instance;
    }

    /** The stored credentials, or null when there are none. */
    public ESCredentials getCredentials() {
        SharedPreferences prefs = App.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String username = prefs.getString("username", null);
        String password = prefs.getString("password", null);
        // A username without a password, or the reverse, counts as no credentials, not as partial
        // ones.
        return username != null && password != null ? new ESCredentials(username, password) : null;
    }
}
