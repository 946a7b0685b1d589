package com.albelix.config;

import com.albelix.myfitapplib.App;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A club of the app's config, kept in Realm.
 */
public class Club extends RealmObject {

    /**
     * The primary key lets copyToRealmOrUpdate replace a club with the same id instead of adding a
     * second one.
     */
    @PrimaryKey
    private int id;
    private String name;
    private String accountId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** A detached copy of the club with this id, or null. */
    public static Club getClubById(int id) {
        Realm realm = App.getRealmInstance();
        Club club = realm.where(Club.class).equalTo("id", id).findFirst();
        // The copy can be used after the Realm instance closes and on other threads, but it
        // doesn't follow later changes.
        return club != null ? realm.copyFromRealm(club) : null;
    }

    /** The ids of all clubs, separated by commas. */
    public static String getAllIdsAsString() {
        // Empty when no club is stored. For example, clubs 3 and 7 give "3,7", in the order Realm
        // returns them.
        StringBuilder ids = new StringBuilder();
        for (Club club : App.getRealmInstance().where(Club.class).findAll()) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(club.getId());
        }
        return ids.toString();
    }
}
