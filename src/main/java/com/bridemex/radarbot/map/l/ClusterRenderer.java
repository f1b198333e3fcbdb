package com.bridemex.radarbot.map.l;

import android.content.Context;

import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.d_2;
import com.google.android.gms.maps.model.e_2;
import com.renroren.util.ColorUtils;
import com.bridemex.radarbot.map.MapItem;

/**
 * All clusters share one fill color and one stroke color whatever their size. Both are recomputed
 * only when onZoomChanged runs.
 */
public class ClusterRenderer extends BaseClusterRenderer<ClusterMarker> {

    private int fillColor;
    private int strokeColor;

    public ClusterRenderer(Context context, c_2 map, com.google.maps.android.b.c_2<ClusterMarker> clusterManager) {
        super(context, map, clusterManager);

        // Colors start from a zoom value of -1 until the first camera move passes a real value.
        updateScales(-1);
    }

    private void updateScales(int zoom) {
        fillColor = ColorUtils.adjustColor(zoom, 0.7f, 0.8f);
        strokeColor = ColorUtils.adjustColor(zoom, 0.9f, 0.8f);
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
    protected void onBeforeItemRendered(ClusterMarker cmarker, e_2 options)
    {
        MapItem item = cmarker.getItem();
        com.google.android.gms.maps.model.a icon = item.getIcon();
        if (icon != null) {
            options.y1(icon);
        }

        options.E1(item.getTitle());
        options.y1(icon);
        options.D1(item.getSnippet());

        // Anchor
        float[] anchor = item.getAnchor();
        if (anchor != null) {
            // A non-null anchor must have at least two elements: the x and y fractions.
            options.m1(anchor[0], anchor[1]);
        }
    }


    @Override
    protected void onItemRendered(ClusterMarker cmarker, d_2 marker)
    {
        super.onItemRendered(cmarker, marker);

        // Asociamos el item al marker
        marker.i(getClusterItem(marker).getItem());
    }

    public void onZoomChanged(int zoom)
    {
        updateScales(zoom);

        redraw();
    }



}
