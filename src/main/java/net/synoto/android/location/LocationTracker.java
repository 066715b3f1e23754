package net.synoto.android.location;

import android.Manifest;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import net.synoto.android.locator.ConfigFactory;
import net.synoto.android.locator.LocationHolder;
import net.synoto.android.locator.PermissionsHolder;

/**
 * The user's location. A session runs while the app is in the foreground (beginSession/endSession);
 * during it the tracker listens for location updates, and a screen may pause and resume the
 * listening. Nothing is listened for without the location switch of the config and the location
 * permission.
 */
public class LocationTracker implements LocationListener {

    /**
     * Only beginSession and endSession change this, so a paused screen leaves the session active.
     */
    private boolean sessionActive = false;
    private boolean running = false;
    /**
     * endSession does not clear this, so the last fix stays available until a new one replaces it.
     */
    private Location sessionLocation;

    public void beginSession() {
        sessionActive = true;
        // resume returns early when location is not enabled, so a session can be active without
        // listening.
        resume();
    }

    public void endSession() {
        pause();
        sessionActive = false;
    }

    public boolean hasActiveSession() {
        return sessionActive;
    }

    /**
     * Location may be used: the config switches it on and the permission is granted.
     */
    public boolean isEnabled() {
        return ConfigFactory.createConfig().isLocationEnabled()
                && PermissionsHolder.getInstance().hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Location updates are being listened for.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Starts listening for updates; must be called on a thread with a looper (the main thread).
     */
    public void resume() {
        // The running check stops this listener being registered twice. After a later permission
        // grant, resume must be called again.
        if (running || !isEnabled()) {
            return;
        }
        LocationManager manager = LocationHolder.getLocationManager();
        // running becomes true only if at least one provider is enabled. With none, it stays false
        // and the next resume tries again.
        for (String provider : manager.getProviders(true)) {
            // Updates come at most once per 60000 ms (one minute) and only after 50 metres of
            // movement.
            manager.requestLocationUpdates(provider, 60000L, 50f, this);
            running = true;
        }
    }

    public void pause() {
        if (running) {
            // removeUpdates detaches this listener from every provider at once.
            LocationHolder.getLocationManager().removeUpdates(this);
            running = false;
        }
    }

    /**
     * The latest location received during the session, or null.
     */
    public Location getSessionLocation() {
        return sessionLocation;
    }

    /**
     * The newest location any enabled provider last knew, or null.
     */
    public Location getLastKnownLocation() {
        if (!isEnabled()) {
            return null;
        }
        LocationManager manager = LocationHolder.getLocationManager();
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // This compares fix times in milliseconds, so an old fix from one provider loses to a
            // newer one from another.
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Emits the session location, else the last known one; errors when there is none.
     */
    public Single<Location> requestLocation() {
        return Single.create(new SingleOnSubscribe<Location>() {
            @Override
            public void subscribe(SingleEmitter<Location> emitter) {
                // This runs on each subscribe, not when the Single is built, so a later subscriber
                // sees newer fixes.
                Location location = getSessionLocation();
                if (location == null) {
                    location = getLastKnownLocation();
                }
                if (location != null) {
                    emitter.onSuccess(location);
                } else {
                    emitter.onError(new IllegalStateException("No location known"));
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        sessionLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
