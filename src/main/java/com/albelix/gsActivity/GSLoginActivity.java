/*
 * Runs a two-stage sign-in screen for a module and returns the signed-in user's access token to
 * the caller. Before login, loadPendingTask fetches the identity provider id when the module has
 * none, then fetches global info that sets the field hints and keyboard types. A submit sends the
 * credentials with GSLogin. On success the returned AppUser is completed and passed to
 * SLLoginUserApi, then GSAddUserAccountApi, and either outcome of that last call finishes the
 * activity. The fields providedId, globalInfo, userObj, username and password carry state between
 * these asynchronous callbacks, and each callback also writes an event log entry.
 */
package com.albelix.gsActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albelix.accounts.SLLoginUserApi;
import com.albelix.aws.SLApiClient;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.gsActivity.api.GSGlobalInfoApi;
import com.albelix.gsActivity.api.GSLogin;
import com.albelix.gsActivity.api.GSModuleTypeApi;
import com.albelix.gsActivity.entity.ActivitySite;
import com.albelix.gsActivity.entity.GSModuleTypeInfo;
import com.albelix.gsActivity.serializer.GlobalInfoSerializer;
import com.albelix.gsClass.GSBaseActivity;
import com.albelix.gsClass.api.GSAddUserAccountApi;
import com.albelix.gsClass.api.GSBaseRequest;
import com.albelix.gsClass.api.GSLogApi;
import com.albelix.gsClass.modal.GSApiCapabilities;
import com.albelix.gsClass.modal.GSLoginButton;
import com.albelix.gsClass.modal.GSLoginSettings;
import com.albelix.modal.AppUser;
import com.albelix.module.WebModule;
import com.albelix.myfitapplib.ActivityWebView;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.gs.GSGlobalInfo;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.EventSourceType;
import com.albelix.utils.GSErrorLog;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;

import de.appsonair.android.utils.YesCancelDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Callers must start this through startActivityForResult, as call does. On success the result code
 * is GS_ACTIVITY_LOGIN_RESULT_SUCCESS, not RESULT_OK, and the access token is in the extra named
 * by GS_TOKEN_RESULT.
 */
public class GSLoginActivity extends GSBaseActivity {

    public static final String GS_TOKEN_RESULT = "GS_TOKEN";
    public static final int GS_ACTIVITY_LOGIN_RESULT_SUCCESS = 4;
    public static final int GS_LOGIN_REQUEST_FLAG = 111;

    /**
     * The user built from the GSLogin response. slLogin, syncUserId and finishActivity all read
     * it, so it must be set before any of them runs.
     */
    private AppUser userObj;
    private ActivitySite site;
    /**
     * username and password are stored by postSubmit after the request is fired, and the GSLogin
     * success callback copies them into the AppUser. infoString holds the optional "msg" extra.
     */
    private String password, username, infoString;
    private boolean forceLogout = false;
    private GSGlobalInfo globalInfo;
    /**
     * Holds the identity provider id. It stays null until it is known; 0 means the lookup failed.
     * loadPendingTask treats 0 as known, so the flow can move on to global info.
     */
    private Integer providedId = null;

    public static void call(Activity caller, com.albelix.module.Module module,ActivitySite site) {
        Intent i = new Intent(caller, GSLoginActivity.class);
        // The module is wrapped with Parceler, while the site is put directly as a Parcelable.
        // onCreate reads the site back with getParcelable under the same key.
        i.putExtra("Module_PARCEL_KEY", Parcels.wrap(com.albelix.module.Module.class,module));
        i.putExtra("SITE_PARCEL_KEY", site);
        // The request code GS_LOGIN_REQUEST_FLAG (111) lets the caller match this result in
        // onActivityResult.
        caller.startActivityForResult(i, GS_LOGIN_REQUEST_FLAG);
    }

