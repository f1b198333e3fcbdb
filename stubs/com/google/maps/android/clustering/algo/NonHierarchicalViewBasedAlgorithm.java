// Stand-in for the Maps SDK for Android Utility Library (android-maps-utils): NonHierarchicalViewBasedAlgorithm.
// Only the items in the visible area (the screen around the camera target, widened by half a screen on each side)
// are grouped: in the order they were added, each item not yet taken gathers the others within 100 dp of it at the
// current zoom (Web Mercator, 256 dp per world at zoom 0) into a cluster placed on it.
package com.google.maps.android.clustering.algo;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NonHierarchicalViewBasedAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    /**
     * Fixed at 100 dp here, while the library's distance, also 100 dp by default, can be changed
     * with setMaxDistanceBetweenClusteredItems.
     */
    private static final double MAX_DISTANCE_DP = 100;

    private final Set<T> items = new LinkedHashSet<>();
    private final double viewWidthDp, viewHeightDp;
    private LatLng target = new LatLng(0, 0);

    public NonHierarchicalViewBasedAlgorithm(int screenWidth, int screenHeight) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        viewWidthDp = screenWidth / density;
        viewHeightDp = screenHeight / density;
    }

    public void onCameraChange(CameraPosition position) {
        target = position.target;
    }

    @Override
    public boolean addItem(T item) {
        return items.add(item);
    }

    @Override
    public boolean removeItem(T item) {
        return items.remove(item);
    }

    private static double[] toWorld(LatLng p, double worldSize) {
        double s = Math.sin(Math.toRadians(p.latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return new double[]{(p.longitude + 180.0) / 360.0 * worldSize,
                (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize};
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(float zoom) {
        double worldSize = 256.0 * Math.pow(2, Math.floor(zoom));
        double[] center = toWorld(target, worldSize);
        double halfW = viewWidthDp, halfH = viewHeightDp;

        // the visible items, in a grid of MAX_DISTANCE cells
        Map<Long, List<T>> grid = new HashMap<>();
        Map<T, double[]> points = new HashMap<>();
        List<T> visible = new ArrayList<>();
        for (T item : items) {
            double[] p = toWorld(item.getPosition(), worldSize);
            if (Math.abs(p[0] - center[0]) > halfW || Math.abs(p[1] - center[1]) > halfH) continue;
            points.put(item, p);
            visible.add(item);
            grid.computeIfAbsent(cell(p[0], p[1]), k -> new ArrayList<>()).add(item);
        }

        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        Set<T> taken = new HashSet<>();
        for (T seed : visible) {
            if (!taken.add(seed)) continue;
            double[] s = points.get(seed);
            StaticCluster<T> cluster = new StaticCluster<>(seed.getPosition());
            cluster.items.add(seed);
            long cx = (long) Math.floor(s[0] / MAX_DISTANCE_DP), cy = (long) Math.floor(s[1] / MAX_DISTANCE_DP);
            for (long gx = cx - 1; gx <= cx + 1; gx++) {
                for (long gy = cy - 1; gy <= cy + 1; gy++) {
                    List<T> cellItems = grid.get(key(gx, gy));
                    if (cellItems == null) continue;
                    for (T other : cellItems) {
                        double[] o = points.get(other);
                        // An item joins the first seed within 100 dp in straight-line distance and
                        // stays there, while the library searches a square of that half-width and
                        // moves an item already taken to a later seed that lies nearer to it.
                        if (!taken.contains(other) && Math.hypot(o[0] - s[0], o[1] - s[1]) <= MAX_DISTANCE_DP) {
                            taken.add(other);
                            cluster.items.add(other);
                        }
                    }
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static long cell(double x, double y) {
        return key((long) Math.floor(x / MAX_DISTANCE_DP), (long) Math.floor(y / MAX_DISTANCE_DP));
    }

    private static long key(long gx, long gy) {
        return (gx << 32) + gy;
    }

    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
