/*
 * Collects a member's username and password, authenticates them against the check-in module's
 * server, and on success registers the account with a second service before returning a success
 * result to the caller. call starts this screen for a result with ES_LOGIN_REQUEST_FLAG. After
 * login succeeds, syncUser posts the member id, provider id and username. However that request
 * ends, the activity sets INTER_FIT_ACTIVITY_LOGIN_RESULT_SUCCESS and finishes, and a successful
 * sync also fires a login log request. A failed login shows an error dialog whose OK button brings
 * the keyboard back to the username field.
 */
package com.albelix.checkin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albelix.checkin.api.LoginApi;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.module.CheckInModule;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.EventSourceType;

import org.parceler.Parcels;

public class InterFitLoginActivity extends BaseActivity
{
    /**
     * Result code set by didCompleatedLogin; the caller receives it in onActivityResult together
     * with ES_LOGIN_REQUEST_FLAG.
     */
    public static final int INTER_FIT_ACTIVITY_LOGIN_RESULT_SUCCESS = 4;
    public static final int ES_LOGIN_REQUEST_FLAG = 112;
    private InterFitUser interFitUser;
    /**
     * Recorded by postSubmit after the login request fires; syncUser and logSyncUser send this
     * username.
     */
    String username;
    String password;


    /**
     * The module is wrapped as a CheckInModule parcel under Module_PARCEL_KEY, and this activity's
     * getModule casts its module to CheckInModule.
     */
    public static void call(Activity activity, Module module)
    {
        Intent intent = new Intent(activity, InterFitLoginActivity.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(CheckInModule.class, module));
        activity.startActivityForResult(intent, ES_LOGIN_REQUEST_FLAG);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.interfit_login_activity);
        ActionBarUtils.setActionBar(this,true);
        updateActionBar();
        getActiveActionBar().setTitle(getString(R.string.es_login));

