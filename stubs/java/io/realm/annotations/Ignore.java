// Stand-in for Realm Java's io.realm.annotations.Ignore (see io.realm.Realm for why): a field so
// marked is not stored, so copies into and out of the store leave it at its default value.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
