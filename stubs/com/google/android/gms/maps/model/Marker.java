// Stand-in for the Google Maps Android API (play-services-maps): Marker, a marker on the stand-in map. The Owner
// interface, the constructor and getIcon/getAnchorU/getAnchorV are the stand-in's own: they tie the marker to the
// GoogleMap that draws it.
package com.google.android.gms.maps.model;

/**
 * Keeps a marker's options and hands each redraw, info-window request and removal to its Owner,
 * the map that draws it; unlike the real Marker, title, snippet, flat and z-index cannot change
 * after creation.
 */
public final class Marker {
    /** The map that holds the marker (implemented by the stand-in GoogleMap). */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);

        void setInfoWindowShown(Marker marker, boolean shown);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private float anchorU, anchorV;
    private final boolean flat;
    private final float zIndex;
    private float rotation;
    private Object tag;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
        anchorU = options.getAnchorU();
        anchorV = options.getAnchorV();
        flat = options.isFlat();
        zIndex = options.getZIndex();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        owner.onMarkerChanged(this);
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        owner.onMarkerChanged(this);
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        owner.onMarkerChanged(this);
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        owner.onMarkerChanged(this);
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isFlat() {
        return flat;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void showInfoWindow() {
        owner.setInfoWindowShown(this, true);
    }

    public void hideInfoWindow() {
        owner.setInfoWindowShown(this, false);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        owner.onMarkerRemoved(this);
    }
}
