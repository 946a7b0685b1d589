// Stand-in for Realm Java's io.realm.DynamicRealm (see io.realm.Realm for why): what a
// RealmMigration is handed; it gives access to the store's recorded schema.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
