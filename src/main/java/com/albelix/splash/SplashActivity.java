/*
 * Runs the splash screen as a chain of startup steps that always ends by opening MainActivity.
 * loadPendingTask checks stored state and starts the first step still needed: config sync, app
 * installation, club account id, anonymous user, missing conversations, the two user migrations,
 * GS logins and pending SL logins. Each step is an async request whose callback calls
 * loadPendingTask again, so that method runs once per finished step. The pass counter, the login
 * attempt counter, two session-only ignore flags and the tasksExecuted trail live on the activity.
 * appRelaunch logs that trail, then opens the home page after a delay.
 */
package com.albelix.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.albelix.accounts.ESAccount;
import com.albelix.accounts.SLLoginUserApi;
import com.albelix.api.GetAccountInfoApi;
import com.albelix.aws.SLApiClient;
import com.albelix.clubs.ClubRequest;
import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.config.ConfigSync;
import com.albelix.esWeb.ESCredentials;
import com.albelix.gsActivity.api.GSLogin;
import com.albelix.gsClass.modal.GSApiCapabilities;
import com.albelix.home.MainActivity;
import com.albelix.login.CreateMissingConversations;
import com.albelix.login.CreateUserApi;
import com.albelix.modal.ApiUser;
import com.albelix.modal.AppUser;
import com.albelix.modal.MFAccount;
import com.albelix.myfitapplib.R;
import com.albelix.personalComm.api.AppInstallationApi;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.AppSyncDataProvider;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each step method fires one request and returns; on success it normally re-enters
 * loadPendingTask, and on failure it either re-enters, shows a retry message, or calls
 * appRelaunch.
 */
public class SplashActivity extends BaseActivity {
    private FlashMessage flashMessage;
    /**
     * Caps the number of loadPendingTask calls per launch at 15; the sixteenth call skips all
     * remaining work and goes to the home page.
     */
    private int kMaxRetryCount = 15;
    private int retryCount = 0;

    /**
     * Caps SL login attempts across all pending logins in one launch; a successful login resets
     * kloginRetryCount to 0.
     */
    private int kLoginMaxRetryCount = 3;
    private int kloginRetryCount = 0;
    /**
     * Session-only flag that lets loadPendingTask move past the ApiUser migration when it ended
     * without persisting completion, so the same launch does not loop on it.
     */
    private boolean ignoreMigratedUserFromApiUserToAppUser = false;

