package de.appsonair.android.utils;

import android.app.Activity;
import android.app.AlertDialog;

/*
 * Stands in for de.appsonair.android.utils.YesCancelDialog (an appsonair helper library, not
 * served by any repository). The app calls only showInfo: an information dialog with a title, a
 * message and an OK button.
 */
public class YesCancelDialog {

    public static void showInfo(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
