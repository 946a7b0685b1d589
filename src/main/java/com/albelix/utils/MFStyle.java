/*
 * Gives the theme colours from the app's resources through a lazily made single instance. Each
 * getter reads its colour again through App.instance() on every call.
 */
package com.albelix.utils;

import android.support.v4.content.ContextCompat;

import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;

/**
 * The app's theme colours.
 */
public class MFStyle {

    private static MFStyle instance;

    public static synchronized MFStyle getInstance() {
        if (instance == null) {
            instance = new MFStyle();
        }
        return instance;
    }

    public int getThemeColor() {
        // ContextCompat picks the right getColor for old and new API levels.
        return ContextCompat.getColor(App.instance(), R.color.theme);
    }

    public int getThemeContrastColor() {
        return ContextCompat.getColor(App.instance(), R.color.theme_contrast);
    }

    public int getThemeLightContrastColor() {
        return ContextCompat.getColor(App.instance(), R.color.theme_light_contrast);
    }
}
