/*
 * Declares the two callbacks through which a marker loader hands back the parsed markers and the
 * user's location.
 */
package net.synoto.android.render.markers;

import android.location.Location;

import java.util.ArrayList;

import net.synoto.android.models.CoreMapMarker;

public interface MapMarkerListener {

    void onMarkersLoaded(ArrayList<CoreMapMarker> markers);
    void onLocation(Location location);
}
