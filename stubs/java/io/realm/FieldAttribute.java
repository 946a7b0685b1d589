// Stand-in for Realm Java's io.realm.FieldAttribute (see io.realm.Realm for why).
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY
}
