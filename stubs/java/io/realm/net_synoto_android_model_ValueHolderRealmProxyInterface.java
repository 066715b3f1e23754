// Stand-in for the interface Realm's annotation processor generates for model.ValueHolder
// (no processor runs here). realmGet$value() reads the stored value.
package io.realm;

public interface net_synoto_android_model_ValueHolderRealmProxyInterface {

    String realmGet$value();
}
