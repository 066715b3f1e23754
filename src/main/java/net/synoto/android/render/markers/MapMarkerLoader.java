package net.synoto.android.render.markers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.synoto.android.comms.NodeJsonParser;
import net.synoto.android.comms.ResponseCallback;
import net.synoto.android.comms.ServerClient;
import net.synoto.android.locator.ApiClientFactory;
import net.synoto.android.locator.LocationTrackerHolder;
import net.synoto.android.model.ContentNode;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.storage.AppData;
import net.synoto.android.util.NodeUtils;
import net.synoto.android.location.LocationTracker;

public class MapMarkerLoader {

    private LocationTracker locationProvider;
    private ServerClient apiClient;
    private String requestPath;
    /**
     * Holds the markers of the last successful load. It starts empty and is only ever replaced as
     * a whole, never added to, by the response callback in loadMarkers.
     */
    private ArrayList<CoreMapMarker> markers = new ArrayList<>();
    private MapMarkerListener listener;

    public MapMarkerLoader(final MapMarkerListener listener, final String contentRootUrl,
                           final String callPoint) {

        // Takes the shared location tracker and server client from their holders, so both must be
        // ready before this constructor runs.
        this(listener, LocationTrackerHolder.getInstance(), ApiClientFactory.getServerClient(), contentRootUrl, callPoint);
    }

    public MapMarkerLoader(final MapMarkerListener listener, final LocationTracker locationProvider,
                           final ServerClient apiClient,
                           final String contentRootUrl,
                           final String callPoint) {

        this.listener = listener;
        this.locationProvider = locationProvider;
        this.apiClient = apiClient;

        // Strip the "node://" scheme and turn the dotted node path into a URL path

        final String root = AppData.getApiBaseUrl();
        // The first seven characters are cut without checking that they really are the scheme. A
        // call point shorter than that throws StringIndexOutOfBoundsException.
        final String path = callPoint.substring("node://".length());

        requestPath = root + path.replace('.', '/');
    }

    /**
     * Convert content nodes to a list of map markers.
     * @param nodes The content nodes
     * @return A list of CoreMapMarker objects
     */
    public ArrayList<CoreMapMarker> parseMarkers(final ArrayList<ContentNode> nodes) {

        // Builds a fresh list in node order and leaves the markers field alone, since loadMarkers
        // stores the result. An empty input gives an empty list.
        final ArrayList<CoreMapMarker> markers = new ArrayList<>();

        // GeoTag contains image url and image selected url, and offset
        final float defaultAnchorY = 0.5f;
        final float offsetAnchorY = 0.75f;
        final String styleIcon = "Style.Icon";
        final String styleIconSelected = "Style.Icon.Selected";
        final String styleIconOffset = "Style.Icon.VerticalOffset";

        for (ContentNode node : nodes) {

            // The type match ignores case, and nodes of any other type produce no marker.
            if (node.getType().equalsIgnoreCase("Node.GeoTag")) {

                // Ignore any GeoTags which have source URIs.

                if (node.getCommonChildType().isEmpty()) {

                    // Only GeoTags whose common child type is empty get here, and each of them
                    // becomes exactly one marker.
                    double lat = node.getLatitude();
                    double lng = node.getLongitude();
                    LatLng latLng = new LatLng(lat, lng);
                    String id = node.getNodeId();
                    String iconUri = node.getTagValue(styleIcon);
                    String iconSelectedUri = node.getTagValue(styleIconSelected);
                    float verticalOffset = 0f;

                    // Check for icon vertical offset
                    try {
                        String offsetValue = node.getTagValue(styleIconOffset);

                        if (offsetValue != null && !offsetValue.isEmpty()) {

                            // A value that does not parse falls to the catch below and leaves
                            // verticalOffset at 0, giving the default anchor.
                            verticalOffset = Float.parseFloat(offsetValue);
                        }
                    } catch (Exception ex) {

                        // An exception thrown while reading the tag itself is caught here too, so
                        // it also gives the default anchor. The log line is the only trace.
                        timber.log.Timber.e("Failed to parser float");
                    }

                    float anchorY;

                    // Only whether the offset is zero matters, not its size or sign. "12" or "-3"
                    // give anchorY 0.75, while "0", an absent tag or "abc" give 0.5.
                    if (verticalOffset != 0f) {

                        anchorY = offsetAnchorY;

                    } else {

                        anchorY = defaultAnchorY;
                    }

                    CoreMapMarker marker = new CoreMapMarker(id, iconUri, iconSelectedUri, anchorY, latLng);

                    markers.add(marker);
                }
            }
        }

        timber.log.Timber.d("DHO created marker list size: %d", markers.size());

        return markers;
    }

