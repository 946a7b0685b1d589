package com.albelix.gsActivity.views;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinning wheel a GS fragment shows in a container while it loads.
 */
public class MFProgressWheel extends ProgressBar {

    public MFProgressWheel(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
