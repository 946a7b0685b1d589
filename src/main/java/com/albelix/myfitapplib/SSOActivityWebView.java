/*
 * Loads a single-sign-on page in the inherited web view after filling the module's SSO template
 * with a stored user token. gotoPage reads the provider type and id from the template and fetches
 * that provider's token. It then puts the token in place of the placeholder and adds the
 * template's headers and URL parameters before handing the URL to the parent. When the token is
 * missing or expired, or the user has no password, openLoginView fetches provider settings. It
 * then either refreshes the token in the background or starts a login activity, and each success
 * path calls gotoPage again. The provider fields, ssoToken and proactivelyCheckedToken persist
 * across these retries, as do the inherited url, headers and flashMessage.
 */
package com.albelix.myfitapplib;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.albelix.blClass.BLLoginActivity;
import com.albelix.blClass.api.BLLogin;
import com.albelix.config.Config;
import com.albelix.legend.LegendLoginActivity;
import com.albelix.legend.api.LegendLoginApi;
import com.albelix.legend.utils.UserNotValidException;
import com.albelix.modal.AppUser;
import com.albelix.module.BLModule;
import com.albelix.module.LegendModule;
import com.albelix.module.Module;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.LogoutManager;
import com.albelix.utils.Utils;

import io.realm.Realm;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SSOActivityWebView extends ActivityWebView {

    /**
     * Placeholder replaced throughout the serialized template; replaceAll treats it as a regex,
     * and it holds no regex metacharacters.
     */
    private String kUrlUserTokenKey                         = "##TOKEN##";
    private AppUser.AppUserProviderType providerTypeId      = null;
    private String providerId                               = null;
    private String ssoToken                                 = null;
    /**
     * Set only after a successful refreshBLUserToken; until then a BRIGHTLIME lookup throws the
     * expired exception, so each new activity instance refreshes that token once before using it.
     */
    private Boolean proactivelyCheckedToken                 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isSSO = true;
    }

    @Override
    public void gotoPage(String url) {
        JSONObject ssoTemplate          = getModule().getSSOTemplate();
        JSONObject ssoHeaderObj         = new JSONObject();
        JSONObject ssoParamObj          = new JSONObject();

        try {
            // Get provider type ID from sso template.
            int providerTypeIdInt = ssoTemplate.getInt("identityProviderType");
            // Zero means absent. These fields are assigned here but never cleared, so a value from
            // an earlier call stays if the key is later missing or zero.
            if (providerTypeIdInt != 0) {
                providerTypeId = AppUser.AppUserProviderType.fromInt(providerTypeIdInt);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // Get provider id from sso template.
            int providerIdInt = ssoTemplate.getInt("identityProviderId");
            if(providerIdInt != 0){
                providerId = Integer.toString(providerIdInt);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Without a provider id and provider type the url is opened directly in the web view.
        if(providerId == null || providerTypeId == null) {
            super.gotoPage(url);
            return;
        }

        try {
            // Get user token.
            ssoToken = getTokenForProvider(providerTypeId,providerId);
        } catch (Exception e){
            // An expired token means credentials are stored, so the login view refreshes them in
            // the background. UserNotValidException means there is no password, so a full login is
            // shown. Other exceptions are printed and fall through with ssoToken keeping its
            // previous value.
            if(e instanceof  SSOExpiredTokenException) {
                openLoginView(providerTypeId,providerId,true);
                return;
            } else if (e instanceof UserNotValidException){
                openLoginView(providerTypeId,providerId,false);
                return;
            }
            e.printStackTrace();
        }

        // Null comes from a missing stored user or from a provider type with no token handling
        // (GLADSTONE, INTRATECH, EASYSOLUTION, NONE).
        if(ssoToken == null) {
            openLoginView(providerTypeId,providerId,false);
            return;
        }

        // Replace the token placeholder in the template with the user token.

        JSONObject replaceTokenSsoTemplate = replaceToken(ssoTemplate,ssoToken);
        // If the replaced text no longer parses, the unreplaced template is kept.
        if (replaceTokenSsoTemplate != null) {
            ssoTemplate = replaceTokenSsoTemplate;
        }


        // Get the SSO url from main template if it is available or else use the
        // url which was passed as the function parameter.
        try {
            String ssoUrl = ssoTemplate.getString("ssoUrl");
            // The text check also skips a JSON null read back as the word null.
            if (ssoUrl != null && ! ssoUrl.equals("null")) {
                url = ssoUrl;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If headers is missing, params is never read and both stay empty; if only params is
            // missing, the headers are still applied.
            ssoHeaderObj = ssoTemplate.getJSONObject("headers");
            ssoParamObj = ssoTemplate.getJSONObject("params");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Loop through the SSO headers and apply them to the webview headers.
        Iterator<String> keys = ssoHeaderObj.keys();
        while(keys.hasNext() ){
            String key = keys.next();
            try {
                String value = ssoHeaderObj.getString(key);
                // Headers go into the inherited map, so a key set on an earlier call stays unless
                // this template overwrites it.
                headers.put(key,value);
            } catch (JSONException e) {
            }

        }

        // Loop through the SSO params and apply them to the webview url.
        Iterator<String> keysParam = ssoParamObj.keys();
        while (keysParam.hasNext()){
            String key = keysParam.next();
            try {
                String value = ssoParamObj.getString(key);
                // Each pair is URL-encoded and inserted before any fragment.
                url = addParameter(url, key, value);
            } catch (JSONException e) {
            }
        }

        super.gotoPage(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 112 is handled here; result code 5 counts as login success and any other
        // result, including a cancel, as failure.
        if(requestCode == 112) {
            if (resultCode == 5) {
                loginDidCompleted();
            } else {
                loginDidFailed();
            }
        }
    }

    /**
     * Returns the usable token or null. It throws SSOExpiredTokenException to steer gotoPage to a
     * background refresh, or UserNotValidException to steer it to a full login.
     */
    private String getTokenForProvider(final AppUser.AppUserProviderType appUserProviderType, String id) throws Exception {
        switch (appUserProviderType) {
            case BRIGHTLIME:{
                AppUser appUser = AppUser.getUserByProviderId(id);
                if(appUser == null) {
                    return null;
                } if(proactivelyCheckedToken && appUser != null) {
                    return appUser.getToken();
                } else {
                    throw new SSOExpiredTokenException("");
                }
            }
            case GLADSTONE:
                break;
            case INTRATECH:
                break;
            case EASYSOLUTION:
                break;
            case LEGEND:{
                final AppUser appUser = AppUser.getUserByProviderId(id);
                if(appUser == null){
                    return null;
                }
                // A LEGEND user without a stored password cannot be refreshed, so gotoPage sends
                // it to login, where openLoginView may log it in silently.
                if(appUser != null && appUser.getPassword() == null) {
                    throw new UserNotValidException("");
                }
                // The decoded text must be JSON with a numeric exp in seconds; a JSONException
                // propagates to gotoPage, which prints it and goes on.
                String decodedToken = Utils.decoded(appUser.getToken());
                JSONObject decodedTokenObj = new JSONObject(decodedToken);
                Long expire = decodedTokenObj.getLong("exp");
                Long now = (new Date().getTime())/1000;
                // Example: exp 500 with now 500 counts as expired, because the test is <=.
                if(expire <= now) {
                    // clear the token
                    Realm realm = Realm.getDefaultInstance();
                    // The user is re-read inside the transaction and its token cleared; the throw
                    // that follows sends gotoPage to a refresh.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            AppUser appUser = AppUser.getUserByProviderId(providerId);
                            appUser.setToken(null);
                        }
                    });
                    throw new SSOExpiredTokenException("");
                }
                return appUser.getToken();
            }
            case NONE:
                break;
            default:
                return null;
        }
        return null;
    }

    @Override
    public void webviewUnauthorized() {
        if (providerTypeId == null) {
            return;
        }
        switch (providerTypeId) {
            case BRIGHTLIME:{
                final AppUser appUser = AppUser.getUserByProviderId(providerId);
                if(appUser != null) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            AppUser appUser = AppUser.getUserByProviderId(providerId);
                            appUser.setToken(null);
                        }
                    });
                }
                break;
            }
            case LEGEND:{
                final AppUser appUser = AppUser.getUserByProviderId(providerId);
                if(appUser != null) {
                    Realm realm = Realm.getDefaultInstance();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            appUser.setToken(null);
                        }
                    });
                    // Only the LEGEND branch also clears the cached ssoToken.
                    ssoToken = null;
                }
                break;
            }
        }
        gotoPage(url);
    }

    /**
     * Serializes the template, replaces every placeholder and parses the result again, so the
     * token may appear in ssoUrl, headers or params. Returns null if the result no longer parses,
     * for instance when the token contains a quote.
     */
    private JSONObject replaceToken(JSONObject ssoTemplate, String value){
        String str = ssoTemplate.toString();
        str = str.replaceAll(kUrlUserTokenKey, value);
        try {
            JSONObject obj = new JSONObject(str);
            return obj;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the provider's settings module and branches on its runtime type, with refreshToken
     * choosing a background refresh over a login screen. For any other module type, only the
     * progress wheel is hidden.
     */
    private void openLoginView(final AppUser.AppUserProviderType appUserProviderType,
                               final String providerId, final boolean refreshToken) {
        showProgressWheel();
        GetAccountProviderSettings getAccountProviderSettings = new GetAccountProviderSettings(providerId, new MFRpcRequest.Listener<Module>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Module response) {
                hideProgressWheel(false);

                // Before it is passed on, the response is stamped with this module's id and type.
                response.setId(getModule().getId());
                response.setType(getModule().getType());

                if(response instanceof BLModule) {
                    if(refreshToken){
                        refreshBLUserToken((BLModule) response);
                    } else {
                        BLLoginActivity.call(SSOActivityWebView.this,response,getSourceInfo());
                    }
                    return;
                }

                if (response instanceof LegendModule) {

                    if(refreshToken){
                        refreshLegendUserToken((LegendModule) response);
                        return;
                    } else {

                        final AppUser appUser = AppUser.getUserByProviderId(providerId);
                        boolean canSilentLogin = false;

                        // Silent login applies only to a stored user without a password while the
                        // migration flag is unset; that user is logged out and removed before the
                        // login activity starts.
                        if(appUser != null && appUser.getPassword() == null &&
                                Config.getInstance().didTriggerLegendOldLoginUserMigration() == false) {
                            canSilentLogin = true;
                            LogoutManager.logout(providerId, null);
                            AppUser.removeUserByProvider(providerId);
                        }

                        LegendLoginActivity.call(SSOActivityWebView.this, response, getSourceInfo(), canSilentLogin);
                    }
                }

            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                hideProgressWheel(false);
                flashMessage.setTitleText(error.getTitle());
                flashMessage.setSubTitleText(error.getDescription());
                if(error.isANetWorkError()){
                    flashMessage.setTitleText(getString(R.string.provider_type_settings_api_failed_in_sso_context_title));
                    flashMessage.setSubTitleText(getString(R.string.provider_type_settings_api_failed_in_sso_context_message));
                }

                // Error code 1005 gets no retry button; for other codes, retry calls gotoPage with
                // the activity's url.
                if(error.getCode() != 1005) {
                    flashMessage.setReTryButtonText(getString(R.string.re_try));
                    flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                        @Override
                        public void onClicked(FlashMessage f) {
                            flashMessage.hide(true);
                            gotoPage(url);
                        }
                    });
                }

                flashMessage.present();
            }
        });
        getAccountProviderSettings.fire();
    }

    /**
     * Joins with '?' when the URL has none yet and with '&' otherwise, keeping any '#' fragment
     * last. Example: "page#top" with name "a b" and value "c" gives "page?a+b=c#top".
     */
    public static String addParameter(String url, String name, String value) {
        int qpos = url.indexOf('?');
        int hpos = url.indexOf('#');
        char sep = qpos == -1 ? '?' : '&';
        String seg = sep + encodeUrl(name) + '=' + encodeUrl(value);
        return hpos == -1 ? url + seg : url.substring(0, hpos) + seg + url.substring(hpos);
    }

    /**
     * Java guarantees UTF-8 support, so the checked exception is rethrown unchecked rather than
     * declared.
     */
    public static String encodeUrl(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void loginDidCompleted() {
        flashMessage.hide(true);
        gotoPage(url);
    }

    public void loginDidFailed() {
        // The login button reruns gotoPage, which returns to openLoginView while there is still no
        // token.
        flashMessage.setTitleText(getString(R.string.sso_web_login_request_title));
        flashMessage.setSubTitleText(getString(R.string.sso_web_login_request_message));
        flashMessage.setReTryButtonText(getString(R.string.login));
        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
            @Override
            public void onClicked(FlashMessage f) {
                flashMessage.hide(true);
                gotoPage(url);
            }
        });
        flashMessage.present();
    }

    /**
     * Requests a new token with the configured client key and secret plus the stored username and
     * password. Without a stored user, only the client fields are sent. The result goes to
     * refreshListener.
     */
    public void refreshLegendUserToken(final LegendModule module){
        LegendLoginApi api = new LegendLoginApi(Config.getInstance().getLegendAccessTokenUrl(),refreshListener);
        api.addParam("client_id", Config.getInstance().getLegendClientKey());
        api.addParam("client_secret", Config.getInstance().getLegendSecretKey());
        final AppUser user = AppUser.getUserByProviderId(providerId);
        if(user != null) {
            api.addParam("username", user.getUserName());
            api.addParam("password", user.getPassword());
        }
        api.providerId = providerId;
        api.fire();
    }

    /**
     * Reads providerId when the callback runs, not when the request was made.
     */
    MFRpcRequest.Listener refreshListener = new MFRpcRequest.Listener<AppUser>() {
        @Override
        public void onSuccessResponse(MFRpcRequest request, AppUser response) {
            AppUser user = AppUser.getUserByProviderId(providerId);
            Realm realm = Realm.getDefaultInstance();
            // A detached copy is edited and then saved, so no transaction needs to be open.
            AppUser appUser = realm.copyFromRealm(user);

            appUser.setToken(response.getToken());
            appUser.setProviderType("legend");
            appUser.save();

            didUpdatedUserToken();
        }
        @Override
        public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
            Log.d("refresh","failed");
            // Only non-network errors discard the stored login; a network failure keeps it for a
            // retry.
            if(!error.isANetWorkError()) {
                LogoutManager.logout(providerId, null);
                AppUser.removeUserByProvider(providerId);
            }
            didFailedUpdatedUserToken(error);
        }
    };

    /**
     * Logs in again with the stored credentials against the module's base URL. Success sets
     * proactivelyCheckedToken so the next BRIGHTLIME lookup returns the token. Without a stored
     * user, no request is sent.
     */
    public void refreshBLUserToken(final BLModule module) {
        final AppUser user = AppUser.getUserByProviderId(providerId);
        if(user != null) {
            BLLogin apiRequest = new BLLogin(module.getBaseUrl(), new MFRpcRequest.Listener() {
                @Override
                public void onSuccessResponse(MFRpcRequest request, Object responseOb) {
                    AppUser appUserResponse = (AppUser) responseOb;
                    Realm realm = Realm.getDefaultInstance();
                    AppUser appUser = realm.copyFromRealm(user);
                    appUser.setToken(appUserResponse.getToken());
                    appUser.setProviderType("bl");
                    appUser.save();
                    proactivelyCheckedToken = true;
                    didUpdatedUserToken();
                }

                @Override
                public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                    hideProgressWheel(true);
                    if (!error.isANetWorkError()) {
                        LogoutManager.logout(providerId, null);
                        AppUser.removeUserByProvider(providerId);
                    }
                    didFailedUpdatedUserToken(error);
                }
            });
            apiRequest.setRequestMethod(1); // POST
            apiRequest.setUsername(user.getUserName());
            apiRequest.setPassword(user.getPassword());
            apiRequest.setProviderId(module.getIdentityProviderId());
            apiRequest.addHeader("apikey",module.getApiKey());
            apiRequest.fire();
        }
    }

    /**
     * Hides the wheel and rebuilds the page with the newly saved token.
     */
    public void didUpdatedUserToken() {
        hideProgressWheel(true);
        gotoPage(url);
    }

    public void didFailedUpdatedUserToken(final MFResponseError error) {
        // Network errors keep the page waiting behind a retry prompt using the SSO-context
        // strings. Any other error, after which the stored login has already been removed, reruns
        // gotoPage at once so the lookup runs against the updated store.
        if(error.isANetWorkError()) {
            flashMessage.setTitleText(error.getTitle());
            flashMessage.setSubTitleText(error.getDescription());
            if(error.isANetWorkError()){
                flashMessage.setTitleText(getString(R.string.provider_type_settings_api_failed_in_sso_context_title));
                flashMessage.setSubTitleText(getString(R.string.provider_type_settings_api_failed_in_sso_context_message));
            }

            flashMessage.setReTryButtonText(getString(R.string.re_try));
            flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                @Override
                public void onClicked(FlashMessage f) {
                    flashMessage.hide(true);
                    gotoPage(url);
                }
            });
            flashMessage.present();
        } else {
            hideProgressWheel(true);
            gotoPage(url);
        }
    }


}
