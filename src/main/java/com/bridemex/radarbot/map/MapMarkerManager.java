/*
 * Sits between GoogleMap and MapItem objects. It turns each item into a Marker, stores the item as
 * the Marker's tag, and keeps an item-to-Marker map so items can later be found or removed. On
 * construction it becomes the map's info window adapter and its single camera and click listener,
 * then fans each event out to any number of listeners registered through the add methods. Info
 * window requests are routed back to the adapter of the item found in the marker's tag.
 */
package com.bridemex.radarbot.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renroren.util.Predicate;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Controla los marcadores a generar en el mapa. Esta capa permite usar una abstracción de los
 * marcadores, independiente de los controles del api de Google.
 *
 * Al escuchar un mapa a través del objeto, también se crean handlers a los eventos de mapa,
 * delegando los mismos en escuchas propias.
 *
 *
 */
public class MapMarkerManager implements GoogleMap.InfoWindowAdapter {

    /**
     * Keyed by item. It is a ConcurrentHashMap, so removeMarkers can delete entries while
     * iterating its key set without a ConcurrentModificationException.
     */
    private final Map<MapItem<?>, Marker> markers = new ConcurrentHashMap<>();
    /**
     * Plain HashSets: a listener added twice is kept once, calls follow no fixed order, and
     * listeners are only ever added.
     */
    private Set<GoogleMap.OnCameraMoveStartedListener> cameraMoveStartedListeners = new HashSet<>();
    private Set<GoogleMap.OnCameraMoveListener> cameraMoveListeners = new HashSet<>();
    private Set<GoogleMap.OnCameraIdleListener> cameraIdleListeners = new HashSet<>();
    private Set<GoogleMap.OnMarkerClickListener> markerClickListeners = new HashSet<>();
    private Set<GoogleMap.OnInfoWindowClickListener> infoWindowClickListeners = new HashSet<>();

    private final GoogleMap.OnCameraMoveStartedListener cameraMoveStartedHandler = reason -> notifyCameraMoveStarted(reason);

    private final GoogleMap.OnCameraMoveListener cameraMoveHandler = () -> notifyCameraMove();

    private final GoogleMap.OnCameraIdleListener cameraIdleHandler = () -> notifyCameraIdle();

    private final GoogleMap.OnMarkerClickListener markerClickHandler = marker -> notifyMarkerClick(marker);

    private final GoogleMap.OnInfoWindowClickListener infoWindowClickHandler = marker -> notifyInfoWindowClick(marker);

    protected final GoogleMap map;

    public MapMarkerManager(Context context, GoogleMap map) {
        this.map = map;

        // Each set call replaces whatever adapter or listener the map had before, so code that
        // sets these directly on the map afterwards would cut this manager out of the event flow.
        map.setInfoWindowAdapter(this);

        map.setOnCameraMoveStartedListener(cameraMoveStartedHandler);
        map.setOnCameraMoveListener(cameraMoveHandler);
        map.setOnCameraIdleListener(cameraIdleHandler);
        map.setOnMarkerClickListener(markerClickHandler);
        map.setOnInfoWindowClickListener(infoWindowClickHandler);
    }

    private MapItem.InfoWindowAdapter getInfoWindowAdapterOf(Marker marker) {
        MapItem m = getItemOf(marker);
        return m != null ? m.getInfoWindowAdapter() : null;
    }

    public static MapItem getItemOf(Marker marker) {
        // Markers created by addMarker carry their item as tag; a marker with no tag or another
        // kind of tag yields null.
        Object tag = marker.getTag();
        return tag instanceof MapItem ? (MapItem) tag : null;
    }

    public static <T> T getItemData(Marker marker) {
        MapItem m = getItemOf(marker);
        // The cast to T is unchecked, so a wrong expected type fails at the caller's use site; the
        // item adapters test instanceof on the result before casting.
        return m != null ? (T) m.getItem() : null;
    }

