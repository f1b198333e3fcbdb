// Stand-in for the Maps SDK for Android Utility Library (android-maps-utils): ClusterManager. It holds the items in
// its algorithm and hands the clusters to its renderer on cluster() and on each camera idle. It installs no listener
// on the map: the app passes it the map's events (it is an idle, marker click and info window click listener), so the
// app's own click listeners stay in place. Clustering runs at once on the calling (main) thread.
package com.google.maps.android.clustering;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalViewBasedAlgorithm;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    private final GoogleMap map;
    private Algorithm<T> algorithm;
    private ClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        algorithm = new NonHierarchicalViewBasedAlgorithm<>(dm.widthPixels, dm.heightPixels);
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setAlgorithm(Algorithm<T> algorithm) {
        this.algorithm = algorithm;
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        algorithm.addItem(item);
    }

    public void removeItem(T item) {
        algorithm.removeItem(item);
    }

    /** Groups the items for the current camera and redraws them. */
    public void cluster() {
        if (algorithm instanceof NonHierarchicalViewBasedAlgorithm) {
            ((NonHierarchicalViewBasedAlgorithm<T>) algorithm).onCameraChange(map.getCameraPosition());
        }
        renderer.onClustersChanged(algorithm.getClusters(map.getCameraPosition().zoom));
    }

    @Override
    public void onCameraIdle() {
        cluster();
    }

    /** No cluster click listeners are set here, so the click is left to the map. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
