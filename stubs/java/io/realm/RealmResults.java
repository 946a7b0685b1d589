// Stand-in for Realm Java's io.realm.RealmResults (see io.realm.Realm for why): the stored objects
// a query matched when it ran, in insertion order. The list itself cannot be changed.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final List<E> items;

    RealmResults(List<E> items) {
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Deletes every object in these results from the store; the results are empty after. */
    public boolean deleteAllFromRealm() {
        if (items.isEmpty()) {
            return false;
        }
        for (E item : items) {
            Realm.remove(item);
        }
        items.clear();
        return true;
    }
}
