package com.bridemex.radarbot.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.bridemex.radarbot.map.MapItem;

/**
 * A MapItem as an item of the cluster manager: position, title and snippet come from the item.
 */
public class ClusterMarker implements ClusterItem {

    private final MapItem<?> item;

    public ClusterMarker(MapItem<?> item) {
        this.item = item;
    }

    public MapItem getItem() {
        return item;
    }

    @Override
    public LatLng getPosition() {
        return item.getPosition();
    }

    @Override
    public String getTitle() {
        return item.getTitle();
    }

    @Override
    public String getSnippet() {
        return item.getSnippet();
    }
}
