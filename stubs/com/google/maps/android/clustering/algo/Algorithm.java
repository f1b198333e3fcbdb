// Stand-in for the Maps SDK for Android Utility Library (android-maps-utils): Algorithm, how the ClusterManager
// groups its items.
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface Algorithm<T extends ClusterItem> {
    boolean addItem(T item);

    boolean removeItem(T item);

    Set<? extends Cluster<T>> getClusters(float zoom);
}
