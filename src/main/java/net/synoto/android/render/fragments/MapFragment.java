package net.synoto.android.render.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.render.markers.MapMarkerListener;
import net.synoto.android.render.markers.MapMarkerLoader;
import net.synoto.android.storage.AppData;

/**
 * The map screen's map. Drawing a map is a device/renderer matter, so the map itself is a plain
 * view here; the fragment keeps the markers the page and the loader give it, and finds the
 * markers around the user's location through MapMarkerLoader. Arguments: "RegionChangeUri"
 * (node://A.B.C), which may be null or empty, and "MapRootId" (the page's Node.GeoTag id), which
 * the plain view has no use for.
 */
public class MapFragment extends Fragment implements MapMarkerListener {

    /** Half the side of the region searched around the user, in degrees. */
    private static final double REGION_HALF_SIDE = 0.01;

    private final ArrayList<CoreMapMarker> markers = new ArrayList<>();
    private MapMarkerLoader markerLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String regionChangeUri = args != null ? args.getString("RegionChangeUri") : null;
        // Without a region uri the map only shows the markers it is given.
        if (regionChangeUri != null && !regionChangeUri.isEmpty()) {
            markerLoader = new MapMarkerLoader(this, AppData.getApiBaseUrl(), regionChangeUri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void moveToMyLocation() {
        if (markerLoader != null) {
            markerLoader.requestUserLocation();
        }
    }

    public void addMarker(CoreMapMarker marker) {
        markers.add(marker);
    }

    @Override
    public void onMarkersLoaded(ArrayList<CoreMapMarker> loaded) {
        markers.clear();
        markers.addAll(loaded);
    }

    /** The map centres on the user, so the markers of the region around them are loaded. */
    @Override
    public void onLocation(Location location) {
        LatLngBounds region = new LatLngBounds(
                new LatLng(location.getLatitude() - REGION_HALF_SIDE, location.getLongitude() - REGION_HALF_SIDE),
                new LatLng(location.getLatitude() + REGION_HALF_SIDE, location.getLongitude() + REGION_HALF_SIDE));
        markerLoader.loadMarkers(region);
    }
}
