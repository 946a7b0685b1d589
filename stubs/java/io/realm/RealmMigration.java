// Stand-in for Realm Java's io.realm.RealmMigration (see io.realm.Realm for why). Realm calls it
// once when a store with an older schema version is opened with a newer configuration.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
