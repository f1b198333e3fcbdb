// Stand-in for the Maps SDK for Android Utility Library (android-maps-utils): ClusterItem, an item the
// ClusterManager groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
