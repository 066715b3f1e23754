/*
 * Lazily creates one shared NodeCache on first use, using double-checked locking on
 * NodeCache.class for the first build.
 */
package net.synoto.android.locator;

import net.synoto.android.model.NodeCache;

public class ModelHolder {

    private static NodeCache instance;

    public static NodeCache getInstance() {
        if (instance == null) {
            synchronized (NodeCache.class) {
                if (instance == null) {
                    instance = new NodeCache();
                }
            }
        }
        return instance;
    }

}
