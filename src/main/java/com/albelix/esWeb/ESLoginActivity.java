/*
 * Signs a user in to an external service from a username and password form, then links that
 * account to the app's own user records through a chain of network calls. A valid submit sends the
 * MD5 of the password to the module's auth URL. On success it runs slLogin, whose success runs
 * syncUser, then logSyncUser, and the logSyncUser step and several failure points end in
 * closeActivity. Each login outcome is also recorded through KinesisEventLog. Callers start the
 * screen with call(); the register and reset-password buttons each fetch a URL and open it in
 * ActivityWebView.
 */
package com.albelix.esWeb;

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

import com.albelix.accounts.SLLoginUserApi;
import com.albelix.aws.SLApiClient;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.LogGsLoginApi;
import com.albelix.modal.AppUser;
import com.albelix.module.ESWebModule;
import com.albelix.module.Module;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

import java.net.HttpURLConnection;

/**
 * Holds the ES user between the login response and the follow-up calls, so those calls must not
 * start before the login listener has stored it.
 */
public class ESLoginActivity extends BaseActivity {

    /**
     * Request code that call() passes to startActivityForResult; the caller's onActivityResult
     * sees it together with the result code set in closeActivity.
     */
    public final static int ES_LOGIN_REQUEST_FLAG = 112;

