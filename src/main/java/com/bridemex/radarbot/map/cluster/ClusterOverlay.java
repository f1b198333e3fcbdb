package com.bridemex.radarbot.map.cluster;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.renroren.util.Predicate;
import com.bridemex.radarbot.map.MapItem;
import com.bridemex.radarbot.map.MapMarkerManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clickable items are grouped by the cluster manager and tracked in clusteredMarkers; all other items stay
 * in the base manager. Lookups and removals therefore have to check both places.
 */
public class ClusterOverlay extends MapMarkerManager {

    /**
     * This is a ConcurrentHashMap so removeMarkers can remove entries through removeMarker while
     * iterating keySet() without a ConcurrentModificationException.
     */
    private final Map<MapItem<?>, ClusterMarker> clusteredMarkers = new ConcurrentHashMap<>();
    private final ClusterManager<ClusterMarker> clusterManager;
    private final ClusterRenderer renderer;

    public ClusterOverlay(Context context, GoogleMap map) {
        super(context, map);

        clusterManager = new ClusterManager<>(context, map);
        renderer = new ClusterRenderer(context.getApplicationContext(), map, clusterManager);

        // Area de agrupamiento con el tamaño de la pantalla
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        clusterManager.setAlgorithm(new NonHierarchicalViewBasedAlgorithm<ClusterMarker>(dm.widthPixels, dm.heightPixels));

        // Manejamos los eventos del mapa
        addCameraIdleListener(clusterManager);
        addMarkerClickListener(clusterManager);
        addInfoWindowClickListener(clusterManager);

        // Renderer con la logica de agrupamiento
        clusterManager.setRenderer(renderer);
    }

    @Override
    public void onColorChanged(int color) {
        super.onColorChanged(color);

        // Actualizamos la escala de los colores de las agrupaciones
        renderer.onColorChanged(color);

        // Ejecutamos el reagrupamiento
        clusterManager.cluster();
    }

    @Override
    public void addMarker(MapItem<?> item) {
        // The same isClickable() test picks the collection in removeMarker, so an item's clickable
        // state must not change between adding and removing it.
        if (item.isClickable()) {
            ClusterMarker cmarker = new ClusterMarker(item);
            clusterManager.addItem(cmarker);
            clusteredMarkers.put(item, cmarker);
        } else {
            // Los marcadores no "clickeables" no los agregamos al cluster
            super.addMarker(item);
        }
    }

    @Override
    public MapItem findMarker(Predicate<MapItem> predicado) {
        // Non-clustered items are searched first, so a match there wins. Cluster items are then
        // scanned in map order, not insertion order.
        MapItem result = super.findMarker(predicado);
        if (result == null) {
            // Buscamos en los marcadores del cluster (que no estan en markers)
            Set<MapItem<?>> cmarkers = clusteredMarkers.keySet();
            for (MapItem<?> mi : cmarkers) {
                if (predicado.test(mi)) {
                    result = mi;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void onMapChanged() {
       super.onMapChanged();
       clusterManager.cluster(); // Reagrupamos
    }


    @Override
    public void removeMarker(MapItem<?> item) {
        if (item.isClickable()) {
            ClusterMarker cmarker = clusteredMarkers.remove(item);
            // The entry is null when the item was never added or was already removed, so removing
            // it twice does nothing.
            if (cmarker != null) {
                // Removemos del cluster
                clusterManager.removeItem(cmarker);
            }
        } else {
            // Removemos de los marcadores no agrupados
            super.removeMarker(item);
        }
    }

    @Override
    public void removeMarkers(Predicate<MapItem> predicado) {
        // The base call handles the non-clustered items. The loop below handles the clustered
        // ones.
        super.removeMarkers(predicado);

        Set<MapItem<?>> cmarkers = clusteredMarkers.keySet();
        // Each match goes through removeMarker, which also removes it from the cluster manager,
        // not only from clusteredMarkers.
        for (MapItem<?> mi : cmarkers) {
            if (predicado.test(mi)) {
                removeMarker(mi);
            }
        }
    }
}
