/*
 * Lazily creates one shared Translator on the first getInstance call, under a lock on
 * Translator.class with a second null check.
 */
package net.synoto.android.locator;

import net.synoto.android.translation.Translator;

public class DataCacheHolder {

    private static Translator instance;

    public static Translator getInstance() {
        if (instance == null) {
            synchronized (Translator.class) {
                if (instance == null) {
                    instance = new Translator();
                }
            }
        }
        return instance;
    }

}
