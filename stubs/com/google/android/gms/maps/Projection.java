// Stand-in for the Google Maps Android API (play-services-maps): Projection between the screen and the earth, in
// Web Mercator (256 dp per world at zoom 0, doubling per zoom level), centred on the camera target and turned by the
// camera bearing. The tilt is not drawn by the stand-in, so it plays no part here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double worldSize;
    private final double centerX, centerY;
    private final double cos, sin;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        worldSize = 256.0 * density * Math.pow(2, camera.zoom);
        centerX = worldX(camera.target.longitude);
        centerY = worldY(camera.target.latitude);
        double angle = Math.toRadians(-camera.bearing);
        cos = Math.cos(angle);
        sin = Math.sin(angle);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize;
    }

    private double worldY(double latitude) {
        double s = Math.sin(Math.toRadians(latitude));
        s = Math.max(-0.9999, Math.min(0.9999, s));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * worldSize;
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * cos - dy * sin),
                (int) Math.round(height / 2.0 + dx * sin + dy * cos));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - width / 2.0;
        double sy = point.y - height / 2.0;
        // the inverse turn (by +bearing)
        double wx = centerX + sx * cos + sy * sin;
        double wy = centerY - sx * sin + sy * cos;
        double longitude = wx / worldSize * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * wy / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
