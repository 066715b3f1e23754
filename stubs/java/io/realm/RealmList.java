// Stand-in for Realm Java's io.realm.RealmList (native library only; see Realm.java here).
// A list field of a stored model class; here a plain list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
