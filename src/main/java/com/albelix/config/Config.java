/*
 * Keeps the app's settings in a single SharedPreferences file: the downloaded server config as a
 * JSON string, the module list, the default club, the time of the last sync, and a range of ids,
 * tokens and flags. Most getters read preferences on every call, so they always return the latest
 * stored value. A lazily created singleton holds only the cached current user. saveServerConfig is
 * the entry point after a download: it writes clubs and beacon regions to Realm, restarts beacon
 * monitoring, then stores the config, the modules, the default club and the sync time, which
 * didExpireConfig compares against the config's expiry.
 */
package com.albelix.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.albelix.aws.AWSConfig;
import com.albelix.beacon.BeaconRegion;
import com.albelix.beacon.MFBeaconManager;
import com.albelix.modal.AppUser;
import com.albelix.module.Module;
import com.albelix.myfitapplib.App;
import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.network.DeviceUuidFactory;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's configuration: the server config that the app downloads (URLs, keys, clubs and
 * modules) and the state the app keeps between runs, all kept in SharedPreferences.
 */
public class Config {

    /**
     * All keys share this one file. Keys that end with ":" are prefixes that get an id appended,
     * e.g. LEGEND_PUBLIC_TOKEN with provider "7" gives the key "legendPublicToken:7".
     */
    private static final String PREFS = "config";
    private static final String SERVER_CONFIG = "serverConfig";
    private static final String LAST_SYNC = "lastSync";
    private static final String MODULES = "modules";
    private static final String DEFAULT_CLUB_ID = "defaultClubId";
    private static final String SL_APP_INSTALLATION_ID = "slAppInstallationId";
    private static final String NEED_TO_UPDATE_APP_INSTALLATION = "needToUpdateAppInstallation";
    private static final String PENDING_SL_USER_LOGINS = "pendingSLUserLogins";
    private static final String MISSING_CONVERSATIONS_CREATED = "missingConversationsCreated:";
    private static final String MIGRATED_API_USER = "migratedUserFromApiUserToAppUser";
    private static final String MIGRATED_ES_USER = "migratedESUserToAppUser";
    /** Seconds a downloaded server config stays valid when it names no expiry of its own. */
    private static final long DEFAULT_CONFIG_EXPIRY = 24 * 60 * 60;
    private static final String APP_INSTALLATION_ID = "appInstallationId";
    private static final String SL_PUBLIC_TOKEN = "slPublicToken";
    private static final String USER_CONSENT_DIRTY = "userConsentDirty";
    private static final String LEGEND_BASE_URL = "legendBaseUrl";
    private static final String LEGEND_OAUTH_URL = "legendOAuthUrl";
    private static final String LEGEND_ACCESS_TOKEN_URL = "legendAccessTokenUrl";
    private static final String LEGEND_CLIENT_KEY = "legendClientKey";
    private static final String LEGEND_SECRET_KEY = "legendSecretKey";
    private static final String LEGEND_PUBLIC_TOKEN = "legendPublicToken:";
    private static final String LEGEND_OLD_LOGIN_MIGRATION = "legendOldLoginUserMigration";

    private static final String CONVERSATION_NOTIFICATIONS = "conversationNotifications";
    private static final String SNS_ENDPOINT_ARN = "snsEndpointArn";
    private static final String ACTIVE_MODULE_LAYOUT = "activeModuleLayout:";

