package com.albelix.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.myfitapplib.App;

/**
 * Conversation messages from AppSync. Keeps, per member and conversation, the time up to which
 * messages were fetched (key "memberId:conversationId").
 */
public class AppSyncConversationMessageProvider {

    private static final String PREFS = "pc_message_sync_history";

    /**
     * One instance shared by the whole app.
     */
    public static final AppSyncConversationMessageProvider sharedInstance = new AppSyncConversationMessageProvider();

    public static AppSyncConversationMessageProvider getInstance() {
        return sharedInstance;
    }

    /** Forgets the fetch times of all of memberId's conversations, so they are fetched anew. */
    public void removeAllSyncTime(String memberId) {
        SharedPreferences prefs = App.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            // The ":" keeps member "12" from matching keys of member "123", such as "123:abc".
            if (key.startsWith(memberId + ":")) {
                editor.remove(key);
            }
        }
        // One apply for all removals; it writes in the background.
        editor.apply();
    }

    /** Nothing in the app subscribes to conversation messages yet, so there is no subscription to restart. */
    public void restartSubScription() {
    }
}
