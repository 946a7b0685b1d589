/*
 * Shared fragment base. It lazily creates a progress wheel and moves it between containers, lazily
 * reads its Module from the fragment arguments, and restyles the action bar title, swipe-refresh
 * colors and menu icons. The wheel and module are cached in fields. The wheel is dropped when
 * hidden, so the next show builds a fresh one. setTitle relies on the hosting activity being a
 * TabActivity.
 */
package com.albelix.gsActivity.extend;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.albelix.gsActivity.TabActivity;
import com.albelix.gsActivity.views.MFProgressWheel;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.utils.MFStyle;

import org.parceler.Parcels;

public class BaseFragment extends Fragment
{

    /**
     * Null until getProgress creates it; hideProgressWheel resets it to null.
     */
    private MFProgressWheel progress;
    private Module module;

    protected void showProgressWheel(ViewGroup container)
    {
        // An Android view can have only one parent, so the wheel is detached from any earlier
        // container before addView. Otherwise addView would throw IllegalStateException.
        ViewGroup vg = (ViewGroup) getProgress().getParent();
        if (vg != null)
        {
            vg.removeView(this.getProgress());
        }

        FrameLayout layout = (FrameLayout) getActivity().findViewById(android.R.id.content);
        container.addView(getProgress());
    }

    protected void hideProgressWheel(boolean hasError)
    {
        // If the wheel was never shown it has no parent, so nothing is removed and the cached
        // wheel is kept.
        ViewGroup vg = (ViewGroup) getProgress().getParent();
        if (vg != null)
        {
            vg.removeView(this.getProgress());
            progress = null;
        }
    }

    public MFProgressWheel getProgress()
    {
        if (progress == null)
        {
            progress = new MFProgressWheel(getActivity());
        }
        return progress;
    }

    protected void showErrorToast(int messageID, int duration){
    }

    public Module getModule() {

        if (module == null)
        {
            // The fragment must have been created with arguments. Otherwise getArguments() returns
            // null and this line throws.
            module = Parcels.unwrap(getArguments().getParcelable("Module_PARCEL_KEY"));
        }
        return module;
    }

    public void setTitle(String title){
        // The cast fails unless the host is a TabActivity. A transparent icon is set so that only
        // the title shows.
        ActionBar actionBar = ((TabActivity) getActivity()).getSupportActionBar();
        actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(getContext(),android.R.color.transparent)));
        actionBar.setTitle(title);
    }

    public void updateRefreshColor(SwipeRefreshLayout swipeRefreshLayout){
        swipeRefreshLayout.setColorSchemeResources(
                R.color.android_violet_dark,
                R.color.android_red,
                R.color.android_green_dark);
    }

    public void updateMenuColor(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            // A failure on one item is caught, so the remaining icons are still tinted.
            try {
                Drawable drawable = menu.getItem(i).getIcon();
                // Wrapping with DrawableCompat lets setTint work on older API levels as well.
                drawable = DrawableCompat.wrap(drawable);
                int contrastColor = MFStyle.getInstance().getThemeContrastColor();
                DrawableCompat.setTint(drawable, contrastColor);
                menu.getItem(i).setIcon(drawable);

            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Tinting runs each time the options menu is created, before the base implementation.
        updateMenuColor(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