    /**
     * Created on the first getInstance call. The synchronized getter ensures two threads cannot
     * both create an instance.
     */
    private static Config instance;
    /**
     * Cached for the life of the singleton, so a changed account is only picked up after
     * clearUser().
     */
    private AppUser currentUser;

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /**
     * Fetched again on every call, which requires App.instance() to be set before any Config
     * method runs.
     */
    private static SharedPreferences prefs() {
        return App.instance().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The null default makes an absent key read as null.
     */
    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    /**
     * apply() writes to disk in the background, but later reads from the same preferences see the
     * new value at once.
     */
    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    /** The server config as last downloaded; empty before the first download. */
    public JSONObject getServerConfig() {
        try {
            // A config that is absent or not valid JSON gives an empty object, so every server
            // value getter below then returns null.
            return new JSONObject(prefs().getString(SERVER_CONFIG, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private String serverValue(String key) {
        JSONObject config = getServerConfig();
        // isNull is true both for a missing key and for JSON null, so neither one turns into the
        // text "null"; other values are returned as text, e.g. 5 becomes "5".
        return config.isNull(key) ? null : config.optString(key, null);
    }

    /**
     * Stores a downloaded server config: its settings, its modules, its clubs (in Realm, keeping
     * the account ids already known), its beacon regions (in Realm, replacing the old ones, then
     * monitored) and the default club; marks the time of the sync.
     */
    public void saveServerConfig(JSONObject data) throws JSONException {
        // The Realm writes happen before the preferences are touched. If data has no "config"
        // object, getJSONObject throws only after the clubs and regions are already written, and
        // the stored config and sync time stay as they were.
        final JSONArray clubs = data.optJSONArray("clubs");
        if (clubs != null) {
            App.getRealmInstance().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (int i = 0; i < clubs.length(); i++) {
                        JSONObject json = clubs.optJSONObject(i);
                        Club club = new Club();
                        club.setId(json.optInt("id"));
                        club.setName(json.optString("name"));
                        // The stored club is looked up before the write so that its account id
                        // survives. For example, a stored club 3 with accountId "A" and an entry
                        // {id:3, name:"X"} without an accountId is stored as name "X" with
                        // accountId "A". Clubs missing from the array stay in Realm.
                        Club known = realm.where(Club.class).equalTo("id", club.getId()).findFirst();
                        club.setAccountId(json.isNull("accountId")
                                ? (known != null ? known.getAccountId() : null) : json.optString("accountId"));
                        realm.copyToRealmOrUpdate(club);
                    }
                }
            });
        }
        // Beacon regions are replaced as a whole, but only when the key is present; an empty array
        // removes every stored region.
        final JSONArray regions = data.optJSONArray("beaconRegions");
        if (regions != null) {
            App.getRealmInstance().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.where(BeaconRegion.class).findAll().deleteAllFromRealm();
                    for (int i = 0; i < regions.length(); i++) {
                        JSONObject json = regions.optJSONObject(i);
                        BeaconRegion region = new BeaconRegion();
                        region.setUuid(json.optString("uuid"));
                        region.setName(json.optString("name"));
                        // A missing or null major is stored as null; any other value goes through
                        // optInt, which gives 0 for text that is not a number.
                        region.setMajor(json.isNull("major") ? null : json.optInt("major"));
                        realm.copyToRealmOrUpdate(region);
                    }
                }
            });
            // Monitoring is stopped and started again after the transaction has finished, and only
            // when a regions array was in the data.
            MFBeaconManager.getInstance().removeAllMonitoring();
            MFBeaconManager.getInstance().init();
        }
        // Without a modules array the value "[]" is stored, so getModules then returns an empty
        // list.
        JSONArray modules = data.optJSONArray(MODULES);
        // All four values are written in one apply(). The default club keeps its earlier value
        // when the data has none. Writing LAST_SYNC here restarts the expiry clock with every
        // saved config.
        prefs().edit()
                .putString(SERVER_CONFIG, data.getJSONObject("config").toString())
                .putString(MODULES, modules != null ? modules.toString() : "[]")
                .putInt(DEFAULT_CLUB_ID, data.optInt("defaultClubId", getDefaultClubId()))
                .putLong(LAST_SYNC, System.currentTimeMillis())
                .apply();
    }

    public long getLastSync() {
        return prefs().getLong(LAST_SYNC, 0L);
    }

    public void updateConfigLastSync() {
        // Marks a sync without new data, which extends the current config's validity by one expiry
        // period.
        prefs().edit().putLong(LAST_SYNC, System.currentTimeMillis()).apply();
    }

    public boolean didExpireConfig() {
        // configExpiry is in seconds. For example, with the default 86400 and a last sync 25 hours
        // ago, 90,000,000 ms is greater than 86,400,000 ms, so the config counts as expired.
        // Before any sync LAST_SYNC is 0, so the config always counts as expired.
        long expiry = getServerConfig().optLong("configExpiry", DEFAULT_CONFIG_EXPIRY);
        return System.currentTimeMillis() - getLastSync() > expiry * 1000;
    }

    /** The modules of the server config, in their order; those that fail to parse are left out. */
    public ArrayList<Module> getModules() {
        ArrayList<Module> modules = new ArrayList<>();
        try {
            // The stored string is parsed again on every call, so each call returns new Module
            // objects.
            JSONArray array = new JSONArray(prefs().getString(MODULES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                Module module = Module.getModule(array.getJSONObject(i));
                // When Module.getModule returns null, only that entry is left out.
                if (module != null) {
                    modules.add(module);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return modules;
    }

    public Module getModuleById(long id) {
        for (Module module : getModules()) {
            // A linear search over freshly parsed modules; modules without an id never match.
            if (module.getId() != null && module.getId() == id) {
                return module;
            }
        }
        return null;
    }

    /** The layout name last chosen for a module's list ("list", "grid"), or null when none was. */
    public String getActiveModuleLayout(Long moduleId) {
        // The key is the prefix plus the id as text, so a null moduleId reads the key
        // "activeModuleLayout:null".
        return getString(ACTIVE_MODULE_LAYOUT + moduleId);
    }

    public void setActiveModuleLayout(Long moduleId, String layout) {
        putString(ACTIVE_MODULE_LAYOUT + moduleId, layout);
    }

    /* App identity */

    public static String getAppId() {
        // Read from the app's resources, not from preferences.
        return App.instance().getString(R.string.app_id);
    }

    public static String getAppIdentifier() {
        return App.instance().getPackageName();
    }

    public static String getUUID() {
        // A new DeviceUuidFactory is created on every call.
        return new DeviceUuidFactory(App.instance()).getDeviceUuid().toString();
    }

    public String getAppInstallationId() {
        return getString(APP_INSTALLATION_ID);
    }

    public void setAppInstallationId(String appInstallationId) {
        putString(APP_INSTALLATION_ID, appInstallationId);
    }

    public static String getSLAppInstallationId() {
        return getString(SL_APP_INSTALLATION_ID);
    }

    public static void setSLAppInstallationId(String id) {
        putString(SL_APP_INSTALLATION_ID, id);
    }

    public static void updateNeedToUpdateAppInstallation(boolean needToUpdate) {
        prefs().edit().putBoolean(NEED_TO_UPDATE_APP_INSTALLATION, needToUpdate).apply();
    }

    public static boolean isNeedToUpdateAppInstallation() {
        // Defaults to false when the flag was never written.
        return prefs().getBoolean(NEED_TO_UPDATE_APP_INSTALLATION, false);
    }

    public String getMFSqHeader() {
        return serverValue("mfSqHeader");
    }

    /* Clubs */

    public int getDefaultClubId() {
        // Returns 0 when no default club was ever stored; getActiveClub then looks up the club
        // with id 0.
        return prefs().getInt(DEFAULT_CLUB_ID, 0);
    }

    public Club getActiveClub() {
        // Club.getClubById returns a copy detached from Realm, so changes to it are not saved.
        return Club.getClubById(getDefaultClubId());
    }

    public static String getCurrentAccountId() {
        Club club = getInstance().getActiveClub();
        // Null when no club with the default id is stored in Realm.
        return club != null ? club.getAccountId() : null;
    }

    /** The MF user of the current account, kept until clearUser(). */
    public AppUser getCurrentUser() {
        if (currentUser == null) {
            currentUser = AppUser.getMFUserForCurrentAccount();
        }
        return currentUser;
    }

    public void clearUser() {
        currentUser = null;
    }

    /** Keeps the line of a conversation message for the conversations notification, oldest first. */
    public void addConversationNotification(String moduleId, String title, String message) {
        // The whole array is read, extended and written back on each call. In org.json, putting a
        // null value removes the key, so a null title is stored as a missing key and is later
        // shown without bold.
        JSONArray lines = conversationNotifications();
        try {
            lines.put(new JSONObject().put("moduleId", moduleId).put("title", title).put("message", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs().edit().putString(CONVERSATION_NOTIFICATIONS, lines.toString()).apply();
    }

    /** The kept conversation lines, oldest first: the title (when there is one) in bold, then the message. */
    public ArrayList<Spannable> getAllConversationNotificationList() {
        ArrayList<Spannable> list = new ArrayList<>();
        JSONArray lines = conversationNotifications();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // For example, title "News" and message "Hi" give the text "News Hi", with characters
            // 0 to 4 in bold. A missing message gives "", so the text is the title followed by a
            // space.
            String title = line.isNull("title") ? null : line.optString("title");
            String message = line.isNull("message") ? "" : line.optString("message");
            SpannableString text = new SpannableString(title != null ? title + " " + message : message);
            if (title != null) {
                // The span covers exactly the title's characters, so the space and the message
                // stay in the normal style.
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            list.add(text);
        }
        return list;
    }

    private static JSONArray conversationNotifications() {
        try {
            // An absent or corrupt value gives an empty array, so callers never see an exception.
            return new JSONArray(prefs().getString(CONVERSATION_NOTIFICATIONS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void clearAllConversationNotification() {
        // Removing the key makes the next read return an empty array.
        prefs().edit().remove(CONVERSATION_NOTIFICATIONS).apply();
    }

    /* Users and their migrations */

    public boolean isMigratedUserFromApiUserToAppUser() {
        return prefs().getBoolean(MIGRATED_API_USER, false);
    }

    public void updateMigratedUserFromApiUserToAppUser(boolean migrated) {
        prefs().edit().putBoolean(MIGRATED_API_USER, migrated).apply();
    }

    public boolean isMigrateESUserToAppUser() {
        return prefs().getBoolean(MIGRATED_ES_USER, false);
    }

    public void updateMigrateESUserToAppUser(boolean migrated) {
        prefs().edit().putBoolean(MIGRATED_ES_USER, migrated).apply();
    }

    /** Provider ids of users whose identity still has to be linked to the MF user, oldest first. */
    public List<String> getAllPendingSLUserLogin() {
        List<String> providerIds = new ArrayList<>();
        try {
            // Stored as a JSON array of strings; any parse error returns the ids read up to that
            // point.
            JSONArray array = new JSONArray(prefs().getString(PENDING_SL_USER_LOGINS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                providerIds.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return providerIds;
    }

    private void savePendingSLUserLogins(List<String> providerIds) {
        // The whole list is written back every time; new JSONArray(Collection) keeps the list's
        // order.
        prefs().edit().putString(PENDING_SL_USER_LOGINS, new JSONArray(providerIds).toString()).apply();
    }

    public boolean hasAnyPendingSLUserLogin() {
        return !getAllPendingSLUserLogin().isEmpty();
    }

    public void addPendingSLUserLogin(String providerId) {
        List<String> providerIds = getAllPendingSLUserLogin();
        // Prevents duplicates: adding the same provider id twice stores it only once.
        if (!providerIds.contains(providerId)) {
            providerIds.add(providerId);
            savePendingSLUserLogins(providerIds);
        }
    }

    public void removePendingSLUserLogin(String providerId) {
        List<String> providerIds = getAllPendingSLUserLogin();
        // List.remove(Object) drops the first match. An id that is not in the list leaves it
        // unchanged, but the list is still written back.
        providerIds.remove(providerId);
        savePendingSLUserLogins(providerIds);
    }

    /* Whether the user ids of the providers were synced to the app's backend */

    public boolean isBLSyncUserId() {
        // These flags use literal keys rather than constants; "syncGSUserId" is only ever written
        // in this class.
        return prefs().getBoolean("syncBLUserId", false);
    }

    public void updateSyncBLUserIdStatus(boolean synced) {
        prefs().edit().putBoolean("syncBLUserId", synced).apply();
    }

    public boolean isESSyncUserId() {
        return prefs().getBoolean("syncESUserId", false);
    }

    public void updateSyncESUserIdStatus(boolean synced) {
        prefs().edit().putBoolean("syncESUserId", synced).apply();
    }

    public void updateSyncGSUserIdStatus(boolean synced) {
        prefs().edit().putBoolean("syncGSUserId", synced).apply();
    }

    public static boolean hasCreatedMissingConversationsFor(String memberId) {
        // One flag per member. The key is the prefix plus the member id, and nothing here sets it
        // back to false.
        return prefs().getBoolean(MISSING_CONVERSATIONS_CREATED + memberId, false);
    }

    public static void didCreatedMissingConversationsFor(String memberId) {
        prefs().edit().putBoolean(MISSING_CONVERSATIONS_CREATED + memberId, true).apply();
    }

    /* GS */

    public String getGSApi() {
        return serverValue("gsApi");
    }

    public String getGSApiKey() {
        return serverValue("gsApiKey");
    }

    /**
     * The GS payment page of a booking (bookingRef above 0) or of a top-up (topUpId), paying
     * part of it with cashless credit and loyalty points when those are above 0.
     */
    public static String getGSPaymentUrl(int bookingRef, float cashless, int loyaltyPoints, String topUpId, int identityProviderId) {
        // Uri.Builder encodes each parameter. For example, bookingRef 12, cashless 5.5, no top-up,
        // 0 points and provider 2 give "…/payment?bookingRef=12&useCashless=5.50&providerId=2".
        android.net.Uri.Builder url = android.net.Uri.parse(getInstance().getGSApi() + "/payment").buildUpon();
        if (bookingRef > 0) {
            url.appendQueryParameter("bookingRef", Integer.toString(bookingRef));
        }
        if (topUpId != null) {
            url.appendQueryParameter("topUpId", topUpId);
        }
        if (cashless > 0) {
            // Locale.US keeps the decimal point; in a German locale "%.2f" would give "5,50".
            url.appendQueryParameter("useCashless", String.format(java.util.Locale.US, "%.2f", cashless));
        }
        if (loyaltyPoints > 0) {
            url.appendQueryParameter("usePoints", Integer.toString(loyaltyPoints));
        }
        if (identityProviderId > 0) {
            url.appendQueryParameter("providerId", Integer.toString(identityProviderId));
        }
        return url.build().toString();
    }

    /* SL API and AWS */

    public String getSlApiUrl() {
        return serverValue("slApiUrl");
    }

    public String getSlPublicAuthUrl() {
        return serverValue("slPublicAuthUrl");
    }

    public static String getSlPrivateUrl() {
        // The static accessor goes through the singleton because serverValue is an instance
        // method.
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
        // Unlike the SL URLs and keys, the public token is stored in preferences rather than read
        // from the server config.
        return getString(SL_PUBLIC_TOKEN);
    }

    public static void setSLPublicToken(String token) {
        putString(SL_PUBLIC_TOKEN, token);
    }

    public String getAppSyncRegion() {
        return serverValue("appSyncRegion");
    }

    public String getAppSyncEnvironment() {
        return serverValue("appSyncEnvironment");
    }

    /** Forgets the AWS credentials of the current identity; the next call fetches new ones. */
    public void clearAWSCredsProvider() {
        // Delegates to AWSConfig; nothing is stored in these preferences.
        AWSConfig.getInstance().clearCredentials();
    }

    public String getEndPointArnForSNS() {
        return getString(SNS_ENDPOINT_ARN);
    }

    public void setEndPointArnForSNS(String endpointArn) {
        putString(SNS_ENDPOINT_ARN, endpointArn);
    }

    public String getSnsUrl() {
        return serverValue("snsUrl");
    }

    public String getSnsPlatformApplicationArn() {
        return serverValue("snsPlatformApplicationArn");
    }

    public String getCognitoUrl() {
        return serverValue("cognitoUrl");
    }

    public String getCognitoIdentityPoolId() {
        return serverValue("cognitoIdentityPoolId");
    }

    /* Push consent */

    public boolean getNotificationUserConsent() {
        // Defaults to true, so consent counts as given until something else is stored.
        return prefs().getBoolean("notificationUserConsent", true);
    }

    /** True while the server may not have the consent yet: before it is first sent, and after a failed send. */
    public boolean isUserConsentDirty() {
        // The default of true makes a fresh install count as not yet sent.
        return prefs().getBoolean(USER_CONSENT_DIRTY, true);
    }

    public void setUserConsentDirty(boolean dirty) {
        prefs().edit().putBoolean(USER_CONSENT_DIRTY, dirty).apply();
    }

    /* Legend, set from the Legend module's JSON */

    public void setLegendBaseUrl(String url) {
        // The Legend settings are stored in preferences, not read from the server config.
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

    /** The public (client credentials) token of a Legend provider, or null when none is stored. */
    public static String getLegendPublicToken(String providerId) {
        // There is one token per provider under the prefixed key; an unknown provider gives null.
        return getString(LEGEND_PUBLIC_TOKEN + providerId);
    }

    public static void setLegendPublicToken(String providerId, String token) {
        putString(LEGEND_PUBLIC_TOKEN + providerId, token);
    }

    /** Forgets the public tokens of all Legend providers. */
    public static void removeLegendPublicTokens() {
        // All matching keys are removed with one editor and a single apply(); keys without the
        // prefix are left alone.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            if (key.startsWith(LEGEND_PUBLIC_TOKEN)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /** Whether the one-time forced login of Legend users stored without a password was shown. */
    public boolean didTriggerLegendOldLoginUserMigration() {
        // Defaults to false, so the forced login counts as not yet shown.
        return prefs().getBoolean(LEGEND_OLD_LOGIN_MIGRATION, false);
    }

    public void updateTriggerLegendOldLoginUserMigration(boolean triggered) {
        prefs().edit().putBoolean(LEGEND_OLD_LOGIN_MIGRATION, triggered).apply();
    }
}
