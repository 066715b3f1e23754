// Stand-in for Realm Java's io.realm.RealmModel (realm-android-library needs its native
// librealm-jni, which the JVM under Robolectric cannot load). Marker for stored classes.
package io.realm;

public interface RealmModel {
}
