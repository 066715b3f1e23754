// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of the proxy classes
// Realm's annotation processor generates (no processor runs here, so no class implements it).
package io.realm.internal;

public interface RealmObjectProxy {

    void realm$injectObjectContext();
}
