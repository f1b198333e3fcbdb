// Stand-in for the Maps SDK for Android Utility Library (android-maps-utils): DefaultClusterRenderer. A cluster of
// fewer than 4 items is drawn as its items' own markers (kept while they stay single), a larger one as one marker
// at the cluster's place; each new marker passes the hooks onBeforeClusterItemRendered/onClusterItemRendered or
// onBeforeClusterRendered, and getClusterItem finds the item of an item marker. Drawing runs at once.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, T> markerItems = new HashMap<>();
    private final List<Marker> clusterMarkers = new ArrayList<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers) marker.remove();
        clusterMarkers.clear();

        Set<T> shown = new HashSet<>();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= MIN_CLUSTER_SIZE) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.add(map.addMarker(options));
                continue;
            }
            for (T item : cluster.getItems()) {
                shown.add(item);
                if (itemMarkers.containsKey(item)) continue;
                MarkerOptions options = new MarkerOptions().position(item.getPosition());
                if (item.getTitle() != null) options.title(item.getTitle()).snippet(item.getSnippet());
                onBeforeClusterItemRendered(item, options);
                Marker marker = map.addMarker(options);
                itemMarkers.put(item, marker);
                markerItems.put(marker, item);
                onClusterItemRendered(item, marker);
            }
        }

        for (T item : new ArrayList<>(itemMarkers.keySet())) {
            if (!shown.contains(item)) {
                Marker marker = itemMarkers.remove(item);
                markerItems.remove(marker);
                marker.remove();
            }
        }
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }
}