    public String findIconUri(String markerId, boolean selected) {

        CoreMapMarker marker = null;

        // Ids compare ignoring case and the first match wins, so with duplicate ids the later
        // markers are never reached.
        for (CoreMapMarker check : markers) {

            if (check.getId().equalsIgnoreCase(markerId)) {

                marker = check;
                break;
            }
        }

        // Returns null both when no load has succeeded yet and when the id is unknown, so callers
        // must handle null.
        if (marker != null) {

            return selected ? marker.getIconSelectedUri() : marker.getIconUri();

        } else {

            return null;
        }
    }

    public void selectMarker(final String markerId) {

    }

    public void requestUserLocation() {

        // The request starts on a new thread and its result is delivered on the Android main
        // thread, so listener.onLocation runs on the UI thread.
        locationProvider.requestLocation()
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.observers.DisposableSingleObserver<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // A null location is dropped without telling the listener.
                        if (location != null) {
                            listener.onLocation(location);
                        }
                        // Both outcomes dispose the observer, ending this one-shot subscription.
                        dispose();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On error the listener hears nothing.
                        timber.log.Timber.e("Error when requesting User location");
                        dispose();
                    }

                });
    }

    public void loadMarkers(final LatLngBounds bounds) {

        // Send a request to the content API for the nodes at this location on the map.

        float[] result = new float[3];
        // distanceBetween writes the distance in metres into result[0] and the initial and final
        // bearings into result[1] and result[2]. Only the distance is used.
        Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude,
                bounds.northeast.latitude, bounds.northeast.longitude, result);
        // The radius is half the corner-to-corner diagonal, so the circle around the centre
        // reaches the corners of the view. A diagonal of 8000 m gives a radius of 4000.0, sent as
        // "4000.0".
        float radius = result[0] / 2f;
        LatLng centre = bounds.getCenter();

        // Add the search location and radius (in meters) as headers to the request.

        Map<String, String> headers = new HashMap<>();

        // Values are written with Double.toString and Float.toString, with no rounding, so the
        // headers read like "51.5" or "4000.0".
        headers.put("c3-mapregion-latitude", Double.toString(centre.latitude));
        headers.put("c3-mapregion-longitude", Double.toString(centre.longitude));
        headers.put("c3-mapregion-radius", Float.toString(radius));

        timber.log.Timber.d("DHo Lat: %s", Double.toString(centre.latitude));
        timber.log.Timber.d("DHo Long: %s", Double.toString(centre.longitude));
        timber.log.Timber.d("DHo Radius: %s", Float.toString(radius));

        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onError(String errorMessage) {

                // On a failed request the listener is not called and the stored markers stay as
                // they were.
                timber.log.Timber.e("Failed to get map markers");
            }

            @Override
            public void onSuccess(String response) {

                // Only the type of the node returned by findDefaultNode decides whether the stored
                // markers are replaced.
                ArrayList<ContentNode> items = NodeJsonParser.parseNodeList(response);
                ContentNode status = NodeUtils.findDefaultNode(items);

                // The error type is compared ignoring case.
                if (!status.getType().equalsIgnoreCase("Node.Internal.Error")) {

                    // Parse valid response and generate markers; the nodes are kept so a tap on a
                    // marker can follow its node's ClickLinkUri.
                    markers = parseMarkers(items);
                    // The parsed nodes are passed to the shared model holder only when the list is
                    // non-empty.
                    if (!items.isEmpty()) net.synoto.android.locator.ModelHolder.getInstance().addNodes(items, false);
                }

                // The listener is told on every successful response, even when its type was the
                // error type. In that case it gets the previous load's markers, or an empty list
                // if there was none.
                listener.onMarkersLoaded(markers);
            }
        };

        // The headers travel with the request to the path built in the constructor, and the
        // outcome comes back through the callback above.
        apiClient.sendRequest(requestPath, callback, headers);
    }
}
