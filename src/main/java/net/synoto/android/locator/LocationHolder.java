/*
 * Gives access to location-related shared objects: a ForegroundTracker registered for activity
 * lifecycle callbacks, the system LocationManager, and the LocationTracker kept by
 * LocationTrackerHolder.
 */
package net.synoto.android.locator;

import android.content.Context;
import android.location.LocationManager;

import net.synoto.android.util.ForegroundTracker;

public class LocationHolder {

    private static ForegroundTracker lifecycleListener;

    public static ForegroundTracker getLifecycleListener() {
        if (lifecycleListener == null) {
            synchronized (LocationHolder.class) {
                if (lifecycleListener == null) {
                    lifecycleListener = new ForegroundTracker();
                    // Registration happens only when the tracker is first created, so it is added
                    // to the application once. AppContextHolder.init must have run, or
                    // getApplication returns null.
                    AppContextHolder.getApplication().registerActivityLifecycleCallbacks(lifecycleListener);
                }
            }
        }
        return lifecycleListener;
    }

    public static LocationManager getLocationManager() {
        // Fetches the system service on each call instead of caching it.
        return (LocationManager) AppContextHolder.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The shared location tracker, as LocationTrackerHolder holds it. */
    public static net.synoto.android.location.LocationTracker getInstance() {
        return LocationTrackerHolder.getInstance();
    }
}
