/*
 * Base activity that works out which external identity provider and stored user apply before
 * running startAction. prepareUser acts as a resumable state machine that resolves, in order, the
 * provider id (from the module, the first external user, or an account-info call), the provider
 * module (through a settings call), the stored user (through the login screen), and missing
 * profile names (through updateUser). Each asynchronous success calls prepareUser again, so the
 * chain resumes until it reaches startAction or shows an error in flashMessage. Retry buttons also
 * call prepareUser, and success or failure of the account-info and profile calls is logged as
 * Kinesis events.
 */
package com.albelix.customerClever;

import android.content.Intent;
import android.os.Bundle;

import com.albelix.api.GetAccountInfoApi;
import com.albelix.blClass.BLLoginActivity;
import com.albelix.blClass.api.BLRefreshAndProfileRequest;
import com.albelix.config.Config;
import com.albelix.legend.LegendLoginActivity;
import com.albelix.legend.api.LegendBaseRequest;
import com.albelix.legend.api.LegendCurrentContactRequest;
import com.albelix.modal.AppUser;
import com.albelix.modal.MFAccount;
import com.albelix.module.BLModule;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.myfitapplib.GetAccountProviderSettings;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.DateUtils;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.KinesisEventLog;
import com.albelix.utils.LogoutManager;

import java.util.Date;

public class BaseUserPrivateActivity extends BaseActivity{
    protected String providerId;
    protected AppUser user;
    /**
     * Set only once the module is known to have a provider id, or from the settings call; null
     * means prepareUser must still fetch settings, and the typed getters below downcast it.
     */
    protected Module contextModule;
    protected FlashMessage flashMessage;
    /**
     * Set to true after any successful profile refresh, for either provider type.
     */
    protected Boolean userObjectUpdatedOnce = false;

    /**
     * Callbacks for updateUser when a caller supplies a listener; without one, updateUser resumes
     * prepareUser itself or shows an error.
     */
    public interface userUpdateInterface{
        void didUpdateUser(AppUser updatedUser);
        void didFailedToUpdateUser(MFResponseError error);
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login screen's result comes back under request code 112; a result code of 5 counts
        // as success and any other value counts as failure.
        if (requestCode == 112 || requestCode == 112){
            if (resultCode == 5)
                loginDidCompleted();
            else
                loginDidFailed();
        }
    }

    public void prepareUser() {
        // The providerId fallbacks run in order: the field if it is already set, then the module's
        // id, then the first external user of the current account.
        if (providerId == null) providerId = getModule().getProviderIdAsString();
        if (providerId == null && AppUser.getFirstExternalUserForCurrentAccount()!= null)
            providerId = AppUser.getFirstExternalUserForCurrentAccount().getProviderId();

        if (providerId == null){
            // Nothing local names a provider, so the account is asked; its success sets providerId
            // and calls back into this method.
            getAccountInfo();
        } else {
            if (getModule()!= null && getModule().getProviderIdAsString()!= null && getModule().getProviderIdAsString() != null)
                contextModule = getModule();
            // The settings call fills contextModule and calls back here, so the next pass reaches
            // the user lookup.
            if (contextModule == null) {
                preShowProgressWheel();
                getProviderSettings();
            } else {
                AppUser currentUser = AppUser.getUserByProviderId(providerId);
                if (currentUser == null)
                    callLoginView();
                else {
                    if (needToUpdateUser(currentUser)) { // if the user entry exists but the profile info not
                        preShowProgressWheel();
                        // Passing a null listener makes updateUser hide the wheel and call
                        // prepareUser again when it finishes.
                        updateUser(currentUser,null);
                    } else
                        startAction(currentUser);
                }

            }
        }
    }

