// Stand-in for Realm Java's io.realm.RealmResults (native library only; see Realm.java here).
// The objects a query found, at the time it ran.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm) {
        this.realm = realm;
    }

    public boolean deleteAllFromRealm() {
        realm.checkIfInTransaction();
        boolean deleted = !isEmpty();
        synchronized (Realm.STORES) {
            for (E object : this) {
                realm.store.remove(object);
            }
        }
        clear();
        return deleted;
    }
}
