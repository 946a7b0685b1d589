package com.albelix.gsActivity.extend;

import android.content.Intent;

import com.albelix.gsActivity.GSLoginActivity;
import com.albelix.gsClass.GSBaseActivity;
import com.albelix.gsClass.modal.GSScheduleItem;

/**
 * Base of the GS slot pickers: the activity whose slots are picked, and the login they open when
 * the booking system asks for one (after it, userDidAuthorised reloads).
 */
public class SlotPickerBase extends GSBaseActivity {

    protected GSScheduleItem activity;

    /** Called after a login from this screen succeeded. */
    protected void userDidAuthorised() {
    }

    public void openLoginActivity() {
        GSLoginActivity.call(this, getModule(), activity != null ? activity.getSite() : null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GSLoginActivity.GS_LOGIN_REQUEST_FLAG
                && resultCode == GSLoginActivity.GS_ACTIVITY_LOGIN_RESULT_SUCCESS) {
            userDidAuthorised();
        }
    }
}
