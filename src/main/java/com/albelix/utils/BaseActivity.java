/*
 * Base of the app's screens. It reads the module and SourceInfo from the intent's extras, each
 * once, and hands them on to the next screen and to the event loggers. It also turns a
 * DEEP_LINK_PARCEL_KEY extra into deepLinkInfo. It owns a lazily created progress wheel, themed
 * colours for menu icons and refresh spinners, and a destroyed flag. Request callbacks test that
 * flag through isActivityDestroyed before touching views.
 */
package com.albelix.utils;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.albelix.config.Config;
import com.albelix.extend.BaseActionBarActivity;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.splash.ModuleLoaderActivity;

import org.parceler.Parcels;

/**
 * Base of the app's screens: the module and source info from the intent, the progress wheel,
 * the event logger and the theme colours of menus.
 */
public abstract class BaseActivity extends BaseActionBarActivity {

    /**
     * Plain flag with no logic in this class; subclasses and callers read and set it.
     */
    public boolean isAModalView = false;
    /** Whether a list whose only content is one item opens that item at once (the info list). */
    public boolean redirectForSingleItem = true;
    /**
     * Filled from the intent on first use, or set to a NATURAL source; getSourceInfo never returns
     * null.
     */
    protected SourceInfo sourceInfo;
    private ProgressBar progressWheel;
    /**
     * Set in onDestroy and never cleared.
     */
    private boolean destroyed = false;
    /** The deep link this screen was opened with (its DEEP_LINK_PARCEL_KEY extra), or null. */
    protected DeepLinkInfo deepLinkInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra is read again here in the base class, so every screen opened with a link has
        // deepLinkInfo, not only ModuleLoaderActivity.
        String link = getIntent() != null ? getIntent().getStringExtra(ModuleLoaderActivity.DEEP_LINK_PARCEL_KEY) : null;
        if (link != null) {
            deepLinkInfo = new DeepLinkInfo(link);
        }
    }

    public Module getModule() {
        // Unwrapped from the Module.PARCEL_KEY extra on the first call only; later calls return
        // the cached module, or null when the intent has none.
        if (module == null && getIntent() != null && getIntent().hasExtra(Module.PARCEL_KEY)) {
            module = Parcels.unwrap(getIntent().getParcelableExtra(Module.PARCEL_KEY));
        }
        return module;
    }

    public SourceInfo getSourceInfo() {
        if (sourceInfo == null && getIntent() != null && getIntent().hasExtra(SourceInfo.PARCEL_KEY)) {
            sourceInfo = Parcels.unwrap(getIntent().getParcelableExtra(SourceInfo.PARCEL_KEY));
        }
        if (sourceInfo == null) {
            // Screens opened without source info count as a NATURAL source, with no further
            // detail.
            sourceInfo = new SourceInfo(EventSourceType.NATURAL.getValue(), null);
        }
        return sourceInfo;
    }

    /** Hands this screen's module and source info on to the screen the intent opens. */
    public void updateCommonExtras(Intent intent) {
        if (getIntent() != null && getIntent().hasExtra(Module.PARCEL_KEY)) {
            // The parcel is copied as it is, without unwrapping, so the next screen's getModule
            // unwraps it itself.
            intent.putExtra(Module.PARCEL_KEY, (android.os.Parcelable) getIntent().getParcelableExtra(Module.PARCEL_KEY));
        }
        // Always written, so the next screen gets at least the NATURAL default.
        intent.putExtra(SourceInfo.PARCEL_KEY, Parcels.wrap(SourceInfo.class, getSourceInfo()));
    }

    public KinesisEventLog getEventLogger() {
        // A new logger on every call, filled with this screen's module and source.
        KinesisEventLog eventLog = new KinesisEventLog();
        eventLog.setModule(getModule());
        eventLog.setSourceInfo(getSourceInfo());
        return eventLog;
    }

    public void setLogEventType(ServerLogRequest.EventType eventType) {
        // Reads getSourceInfo and getModule from the intent, so it works as soon as the intent is
        // set.
        LogManager.logEvent(getSourceInfo(), eventType, getModule());
    }

    /** True when this screen's module belongs to the club the app is set to. */
    public boolean isSubscribedClub() {
        Module module = getModule();
        // Also true when there is no module or the module has no club id.
        return module == null || module.clubId == null
                || module.clubId == Config.getInstance().getDefaultClubId();
    }

    public void showProgressWheel() {
        // The wheel is created once per screen and added centred over the content frame.
        if (progressWheel == null) {
            progressWheel = new ProgressBar(this);
            progressWheel.getIndeterminateDrawable().setColorFilter(
                    MFStyle.getInstance().getThemeColor(), PorterDuff.Mode.SRC_IN);
            ((ViewGroup) findViewById(android.R.id.content)).addView(progressWheel,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        // Brought to front each time, so views added after the wheel do not cover it.
        progressWheel.bringToFront();
        // Alpha is reset because an animated hide leaves the wheel at alpha 0.
        progressWheel.setAlpha(1f);
        progressWheel.setVisibility(ProgressBar.VISIBLE);
    }

    public void hideProgressWheel(boolean animated) {
        // Does nothing if the wheel was never shown.
        if (progressWheel == null) {
            return;
        }
        if (animated) {
            // Fades out and only then sets GONE; a showProgressWheel call during the fade resets
            // alpha and visibility.
            progressWheel.animate().alpha(0f).withEndAction(new Runnable() {
                @Override
                public void run() {
                    progressWheel.setVisibility(ProgressBar.GONE);
                }
            });
        } else {
            progressWheel.setVisibility(ProgressBar.GONE);
        }
    }

    public void updateMenuColor(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() stops the tint from reaching other users of the same drawable resource.
                icon.mutate().setColorFilter(MFStyle.getInstance().getThemeContrastColor(), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void updateRefreshColor(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(MFStyle.getInstance().getThemeColor());
    }

    public void showDialog(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public boolean isActivityDestroyed() {
        // isFinishing covers screens that have called finish but not yet been destroyed.
        return destroyed || isFinishing();
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so callbacks that run during teardown already see the screen
        // as gone.
        destroyed = true;
        super.onDestroy();
    }
}