        ((Button)findViewById(R.id.gs_login_btn_login)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view)
            {
                didSubmitLogin();
            }
        });
        getPasswordView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the event unconsumed, so the editor's default handling of
                // the action still runs after the submit.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    didSubmitLogin();
                }
                return false;
            }
        });
        ((Button)findViewById(R.id.register_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a module there is no registration URL, so the tap is ignored.
                if(InterFitLoginActivity.this.getModule()!=null)
                {
                    InterFitLoginActivity.this.didClickOnRegisterButton();
                }
            }
        });
    }
    /**
     * Opens the module's registration URL in the in-app web view, under a WebModule titled with
     * the register string; the login screen stays on the back stack.
     */
    public void didClickOnRegisterButton()
    {
        Intent webViewIntent = new Intent(this, ActivityWebView.class);
        WebModule webModule = new WebModule();
        webModule.setName(this.getString(R.string.es_register));
        webModule.setWebViewUrl(this.getModule().getRegUrl());
        webViewIntent.putExtra("Module_PARCEL_KEY", Parcels.wrap(WebModule.class, webModule));
        startActivity(webViewIntent);
    }
    public CheckInModule getModule()
    {
        return (CheckInModule)super.getModule();
    }

    /**
     * Checks the username first, then the password, so at most one field error is set per attempt;
     * the keyboard is hidden only when both fields are non-empty.
     */
    private void didSubmitLogin() {
        EditText usernameField = getUserNameView();
        String username = usernameField.getText().toString();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // An empty field gets an inline error, focus and the keyboard, and submission stops there.
        if ((username == null) || (username.length() == 0)) {
            usernameField.setError(getString(R.string.es_activity_login_username_mandatory_error));
            usernameField.requestFocus();
            imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        EditText passwordField = getPasswordView();
        String password = passwordField.getText().toString();
        if ((password == null) || (password.length() == 0)) {
            passwordField.setError(getString(R.string.es_activity_login_password_mandatory_error));
            passwordField.requestFocus();
            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
            return;
        }
        imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        postSubmit(username, password);

        // On success the wheel is not hidden; it disappears when the activity finishes after the
        // sync, or in the login error callback.
        showProgressWheel();
    }

    /**
     * A failed lookup or cast returns null instead of throwing.
     */
    private EditText getUserNameView() {
        EditText field = null;
        try {
            field = (EditText)findViewById(R.id.gs_login_username);
        } catch (Exception e) {
        }
        return field;
    }

    private EditText getPasswordView() {
        EditText field = null;
        try {
            field = (EditText)findViewById(R.id.gs_login_password);
        } catch (Exception e) {
        }
        return field;
    }

    /**
     * Success only stores the user and moves on to syncUser, which finishes the activity.
     */
    MFRpcRequest.Listener loginRequest = new MFRpcRequest.Listener<InterFitUser>() {

        public void onSuccessResponse(MFRpcRequest request,
                                      InterFitUser interFitUser) {
           InterFitLoginActivity.this.interFitUser = interFitUser;
            syncUser();
        }

        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(true);
            // The error is shown through a DialogFragment, so the fragment manager owns the
            // dialog's lifecycle.
            DialogFragment newFragment = LoginErrorDialog.newInstance(error.getTitle(),error.getDescription());
            newFragment.show(getFragmentManager(), "loginError");
        }
    };

    /**
     * Sends the member's credentials together with the module's own username and password; the
     * fields are recorded only when a request was fired.
     */
    private void postSubmit(String username, String password) {
        CheckInModule module = getModule();
        if (module != null) {
            LoginApi loginApi = new LoginApi(module.getBaseUrl(), loginRequest);
            loginApi.addParam("memberUser", username);
            loginApi.addParam("memberPassword", password);
            loginApi.addParam("user", module.getUsername());
            loginApi.addParam("password", module.getPassword());
            loginApi.addParam("servletAction", "authenticateAction");
            loginApi.debug = false;
            loginApi.fire();

            this.username = username;
            this.password = password;
        }

    }

    /**
     * Title and message travel in the arguments bundle, and onCreateDialog reads them back from
     * it.
     */
    public static class LoginErrorDialog extends DialogFragment {
        public static LoginErrorDialog newInstance(String title,String message)
        {
            LoginErrorDialog frag = new LoginErrorDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String description = getArguments().getString("message");

            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(description)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                // Casts the host activity, so this dialog works only when shown
                                // from InterFitLoginActivity.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                  ((InterFitLoginActivity)getActivity()).doPositiveClick();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * Asks for the soft keyboard on the username field after the error is acknowledged; it does
     * not move focus or clear any field.
     */
    public void doPositiveClick() {
        EditText usernameField = getUserNameView();
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(usernameField, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The empty Intent carries no data; the caller learns only the result code.
     */
    private void didCompleatedLogin() {
        setResult(INTER_FIT_ACTIVITY_LOGIN_RESULT_SUCCESS, new Intent());
        finish();

    }

    /**
     * Runs once login succeeds; both outcomes end in didCompleatedLogin, so a failed sync never
     * blocks the login.
     */
    private void syncUser()
    {
        GSAddUserAccountApi addUserAccountApi = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>()
        {
            public void onSuccessResponse(MFRpcRequest request,Object object)
            {
                logSyncUser();
                didCompleatedLogin();
            }

            public void onErrorResponse(MFRpcRequest request,MFResponseError error)
            {
                didCompleatedLogin();
            }
        });


        // externalId and providerId are left out, rather than sent empty, when the user or module
        // is missing.
        if(interFitUser!=null)
        {
            addUserAccountApi.addParam("externalId", interFitUser.getMemberId());
        }
        if(getModule()!=null)
        {
            addUserAccountApi.addParam("providerId",getModule().getIdentityProviderId());
        }
        addUserAccountApi.addParam("username",username);
        // sourceInfo is inherited from the base class; when it is null the source type defaults to
        // NATURAL.
        if(sourceInfo!=null)
        {
            addUserAccountApi.addParam("sourceType",sourceInfo.getSourceType());
        }else
        {
            addUserAccountApi.addParam("sourceType",EventSourceType.NATURAL.getValue());
        }
        addUserAccountApi.fire();
    }

    /**
     * Created with a null listener, so no response is handled here; it is fired just before
     * didCompleatedLogin finishes the activity.
     */
    protected void logSyncUser()
    {
        LogGsLoginApi logGsLoginApi = new LogGsLoginApi(null);
        if(interFitUser!=null)
        {
            logGsLoginApi.addParam("externalId", interFitUser.getMemberId());
        }
        logGsLoginApi.addParam("providerId",getModule().getIdentityProviderId());
        logGsLoginApi.addParam("username",username);
        if(sourceInfo!=null)
        {
            logGsLoginApi.addParam("sourceType",sourceInfo.getSourceType());
        }else
        {
            logGsLoginApi.addParam("sourceType",EventSourceType.NATURAL.getValue());
        }
        logGsLoginApi.fire();
    }
}
