package com.bridemex.radarbot.map.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.map.MapItem;

/**
 * All clusters share one fill color and one stroke color whatever their size. Both are recomputed
 * only when onColorChanged runs.
 */
public class ClusterRenderer extends BaseClusterRenderer<ClusterMarker> {

    private int fillColor;
    private int strokeColor;

    public ClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterMarker> clusterManager) {
        super(context, map, clusterManager);

        // Colors start from a base color of -1 (white) until the map passes its own.
        updateScales(-1);
    }

    private void updateScales(int color) {
        fillColor = ColorUtils.adjustColor(color, 0.7f, 0.8f);
        strokeColor = ColorUtils.adjustColor(color, 0.9f, 0.8f);
    }


    @Override
    protected int getFillColor(int size) {
        return fillColor;
    }

    @Override
    protected int getStrokeColor(int size) {
        return strokeColor;
    }

    @Override
    protected void onBeforeItemRendered(ClusterMarker cmarker, MarkerOptions options)
    {
        MapItem item = cmarker.getItem();
        BitmapDescriptor icon = item.getIcon();
        if (icon != null) {
            options.icon(icon);
        }

        options.title(item.getTitle());
        options.icon(icon);
        options.snippet(item.getSnippet());

        // Anchor
        float[] anchor = item.getAnchor();
        if (anchor != null) {
            // A non-null anchor must have at least two elements: the x and y fractions.
            options.anchor(anchor[0], anchor[1]);
        }
    }


    @Override
    protected void onItemRendered(ClusterMarker cmarker, Marker marker)
    {
        super.onItemRendered(cmarker, marker);

        // Asociamos el item al marker
        marker.setTag(getClusterItem(marker).getItem());
    }

    public void onColorChanged(int color)
    {
        updateScales(color);

        redraw();
    }



}
