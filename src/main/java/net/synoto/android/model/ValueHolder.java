/*
 * Realm model object that holds one string value and exposes it through the getter its proxy
 * interface requires.
 */
package net.synoto.android.model;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.net_synoto_android_model_ValueHolderRealmProxyInterface;

public class ValueHolder extends RealmObject implements net_synoto_android_model_ValueHolderRealmProxyInterface {

    private String value;

    public ValueHolder() {
        // Realm proxies set up their object context here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Returns the stored field as is, so a value that was never set comes back as null.
     */
    @Override
    public String realmGet$value() {
        return value;
    }
}
