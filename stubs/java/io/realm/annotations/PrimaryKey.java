// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: Realm's runtime runs only on Android
// devices (native libraries for Android ABIs and a bytecode transformer), so the app uses the
// in-memory store in io.realm. Marks the field that copyToRealmOrUpdate matches stored objects by.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
