/*
 * Holds the CoreApplication and its application Context in static fields so code without its own
 * Context can reach them.
 */
package net.synoto.android.locator;

import android.content.Context;

import net.synoto.android.CoreApplication;

public class AppContextHolder {

    private static CoreApplication application;
    private static Context context;

    public static CoreApplication getApplication() {
        return application;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Must run before any getter is used, because both getters return null until it does.
     */
    public static void init(CoreApplication application) {
        AppContextHolder.application = application;
        context = application.getApplicationContext();
    }
}
