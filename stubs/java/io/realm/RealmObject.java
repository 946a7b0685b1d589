// Stand-in for Realm Java's io.realm.RealmObject (see io.realm.Realm for why): the base class of
// the app's model classes. An instance is "managed" while it is the stored object in the store.
package io.realm;

public abstract class RealmObject {

    /** True while this instance is the stored object; not a model field (copies skip it). */
    boolean managed;

    /** Removes this stored object from the store; must run inside a write transaction. */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
