package com.albelix.gsActivity.extend;

import android.os.Bundle;

/**
 * Base of the My bookings and Favourites tabs: the club the tabs were opened for (the
 * "ModelHomeScreen_PARCEL_KEY" argument), the page-shown call of the tab screen and the login the
 * page asks for.
 */
public abstract class ActivityBaseFragment extends GSBaseFragment {

    protected int clubId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            clubId = getArguments().getInt("ModelHomeScreen_PARCEL_KEY");
        }
    }

    /** Called by the tab screen when this page is shown. */
    public abstract void pageDidLoad();

    /** The member tapped the page's login button. */
    protected abstract void userDidClickOnLoginButton();

    /** Tells the member, in the page, to log in; pages that need no login show nothing. */
    public void showLoginFlashMessage() {
    }
}
