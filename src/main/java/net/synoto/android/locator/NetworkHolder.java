package net.synoto.android.locator;

import net.synoto.android.style.NetworkClient;

/**
 * Lazily creates one shared NetworkClient, locking on the NetworkClient class while the instance
 * is first built.
 */
public class NetworkHolder {

    private static NetworkClient instance;

    public static NetworkClient getInstance() {
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    instance = new NetworkClient();
                }
            }
        }
        return instance;
    }

}
