// Stand-in for Realm Java's io.realm.RealmAsyncTask (native library only; see Realm.java here).
// Handle of an async transaction.
package io.realm;

public interface RealmAsyncTask {

    void cancel();

    boolean isCancelled();
}