    public void getAccountInfo() {
        String accountId = Config.getCurrentAccountId();
        // Without a current account id, no request is made and no message is shown.
        if (accountId != null) {
            MFRpcRequest.Listener<MFAccount> listener = new MFRpcRequest.Listener<MFAccount>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, MFAccount account) {
                    // If the account names no identity provider, the chain stops here and only the
                    // success event is logged.
                    if (account.getIdentityProviderId() != null) {
                        providerId = account.getIdentityProviderId();
                        prepareUser();
                    }
                    KinesisEventLog eventLog = new KinesisEventLog();
                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.ACCOUNT_INFO_SUCCESS.getValue());
                    eventLog.save();
                    eventLog.submit();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    preHideProgressWheel();
                    flashMessage.setTitleText(error.getTitle());
                    flashMessage.setSubTitleText(error.getDescription());
                    // Only network errors get a retry button; other errors show the server's text
                    // alone.
                    if (error.isANetWorkError()) {
                        flashMessage.setReTryButtonText(getString(R.string.re_try));
                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage message) {
                                prepareUser();
                            }
                        });

                    }
                    flashMessage.present();
                    KinesisEventLog eventLog = new KinesisEventLog();
                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.ACCOUNT_INFO_FAILURE.getValue());
                    eventLog.save();
                    eventLog.submit();
                }
            };
            GetAccountInfoApi api = new GetAccountInfoApi(listener, accountId);
            api.fire();
        }
    }

    private void getProviderSettings() {
        if (providerId != null) {
            MFRpcRequest.Listener<Module> listener = new MFRpcRequest.Listener<Module>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, Module module) {
                    contextModule =  module;
                    preHideProgressWheel();
                    prepareUser();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    preHideProgressWheel();
                    flashMessage.setTitleText(error.getTitle());
                    flashMessage.setSubTitleText(error.getDescription());
                    if (error.isANetWorkError()) {
                        flashMessage.setReTryButtonText(getString(R.string.re_try));
                        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                            @Override
                            public void onClicked(FlashMessage message) {
                                // The retry hides the message first, then restarts the whole
                                // resolution from prepareUser.
                                flashMessage.hide(true);
                                prepareUser();
                            }
                        });
                    } else {
                        // For non-network errors, the server's title and description set above are
                        // replaced with fixed SSO-context strings.
                        flashMessage.setTitleText(getString(R.string.provider_type_settings_api_failed_in_sso_context_title));
                        flashMessage.setSubTitleText(getString(R.string.provider_type_settings_api_failed_in_sso_context_message));
                    }
                    flashMessage.present();
                }
            };
            GetAccountProviderSettings request = new GetAccountProviderSettings(providerId,listener);
            request.fire();
        }
    }

    public void callLoginView() {
        // If contextModule is neither module type, no login screen opens.
        if (contextModule instanceof BLModule) {
            BLLoginActivity.call(this, getBLModule(), getSourceInfo());
        }else if(contextModule instanceof LegendModule) {

            boolean needsMigration = false;
            AppUser currentUser = AppUser.getUserByProviderId(getModule().getProviderIdAsString());
            // A stored Legend user with no password triggers a migration only if none has run
            // before: the user is logged out and removed, and the login screen is told to migrate.
            if (currentUser != null && currentUser.getPassword() == null && !Config.getInstance().didTriggerLegendOldLoginUserMigration()) {
                needsMigration = true;
                LogoutManager.logout(providerId,null);
                AppUser.removeUserByProvider(providerId);
            }
            LegendLoginActivity.call(this, getLegendModule(), getSourceInfo(),needsMigration);
        }
    }

    public void preShowProgressWheel() {
        showProgressWheel();
    }

    public void preHideProgressWheel() {
        hideProgressWheel(true);
    }

    public void loginDidCompleted(){
        flashMessage.hide(true);
        // If login ended without storing a user for providerId, the message is hidden and the
        // chain does not resume.
        if (AppUser.getUserByProviderId(providerId) != null){
            prepareUser();
        }
    }

    public void loginDidFailed(){
        flashMessage.setTitleText(getString(R.string.access_control_login_title));
        flashMessage.setSubTitleText(getString(R.string.access_control_login_message));
        flashMessage.setReTryButtonText(getString(R.string.login));
        // The login button restarts the chain, which reaches callLoginView again while no user is
        // stored.
        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
            @Override
            public void onClicked(FlashMessage message) {
                flashMessage.hide(true);
                prepareUser();
            }
        });
        flashMessage.present();
    }

    public boolean needToUpdateUser(AppUser user){
        // Only null names count as missing, so empty strings pass as present.
        if (user.getFirstName() == null || user.getLastName() == null)
            return true;
        else
            return false;
    }

    public void updateUser(AppUser user, userUpdateInterface listener) {
        // The provider type is compared ignoring case; types other than "legend" and "bl" fall
        // through to a fixed profile-error message.
        if (user.getProviderType().equalsIgnoreCase("legend")){
            MFRpcRequest.Listener<LegendCurrentContactRequest> listenerRequest = new MFRpcRequest.Listener<LegendCurrentContactRequest>() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, LegendCurrentContactRequest response) {
                    userObjectUpdatedOnce = true;
                    if (listener != null)
                        listener.didUpdateUser(AppUser.getUserByProviderId(providerId));
                    else{
                        preHideProgressWheel();
                        prepareUser();
                    }
                    // The request is cast to LegendBaseRequest so its auth type and token expiry
                    // are added to the event.
                    KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_PROFILE_SUCCESS.getValue());
                    eventLog.addHeaderParam("sourceId", null);
                    if (AppUser.getFirstExternalUserForCurrentAccount() != null)
                        eventLog.addBodyParam("externalIdentityId", AppUser.getFirstExternalUserForCurrentAccount().getMemberId());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("duration", request.getExecutionTime());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("success", true);
                    eventLog.addApiParam("httpStatus", 200);
                    eventLog.save();
                    eventLog.submit();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    KinesisEventLog eventLog = getEventLoggerForRequest((LegendBaseRequest) request);
                    eventLog.setApiError(error);
                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.LEGEND_GET_PROFILE_FAILURE.getValue());
                    eventLog.addHeaderParam("sourceId", null);
                    eventLog.addApiParam("duration", request.getExecutionTime());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.save();
                    eventLog.submit();
                    // The failure is logged before the caller or the error message is notified.
                    if (listener != null)
                        listener.didFailedToUpdateUser(error);
                    else{
                        preHideProgressWheel();
                        showErrorMessage(error.getTitle(), error.getDescription(), false);
                    }
                }
            };
            LegendCurrentContactRequest request = new LegendCurrentContactRequest(Config.getInstance().getLegendBaseUrl(), listenerRequest);
            request.setRequestMethod(0);
            // The provider id comes from the Legend module, so contextModule must be a
            // LegendModule at this point.
            request.providerId = getLegendModule().getProviderIdAsString();
            request.fire();
        } else if (user.getProviderType().equalsIgnoreCase("bl")){
            MFRpcRequest.Listener listenerRequest =  new MFRpcRequest.Listener() {
                String cardIdOld = user.getCardId();
                @Override
                public void onSuccessResponse(MFRpcRequest request, Object response) {

                    userObjectUpdatedOnce = true;

                    if (listener != null)
                        listener.didUpdateUser(AppUser.getUserByProviderId(providerId));
                    else{
                        preHideProgressWheel();
                        prepareUser();
                    }

                    KinesisEventLog eventLog = getEventLogger();
                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.BL_PROFILE_SUCCESS.getValue());
                    eventLog.addHeaderParam("sourceId", null);
                    if (AppUser.getFirstExternalUserForCurrentAccount() != null)
                        eventLog.addBodyParam("externalIdentityId", AppUser.getFirstExternalUserForCurrentAccount().getMemberId());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("duration", request.getExecutionTime());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.addApiParam("success", true);
                    eventLog.addApiParam("httpStatus", 200);
                    eventLog.save();
                    eventLog.submit();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    preHideProgressWheel();
                    KinesisEventLog eventLog = getEventLogger();
                    eventLog.setApiError(error);
                    eventLog.addHeaderParam("eventType", KinesisEventLog.ServerLogEventType.BL_PROFILE_ERROR.getValue());
                    eventLog.addHeaderParam("sourceId", null);
                    eventLog.addApiParam("duration", request.getExecutionTime());
                    eventLog.addApiParam("url", request.getUrl());
                    eventLog.save();
                    eventLog.submit();
                    if (listener != null)
                        listener.didFailedToUpdateUser(error);
                    else{
                        preHideProgressWheel();
                        showErrorMessage(error.getTitle(), error.getDescription(), false);
                    }
                }
            };
            BLRefreshAndProfileRequest request = new BLRefreshAndProfileRequest(getBLModule().getBaseUrl(), listenerRequest);
            request.setRequestMethod(1);
            // The stored BL user's username and password, with the module's API key as a header,
            // go with the request, so contextModule must be a BLModule and a BL user must be
            // stored.
            request.setUsername(getBLUser().getUserName());
            request.setPassword(getBLUser().getPassword());
            request.setProviderId(getBLModule().getIdentityProviderId());
            request.addHeader("apikey",getBLModule().getApiKey());
            request.fire();
        } else {
            showErrorMessage(getString(R.string.mf_particle_member_profile_error_title), getString(R.string.mf_particle_member_profile_error_description), false);
        }
    }

    /**
     * Starts from getEventLogger and adds the request's auth type and, when known, its token
     * expiry; a null request gives the plain logger.
     */
    public KinesisEventLog getEventLoggerForRequest(LegendBaseRequest request){
        KinesisEventLog eventLog = getEventLogger();
        if (request != null){
            eventLog.addHeaderParam("authType", request.authType);
            if (request.tokenExpireTime != null)
                eventLog.addHeaderParam("tokenExpiry", DateUtils.getISO8601StringFromDate(new Date(request.tokenExpireTime.longValue()*1000L)));
        }
        return eventLog;
    }

    @Override
    public KinesisEventLog getEventLogger() {
        // Each call builds a new event carrying the module, its provider id, the source info and,
        // if any, the first external user's member id.
        KinesisEventLog eventLog = new KinesisEventLog();
        eventLog.setModule(getModule());
        eventLog.addHeaderParam("externalIdentityProvider", getModule().getProviderIdAsString());
        eventLog.setSourceInfo(getSourceInfo());
        AppUser externalUser = AppUser.getFirstExternalUserForCurrentAccount();
        if (externalUser != null)
            eventLog.addHeaderParam("externalIdentityId", externalUser.getMemberId());
        return eventLog;
    }

    public void showErrorMessage(String title,String description,boolean retry){
        // The message view is looked up from the layout here; it is the only place in this class
        // that assigns flashMessage.
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        // A null title or description leaves the text already in the message.
        if (title != null)
            flashMessage.setTitleText(title);
        if (description != null)
            flashMessage.setSubTitleText(description);
        if (retry){
            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage message) {
                    flashMessage.hide(true);
                    prepareUser();
                }
            });
        } else{
            // Without retry, any button left from an earlier message is hidden.
            flashMessage.hideButton();
        }
        flashMessage.present();
    }

    /**
     * Empty here; it is the end point of prepareUser, reached with a stored user whose names are
     * present.
     */
    public void startAction(AppUser user){

    }

    public LegendModule getLegendModule(){
        // Returns null when contextModule is null or is another module type; getBLModule does the
        // same for BLModule.
        if (contextModule instanceof LegendModule)
            return (LegendModule) contextModule;
        else
            return null;
    }

    public BLModule getBLModule(){
        if (contextModule instanceof BLModule)
            return (BLModule) contextModule;
        else
            return null;
    }

    public AppUser getLegendUser(){
        // The user is looked up by the module's provider id, not by the providerId field.
        if (getLegendModule()!= null)
            return AppUser.getUserByProviderId(getLegendModule().getProviderIdAsString());
        else
            return null;
    }

    public AppUser getBLUser(){
        if (getBLModule() != null) {
            return AppUser.getUserByProviderId(getBLModule().getProviderIdAsString());
        } else {
            return null;
        }
    }
}
