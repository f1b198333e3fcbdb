/*
 * Cluster icons are built on first use for each cluster size and kept in icons, so the subclass
 * colour methods run only when a size is not yet cached. The item hooks pass the library's item
 * callbacks on unchanged. The cluster callback swaps in the cached circle icon, anchored at its
 * centre. redraw() empties the cache before asking the manager to cluster again, so icons built
 * from then on take the current colours.
 */
package com.bridemex.radarbot.map.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws each cluster as a circle in getFillColor/getStrokeColor with the number of its items, and
 * hands the item markers to onBeforeItemRendered/onItemRendered. redraw() draws the clusters again
 * after a colour change.
 */
public abstract class BaseClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    private final ClusterManager<T> clusterManager;
    /**
     * Pixels per dp, fixed at construction: the icon is 40 dp wide, which is 80 px at density 2.0.
     */
    private final float density;
    /** Cluster icons by size, dropped by redraw. */
    private final Map<Integer, BitmapDescriptor> icons = new HashMap<>();

    public BaseClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
        this.clusterManager = clusterManager;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Read only while an icon for that size is being built, so a change takes effect only after
     * redraw().
     */
    protected abstract int getFillColor(int clusterSize);

    protected abstract int getStrokeColor(int clusterSize);

    protected void onBeforeItemRendered(T item, MarkerOptions options) {
    }

    protected void onItemRendered(T item, Marker marker) {
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        onBeforeItemRendered(item, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(T clusterItem, Marker marker) {
        onItemRendered(clusterItem, marker);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(getClusterIcon(cluster.getSize()));
        // A centred anchor puts the circle's middle, not its bottom edge, on the cluster position.
        markerOptions.anchor(0.5f, 0.5f);
    }

    private BitmapDescriptor getClusterIcon(int size) {
        BitmapDescriptor icon = icons.get(size);
        if (icon == null) {
            int px = (int) (40 * density);
            float stroke = 3 * density;
            Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getFillColor(size));
            // The fill radius stops one stroke width short of the edge. At density 3.0 the icon is
            // 120 px and the fill radius is 51; the ring is 9 px wide and centred on radius 55.5,
            // so it spans 51 to 60 and touches the edge.
            canvas.drawCircle(px / 2f, px / 2f, px / 2f - stroke, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(getStrokeColor(size));
            canvas.drawCircle(px / 2f, px / 2f, px / 2f - stroke / 2, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            paint.setTextSize(14 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            // ascent is negative, so moving the baseline by minus half of descent plus ascent puts
            // the middle of the text on the centre.
            canvas.drawText(String.valueOf(size), px / 2f, px / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            icons.put(size, icon);
        }
        return icon;
    }

    /** Draws the clusters again with the current colours. */
    public void redraw() {
        icons.clear();
        clusterManager.cluster();
    }
}
