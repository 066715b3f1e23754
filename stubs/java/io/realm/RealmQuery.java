// Stand-in for Realm Java's io.realm.RealmQuery (native library only; see Realm.java here).
// Filters the stored objects of one class by field values, read by reflection.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(realm);
        synchronized (Realm.STORES) {
            for (RealmModel object : realm.store) {
                if (object.getClass() != clazz) {
                    continue;
                }
                boolean matches = true;
                for (int i = 0; i < fieldNames.size(); i++) {
                    Object value = Realm.fieldValue(object, fieldNames.get(i));
                    matches &= (value == null) ? values.get(i) == null : value.equals(values.get(i));
                }
                if (matches) {
                    results.add(clazz.cast(object));
                }
            }
        }
        return results;
    }
}
