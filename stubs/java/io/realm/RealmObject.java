// Stand-in for Realm Java's io.realm.RealmObject (native library only; see Realm.java here).
// Base class of the stored model classes; the in-memory store keeps plain instances.
package io.realm;

public abstract class RealmObject implements RealmModel {
}
