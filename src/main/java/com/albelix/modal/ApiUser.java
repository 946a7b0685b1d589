/*
 * A Realm record of a user kept per provider number, with lookups that return detached copies and
 * a delete run inside a transaction. The enum maps provider names to the numbers stored in
 * providerId; BL is 1.
 */
package com.albelix.modal;

import com.albelix.myfitapplib.App;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A user of the app's older versions, kept in Realm until it is moved to an AppUser.
 */
public class ApiUser extends RealmObject {

    public enum ApiUserProvider {
        BL(1);

        private final int value;

        ApiUserProvider(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * This is Realm's primary key. providerId is not a key, so several records may share a
     * provider.
     */
    @PrimaryKey
    private String id;
    private String memberId;
    private String userName;
    private String firstName;
    private String lastName;
    private String email;
    private String address;
    private String token;
    private String apiUserProviderVal;
    private String password;
    private String accessToken;
    private String refreshToken;
    private String metaData;
    /**
     * An Integer, so a record can have no provider, and such a record matches no lookup by number.
     */
    private Integer providerId;

    public String getId() {
        return id;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    public String getToken() {
        return token;
    }

    public String getApiUserProviderVal() {
        return apiUserProviderVal;
    }

    public String getPassword() {
        return password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getMetaData() {
        return metaData;
    }

    public Integer getProviderId() {
        return providerId;
    }

    /**
     * True when Realm holds at least one ApiUser of any provider.
     */
    public static boolean hasAnyUserCredentials() {
        return App.getRealmInstance().where(ApiUser.class).count() > 0;
    }

    /**
     * findFirst gives null when no record has this providerId. Otherwise copyFromRealm returns an
     * unmanaged copy, whose changes are not stored.
     */
    public static ApiUser getUserByProvider(int providerId) {
        ApiUser user = App.getRealmInstance().where(ApiUser.class).equalTo("providerId", providerId).findFirst();
        return user != null ? App.getRealmInstance().copyFromRealm(user) : null;
    }

    /**
     * Looks up by the enum's number; for example, BL gives 1.
     */
    public static ApiUser getUserByProvider(ApiUserProvider provider) {
        return getUserByProvider(provider.getValue());
    }

    /**
     * Runs in a Realm transaction and deletes every record with that providerId, not only the
     * first. When none is found, nothing is deleted.
     */
    public static void removeUserByProvider(final int providerId) {
        App.getRealmInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.where(ApiUser.class).equalTo("providerId", providerId).findAll().deleteAllFromRealm();
            }
        });
    }
}
