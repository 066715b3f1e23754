package net.synoto.android.locator;

import net.synoto.android.style.StyleCache;

/**
 * Lazily creates one shared StyleCache, locking on the StyleCache class while the instance
 * is first built.
 */
public class StyleCacheHolder {

    private static StyleCache instance;

    public static StyleCache getInstance() {
        if (instance == null) {
            // The lock is StyleCache.class itself, so it is shared with any other code that
            // synchronizes on that class.
            synchronized (StyleCache.class) {
                if (instance == null) {
                    instance = new StyleCache();
                }
            }
        }
        return instance;
    }

}
