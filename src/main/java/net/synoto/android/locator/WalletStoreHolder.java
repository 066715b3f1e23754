/*
 * Lazily creates one shared WalletStore on first request, locking on WalletStore.class with a
 * second null check.
 */
package net.synoto.android.locator;

import net.synoto.android.wallet.WalletStore;

public class WalletStoreHolder {

    private static WalletStore instance;

    public static WalletStore getInstance() {
        if (instance == null) {
            synchronized (WalletStore.class) {
                if (instance == null) {
                    instance = new WalletStore();
                }
            }
        }
        return instance;
    }

}
