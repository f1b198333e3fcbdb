// Stand-in for the Maps SDK for Android Utility Library (android-maps-utils): ClusterRenderer, what draws the
// clusters a ClusterManager makes.
package com.google.maps.android.clustering.view;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);
}
