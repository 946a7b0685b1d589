/*
 * Installs the layout's toolbar as the activity's support action bar and can give it a tinted
 * home-as-up button. With no view with id toolbar, the method does nothing. With isEnabled false,
 * the toolbar is installed but no up button is configured.
 */
package com.albelix.utils;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.albelix.myfitapplib.R;
import com.albelix.views.MFToolbar;

public class ActionBarUtils {

    public static void setActionBar(AppCompatActivity activity, Boolean isEnabled){
        // The cast assumes the view with id toolbar is an MFToolbar.
        MFToolbar mToolbar = (MFToolbar) activity.findViewById(R.id.toolbar);
        if (mToolbar != null){
            activity.setSupportActionBar(mToolbar);
            ActionBar actionBar = activity.getSupportActionBar();

            if (isEnabled) {

                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);

                // A BaseActivity with isAModalView true shows a close (X) icon. Any other
                // activity, including one that is not a BaseActivity, shows a back arrow.
                int navIcon =
                        (activity instanceof BaseActivity) && ((BaseActivity) activity).isAModalView
                                ? R.drawable.ic_close_white_24dp
                                : R.drawable.ic_arrow_back_white_24dp;

                Drawable closeDraw =
                        ResourcesCompat.getDrawable(
                                activity.getResources(),
                                navIcon,
                                null);
                // SRC_IN keeps the icon's shape and paints it in the theme contrast color.
                closeDraw.setColorFilter(
                        new PorterDuffColorFilter(
                                MFStyle.getInstance().getThemeContrastColor(),
                                PorterDuff.Mode.SRC_IN));
                actionBar.setHomeAsUpIndicator(closeDraw);
                // The toolbar's own items get the same contrast color, so they match the up icon.
                mToolbar.setItemColor(MFStyle.getInstance().getThemeContrastColor());
            }
        }

    }
}
