package com.albelix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.albelix.esWeb.ESWebViewActivity;
import com.albelix.eventTypeList.EventTypeListActivity;
import com.albelix.mfClass.MFActivityScheduleList;
import com.albelix.gsActivity.TabActivity;
import com.albelix.gsClass.GSActivityScheduleList;
import com.albelix.courses.CoursesListActivity;
import com.albelix.blClass.BLActivityScheduleList;
import com.albelix.blClass.BLMyBookingsViewActivity;
import com.albelix.checkin.MyTicketsListActivity;
import com.albelix.home.LocationFinderModule;
import com.albelix.home.MainActivity;
import com.albelix.info.InfoListViewActivity;
import com.albelix.legend.LegendActivityListActivity;
import com.albelix.legend.LegendActivityScheduleList;
import com.albelix.legend.LegendFavouritesListActivity;
import com.albelix.legend.LegendMembershipActivity;
import com.albelix.legend.MyBookingsListViewActivity;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.PDFViewerActivity;
import com.albelix.myfitapplib.SSOActivityWebView;
import com.albelix.customerClever.CustomerCleverWebViewActivity;
import com.albelix.news.NewsListViewActivity;
import com.albelix.module.EventTypeModule;
import com.albelix.module.Module;
import com.albelix.module.NativeAppModule;
import com.albelix.module.WebModule;
import com.albelix.splash.DeepLinkInfo;
import com.albelix.splash.ModuleLoaderActivity;

import java.util.ArrayList;
import java.util.Locale;

import org.parceler.Parcels;

/**
 * Opens a module: the screen each module type has, with the module and the source info as extras.
 */
public class MFRouter {

    /** What the host of an app link asks for, e.g. scheme://conversations/<moduleId>. */
    public enum MFRouterAction {
        Conversations;

        /** The action the host names (any case), or null for a host that is no action. */
        public static MFRouterAction fromString(String host) {
            // A null host matches no action, since equalsIgnoreCase(null) is false, and so gives
            // null.
            for (MFRouterAction action : values()) {
                if (action.name().equalsIgnoreCase(host)) {
                    return action;
                }
            }
            return null;
        }
    }

    /** The screen that shows modules of this type, or null while there is none. */
    private static Class<? extends Activity> getScreen(Module module) {
        // A module with a null type makes this switch throw NullPointerException.
        switch (module.getType()) {
            case WEB_VIEW:
                // The PDF check comes first, so a PDF URL opens in the viewer even when the module
                // has an SSO template.
                return isPdf(module) ? PDFViewerActivity.class
                        : isSSO(module) ? SSOActivityWebView.class : ActivityWebView.class;
            case ESWEB:
                return ESWebViewActivity.class;
            case NEWS_LIST:
                return NewsListViewActivity.class;
            case INFO_LIST:
                return InfoListViewActivity.class;
            case COURSE_LIST:
                return CoursesListActivity.class;
            case BL_CLASS:
                return BLActivityScheduleList.class;
            case BL_MY_BOOKINGS:
                return BLMyBookingsViewActivity.class;
            case GS_LIST:
                return GSActivityScheduleList.class;
            case GS_ACTIVITY:
                return TabActivity.class;
            case LEGEND_CLASS:
                return LegendActivityScheduleList.class;
            case LEGEND_ACTIVITY:
                return LegendActivityListActivity.class;
            case LEGEND_MY_BOOKINGS:
                return MyBookingsListViewActivity.class;
            case LEGEND_FAVOURITE:
                return LegendFavouritesListActivity.class;
            case LEGEND_MEMBERSHIP:
                return LegendMembershipActivity.class;
            case CHECK_IN:
                return MyTicketsListActivity.class;
            case MF_CLASS:
                return MFActivityScheduleList.class;
            case EVENT_TYPE:
                return EventTypeListActivity.class;
            case CUSTOMER_CLEVER:
                return CustomerCleverWebViewActivity.class;
            // Any other type, including NATIVE_APP if it reaches here, has no screen, and nothing
            // opens.
            default:
                return null;
        }
    }

