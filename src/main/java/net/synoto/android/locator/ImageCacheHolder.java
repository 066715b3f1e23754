/*
 * Lazily creates one shared NinePatchCache on first request, using double-checked locking on
 * NinePatchCache.class so concurrent first calls build one instance.
 */
package net.synoto.android.locator;

import net.synoto.android.render.image.NinePatchCache;

public class ImageCacheHolder {

    private static NinePatchCache instance;

    public static NinePatchCache getInstance() {
        if (instance == null) {
            synchronized (NinePatchCache.class) {
                if (instance == null) {
                    instance = new NinePatchCache();
                }
            }
        }
        return instance;
    }

}
