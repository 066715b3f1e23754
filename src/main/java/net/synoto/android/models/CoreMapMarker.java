package net.synoto.android.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * One map marker built from a geo-tagged node: its node id, icon URIs (normal and selected), the
 * icon's vertical anchor and its position.
 */
public class CoreMapMarker {

    /**
     * All fields are final and LatLng is immutable. A node that moves or changes icon needs a new
     * marker.
     */
    private final String id;
    private final String iconUri;
    private final String iconSelectedUri;
    private final float anchorY;
    private final LatLng position;

    public CoreMapMarker(String id, String iconUri, String iconSelectedUri, float anchorY, LatLng position) {
        this.id = id;
        this.iconUri = iconUri;
        this.iconSelectedUri = iconSelectedUri;
        this.anchorY = anchorY;
        this.position = position;
    }

    public String getId() {
        return id;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getIconSelectedUri() {
        return iconSelectedUri;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public LatLng getPosition() {
        return position;
    }
}
