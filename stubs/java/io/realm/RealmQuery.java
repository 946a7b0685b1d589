// Stand-in for Realm Java's io.realm.RealmQuery (see io.realm.Realm for why): equalTo conditions
// on fields of the model class, read by reflection when findAll/findFirst run.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps equalTo conditions as parallel field and value lists and checks them together when
 * findAll, findFirst or count runs; findAll returns a list fixed at that moment, unlike Realm,
 * whose results update live.
 */
public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        for (E object : Realm.objects(clazz)) {
            if (matches(object)) {
                found.add(object);
            }
        }
        return new RealmResults<>(found);
    }

    public long count() {
        return findAll().size();
    }

    /** The first matching stored object, or null. */
    public E findFirst() {
        for (E object : Realm.objects(clazz)) {
            if (matches(object)) {
                return object;
            }
        }
        return null;
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        Field field = Realm.field(clazz, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '"
                    + clazz.getSimpleName() + "'.");
        }
        fields.add(field);
        values.add(value);
        return this;
    }

    private boolean matches(E object) {
        try {
            for (int i = 0; i < fields.size(); i++) {
                Object stored = fields.get(i).get(object);
                Object wanted = values.get(i);
                // Realm stores every integer type alike, so an Integer matches a long field.
                boolean equal = stored instanceof Number && wanted instanceof Number
                        ? ((Number) stored).longValue() == ((Number) wanted).longValue()
                        : stored == null ? wanted == null : stored.equals(wanted);
                if (!equal) {
                    return false;
                }
            }
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