    /**
     * Same role as the flag above, for the ES credential migration.
     */
    private boolean ignoreMigratedESUserToAppUser = false;
    private SplashScreenTask currentTask = SplashScreenTask.LOAD_APP_CONFIG;
    /**
     * Breadcrumb labels, one per step started, sent as the tasksExecuted body of the close event
     * in appRelaunch.
     */
    JSONArray tasksExecuted=new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.splash_screen);

        // Bound before any request is fired, because the config, club and installation error
        // callbacks present this view with a retry button.
        flashMessage=this.findViewById(R.id.flash_message);
        KinesisEventLog eventLog = this.getEventLogger();
        // Logs the splash start event with a null sourceId before the first step begins.
        eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.SPLASH_SCREE_STARTED.getValue());
        eventLog.addHeaderParam("sourceId", null);
        eventLog.save();
        eventLog.submit();


        // Starts the chain; retryCount becomes 1, so this first pass always syncs the config.
        loadPendingTask();
    }

    //the code below checks what to do next
    public void loadPendingTask(){
        // Counts every pass, not only failed ones. A first launch that needs config, installation,
        // club account id, an anonymous user and conversations uses six passes before the
        // migration checks.
        retryCount++;
        //check if the retryCount has exceeded the max limit
        if(retryCount> kMaxRetryCount){
            //the max retry exceeded
            tasksExecuted.put("retryCountExceeded");
            // Goes straight to the home page, abandoning any unfinished step, with the trail
            // ending in "retryCountExceeded".
            appRelaunch();
            return;
        }

        //show the progress wheel
        this.showProgressWheel();

        //check if we need to reload the config
        if(!Config.getInstance().didExpireConfig() && retryCount!=1){
            //we have a valid server config
            //check if we need to call the app installation api
            if(Config.getSLAppInstallationId()==null){
                //create an app installation entry
                tasksExecuted.put("appInstallationCalled");
                // No installation id is stored yet; the installation request must finish before
                // any club or user work.
                appInstallation();
                return;
            }else{
                //we have the sl_app_installation id lets continue
                //check the club and current account id
                int defaultClubId = Config.getInstance().getDefaultClubId();
                // With no sync time or no default club, the splash hands over to the home page
                // under the "clubSearch" label instead of creating users.
                if(Config.getInstance().getLastSync()==0L || defaultClubId == 0){
                    tasksExecuted.put("clubSearch");
                    appRelaunch();
                    return;
                }

                Club activeClub = Config.getInstance().getActiveClub();
                // An active club without an account id gets it fetched first, because
                // conversations, migrations and GS checks all use that account id.
                if(activeClub!=null && (activeClub.getAccountId()==null || activeClub.getAccountId().length()<=0)){
                    tasksExecuted.put("getAccountIdCalled");
                    //load the current account_id
                    loadClubActiveID(activeClub.getId());
                    return;
                }else{
                    //lets get the default user
                    AppUser appUser=AppUser.getMFUserForCurrentAccount();
                    // Anonymous user creation runs only when no user exists for the current
                    // account; the next pass finds the created user and goes on.
                    if(appUser==null){
                        //lets create an anonymous user
                        tasksExecuted.put("createAnonymousUserCalled");
                        createAnonymousUser();
                        return;
                    }else{

                        //lets check if we need to create the conversation
                        if(appUser!=null && activeClub!=null && !Config.hasCreatedMissingConversationsFor(appUser.getMemberId())){
                            // Keyed by member id, so a new user triggers this once;
                            // createConversations records completion only on success.
                            tasksExecuted.put("createConversationsCalled");
                            //create pending conversations if any
                            createConversations(activeClub.getAccountId(),appUser.getMemberId());
                            return;
                        }else if(!Config.getInstance().isMigratedUserFromApiUserToAppUser() && !ignoreMigratedUserFromApiUserToAppUser ){
                            Log.d("SplashActivity", "SplashActivity --> 1");
                            // The ApiUser migration runs while neither its stored flag nor the
                            // session ignore flag is set. It is called with null, so it first asks
                            // getAccountInfo for the identity provider id.
                            tasksExecuted.put("migrateApiUserCalled");
                            //if the update is yet to done then lets update it
                            //migrate to new app user object format
                            migrateUserFromApiUserToAppUser(null);
                            return;
                        }else if(!Config.getInstance().isMigrateESUserToAppUser() && !ignoreMigratedESUserToAppUser){
                            // Runs only after the ApiUser migration branch is closed; it likewise
                            // starts with a null provider id and resolves it through
                            // getAccountInfo.
                            tasksExecuted.put("migrateESUserCalled");
                            //migrate to new app user object format
                            migrateESUserTpAppUser(null);
                            return;
                        }
                        else{
                            // GS users that still lack a member id are logged in one per pass. A
                            // failed login leaves the member id empty, so the same user is picked
                            // again until retryCount passes 15.
                            if( activeClub!=null && activeClub.getAccountId()!=null ){
                                tasksExecuted.put("checkingGSUserMemberId");
                                AppUser user = AppUser.anyGsUserWithoutMemberId( activeClub.getAccountId() );
                                if( user != null ){
                                    tasksExecuted.put("gsLoginCalled");
                                    gsLogin( user );
                                    return;
                                }
                            }
                            // Pending logins are retried only while kloginRetryCount is below 3.
                            // After three failures in a row, the pass falls through to completion
                            // and the remaining entries stay stored.
                            if( Config.getInstance().hasAnyPendingSLUserLogin() && kloginRetryCount < kLoginMaxRetryCount){
                                //if there are any past user login request then resume it
                                String pendingProviderId=(String) Config.getInstance().getAllPendingSLUserLogin().get(0);
                                tasksExecuted.put("createPendingIdentity");
                                createPendingUserIdentities( pendingProviderId );
                                return;
                            }
                            //when theres a club and everything goes right lets take the user to the home page
                            this.hideProgressWheel(true);

                            // Every check has passed; the trail ends in "completed" and the splash
                            // closes.
                            tasksExecuted.put("completed");
                            appRelaunch();
                            return;
                        }

                    }
                }
            }


        }else{

            // Reached on the first pass even when the config has not expired, so each launch syncs
            // the config once; later passes reload only when didExpireConfig is true.
            tasksExecuted.put("appConfigCalled");
            //the config expired or this is the first pass, so reload it
            loadConfig();
            return;
        }
    }

    public void createConversations(String accountId,String memberId){
        // Success marks conversations as created and continues the chain. An error skips the rest
        // of the chain and goes to the home page.
        CreateMissingConversations missingConversations = new CreateMissingConversations(accountId, memberId, new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient apiClient, Object data) {
                //update the create conversation value
                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the current account's user again on the UI thread and marks that
                        // user's member id, not the memberId argument.
                        AppUser appUser=AppUser.getMFUserForCurrentAccount();
                        if(appUser!=null){
                            Config.didCreatedMissingConversationsFor(appUser.getMemberId());
                        }
                        SplashActivity.this.loadPendingTask();
                    }
                });

            }

            @Override
            public void onErrorResponse(SLApiClient apiClient, MFResponseError apiError) {
                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.appRelaunch();
                    }
                });

            }
        });
        missingConversations.fire();
    }

    public void createAnonymousUser(){
        // Creates a user for the current account. Either way the app installation is flagged for
        // update, because a new user changes what the installation record should carry.
        final SLApiClient newUserCall=new CreateUserApi(new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient apiClient,Object data) {
                KinesisEventLog sourceLog = SplashActivity.this.getEventLogger();
                sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.CREATE_ANONYMOUS_USER_SUCCESS.getValue());
                sourceLog.addHeaderParam("sourceId",null);
                sourceLog.save();
                sourceLog.submit();
                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Config.updateNeedToUpdateAppInstallation( true);
                        // Runs the installation update only if the flag just set calls for it,
                        // then re-enters the chain so the new user is found.
                        AppSyncDataProvider.updateAppInstallationIfNeeded();
                        SplashActivity.this.loadPendingTask();

                    }
                });
            }

            @Override
            public void onErrorResponse(SLApiClient apiClient, MFResponseError apiError) {
                // The error path flags the update and calls updateAppInstallation(null) directly
                // in the callback, before switching to the UI thread to close the splash.
                Config.updateNeedToUpdateAppInstallation( true);
                AppSyncDataProvider.updateAppInstallation(null);
                KinesisEventLog sourceLog = SplashActivity.this.getEventLogger();
                sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.CREATE_ANONYMOUS_USER_FAILED.getValue());
                sourceLog.addHeaderParam("sourceId",null);
                sourceLog.setApiError(apiError);
                sourceLog.save();
                sourceLog.submit();

                SplashActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.appRelaunch();
                    }
                });
            }
        });
        newUserCall.fire();
    }

    public void loadClubActiveID(int clubId){

        // Success re-enters the chain, which checks again whether the active club now has an
        // account id. An error stops the chain on a retry message instead of closing the splash.
        MFRpcRequest.Listener<Club> clubListener=new MFRpcRequest.Listener<Club>() {
            @Override
            public void onSuccessResponse(MFRpcRequest rpcRequest, Club response) {
                SplashActivity.this.loadPendingTask();
            }

            @Override
            public void onErrorResponse(MFRpcRequest rpcRequest, MFResponseError error) {
                SplashActivity.this.hideProgressWheel(true);

                SplashActivity.this.flashMessage.setTitleText(error.getTitle());
                SplashActivity.this.flashMessage.setSubTitleText(error.getDescription());
                SplashActivity.this.flashMessage.setReTryButtonText("Try again");
                // Retry hides the message, shows the progress wheel again and runs a new pass,
                // which uses another retryCount slot.
                SplashActivity.this.flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage flashMessage1) {
                        SplashActivity.this.showProgressWheel();
                        SplashActivity.this.flashMessage.hide(true);
                        SplashActivity.this.loadPendingTask();
                    }
                });
                SplashActivity.this.flashMessage.present();

            }
        };

        // call the api to sync and store
        ClubRequest clubRequest = new ClubRequest( clubListener, clubId);
        clubRequest.fire();
    }

    public void loadConfig(){
        // Syncs the app config. On failure, the launch is blocked only if no config was ever
        // synced.
        ConfigSync configSync=new ConfigSync(new MFRpcRequest.Listener<Config>() {
            @Override
            public void onSuccessResponse(MFRpcRequest rpcRequest, Config response) {
                //once the config has been updated continue check if there are any pending tasks
                SplashActivity.this.loadPendingTask();
            }

            @Override
            public void onErrorResponse(MFRpcRequest rpcRequest, MFResponseError error) {
                SplashActivity.this.hideProgressWheel(true);
                //if we have a config already then go ahead else show the error
                if(Config.getInstance().getLastSync()==0L){
                    SplashActivity.this.flashMessage.setTitleText(error.getTitle());
                    SplashActivity.this.flashMessage.setSubTitleText(error.getDescription());
                    SplashActivity.this.flashMessage.setReTryButtonText("Try again");
                    SplashActivity.this.flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                        @Override
                        public void onClicked(FlashMessage flashMessage1) {
                            SplashActivity.this.showProgressWheel();
                            SplashActivity.this.flashMessage.hide(true);
                            SplashActivity.this.loadPendingTask();
                        }
                    });
                    SplashActivity.this.flashMessage.present();
                }else{
                    // A stored config exists, so its sync time is updated and the chain continues
                    // on that config.
                    Config.getInstance().updateConfigLastSync();
                    //continue to the next task
                    SplashActivity.this.loadPendingTask();
                }
            }
        });
        configSync.fire();

    }

    public void appInstallation(){
        final SplashActivity splashActivity=this;
        // Registers this app installation. The next pass expects an installation id; on failure,
        // the user must tap retry.
        final SLApiClient newUserCall=new AppInstallationApi(new SLApiClient.ResultListener() {
            @Override
            public void onSuccessResponse(SLApiClient apiClient, Object data) {
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.loadPendingTask();
                    }
                });
            }

            @Override
            public void onErrorResponse(SLApiClient apiClient, MFResponseError apiError) {
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs inside runOnUiThread because this error message updates views.
                        SplashActivity.this.hideProgressWheel(true);
                        SplashActivity.this.flashMessage.setTitleText(apiError.getTitle());
                        SplashActivity.this.flashMessage.setSubTitleText(apiError.getDescription());
                        SplashActivity.this.flashMessage.setReTryButtonText("Try again");
                        SplashActivity.this.flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage flashMessage1) {
                                SplashActivity.this.showProgressWheel();
                                SplashActivity.this.flashMessage.hide(true);
                                SplashActivity.this.loadPendingTask();
                            }
                        });
                        SplashActivity.this.flashMessage.present();

                    }
                });
            }
        });
        newUserCall.fire();
    }

    public void openHomePage(){
        Intent intent=new Intent(this,MainActivity.class);
        // NEW_TASK with CLEAR_TASK clears the back stack, so Back from the home page cannot return
        // to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }


    public void appRelaunch(){
        // Logs the close event with the full tasksExecuted trail, so the server sees which steps
        // ran on this launch.
        KinesisEventLog sourceLog = SplashActivity.this.getEventLogger();
        sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.SPLASH_SCREEN_CLOSED.getValue());
        sourceLog.addHeaderParam("sourceId",null);
        sourceLog.addBodyParam("tasksExecuted",this.tasksExecuted);
        sourceLog.save();
        sourceLog.submit();
        // The 1000 ms delay is posted to a Handler on the calling thread's looper; after it, the
        // home page opens with a fade and the splash finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.openHomePage();
                SplashActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                SplashActivity.this.finish();
            }
        }, 1000);

    }


    /**
     * Copies stored ApiUser credentials into a new AppUser for the active club's account. It is
     * called twice: first with null, which fetches the provider id, then from getAccountInfo with
     * that id.
     */
    public void migrateUserFromApiUserToAppUser(final String providerId){
        // No stored ApiUser credentials means nothing to migrate, so completion is saved
        // permanently.
        if(!ApiUser.hasAnyUserCredentials()){
            Config.getInstance().updateMigratedUserFromApiUserToAppUser(true);
            loadPendingTask();
            return;
        }
       if(Config.getInstance().isMigratedUserFromApiUserToAppUser() ){
             loadPendingTask();
             return;
        }


        // First call from loadPendingTask: getAccountInfo resolves the provider id and calls back
        // into this method, or closes the branch for this session.
        if(providerId == null  ){
            getAccountInfo("appUser");
            return;
        }


        // An AppUser already saved under this provider id means the migration is already done.
        if( AppUser.getUserByProviderId(providerId) != null ){
            Config.getInstance().updateMigratedUserFromApiUserToAppUser( true );
            loadPendingTask();
            return;
        }

        try{
            // ApiUser records are looked up by an integer provider. A non-numeric id lands in the
            // empty catch, leaving the stored flag unset, so the migration runs again on the next
            // launch.
            int providerInt=Integer.parseInt(providerId);


            ApiUser apiUser=ApiUser.getUserByProvider(providerInt);

            Club club = Config.getInstance().getActiveClub();
            // Without a matching ApiUser or an active club account id, nothing is copied, but the
            // migration is still marked complete.
            if(apiUser!=null && club!=null && club.getAccountId()!=null ){
                tasksExecuted.put("userMigrating - "+apiUser.getProviderId().toString());
                AppUser appUser = new AppUser();
                appUser.setProviderId(providerId);
                appUser.setAccessToken(apiUser.getAccessToken());
                appUser.setUserName(apiUser.getUserName());
                appUser.setPassword(apiUser.getPassword());
                appUser.setAccountId(club.getAccountId());
                appUser.setProviderType(apiUser.getApiUserProviderVal());
                appUser.setMemberId(apiUser.getMemberId());
                appUser.setToken(apiUser.getToken());
                appUser.save();
                // The migrated user is queued for SL login, which loadPendingTask runs later
                // through createPendingUserIdentities.
                Config.getInstance().addPendingSLUserLogin(providerId);
                tasksExecuted.put("apiUserMigrated - "+apiUser.getMemberId());
            }
            Config.getInstance().updateMigratedUserFromApiUserToAppUser(true);
        }catch (NumberFormatException e){

        }

        // Set on every path that reaches here, including the NumberFormatException path, so this
        // launch moves past the migration branch.
        ignoreMigratedUserFromApiUserToAppUser = true;
        loadPendingTask();

    }



    /**
     * Turns stored ES credentials into an AppUser with provider type "ES". It uses the same
     * two-call pattern as the ApiUser migration: first with null, then with the provider id from
     * getAccountInfo.
     */
    private void migrateESUserTpAppUser(final String providerId){
        ESCredentials esCredentials = ESAccount.getInstance().getCredentials();
        // No ES credentials: the branch is closed both for this session and permanently.
        if( esCredentials == null ){
            ignoreMigratedESUserToAppUser =true;
            Config.getInstance().updateMigrateESUserToAppUser(true);
            loadPendingTask();
            return;
        }
        if( Config.getInstance().isMigrateESUserToAppUser() ){
             loadPendingTask();
             return;
        }
        if(providerId == null  ){
            getAccountInfo("es");
            return;
        }
        if( AppUser.getUserByProviderId(providerId) !=null ){
            Config.getInstance().updateMigrateESUserToAppUser(true);
            loadPendingTask();
            return;
        }

        try{
            Club club = Config.getInstance().getActiveClub();
            if( esCredentials != null && club!=null && club.getAccountId()!=null ){
                // The member id is taken from the stored password. It is Base64-decoded, read as
                // UTF-8, URL-encoded and parsed as a URI, and the last '/'-separated segment of
                // its path is kept.
                byte[] data = Base64.decode(esCredentials.getPassword(),Base64.DEFAULT);
                String esPass = null;
                try {
                    esPass = URLEncoder.encode(new String(data, "UTF-8"),"utf-8");
                    URI uri = null;
                    try {
                        uri = new URI(esPass);
                        String userId = uri.getPath();
                        String[] components = userId.split("/");
                        userId = components[components.length - 1];
                        esPass = userId;
                    } catch (URISyntaxException e) {
                        // A value that cannot be parsed as a URI leaves esPass null, so no AppUser
                        // is saved and the stored flag stays unset.
                        esPass = null;
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    esPass = null;
                    e.printStackTrace();
                }
                if( esPass != null ){
                    AppUser appUser = new AppUser();
                    appUser.setProviderId(providerId);
                    appUser.setUserName(esCredentials.getUsername());
                    appUser.setAccountId(club.getAccountId());
                    appUser.setProviderType("ES");
                    appUser.setMemberId(esPass);
                    // The token is the stored password as it was before decoding.
                    appUser.setToken(esCredentials.getPassword());
                    appUser.save();
                    tasksExecuted.put("esUserMigrated");
                    Config.getInstance().updateMigrateESUserToAppUser(true);

                }
                // Queued for SL login even when no AppUser was saved. In that case
                // createPendingUserIdentities finds no user and only uses up one login attempt.
                Config.getInstance().addPendingSLUserLogin(providerId);


            }

        }catch (NumberFormatException e){
        }

        // Always closes the ES branch for this launch, whether or not the stored flag was set.
        ignoreMigratedESUserToAppUser=true;
        loadPendingTask();

    }

    /**
     * Logs in one pending provider id through SLLoginUserApi. Each call counts one attempt, even
     * when no AppUser exists for the id and no request is sent.
     */
    public void createPendingUserIdentities(final String userProviderId){
        kloginRetryCount++;
        AppUser appUser=AppUser.getUserByProviderId(userProviderId);
        if(appUser!=null){
            SLLoginUserApi loginUserApi=new SLLoginUserApi(new SLApiClient.ResultListener() {
                @Override
                public void onSuccessResponse(SLApiClient apiClient, Object data) {
                    KinesisEventLog sourceLog = SplashActivity.this.getEventLogger();
                    sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_SUCCESS.getValue());
                    sourceLog.addHeaderParam("sourceId",null);
                    sourceLog.save();
                    sourceLog.submit();

                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A success resets the attempt counter, so the next pending entry gets
                            // the full three attempts.
                            kloginRetryCount = 0;

                                    try{
                                        // The entry is removed before the next pass; otherwise
                                        // loadPendingTask would pick the same first entry again.
                                        Config.getInstance().removePendingSLUserLogin(userProviderId);
                                        SplashActivity.this.loadPendingTask();
                                    }catch (Exception error){
                                    }
                        }
                    });
                }

                @Override
                public void onErrorResponse(SLApiClient apiClient, MFResponseError apiError) {
                    KinesisEventLog sourceLog = SplashActivity.this.getEventLogger();
                    sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.SL_LOGIN_USER_FAILED.getValue());
                    sourceLog.addHeaderParam("sourceId",null);
                    sourceLog.setApiError(apiError);
                    sourceLog.save();
                    sourceLog.submit();

                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On error the entry stays queued and the next pass retries it while
                            // kloginRetryCount is below 3.
                            SplashActivity.this.loadPendingTask();
                        }
                    });
                }
            });
            AppUser appUserForCurrentAccount = AppUser.getMFUserForCurrentAccount();
            if(appUserForCurrentAccount!=null){
                // "id" is the member id of the current account's user, so the SL identity being
                // logged in is tied to that user.
                loginUserApi.addBodyParam("id",appUserForCurrentAccount.getMemberId());
            }
            try{
                JSONObject externalIdentity=new JSONObject();
                // The external identity sent is the pending user's member id, the provider id and
                // a fixed type of 1.
                externalIdentity.put("id",appUser.getMemberId());
                if(userProviderId!=null){
                    externalIdentity.put("providerId",appUser.getProviderId());
                }
                externalIdentity.put("type",1);
                loginUserApi.addBodyParam("externalIdentity",externalIdentity);
            }catch (JSONException e){

            }
            try{
                JSONObject profileOb=new JSONObject();
                profileOb.put("username",appUser.getUserName());
                loginUserApi.addBodyParam("profile",profileOb);
            }catch (JSONException e){

            }
            loginUserApi.fire();

        }else{
            loadPendingTask();
        }
    }


    /**
     * If there is no current account id, no request is made. Both migrations are skipped for this
     * session and the splash continues with the next task.
     */
    public void getAccountInfo(final String from){
        // getting the account id information

        final String currentAccountId = Config.getCurrentAccountId();


        // The provider id comes from the account record of the current account id.
        if( currentAccountId != null ){
            MFRpcRequest.Listener<MFAccount> listener = new MFRpcRequest.Listener< MFAccount>() {
                @Override
                public void onSuccessResponse(MFRpcRequest rpcRequest, MFAccount response) {
                    if( response.getIdentityProviderId() != null ){
                        // migrateESUserTpAppUser passes the literal "es", which routes here;
                        // "appUser" from the ApiUser migration takes the other branch.
                        if( from == "es"){
                            migrateESUserTpAppUser( response.getIdentityProviderId() );
                        }else{
                            migrateUserFromApiUserToAppUser( response.getIdentityProviderId() );
                        }

                        return;
                    }
                    // No identity provider on the account: the ApiUser migration is marked done
                    // permanently, and both migrations are skipped for this session whichever one
                    // asked.
                    Config.getInstance().updateMigratedUserFromApiUserToAppUser( true );
                    ignoreMigratedUserFromApiUserToAppUser = true;
                    ignoreMigratedESUserToAppUser = true;
                    loadPendingTask();
                    return;
                }

                @Override
                public void onErrorResponse(MFRpcRequest rpcRequest, MFResponseError error) {
                    // A failed lookup skips both migrations for this launch only; their stored
                    // flags stay unset, so they run again next launch.
                    ignoreMigratedUserFromApiUserToAppUser = true;
                    ignoreMigratedESUserToAppUser = true;
                    loadPendingTask();
                }
            };

            final GetAccountInfoApi getAccountInfoApi = new GetAccountInfoApi( listener, currentAccountId);
            getAccountInfoApi.fire();

        }else{
            ignoreMigratedUserFromApiUserToAppUser = true;
            ignoreMigratedESUserToAppUser = true;
            loadPendingTask();
        }

    }

    /**
     * Logs in a GS user by user name and password, then saves the returned member id and access
     * token. Success and failure both re-enter the chain.
     */
    public void gsLogin( final AppUser appUser ){
        final SplashActivity splashActivity = this;
        MFRpcRequest.Listener< AppUser> listener = new MFRpcRequest.Listener< AppUser>() {
            @Override
            public void onSuccessResponse(MFRpcRequest rpcRequest, AppUser response) {
                // save the member id and the access token and continue
                AppUser appUserLocal = Realm.getDefaultInstance().copyFromRealm( AppUser.getUserByProviderId( appUser.getProviderId() ));
                appUserLocal.setMemberId( response.getMemberId() );
                appUserLocal.setAccessToken( response.getAccessToken() );
                appUserLocal.setProviderType( "gs" );
                appUserLocal.save();
                KinesisEventLog sourceLog = splashActivity.getEventLogger();
                sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.GS_LOGIN_SUCCESS.getValue());
                sourceLog.addHeaderParam("sourceId",null);

                sourceLog.addApiParam("success",true);
                sourceLog.addApiParam("httpStatus",200);
                sourceLog.addApiParam("body",null);
                sourceLog.addApiParam("params",null);
                // Only the part of the URL before '?' is logged, so query parameters are left out
                // of the event.
                sourceLog.addApiParam("url",rpcRequest.getUrl().split("\\?")[0]);

                sourceLog.save();
                sourceLog.submit();
                SplashActivity.this.loadPendingTask();
            }

            @Override
            public void onErrorResponse(MFRpcRequest rpcRequest, final MFResponseError error) {
                // The failure is logged and the chain continues. The user still has no member id,
                // so a later pass selects it again.
                splashActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        KinesisEventLog sourceLog = splashActivity.getEventLogger();
                        sourceLog.addHeaderParam("eventType",KinesisEventLog.ServerLogEventType.GS_LOGIN_FAILURE.getValue());
                        sourceLog.addHeaderParam("sourceId",null);
                        sourceLog.addApiParam("url",rpcRequest.getUrl().split("\\?")[0]);
                        sourceLog.setApiError(error);
                        sourceLog.addApiParam("body",null);
                        sourceLog.addApiParam("params",null);
                        sourceLog.save();
                        sourceLog.submit();
                        SplashActivity.this.loadPendingTask();

                    }
                });

            }
        };
        GSLogin gsLogin = new GSLogin( listener );
        // Credentials go in headers when the GS API reports header auth support; otherwise they
        // are sent as request parameters.
        if( GSApiCapabilities.getInstance().isAcceptsAuthViaHeader()){
            gsLogin.addHeader( "user",appUser.getUserName() );
            gsLogin.addHeader( "pw",appUser.getPassword() );
        }else{
            gsLogin.addParam( "user",appUser.getUserName() );
            gsLogin.addParam( "pw",appUser.getPassword() );
        }
        // The provider id is attached to the request alongside the credentials.
        gsLogin.providerId = appUser.getProviderId();
        gsLogin.fire();
    }

    /**
     * Named splash stages; loadPendingTask picks its next step by checking stored state on each
     * call, not from these values.
     */
    enum SplashScreenTask {
        LOAD_DEEP_LINK,
        LOAD_MODULE_INFO,
        LOAD_APP_CONFIG,
        CREATE_OR_UPDATE_APP_INSTALLATION,
        ADD_OR_UPDATE_USER,
        NONE,
    }
}
