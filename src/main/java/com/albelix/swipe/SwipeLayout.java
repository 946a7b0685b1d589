package com.albelix.swipe;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The swipe layout of com.albelix.swipe: the AndroidSwipeLayout library's, under this package's
 * name.
 */
public class SwipeLayout extends com.daimajia.swipe.SwipeLayout {

    /**
     * All three constructors forward unchanged, so inflating from XML, with or without a style,
     * works.
     */
    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