    /**
     * Set only by the login success listener; slLogin, syncUser and logSyncUser all read it, and
     * slLogin writes the linked app user id back into it before saving.
     */
    private AppUser appUser;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.es_activity_login);

        // The action bar must be set up before getActiveActionBar is used for the title below.
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getString(R.string.es_login));

        Button loginBtn = (Button) findViewById(R.id.gs_login_btn_login);

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                didSubmitLogin();
            }
        });

        // Pressing the keyboard's Done key on the password field submits the same way as the login
        // button.
        getPasswordView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    didSubmitLogin();
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the submit.
                return false;
            }
        });

        Button registerBtn = (Button) findViewById(R.id.register_btn);

        registerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getRegisterDeepLink();
            }
        });

        Button resetPasswordBtn = (Button) findViewById(R.id.reset_password_btn);

        resetPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getResetPasswordDeepLink();
            }
        });

        // Deep-link params are a JSON string whose "u" key pre-fills the username, for example
        // {"u":"user1"} puts user1 in the field; a missing key or bad JSON lands in the catch and
        // leaves the field empty.
        if (deepLinkInfo != null && deepLinkInfo.getParams() != null && deepLinkInfo.getParams().length() > 0) {
            try {
                JSONObject params = new JSONObject(deepLinkInfo.getParams());
                String userName = params.getString("u");
                if (userName != null) {
                    setUserName(userName);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Narrows the base module to ESWebModule, which the auth URL and provider id calls need;
     * call() wraps the module as that class.
     */
    @Override
    public ESWebModule getModule() {
        return (ESWebModule) super.getModule();
    }

    /**
     * Validates in order and stops at the first failure, so with both fields empty only the
     * username error shows and the keyboard opens on that field.
     */
    private void didSubmitLogin() {
        EditText usernameView = getUserNameView();
        String username = usernameView.getText().toString();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (username == null || username.length() == 0) {
            usernameView.setError(getString(R.string.es_activity_login_username_mandatory_error));
            usernameView.requestFocus();
            imm.showSoftInput(usernameView, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        EditText passwordView = getPasswordView();
        String password = passwordView.getText().toString();

        if (password == null || password.length() == 0) {
            passwordView.setError(getString(R.string.es_activity_login_password_mandatory_error));
            passwordView.requestFocus();
            imm.showSoftInput(passwordView, InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // The keyboard is hidden for both fields' windows before the request fires, so it does not
        // cover the progress wheel.
        imm.hideSoftInputFromWindow(usernameView.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);
        postSubmit(username, password);
        // The wheel is hidden by the login error listener and by later failure paths; the success
        // path leaves it up while the follow-up calls run.
        showProgressWheel();

    }

    /**
     * Used only for deep-link pre-fill; it looks up the same username field as getUserNameView.
     */
    private void setUserName(String usernamne) {
        EditText usernameView = null;
        try {
            usernameView = (EditText) findViewById(R.id.gs_login_username);
        } catch (Exception e) {
        }

        usernameView.setText(usernamne);
    }

    /**
     * Looks the view up again on each call instead of caching it, so it always reflects the
     * current layout.
     */
    private EditText getUserNameView() {
        EditText usernameView = null;
        try {
            usernameView = (EditText) findViewById(R.id.gs_login_username);
        } catch (Exception e) {
        }

        return usernameView;
    }

    private EditText getPasswordView() {
        EditText passwordView = null;
        try {
            passwordView = (EditText) findViewById(R.id.gs_login_password);
        } catch (Exception e) {

        }

        return passwordView;
    }

    /**
     * Kept because the error response carries no AppUser, so the error log takes the typed
     * username from here.
     */
    private String usernameText;

    /**
     * Only the MD5 hash of the password goes into the request, together with the module's provider
     * id; the listener field below receives the result.
     */
    private void postSubmit(String username, String password) {
        usernameText = username;
        ESLoginRequest loginRequest = new ESLoginRequest(getModule().getAuthUrl(), this.loginRequest);
        loginRequest.setUsername(username);
        loginRequest.setPassword(Utils.md5(password));
        loginRequest.debug = true;
        loginRequest.providerId = getModule().getProviderIdAsString();
        loginRequest.fire();
    }

    /**
     * Field initialised when the activity object is built, so it already exists when postSubmit
     * passes it to the request.
     */
    MFRpcRequest.Listener loginRequest = new MFRpcRequest.Listener<AppUser>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, AppUser response) {
            // The user must be stored before slLogin, which returns without doing anything while
            // appUser is null.
            appUser = response;
            slLogin();

            KinesisEventLog eventLogger = getEventLogger();
            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.ES_LOGIN_SUCCESS.getValue());
            eventLogger.setModule(getModule());
            eventLogger.addHeaderParam("externalIdentityProvider", getModule().getProviderIdAsString());
            eventLogger.addHeaderParam("externalIdentityId", response.getMemberId());
            eventLogger.addHeaderParam("username", response.getUserName());
            // sourceId is set to null explicitly on each event this class logs.
            eventLogger.addHeaderParam("sourceId", null);

            eventLogger.addApiParam("success", true);
            eventLogger.addApiParam("httpStatus", HttpURLConnection.HTTP_OK);
            eventLogger.addApiParam("body", null);
            eventLogger.addApiParam("params", null);
            eventLogger.addApiParam("url", getModule().getAuthUrl());

            // Duration is the request's own measured execution time, so the log reflects the
            // network call and not the UI work.
            eventLogger.addApiParam("duration", request.getExecutionTime());

            // Each event is saved first and then submitted.
            eventLogger.save();
            eventLogger.submit();
        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            hideProgressWheel(true);
            ESLoginRequest requestObject = (ESLoginRequest) request;
            LoginErrorDialog.newInstance(error.getTitle(), error.getDescription()).show(getFragmentManager(), "loginError");

            KinesisEventLog eventLogger = getEventLogger();
            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.ES_LOGIN_ERROR.getValue());
            eventLogger.setModule(getModule());
            eventLogger.addHeaderParam("externalIdentityProvider", getModule().getProviderIdAsString());
            eventLogger.addHeaderParam("sourceId", null);

            eventLogger.addApiParam("url", getModule().getAuthUrl());
            eventLogger.addHeaderParam("username", usernameText);

            eventLogger.addApiParam("duration", request.getExecutionTime());

            eventLogger.setApiError(error);
            eventLogger.addApiParam("body", null);
            eventLogger.addApiParam("params", null);

            eventLogger.save();
            eventLogger.submit();
        }
    };

    /**
     * Links the ES identity to an app user. The body carries id (the current account's app user
     * member id, if there is one), externalIdentity {id, providerId, type 1} and profile
     * {username}. Both callbacks switch to the UI thread before touching views or the activity.
     */
    protected void slLogin() {
        if (appUser != null) {
            SLLoginUserApi api = new SLLoginUserApi(new SLApiClient.ResultListener() {
                @Override
                public void onSuccessResponse(SLApiClient client, final Object response) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The response must be an AppUser; its member id becomes the
                                // stored user's app user id, which is saved before syncUser runs.
                                // Any exception here hides the wheel and closes the screen.
                                AppUser appUser = (AppUser) response;
                                ESLoginActivity.this.appUser.setMfUserId(appUser.getMemberId());
                                ESLoginActivity.this.appUser.save();

                                if (appUser != null) {
                                    syncUser();
                                }
                            } catch (Exception e) {
                                hideProgressWheel(true);
                                closeActivity();
                            }

                            // Runs after the try whether linking succeeded or not, and the success
                            // event is logged either way.
                            SLLoginUserApi.afterLogin();

                            KinesisEventLog eventLogger = getEventLogger();
                            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_SUCCESS.getValue());
                            eventLogger.addHeaderParam("sourceId", null);

                            eventLogger.save();
                            eventLogger.submit();
                        }
                    });
                }

                @Override
                public void onErrorResponse(SLApiClient client, final MFResponseError error) {
                    //hide progress
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Failure hides the wheel and tries to show a dialog; the two dialog
                            // exceptions are swallowed so the failure event is still logged and
                            // the screen stays open.
                            hideProgressWheel(true);
                            try {
                                showDialog(error.getTitle(), error.getDescription());
                            } catch (IllegalArgumentException e) {

                            } catch (IllegalStateException e) {

                            }

                            KinesisEventLog eventLogger = getEventLogger();
                            eventLogger.setApiError(error);
                            eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_FAILED.getValue());
                            eventLogger.addHeaderParam("sourceId", null);

                            eventLogger.save();
                            eventLogger.submit();
                        }
                    });

                }
            });

            // This local is the app user of the current account and shadows the field; the ES user
            // is reached below through this.appUser.
            AppUser appUser = AppUser.getMFUserForCurrentAccount();
            if (appUser != null) {
                api.addBodyParam("id", appUser.getMemberId());
            }
            try {
                JSONObject externalIdentity = new JSONObject();
                externalIdentity.put("id", this.appUser.getMemberId());
                Module module = getModule();

                // providerId is added only when the module has a provider id string, but the value
                // written comes from the ES user.
                if (module != null && module.getProviderIdAsString() != null) {
                    externalIdentity.put("providerId", this.appUser.getProviderId());
                }
                //GS provider type is only IDENTITY_PROVIDER=1
                externalIdentity.put("type", 1);
                // The JSONException catches below skip only the affected body part, and the
                // request still fires without it.
                api.addBodyParam("externalIdentity", externalIdentity);
            } catch (JSONException e1) {

            }
            try {
                JSONObject profile = new JSONObject();
                profile.put("username", this.appUser.getUserName());
                api.addBodyParam("profile", profile);
            } catch (JSONException e1) {

            }

            api.fire();
        }
    }


    /**
     * Error dialog whose title and message travel in the arguments bundle, so the fragment can be
     * rebuilt from them. Its OK button casts the host to ESLoginActivity and calls
     * doPositiveClick.
     */
    public static class LoginErrorDialog extends DialogFragment {

        public static LoginErrorDialog newInstance(String title, String message) {
            LoginErrorDialog frag = new LoginErrorDialog();
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");


            return new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((ESLoginActivity) getActivity()).doPositiveClick();
                                }
                            }
                    )
                    .create();
        }
    }

    /**
     * After an error is dismissed, the keyboard is offered again on the username field.
     */
    public void doPositiveClick() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getUserNameView(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Wraps the module as ESWebModule under "Module_PARCEL_KEY", the same key the web-view intents
     * below use. The result returns to the caller with request code 112.
     */
    public static void call(Activity caller, Module esWebModule) {
        Intent intent = new Intent(caller, ESLoginActivity.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(ESWebModule.class, esWebModule));
        caller.startActivityForResult(intent, ESLoginActivity.ES_LOGIN_REQUEST_FLAG);
    }

    /**
     * Shows the wheel and asks for a registration URL for this module id; registerListner hides
     * the wheel on either outcome.
     */
    public void getRegisterDeepLink() {
        showProgressWheel();
        ESRegisterUrlRequest esRegisterUrlRequest = new ESRegisterUrlRequest(registerListner);
        esRegisterUrlRequest.addParam("moduleId", getModule().getId());
        esRegisterUrlRequest.debug = true;
        esRegisterUrlRequest.fire();
    }

    MFRpcRequest.Listener registerListner = new MFRpcRequest.Listener<ESRegisterUrlRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, ESRegisterUrlRequest response) {
            ESLoginActivity.this.hideProgressWheel(true);
            // A missing module or URL only hides the wheel, and no page opens.
            if (getModule() != null && response.getRegisterUrl() != null) {
                // The URL is wrapped in a new WebModule named from a string resource, so
                // ActivityWebView shows it like any other web module.
                Intent intent = new Intent(ESLoginActivity.this, ActivityWebView.class);
                WebModule webModule = new WebModule();
                webModule.setName(getString(R.string.es_register));
                webModule.setWebViewUrl(response.getRegisterUrl());
                intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(WebModule.class, webModule));
                ESLoginActivity.this.startActivity(intent);
            }

        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            ESLoginActivity.this.hideProgressWheel(true);

            LoginErrorDialog.newInstance(error.getTitle(), error.getDescription()).show(getFragmentManager(), "registerError");

        }
    };

    /**
     * Same flow as registration, but the request fetches a reset-password URL and resetPWListner
     * handles the result.
     */
    public void getResetPasswordDeepLink() {
        showProgressWheel();
        ESResetPasswordUrlRequest esResetPasswordUrlRequest = new ESResetPasswordUrlRequest(resetPWListner);
        esResetPasswordUrlRequest.addParam("moduleId", getModule().getId());
        esResetPasswordUrlRequest.debug = true;
        esResetPasswordUrlRequest.fire();
    }

    MFRpcRequest.Listener resetPWListner = new MFRpcRequest.Listener<ESResetPasswordUrlRequest>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, ESResetPasswordUrlRequest response) {
            ESLoginActivity.this.hideProgressWheel(true);
            // As with registration, a null module or URL leaves the user on this screen.
            if (getModule() != null && response.getResetPWUrl() != null) {
                Intent intent = new Intent(ESLoginActivity.this, ActivityWebView.class);
                WebModule webModule = new WebModule();
                webModule.setName(getString(R.string.es_reset_password));
                webModule.setWebViewUrl(response.getResetPWUrl());
                intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(WebModule.class, webModule));
                ESLoginActivity.this.startActivity(intent);
            }

        }

        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            ESLoginActivity.this.hideProgressWheel(true);

            // The dialog tag differs per flow: loginError, registerError, resetPWError.
            LoginErrorDialog.newInstance(error.getTitle(), error.getDescription()).show(getFragmentManager(), "resetPWError");

        }
    };

    /**
     * Registers the ES account using its member id, provider id and username. Success continues to
     * logSyncUser, while failure closes the screen at once and skips that log call.
     */
    private void syncUser() {
        GSAddUserAccountApi api = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest mfRpcRequest, Object o) {
                logSyncUser();
            }

            @Override
            public void onErrorResponse(MFRpcRequest mfRpcRequest, MFResponseError mfResponseError) {
                closeActivity();
            }
        });
        api.addParam("externalId", appUser.getMemberId());
        // providerId is added only when a module is present, so without one the request goes out
        // with the remaining params.
        if (getModule() != null) {
            api.addParam("providerId", getModule().getIdentityProviderId());
        }
        api.addParam("username", appUser.getUserName());
        // sourceType comes from getSourceInfo, which this class uses without a null check here and
        // in logSyncUser.
        api.addParam("sourceType", getSourceInfo().getSourceType());
        api.fire();
    }

    /**
     * Last call in the chain; success and failure both end in closeActivity, so a logging failure
     * does not block the user.
     */
    protected void logSyncUser() {
        LogGsLoginApi logGsLoginApi = new LogGsLoginApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest mfRpcRequest, Object o) {
                closeActivity();
            }

            @Override
            public void onErrorResponse(MFRpcRequest mfRpcRequest, MFResponseError mfResponseError) {
                closeActivity();
            }
        });
        logGsLoginApi.addParam("externalId", appUser.getMemberId());
        // Unlike syncUser, this reads getModule() without a null check.
        logGsLoginApi.addParam("providerId", getModule().getIdentityProviderId());
        logGsLoginApi.addParam("username", appUser.getUserName());
        logGsLoginApi.addParam("sourceType", getSourceInfo().getSourceType());
        logGsLoginApi.fire();
    }

    /**
     * Returns result code 4 with an empty intent to the caller that started this screen with
     * ES_LOGIN_REQUEST_FLAG, then finishes.
     */
    private void closeActivity() {
        Intent data = new Intent();
        setResult(4, data);
        finish();

    }

}
