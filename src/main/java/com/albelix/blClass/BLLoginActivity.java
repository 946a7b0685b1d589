/*
 * Collects an e-mail and a password and fires BLLogin against the module's base URL. On success it
 * stores the returned user and links its member id to the app's user through GSAddUserAccountApi.
 * The progress wheel stays up across both requests. Only a failed login keeps the screen open,
 * with an error dialogue; the linking step closes it with result 5 whether it succeeds or fails.
 * Callers open it through call() and check for RESULT_LOGGED_IN in onActivityResult.
 */
package com.albelix.blClass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelix.blClass.api.BLLogin;
import com.albelix.config.Config;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.login.BaseLoginActivity;
import com.albelix.modal.AppUser;
import com.albelix.module.BLModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.SourceInfo;

import org.parceler.Parcels;

/**
 * Logs in to a BL module with e-mail and password (BLLogin), under the module's login title and
 * extra buttons (each opens its page). The user it answers with is stored
 * under the module's provider id, the user id is synced to the app's backend
 * (GSAddUserAccountApi, then LogGsLoginApi) and the screen closes with result 5.
 */
public class BLLoginActivity extends BLBaseActivity {

    /**
     * Both BL screens open the login with this code, while BLMyBookingsViewActivity reacts to the
     * result code alone.
     */
    public static final int REQUEST_CODE = 112;
    public static final int RESULT_LOGGED_IN = 5;

    private EditText usernameView;
    private EditText passwordView;

    /** Opens the login for the module (parcelled as a BLModule) for result, request code 112. */
    public static void call(Activity activity, Module module, SourceInfo sourceInfo) {
        Intent intent = new Intent(activity, BLLoginActivity.class);
        // The module is wrapped with the BLModule parceler under Module.PARCEL_KEY, together with
        // the source info that syncUser later sends as sourceType.
        intent.putExtra(Module.PARCEL_KEY, Parcels.wrap(BLModule.class, module));
        intent.putExtra(SourceInfo.PARCEL_KEY, Parcels.wrap(SourceInfo.class, sourceInfo));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the flag is already in place while the base class builds
        // the screen.
        isAModalView = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_login_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(R.string.bl_login);
        usernameView = (EditText) findViewById(R.id.bl_login_username);
        passwordView = (EditText) findViewById(R.id.bl_login_password);
        ((Button) findViewById(R.id.bl_login_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        addExtraButtons();
    }

    private void addExtraButtons() {
        if (getBlModule().getLoginViewTitle() != null) {
            ((TextView) findViewById(R.id.bl_login_title)).setText(getBlModule().getLoginViewTitle());
        }
        BaseLoginActivity.addButtons((LinearLayout) findViewById(R.id.bl_login_buttons), getBlModule().buttons);
    }

    private void submit() {
        String username = usernameView.getText().toString().trim();
        String password = passwordView.getText().toString();
        // An empty field is marked with its error and no request is made; the username is checked
        // first, so only one error shows at a time.
        if (username.isEmpty()) {
            usernameView.setError(getString(R.string.bl_login_username_mandatory_error));
            return;
        }
        if (password.isEmpty()) {
            passwordView.setError(getString(R.string.bl_login_password_mandatory_error));
            return;
        }
        showProgressWheel();
        BLLogin request = new BLLogin(getBlModule().getBaseUrl(), loginListener);
        request.setRequestMethod(MFRpcRequest.MFRPCMethod.POST);
        request.setUsername(username);
        request.setPassword(password);
        request.setProviderId(getModule().getIdentityProviderId());
        request.addHeader("apikey", getBlModule().getApiKey());
        request.fire();
    }

    private final MFRpcRequest.Listener loginListener = new MFRpcRequest.Listener<AppUser>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, AppUser user) {
            // Stored before the linking request, which reads the member id and the user name from
            // it.
            user.save();
            syncUser(user);
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            // Only a failed login leaves the screen open, with the wheel hidden and the server's
            // title and description shown.
            hideProgressWheel(true);
            showDialog(error.getTitle(), error.getDescription());
        }
    };

    /** Links the BL member to the app's user; the login stands whether or not this succeeds. */
    private void syncUser(AppUser user) {
        GSAddUserAccountApi request = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object reply) {
                logSyncUser();
                // Only a successful link logs the sync and records in the config that the BL user
                // id is synced; a failed one leaves that status as it was.
                Config.getInstance().updateSyncBLUserIdStatus(true);
                loggedIn();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                loggedIn();
            }
        });
        request.addParam("externalId", user.getMemberId());
        request.addParam("providerId", getModule().getIdentityProviderId());
        request.addParam("username", user.getUserName());
        request.addParam("sourceType", getSourceInfo().getSourceType());
        request.fire();
    }

    private void loggedIn() {
        hideProgressWheel(false);
        // Result 5 is what the opening screen waits for, to reload or to ask again for its pending
        // action.
        setResult(RESULT_LOGGED_IN);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
