package com.albelix.modal;

import com.albelix.config.Config;
import com.albelix.myfitapplib.App;

import io.realm.Realm;

import org.json.JSONObject;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user of the app at one identity provider, kept in Realm under the provider's id. The app's
 * own (MF) user of an account has the provider type "mf".
 */
public class AppUser extends RealmObject {

    /**
     * Stored in providerType for the account's own user; the MF user lookups match this exact
     * text.
     */
    public static final String PROVIDER_TYPE_MF = "mf";

    public enum AppUserProviderType {
        /**
         * NONE (0) is also what fromInt gives for any number it does not know.
         */
        NONE(0),
        BRIGHTLIME(1),
        GLADSTONE(2),
        INTRATECH(3),
        EASYSOLUTION(4),
        LEGEND(5);

        private final int value;

        AppUserProviderType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static AppUserProviderType fromInt(int value) {
            for (AppUserProviderType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NONE;
        }
    }

    @PrimaryKey
    private String providerId;
    private String memberId;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private String address;
    private String token;
    private String accountId;
    private String providerType;
    private String password;
    private String accessToken;
    private String refreshToken;
    private String metaData;
    private String mfUserId;
    private String cardId;
    private String accessId;
    private String locationId;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /** First and last name with a space between; null when neither is known. */
    public String getFullName() {
        // E.g. "Ann" and null give "Ann"; both null give " ", which trims to empty and so returns
        // null.
        String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
        return name.isEmpty() ? null : name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    public String getMfUserId() {
        return mfUserId;
    }

    public void setMfUserId(String mfUserId) {
        this.mfUserId = mfUserId;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getAccessId() {
        return accessId;
    }

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    /** Stores this user, replacing the one stored under the same provider id. */
    public void save() {
        // Kept in a final local so the transaction's inner class can hand this user to Realm.
        final AppUser user = this;
        Realm realm = App.getRealmInstance();
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Matches on the primary key providerId: a row with that id is overwritten field
                // by field, otherwise a new row is added.
                realm.copyToRealmOrUpdate(user);
            }
        });
    }

    public static AppUser getUserByProviderId(String providerId) {
        // Returns the live Realm object, not a copy as ApiUser does; its setters need a write
        // transaction.
        return App.getRealmInstance().where(AppUser.class).equalTo("providerId", providerId).findFirst();
    }

    public static AppUser getMFUserForCurrentAccount() {
        // Null when the current account has no MF user stored.
        return App.getRealmInstance().where(AppUser.class)
                .equalTo("accountId", Config.getCurrentAccountId())
                .equalTo("providerType", PROVIDER_TYPE_MF).findFirst();
    }

    /** The first stored user of the current account at an outside provider (not its MF user), or null. */
    public static AppUser getFirstExternalUserForCurrentAccount() {
        for (AppUser user : App.getRealmInstance().where(AppUser.class)
                .equalTo("accountId", Config.getCurrentAccountId()).findAll()) {
            // A user with no provider type counts as external, since equals on null is false.
            if (!PROVIDER_TYPE_MF.equals(user.getProviderType())) {
                return user;
            }
        }
        return null;
    }

    /** A GS user of the account that has no member id yet, or null. */
    public static AppUser anyGsUserWithoutMemberId(String accountId) {
        // The provider type here is the literal "gs" that readFromGS stores; equalTo with null
        // matches only a null memberId, not an empty one.
        return App.getRealmInstance().where(AppUser.class)
                .equalTo("accountId", accountId)
                .equalTo("providerType", "gs")
                .equalTo("memberId", (String) null).findFirst();
    }

    /** The user of a GS login answer (VALIDATE_LOGIN_RESPONSE). */
    public static AppUser readFromGS(JSONObject json) {
        AppUser user = new AppUser();
        // optString with a null fallback leaves a field null when its key is missing.
        user.setMemberId(json.optString("memberId", null));
        user.setAccessToken(json.optString("accessToken", null));
        user.setFirstName(json.optString("firstName", null));
        user.setLastName(json.optString("lastName", null));
        user.setEmail(json.optString("email", null));
        // The provider id, the Realm primary key, is not set here and is left to the caller.
        user.setProviderType("gs");
        return user;
    }

    /**
     * Fills this user from the "User" object of a BL login or profile answer: MemberId, FirstName,
     * LastName, Email, Token, CardId, AccessId, LocationId. The provider id, user name, password
     * and provider type are the caller's.
     */
    public void readFromBlApi(JSONObject user) {
        // Every field is overwritten, so a key missing from the answer clears what this user held
        // before.
        setMemberId(user.optString("MemberId", null));
        setFirstName(user.optString("FirstName", null));
        setLastName(user.optString("LastName", null));
        setEmail(user.optString("Email", null));
        setToken(user.optString("Token", null));
        setCardId(user.optString("CardId", null));
        setAccessId(user.optString("AccessId", null));
        setLocationId(user.optString("LocationId", null));
    }

    /**
     * Fills this user from the claims of a Legend access token (the decoded JWT payload): sub (the
     * member's contact id), email, given_name, family_name. The token, provider id, user name,
     * password and provider type are the caller's.
     */
    public void readFromLegendApi(JSONObject claims) {
        // The token's subject claim serves as the member id.
        setMemberId(claims.optString("sub", null));
        setEmail(claims.optString("email", null));
        setFirstName(claims.optString("given_name", null));
        setLastName(claims.optString("family_name", null));
    }

    public static void removeUserByProvider(final String providerId) {
        App.getRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes every row with this provider id; with none stored nothing changes.
                realm.where(AppUser.class).equalTo("providerId", providerId).findAll().deleteAllFromRealm();
            }
        });
    }
}
