package com.albelix.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.albelix.modal.AppUser;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.network.DeviceUuidFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration: the server config that the app downloads (URLs, keys, clubs and
 * modules) and the state the app keeps between runs, all kept in SharedPreferences.
 */
public class Config {

    private static final String PREFS = "config";
    private static final String SERVER_CONFIG = "serverConfig";
    private static final String DEFAULT_CLUB_ID = "defaultClubId";
    private static final String APP_INSTALLATION_ID = "appInstallationId";
    private static final String SL_PUBLIC_TOKEN = "slPublicToken";
    private static final String USER_CONSENT_DIRTY = "userConsentDirty";
    private static final String LEGEND_BASE_URL = "legendBaseUrl";
    private static final String LEGEND_OAUTH_URL = "legendOAuthUrl";
    private static final String LEGEND_ACCESS_TOKEN_URL = "legendAccessTokenUrl";
    private static final String LEGEND_CLIENT_KEY = "legendClientKey";
    private static final String LEGEND_SECRET_KEY = "legendSecretKey";

    private static Config instance;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return App.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The server config as last downloaded; empty before the first download. */
    public JSONObject getServerConfig() {
        try {
            return new JSONObject(prefs().getString(SERVER_CONFIG, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private String serverValue(String key) {
        JSONObject config = getServerConfig();
        return config.isNull(key) ? null : config.optString(key, null);
    }

    /* App identity */

    public static String getAppId() {
        return App.instance().getString(R.string.app_id);
    }

    public static String getAppIdentifier() {
        return App.instance().getPackageName();
    }

    public static String getUUID() {
        return new DeviceUuidFactory(App.instance()).getDeviceUuid().toString();
    }

    public String getAppInstallationId() {
        return getString(APP_INSTALLATION_ID);
    }

    public void setAppInstallationId(String appInstallationId) {
        putString(APP_INSTALLATION_ID, appInstallationId);
    }

    public String getMFSqHeader() {
        return serverValue("mfSqHeader");
    }

    /* Clubs */

    public int getDefaultClubId() {
        return prefs().getInt(DEFAULT_CLUB_ID, 0);
    }

    public Club getActiveClub() {
        return Club.getClubById(getDefaultClubId());
    }

    public static String getCurrentAccountId() {
        Club club = getInstance().getActiveClub();
        return club != null ? club.getAccountId() : null;
    }

    public AppUser getCurrentUser() {
        return AppUser.getMFUserForCurrentAccount();
    }

    /* SL API and AWS */

    public String getSlApiUrl() {
        return serverValue("slApiUrl");
    }

    public String getSlPublicAuthUrl() {
        return serverValue("slPublicAuthUrl");
    }

    public static String getSlPrivateUrl() {
        return getInstance().serverValue("slPrivateUrl");
    }

    public String getSlClientId() {
        return serverValue("slClientId");
    }

    public String getSlClientSecret() {
        return serverValue("slClientSecret");
    }

    public String getEsId() {
        return serverValue("esId");
    }

    public static String getSLPublicToken() {
        return getString(SL_PUBLIC_TOKEN);
    }

    public static void setSLPublicToken(String token) {
        putString(SL_PUBLIC_TOKEN, token);
    }

    public String getAppSyncRegion() {
        return serverValue("appSyncRegion");
    }

    public String getCognitoIdentityPoolId() {
        return serverValue("cognitoIdentityPoolId");
    }

    /* Push consent */

    public boolean getNotificationUserConsent() {
        return prefs().getBoolean("notificationUserConsent", true);
    }

    public void setUserConsentDirty(boolean dirty) {
        prefs().edit().putBoolean(USER_CONSENT_DIRTY, dirty).apply();
    }

    /* Legend, set from the Legend module's JSON */

    public void setLegendBaseUrl(String url) {
        putString(LEGEND_BASE_URL, url);
    }

    public String getLegendBaseUrl() {
        return getString(LEGEND_BASE_URL);
    }

    public void setLegendOAuthUrl(String url) {
        putString(LEGEND_OAUTH_URL, url);
    }

    public void setLegendAccessTokenUrl(String url) {
        putString(LEGEND_ACCESS_TOKEN_URL, url);
    }

    public String getLegendAccessTokenUrl() {
        return getString(LEGEND_ACCESS_TOKEN_URL);
    }

    public void setLegendClientKey(String key) {
        putString(LEGEND_CLIENT_KEY, key);
    }

    public String getLegendClientKey() {
        return getString(LEGEND_CLIENT_KEY);
    }

    public void setLegendSecretKey(String key) {
        putString(LEGEND_SECRET_KEY, key);
    }

    public String getLegendSecretKey() {
        return getString(LEGEND_SECRET_KEY);
    }
}