    /** Whether the web module's URL names a PDF file (its path ends in .pdf): PDFViewerActivity shows those. */
    private static boolean isPdf(Module module) {
        String url = module instanceof WebModule ? ((WebModule) module).getWebViewUrl() : null;
        // getPath leaves out the query and fragment, so "guide.pdf?v=2" still counts as a PDF.
        String path = url != null ? Uri.parse(url).getPath() : null;
        // Locale.ROOT makes the lower-casing the same on every device locale, so ".PDF" also
        // matches.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".pdf");
    }

    /** Whether the web module has an SSO template: SSOActivityWebView signs its page in. */
    private static boolean isSSO(Module module) {
        return module instanceof WebModule && ((WebModule) module).getSSOTemplate() != null;
    }

    /**
     * The intents that open the module, in start order: the home screen first when withHome is
     * set, then the module's screen (or the other app for NATIVE_APP). A module whose type has no
     * screen adds nothing.
     */
    public static ArrayList<Intent> getActivities(Context context, Module module, DeepLinkInfo deepLinkInfo,
                                                  SourceInfo sourceInfo, boolean withHome) {
        ArrayList<Intent> intents = new ArrayList<>();
        // The home screen is started first, so going back from the module lands on it.
        if (withHome) {
            intents.add(new Intent(context, MainActivity.class));
        }
        Intent intent = null;
        // A native app module never reaches getScreen and gets none of the extras below.
        if (module instanceof NativeAppModule) {
            intent = getNativeAppIntent(context, (NativeAppModule) module);
        } else {
            Class<? extends Activity> screen = getScreen(module);
            if (screen != null) {
                intent = new Intent(context, screen);
                intent.putExtra(Module.PARCEL_KEY, Parcels.wrap(getParcelClass(module), module));
                intent.putExtra(SourceInfo.PARCEL_KEY, Parcels.wrap(SourceInfo.class, sourceInfo));
                if (deepLinkInfo != null) {
                    // Only the link's URL is passed on, not the whole DeepLinkInfo.
                    intent.putExtra(ModuleLoaderActivity.DEEP_LINK_PARCEL_KEY, deepLinkInfo.getDeepLinkUrl());
                }
            }
        }
        // When the module has no intent, the list may hold only the home screen, or be empty.
        if (intent != null) {
            intents.add(intent);
        }
        return intents;
    }

    /** Opens the module's screen from a screen of the app; does nothing for a type with none. */
    public static void open(Context context, Module module, SourceInfo sourceInfo) {
        ArrayList<Intent> intents = getActivities(context, module, null, sourceInfo, false);
        // When context is not an Activity, Android requires FLAG_ACTIVITY_NEW_TASK on the first
        // intent, and none is set here.
        if (!intents.isEmpty()) {
            context.startActivities(intents.toArray(new Intent[intents.size()]));
        }
    }

    /** The module id that the last path segment of a link names, or null when it names none. */
    public static String getModuleIdFromPathComponent(Uri uri) {
        String segment = uri.getLastPathSegment();
        // The whole segment must be digits: "123" gives "123", while "12a" and "-5" give null.
        return segment != null && segment.matches("\\d+") ? segment : null;
    }

    /** The class a module is parcelled as: its own, or Module for classes without a wrapper. */
    private static Class<? extends Module> getParcelClass(Module module) {
        // These classes are wrapped as Module, so only what Module's wrapper writes reaches the
        // screen.
        if (module instanceof EventTypeModule || module instanceof LocationFinderModule) {
            return Module.class;
        }
        return module.getClass();
    }

    /** The other app when it is installed, else its store page; null when the module names neither. */
    private static Intent getNativeAppIntent(Context context, NativeAppModule module) {
        if (module.getAndroidPackageName() != null) {
            // This is null when the app is not installed or has no launcher screen.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(module.getAndroidPackageName());
            if (launch != null) {
                return launch;
            }
        }
        if (module.getPlayStoreUrl() != null) {
            // The store URL is opened as given, with ACTION_VIEW.
            return new Intent(Intent.ACTION_VIEW, Uri.parse(module.getPlayStoreUrl()));
        }
        return null;
    }
}