    /**
     * Four fixed slots for configured extra buttons. addExtraButtons fills them in order, so the
     * first configured button lands on gs_login_btn1 and at most four can be shown.
     */
    private static final int[] buttonIds = new int[] {
            R.id.gs_login_btn1,
            R.id.gs_login_btn2,
            R.id.gs_login_btn3,
            R.id.gs_login_btn4
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // call always supplies extras. "msg" and "forceLogout" are optional, and when absent they
        // read as null.
        site = extras.getParcelable("SITE_PARCEL_KEY");
        infoString = extras.getString("msg");
        String val = extras.getString("forceLogout");
        // The module's provider id is used only when it is positive. Otherwise providedId stays
        // null and loadPendingTask looks it up from the server.
        if(getModule() != null && getModule().getIdentityProviderId() > 0){
            providedId = getModule().getIdentityProviderId();
        }
        // Only the exact string "1" forces a logout. At this point providedId is non-null only if
        // the module had a positive provider id.
        if(val != null && val.equals("1")){
            // log out the current user
            forceLogout = true;
            if(providedId != null){
                // Both the logout and the removal of stored users are keyed by the module's
                // provider id string, so only that provider's session is affected.
                LogoutManager.logout(getModule().getProviderIdAsString(), null);
                AppUser.removeUserByProvider(getModule().getProviderIdAsString());
            }
        }
        setContentView(R.layout.gs_activity_booking_login);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getString(R.string.GS_LOGINVIEW_TITLE));

