/*
 * Lazily creates one shared LocationTracker, building it under a class-level lock with a second
 * null check so concurrent first calls share one instance.
 */
package net.synoto.android.locator;

import net.synoto.android.location.LocationTracker;

public class LocationTrackerHolder {

    private static LocationTracker instance;

    public static LocationTracker getInstance() {
        if (instance == null) {
            synchronized (LocationTrackerHolder.class) {
                if (instance == null) {
                    instance = new LocationTracker();
                }
            }
        }
        return instance;
    }

}