    private void notifyCameraMoveStarted(int reason) {
        for (GoogleMap.OnCameraMoveStartedListener listener : cameraMoveStartedListeners) {
            listener.onCameraMoveStarted(reason);
        }
    }

    private void notifyCameraMove() {
        for (GoogleMap.OnCameraMoveListener listener : cameraMoveListeners) {
            listener.onCameraMove();
        }
    }

    private void notifyCameraIdle() {
        for (GoogleMap.OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    private boolean notifyMarkerClick(Marker marker) {
        for (GoogleMap.OnMarkerClickListener listener : markerClickListeners) {
            // The first listener that returns true consumes the click and later ones are not
            // called. Returning false lets the map run its default behavior, which centers on the
            // marker and opens its info window.
            if (listener.onMarkerClick(marker)) {
                return true;
            }
        }
        return false;
    }

    private void notifyInfoWindowClick(Marker marker) {
        for (GoogleMap.OnInfoWindowClickListener listener : infoWindowClickListeners) {
            listener.onInfoWindowClick(marker);
        }
    }

    public void onColorChanged(final int color) {

    }

    public void onMapChanged() {

    }

    private static View detachFromParent(View view) {
        // The item adapters hand back the same view on every call, so a parent left from an
        // earlier display is removed here to let the map attach it again.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // With no item or no adapter, null is returned and the map draws its default contents from
        // the marker's title and snippet.
        if (getItemOf(marker) != null) {
            MapItem.InfoWindowAdapter adapter = getInfoWindowAdapterOf(marker);
            if (adapter != null) {
                View view = adapter.getInfoContents(marker);
                detachFromParent(view);
                return view;
            }
        }
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null here, as both item adapters do, makes the map keep its default frame and
        // ask getInfoContents for the body.
        if (getItemOf(marker) != null) {
            MapItem.InfoWindowAdapter adapter = getInfoWindowAdapterOf(marker);
            if (adapter != null) {
                View view = adapter.getInfoWindow(marker);
                detachFromParent(view);
                return view;
            }
        }
        return null;
    }

    public void addMarker(MapItem<?> item) {
        BitmapDescriptor icon = item.getIcon();
        // Items without an icon are skipped and never tracked, so removeMarker and findMarker do
        // not see them later.
        if (icon != null)
        {
            MarkerOptions options = new MarkerOptions();
            options.position(item.getPosition());
            options.title(item.getTitle());
            options.snippet(item.getSnippet());
            options.icon(icon);
            Marker marker = map.addMarker(options);
            // A null anchor leaves the map's default anchor in place.
            float[] anchor = item.getAnchor();
            if (anchor != null) {
                marker.setAnchor(anchor[0], anchor[1]);
            }
            // getItemOf reads this tag to route clicks and info window requests back to the item.
            marker.setTag(item);
            // Adding an item equal to one already present overwrites the stored Marker, so the
            // earlier Marker stays on the map and removeMarker removes only the newer one.
            markers.put(item, marker);
        }
    }

    public void addCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void addInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListeners.add(listener);
    }

    public void addMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListeners.add(listener);
    }

    /**
     * Returns the first matching item in the map's iteration order, which is unspecified, or null
     * if none matches.
     */
    public MapItem findMarker(Predicate<MapItem> selector) {
        for (MapItem<?> marker : markers.keySet()) {
            if (selector.test(marker)) {
                return marker;
            }
        }
        return null;
    }

    public void removeMarker(MapItem<?> item) {
        // Removing an item that was never added, or was already removed, does nothing.
        Marker marker = markers.remove(item);
        if (marker != null) {
            marker.remove();
        }
    }

    public void removeMarkers(Predicate<MapItem> selector) {
        // Iterates the concurrent key set while removeMarker deletes from it, which the weakly
        // consistent iterator permits.
        for (MapItem<?> marker : markers.keySet()) {
            if (selector.test(marker)) {
                removeMarker(marker);
            }
        }
    }

}