        Button myButton = (Button) findViewById(R.id.gs_login_btn_login);
        myButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                didSubmitLogin();
            }
        });

        // Pressing the Done action on the password keyboard submits, the same as the login button.
        getPasswordView().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    didSubmitLogin();
                }
                // Returning false leaves the event unconsumed, so the keyboard's default handling
                // still runs after the submit.
                return false;
            }
        });

        addExtraButtons();

        if (infoString != null && infoString.length()>0)
        {
            showInfoMessage();
        }
        // Runs last, after the views exist, because its callbacks write hints and input types into
        // the username and password fields.
        loadPendingTask();
    }

    /**
     * Re-entered from the module-type callbacks, so the steps run in order: first the provider id,
     * then global info. When both are present it does nothing.
     */
    private void loadPendingTask(){
        // need identity provider Id that's why if this is null then make an api call and then proceed to the next stage
        if(providedId == null){
            // Both the success and error callbacks set providedId and call back in here. On
            // failure the value is 0, which ends the lookup loop.
            getGSModuleTypeInfo();
            return;
        }
        // check if global-info data exists else hit the server and get data.
        if(globalInfo == null){
            // The wheel is hidden by either callback of getGlobalInfoFromServer.
            showProgressWheel();
            getGlobalInfoFromServer();
            return;
        }

    }

    private void showInfoMessage(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(infoString)
                .setTitle(R.string.login);
        // The empty listener is enough because an AlertDialog button dismisses the dialog after
        // its listener returns.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void addExtraButtons()
    {
        // A title text and a button list from the shared login settings. Either may be null, and
        // then that part stays hidden.
        final ArrayList<GSLoginButton> buttons = GSLoginSettings.getInstance().getButtons();

        if (GSLoginSettings.getInstance().getLoginText() != null) {
            TextView titleView = (TextView) findViewById(R.id.title_view);
            titleView.setText(GSLoginSettings.getInstance().getLoginText());
            titleView.setVisibility(View.VISIBLE);
        }

        if(buttons != null) {
            int i = 0;
            for(final GSLoginButton button : buttons)
            {
                // Takes the next slot id in order, with i starting at 0.
                final Button btn = (Button)findViewById(buttonIds[i++]);
                btn.setText(button.getLabel());
                btn.setVisibility(View.VISIBLE);
                // Each button opens its URL in ActivityWebView. A throwaway WebModule is built
                // with the button's label as its name, because that activity reads a module from
                // the same "Module_PARCEL_KEY" extra.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(v.getContext(), ActivityWebView.class);
                        WebModule webModule = new WebModule();
                        webModule.setName(button.getLabel());
                        webModule.setWebViewUrl(button.getUrl());
                        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(WebModule.class, webModule));
                        v.getContext().startActivity(intent);
                    }
                });
            }
        }
    }

    private void didSubmitLogin() {
        // remove all previous entries for current provider
        if(providedId != null){
            // Clears any stored user for this provider before a new attempt. A non-null providedId
            // includes 0 from a failed lookup.
            AppUser.removeUserByProvider(getModule().getProviderIdAsString());
        }
        final EditText username_editText = getUserNameView();

        String text = username_editText.getText().toString();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // An empty username stops the submit before the password is checked. Focus moves to the
        // field and the keyboard opens there.
        if (text==null ||  text.length()==0)
        {
            showErrorToast(R.string.gs_activity_login_username_mandatory_error);
            username_editText.requestFocus();
            imm.showSoftInput(username_editText,InputMethodManager.SHOW_IMPLICIT);
            return;
        }


        final EditText password_editText = getPasswordView();
        String password = password_editText.getText().toString();

        // Same rule for the password. Neither field is trimmed, so a value of only spaces passes.
        if (password==null || password.length()==0)
        {
            showErrorToast(R.string.gs_activity_login_password_mandatory_error);
            password_editText.requestFocus();
            imm.showSoftInput(password_editText,InputMethodManager.SHOW_IMPLICIT);
            return;
        }

        // hide the keyboard before submitting
        imm.hideSoftInputFromWindow(username_editText.getWindowToken(),0);
        imm.hideSoftInputFromWindow(password_editText.getWindowToken(),0);


        // The wheel is hidden again by the error handlers or by finishActivity.
        postSubmit(text, password);
        showProgressWheel();
    }

    private void getGlobalInfoFromServer(){
        GSGlobalInfoApi globalInfoRequest = new GSGlobalInfoApi(new MFRpcRequest.Listener<GlobalInfoSerializer>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, GlobalInfoSerializer result) {

                TextInputLayout usernameLayout = (TextInputLayout) findViewById(R.id.gs_login_username_layout);
                TextInputLayout passwordLayout = (TextInputLayout) findViewById(R.id.gs_login_password_layout);

                EditText username_editText = getUserNameView();
                EditText password_editText = getPasswordView();

                // globalInfo is written before any field is touched. A second loadPendingTask call
                // will then skip the fetch.
                globalInfo = result.globalInfo;
                if(globalInfo != null) {
                    globalInfo.isAllowsSelfRegistration();
                }

                // If globalInfo is null or a view is missing, the exception is swallowed and the
                // username field keeps its layout defaults.
                try {
                    int userKeyboardType = globalInfo.authUserKbType;
                    // A bare email variation (0x20) has no input class, so it is combined with
                    // TYPE_CLASS_TEXT (0x1) and TYPE_TEXT_FLAG_NO_SUGGESTIONS (0x80000), giving
                    // 0x80021. Any other value is applied as the server sent it.
                    if(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS == userKeyboardType){
                        username_editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    }else{
                        username_editText.setInputType(userKeyboardType);
                    }
                    usernameLayout.setHint(globalInfo.getAuthUserLabel());
                }catch (Exception e){

                }

                try {
                    passwordLayout.setHint(globalInfo.getAuthPassLabel());
                    // The password variation flag (0x80) is OR-ed in. For example, authPassKbType
                    // 1 (TYPE_CLASS_TEXT) becomes 0x81, a masked text password field.
                    password_editText.setInputType(globalInfo.authPassKbType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }catch (Exception e){

                }

                hideProgressWheel(true);
                // logging
               sendLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_GLOBAL_INFO_SUCCESS, request.getUrl());
                // Events are built on a logger made for this request, filled with header and API
                // params, then saved and submitted.
                KinesisEventLog eventLogger = getEventLoggerForRequest((GSBaseRequest) request);
                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_GLOBAL_INFO_SUCCESS.getValue());
                eventLogger.addHeaderParam("sourceId", null);
                eventLogger.addApiParam("success", true);
                eventLogger.addApiParam("httpStatus", 200);
                eventLogger.save();
                eventLogger.submit();
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                hideProgressWheel(true);
                sendErrorLog(GSErrorLog.GSActivityLogTypes.ACTIVITY_GLOBAL_INFO_ERROR,error.getDescription(), request.getUrl());
                // logging
                KinesisEventLog eventLogger = getEventLoggerForRequest((GSBaseRequest) request);
                eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_GLOBAL_INFO_FAILURE.getValue());
                eventLogger.addHeaderParam("sourceId", null);
                eventLogger.setApiError(error);
                eventLogger.save();
                eventLogger.submit();
            }
        });

        globalInfoRequest.fire();
    }

    private void getGSModuleTypeInfo() {
       GSModuleTypeApi gsModuleTypeApi = new GSModuleTypeApi(new MFRpcRequest.Listener<GSModuleTypeInfo>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, GSModuleTypeInfo model) {
                // Whatever id the server returns, including 0, becomes providedId. loadPendingTask
                // then moves on to global info.
                providedId = model.getIdentityProviderId();
                loadPendingTask();
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                // 0 marks a failed lookup. syncUserId later omits providerId because it only sends
                // positive ids.
                providedId = 0;
                loadPendingTask();
            }
        });
        gsModuleTypeApi.fire();
    }

    private EditText getUserNameView(){
        EditText username_editText = null;
        try {
            // findViewById returns null when the id is absent. A view of another type would fail
            // the cast, which is caught, so callers may receive null.
            username_editText = (EditText)findViewById(R.id.gs_login_username);
        }catch (Exception e){

        }
        return username_editText;
    }

    private EditText getPasswordView()
    {
        EditText password_editText = null;
        try {
            password_editText = (EditText)findViewById(R.id.gs_login_password);
        }catch (Exception e){

        }
        return password_editText;
    }

    private void postSubmit(final String username, final String password)
    {
        GSLogin gsApiRequest = new GSLogin(new MFRpcRequest.Listener<AppUser>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, AppUser model) {
                Club activeClub = Config.getInstance().getActiveClub();
                // Only with an active club that has an account id is the user completed and the
                // second login started. Otherwise the success response is not acted on.
                if(activeClub != null && activeClub.getAccountId() != null){
                    // These read the fields set at the end of postSubmit, not the method's
                    // parameters.
                    model.setUserName(GSLoginActivity.this.username);
                    model.setPassword(GSLoginActivity.this.password);
                    model.setProviderId(getModule().getProviderIdAsString());
                    model.setAccountId(activeClub.getAccountId());
                    userObj = model;
                    // logging
                    KinesisEventLog eventLogger = getEventLoggerForRequest((GSBaseRequest) request);
                    eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_LOGIN_SUCCESS.getValue());
                    eventLogger.addHeaderParam("sourceId", null);
                    eventLogger.addApiParam("success", true);
                    eventLogger.addApiParam("httpStatus", 200);
                    eventLogger.addApiParam("body", null);
                    eventLogger.addHeaderParam("externalIdentityId", userObj.getMemberId());
                    eventLogger.addHeaderParam("username", username);
                    eventLogger.addApiParam("params", null);
                    // log the url without its query string
                    String[] urlAndParams = request.getUrl().split("\\?");
                    String url = urlAndParams[0];
                    eventLogger.addApiParam("url", url);
                    eventLogger.save();
                    eventLogger.submit();
                    // Chains to the second login, which uses the userObj just assigned.
                    slLogin();
                }
            }
            @Override
            public void onErrorResponse(final MFRpcRequest request, final MFResponseError error) {
                // Runs on the UI thread because it hides the wheel and shows a dialog fragment.
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressWheel(true);
                        try {
                            LoginErrorDialog errDlg = LoginErrorDialog.newInstance(error.getTitle(), error.getDescription());
                            errDlg.show(getFragmentManager(), "loginError");
                        }catch (IllegalArgumentException | IllegalStateException e){

                        }

                        //logging
                        KinesisEventLog eventLogger = getEventLoggerForRequest((GSBaseRequest) request);
                        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.GS_LOGIN_FAILURE.getValue());
                        eventLogger.addHeaderParam("username", username);
                        eventLogger.addHeaderParam("sourceId", null);
                        // log the url without its query string
                        String[] urlAndParams = request.getUrl().split("\\?");
                        String url = urlAndParams[0];
                        eventLogger.addApiParam("url", url);
                        eventLogger.setApiError(error);
                        eventLogger.addApiParam("body", null);
                        eventLogger.addApiParam("params", null);
                        eventLogger.save();
                        eventLogger.submit();
                    }
                });
            }
        });

        // The capability singleton decides whether credentials travel as request headers or as
        // ordinary params. The names "user" and "pw" are the same either way.
        if (GSApiCapabilities.getInstance().isAcceptsAuthViaHeader())
        {
            gsApiRequest.addHeader("user", username);
            gsApiRequest.addHeader("pw", password);
        }
        else
        {
            gsApiRequest.addParam("user", username);
            gsApiRequest.addParam("pw", password);
        }
        gsApiRequest.providerId = getModule().getProviderIdAsString();
        gsApiRequest.fire();
        // The credentials are kept on the activity so the success callback can copy them into the
        // returned AppUser.
        this.username = username;
        this.password = password;
    }

    private void slLogin(){
        // Runs only after a successful GSLogin has set userObj.
        if(this.userObj != null){
            SLLoginUserApi api = new SLLoginUserApi(new SLApiClient.ResultListener(){
                @Override
                public void onSuccessResponse(SLApiClient client, Object result) {
                    try {
                        // A result that is not an AppUser throws ClassCastException. Like any
                        // other exception here, it is caught below and the activity is finished on
                        // the UI thread.
                        AppUser userModel = (AppUser)result;
                        if(userModel != null){
                            // Records the member id from this second login on the first user,
                            // saves it, and then starts syncUserId, which finishes the activity.
                            userObj.setMfUserId(userModel.getMemberId());
                            userObj.save();
                            SLLoginUserApi.afterLogin();
                            syncUserId();
                        }
                        //logging
                        KinesisEventLog eventLogger = getEventLogger();
                        eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_SUCCESS.getValue());
                        eventLogger.addHeaderParam("sourceId", null);
                        eventLogger.addApiParam("body", null);
                        eventLogger.addApiParam("params", null);
                        eventLogger.addHeaderParam("memberId", userObj.getMemberId());
                        eventLogger.addHeaderParam("externalIdentityId", userObj.getMemberId());
                        eventLogger.save();
                        eventLogger.submit();

                    }catch (Exception e){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                finishActivity();
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(SLApiClient client, final MFResponseError error) {
                    //logging
                    KinesisEventLog eventLogger = getEventLogger();
                    eventLogger.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_FAILED.getValue());
                    eventLogger.addHeaderParam("sourceId", null);
                    eventLogger.setApiError(error);
                    eventLogger.addHeaderParam("memberId", userObj.getMemberId());
                    eventLogger.addHeaderParam("externalIdentityId", userObj.getMemberId());
                    eventLogger.addApiParam("body", null);
                    eventLogger.addApiParam("params", null);
                    eventLogger.save();
                    eventLogger.submit();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressWheel(true);
                            try {
                                LoginErrorDialog errDlg = LoginErrorDialog.newInstance(error.getTitle(), error.getDescription());
                                errDlg.show(getFragmentManager(), "loginError");
                            }catch (IllegalArgumentException | IllegalStateException e){
                            }
                        }
                    });

                }
            });

            // If a user is already stored for the current account, that user's member id is sent
            // as "id".
            AppUser loggedInUser = AppUser.getMFUserForCurrentAccount();
            if(loggedInUser != null){
                api.addBodyParam("id", loggedInUser.getMemberId());
            }
            try {
                JSONObject identity = new JSONObject();
                identity.put("id", userObj.getMemberId());
                com.albelix.module.Module module = getModule();
                if(module != null && module.getProviderIdAsString() != null){
                    // providerId is added only when the module has a provider id string. Its value
                    // comes from userObj, which postSubmit set from the same module.
                    identity.put("providerId", userObj.getProviderId());
                }
                identity.put("type", 1);

                api.addBodyParam("externalIdentity", identity);
            } catch (JSONException e) {
            }
            try {
                JSONObject profile = new JSONObject();
                profile.put("username", userObj.getUserName());
                api.addBodyParam("profile", profile);
            } catch (JSONException e) {
            }
            // Both JSON blocks are best effort. A JSONException drops that block, and the request
            // is fired anyway.
            api.fire();
        }
    }

    private void login() {
        YesCancelDialog.showInfo(GSLoginActivity.this, getString(R.string.GS_LOGINVIEW_MSGTITLE_NOUSER), getString(R.string.GS_LOGINVIEW_MSG_NOUSER));
    }

    public static class LoginErrorDialog extends DialogFragment {

        /**
         * Title and message go into the fragment arguments, which are kept when the fragment is
         * recreated. onCreateDialog reads them from there.
         */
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
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((GSLoginActivity)getActivity()).doPositiveClick();
                        }
                    }
                    )
                    .create();
        }
    }

    /**
     * Opens the keyboard on the username field after the error dialog's OK is pressed.
     */
    public void doPositiveClick(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(getUserNameView(), InputMethodManager.SHOW_IMPLICIT);
    }

    private void syncUserId() {
        GSAddUserAccountApi api = new GSAddUserAccountApi(new MFRpcRequest.Listener<Object>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Object model) {
                // Finishing happens on both outcomes, so a failed sync does not block the login.
                // Only success logs the synced user.
                finishActivity();
                //log user
                logSyncUser(GSLoginActivity.this.userObj,providedId, EventSourceType.NATURAL);
            }
            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                finishActivity();
            }
        });
        if(userObj != null){
            api.addParam("externalId", userObj.getMemberId());
        }
        // A providedId of 0 from a failed lookup is left out.
        if(providedId != null && providedId > 0){
            api.addParam("providerId", providedId);
        }
        if(sourceInfo != null){
            api.addParam("sourceType", sourceInfo.getSourceType());
        }else {
            // Falls back to source type 4 when no source info is set.
            api.addParam("sourceType", 4);
        }
        api.addParam("username", userObj.getUserName());
        api.fire();
    }

    private void finishActivity(){
        try {
            // Clears the typed credentials. A missing view raises NullPointerException, which is
            // caught so the result is still set.
            getUserNameView().setText(null);
            getPasswordView().setText(null);
        }catch (NullPointerException e){}
        try{
            hideProgressWheel(true);
            Intent mIntent = new Intent();
            // The token extra and result code are set before finishing, so the caller receives
            // them.
            mIntent.putExtra(GS_TOKEN_RESULT, userObj.getAccessToken());
            setResult(GS_ACTIVITY_LOGIN_RESULT_SUCCESS, mIntent);
            // For source type 2 the screen stays open with an indefinite snackbar, and finish is
            // called only when the user taps OK. Any other source finishes at once.
            if(sourceInfo != null && sourceInfo.getSourceType().intValue() == 2){
                Snackbar snackbar = Snackbar.make(findViewById(R.id.view_container), getString(R.string.gs_you_have_successfully_logged_in), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.slot_picker_slot_bg_booked_by_me));
                snackbar.show();
            }else{
                finish();
            }
        }catch (NullPointerException e){}
    }

    private void sendLog(GSErrorLog.GSActivityLogTypes type, String requestUrl){
        // The null listener means the outcome of this log call is not handled.
        GSLogApi api = new GSLogApi(null, type);
        com.albelix.module.Module module = getModule();
        api.addParam("rURL", requestUrl);
        if (module != null) {
            // scopeId is taken from the module's param1 and mod from its id. Both are sent only
            // when a module is present.
            api.addParam("scopeId", getModule().getParam1());
            api.addParam("mod", getModule().getId());
        }
        api.fire();
    }

    private void sendErrorLog(GSErrorLog.GSActivityLogTypes type, String errorDescription, String requestUrl){
        GSLogApi api = new GSLogApi(null, type);
        com.albelix.module.Module module = getModule();
        // Same as sendLog, with the error description added as "err".
        api.addParam("err", errorDescription);
        api.addParam("rURL", requestUrl);
        if (module != null) {
            api.addParam("scopeId", getModule().getParam1());
            api.addParam("mod", getModule().getId());
        }
        api.fire();
    }
}
