// Stand-in for Realm Java's io.realm.RealmObjectSchema (see io.realm.Realm for why): one table of
// the recorded schema, with its field names and types.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

public class RealmObjectSchema {

    private final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    RealmObjectSchema(String className) {
        this.className = className;
    }

    /** Adds a field; throws, as Realm does, when the table already has a field of that name. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fields.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + fieldName);
        }
        // The attributes are dropped here, unlike Realm, which applies them to the field.
        fields.put(fieldName, fieldType);
        return this;
    }
}
