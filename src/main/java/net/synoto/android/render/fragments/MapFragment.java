package net.synoto.android.render.fragments;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import net.synoto.android.intents.NavigationEngine;
import net.synoto.android.locator.ModelHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.render.markers.MapMarkerListener;
import net.synoto.android.render.markers.MapMarkerLoader;
import net.synoto.android.storage.AppData;

/**
 * The map screen's map. Drawing a map is a device/renderer matter, so the map itself is a plain
 * view here: a list with one tappable entry per marker (the marker node's name, or its id). The
 * fragment keeps the markers the page and the loader give it. The visible region starts around the
 * page's Node.GeoTag ("MapRootId") and follows the user's location; the markers of the visible
 * region are loaded through MapMarkerLoader from "RegionChangeUri" (node://A.B.C), which may be
 * null or empty. A tap on a marker follows its node's link (NavigationEngine.navigateToNode).
 */
public class MapFragment extends Fragment implements MapMarkerListener {

    /** Half the side of the visible region, in degrees. */
    private static final double REGION_HALF_SIDE = 0.01;

    /**
     * Holds markers from addMarker and from the loader. The whole list is redrawn on every change.
     */
    private final ArrayList<CoreMapMarker> markers = new ArrayList<>();
    /**
     * Stays null when no region uri was given; the uses below check for that.
     */
    private MapMarkerLoader markerLoader;
    private LinearLayout markerViews;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments may be absent, which leaves the map without a loader.
        String regionChangeUri = args != null ? args.getString("RegionChangeUri") : null;
        // Without a region uri the map only shows the markers it is given.
        if (regionChangeUri != null && !regionChangeUri.isEmpty()) {
            markerLoader = new MapMarkerLoader(this, AppData.getApiBaseUrl(), regionChangeUri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        markerViews = new LinearLayout(inflater.getContext());
        markerViews.setOrientation(LinearLayout.VERTICAL);
        // Markers added before the view existed are shown now.
        showMarkers();
        return markerViews;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The map opens on the page's own GeoTag; its region's markers are loaded.
        Bundle args = getArguments();
        // Without a MapRootId, or when its node is not cached, no region is loaded at start.
        ContentNode root = args != null && args.getString("MapRootId") != null
                ? ModelHolder.getInstance().getNode(args.getString("MapRootId")) : null;
        if (root != null && markerLoader != null) {
            markerLoader.loadMarkers(regionAround(root.getLatitude(), root.getLongitude()));
        }
    }

    public void moveToMyLocation() {
        if (markerLoader != null) {
            markerLoader.requestUserLocation();
        }
    }

    public void addMarker(CoreMapMarker marker) {
        // A marker added here lasts only until the next loader result replaces the list.
        markers.add(marker);
        showMarkers();
    }

    @Override
    public void onMarkersLoaded(ArrayList<CoreMapMarker> loaded) {
        // The loaded set replaces every marker, including those added through addMarker.
        markers.clear();
        markers.addAll(loaded);
        showMarkers();
    }

    /** The map centres on the user, so the markers of the region around them are loaded. */
    @Override
    public void onLocation(Location location) {
        // Each location report reloads markers for a new region around the user.
        markerLoader.loadMarkers(regionAround(location.getLatitude(), location.getLongitude()));
    }

    private static LatLngBounds regionAround(double lat, double lng) {
        // A square 0.02 degrees on a side. A centre of 10.00, 20.00 gives corners 9.99, 19.99 and
        // 10.01, 20.01, with southwest first as LatLngBounds expects.
        return new LatLngBounds(new LatLng(lat - REGION_HALF_SIDE, lng - REGION_HALF_SIDE),
                new LatLng(lat + REGION_HALF_SIDE, lng + REGION_HALF_SIDE));
    }

    private void showMarkers() {
        // Before onCreateView there is no list, and the markers are drawn when it is built.
        if (markerViews == null) return;
        markerViews.removeAllViews();
        for (final CoreMapMarker marker : markers) {
            ContentNode node = ModelHolder.getInstance().getNode(marker.getId());
            TextView view = new TextView(markerViews.getContext());
            // Falls back to the marker id when its node is not in the cache.
            view.setText(node != null ? node.getName() : marker.getId());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Navigates by marker id, so it works even when the node was not cached for
                    // the label.
                    new NavigationEngine(getActivity()).navigateToNode(marker.getId());
                }
            });
            markerViews.addView(view);
        }
    }
}
