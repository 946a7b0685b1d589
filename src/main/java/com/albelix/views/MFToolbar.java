/*
 * A Toolbar with setItemColor, which paints the title, subtitle and overflow icon in a single
 * colour.
 */
package com.albelix.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

/**
 * The app's toolbar: its title, icons and menu items take one colour.
 */
public class MFToolbar extends Toolbar {

    public MFToolbar(Context context) {
        super(context);
    }

    public MFToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemColor(int color) {
        setTitleTextColor(color);
        setSubtitleTextColor(color);
        Drawable overflow = getOverflowIcon();
        // The overflow icon may be absent. When it is present, SRC_IN keeps its shape and replaces
        // its pixels with the colour.
        if (overflow != null) {
            overflow.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
