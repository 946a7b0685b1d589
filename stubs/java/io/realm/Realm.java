// Stand-in for Realm Java's io.realm.Realm. Realm's Java runtime runs only on Android devices (its
// AAR ships native libraries for Android ABIs and needs a bytecode transformer), so the app gets an
// in-memory object store with the members its code calls:
// - one process-wide store: for each model class, the list of its stored objects;
// - objects returned by queries and by createObject/copyToRealm are the stored instances, so
//   setters called on them change the store, as with Realm's managed objects; copyFromRealm hands
//   back detached copies made field by field (fields that are static, transient or @Ignore are not
//   stored);
// - writes (createObject, copyToRealm*, deleteFromRealm, deleteAllFromRealm) need a write
//   transaction on the calling thread, as in Realm; they apply to the store at once, so a commit
//   has nothing left to apply and a failing transaction is not rolled back;
// - the store starts at schema version 0, and the first instance opened with a configuration of a
//   higher version calls its RealmMigration once with (old, new) versions, as Realm calls it on an
//   older file; the DynamicRealm's schema records what the migration creates.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final ThreadLocal<Boolean> IN_TRANSACTION = ThreadLocal.withInitial(() -> false);
    private static RealmSchema schema = new RealmSchema();
    private static long storedVersion;
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /** Opens the store, first running the configuration's migration if its version is newer. */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration = defaultConfiguration;
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        synchronized (TABLES) {
            if (configuration.schemaVersion > storedVersion) {
                // With no migration, the version is simply raised. Realm instead throws
                // RealmMigrationNeededException unless the configuration deletes the file.
                if (configuration.migration != null) {
                    configuration.migration.migrate(new DynamicRealm(schema), storedVersion,
                            configuration.schemaVersion);
                }
                storedVersion = configuration.schemaVersion;
            }
        }
        return new Realm();
    }

    /** Empties the store and its schema and sets its version back to 0. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (TABLES) {
            for (List<RealmObject> table : TABLES.values()) {
                for (RealmObject object : table) {
                    object.managed = false;
                }
            }
            TABLES.clear();
            schema = new RealmSchema();
            storedVersion = 0;
        }
        // Always true here. Realm throws IllegalStateException while instances are still open.
        return true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public void beginTransaction() {
        if (IN_TRANSACTION.get()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        IN_TRANSACTION.set(true);
    }

    public void commitTransaction() {
        if (!IN_TRANSACTION.get()) {
            throw new IllegalStateException("Changes cannot be committed without a write transaction.");
        }
        IN_TRANSACTION.set(false);
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            IN_TRANSACTION.set(false);
            throw e;
        }
        commitTransaction();
    }

    /** Instances share the one store, so there is nothing to release. */
    public void close() {
    }

    /** Stores a new object of the class (which must have no @PrimaryKey) and returns it. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        if (primaryKey(clazz) != null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has a primary key, so its value is needed.");
        }
        // The returned object is a plain instance, so its setters are not checked for a write
        // transaction, unlike Realm's managed objects.
        E object = newInstance(clazz);
        store(object);
        return object;
    }

    /** Stores a copy of the object and returns that copy; a stored object is returned as it is. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        if (object.managed) {
            return object;
        }
        Field key = primaryKey(object.getClass());
        if (key != null && findByKey(object, key) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(key, object));
        }
        // Linked objects held in fields are not stored as well, unlike Realm, which copies the
        // whole object graph.
        E copy = copy(object);
        store(copy);
        return copy;
    }

    /**
     * Copies the object's fields onto the stored object with the same @PrimaryKey value, or stores a
     * copy when there is none; returns the stored object.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        if (object.managed) {
            return object;
        }
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass());
        }
        E stored = findByKey(object, key);
        if (stored == null) {
            stored = copy(object);
            store(stored);
        } else {
            copyFields(object, stored);
        }
        return stored;
    }

    /** A detached copy of a stored object. */
    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        if (realmObject == null) {
            throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        }
        if (!realmObject.managed) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return copy(realmObject);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    // ---- the store, used by RealmObject, RealmQuery and RealmResults ----

    /** A snapshot of the stored objects of the class, in insertion order. */
    @SuppressWarnings("unchecked")
    static <E extends RealmObject> List<E> objects(Class<E> clazz) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(clazz);
            return table == null ? new ArrayList<E>() : new ArrayList<>((List<E>) table);
        }
    }

    static void remove(RealmObject object) {
        checkInTransaction();
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(object.getClass());
            for (int i = 0; table != null && i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    object.managed = false;
                    return;
                }
            }
        }
        throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
    }

    /** The stored field of that name (walking up to RealmObject), or null. */
    static Field field(Class<?> clazz, String name) {
        for (Field field : storedFields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static void checkInTransaction() {
        if (!IN_TRANSACTION.get()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static void store(RealmObject object) {
        synchronized (TABLES) {
            List<RealmObject> table = TABLES.get(object.getClass());
            if (table == null) {
                table = new ArrayList<>();
                TABLES.put(object.getClass(), table);
            }
            table.add(object);
            object.managed = true;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E findByKey(E object, Field key) {
        Object value = read(key, object);
        for (RealmObject stored : objects(object.getClass())) {
            Object storedValue = read(key, stored);
            if (storedValue == null ? value == null : storedValue.equals(value)) {
                return (E) stored;
            }
        }
        return null;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : storedFields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    private static List<Field> storedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isAnnotationPresent(Ignore.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends RealmObject> E copy(E object) {
        E copy = (E) newInstance(object.getClass());
        copyFields(object, copy);
        return copy;
    }

    private static void copyFields(Object from, Object to) {
        try {
            for (Field field : storedFields(from.getClass())) {
                Object value = field.get(from);
                // Only Date values are duplicated. A linked object or list stays shared, whereas
                // Realm's copies are deep.
                if (value instanceof Date) {
                    value = new Date(((Date) value).getTime());
                }
                field.set(to, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("A model class needs a constructor without arguments: " + clazz, e);
        }
    }
}
