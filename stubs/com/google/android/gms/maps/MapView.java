// Stand-in for the Google Maps Android API (play-services-maps): MapView, a plain map view. It makes its GoogleMap in
// onCreate and hands it out asynchronously (getMapAsync posts to the main thread); it keeps the camera across
// onSaveInstanceState/onCreate. It draws a plain background (the style's first colour, if a style is set) and each
// marker's icon at its projected place (anchor, rotation, flat, z-index), with the open info window above its marker.
// A drag moves the camera as a gesture (REASON_GESTURE); a tap goes to the info window, else to the topmost marker
// under it, else closes the info window.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates the map view without map data: where the real MapView draws tiles, this one paints a
 * flat background, using the first #rrggbb colour of a set style, dark gray when the style has
 * none. It draws each marker's icon (a red dot when it has none) through the projection, lowest
 * z-index first, with the open info window above. onCreate makes the GoogleMap, restores the saved
 * camera and posts each queued getMapAsync callback to the main thread. A drag past the touch slop
 * pans the camera as a gesture, but there is no pinch zoom, rotation or tilt as in the real view.
 * A tap goes to the info window, then to the topmost marker, else closes the info window.
 */
public class MapView extends FrameLayout {
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}");
    private static final int PLAIN_BACKGROUND = 0xFFEAE6DF;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float touchSlop;
    private GoogleMap map;
    private float downX, downY, lastX, lastY;
    private boolean dragging;
    private RectF infoWindowRect;
    private Bitmap dot;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap ready = map;
        handler.post(() -> callback.onMapReady(ready));
    }

    public void onCreate(Bundle savedInstanceState) {
        if (map != null) return;
        map = new GoogleMap(this);
        if (savedInstanceState != null && savedInstanceState.containsKey("camera_zoom")) {
            map.setCamera(new CameraPosition(new LatLng(savedInstanceState.getDouble("camera_latitude"),
                    savedInstanceState.getDouble("camera_longitude")), savedInstanceState.getFloat("camera_zoom"),
                    savedInstanceState.getFloat("camera_tilt"), savedInstanceState.getFloat("camera_bearing")));
        }
        for (OnMapReadyCallback callback : pending) deliver(callback);
        pending.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (map == null) return;
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble("camera_latitude", camera.target.latitude);
        outState.putDouble("camera_longitude", camera.target.longitude);
        outState.putFloat("camera_zoom", camera.zoom);
        outState.putFloat("camera_tilt", camera.tilt);
        outState.putFloat("camera_bearing", camera.bearing);
    }

    /**
     * This and the other lifecycle methods do nothing here, unlike the real MapView, which passes
     * each call on to its map.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    public void onLowMemory() {
    }

    // == drawing == //

    private int backgroundColor() {
        if (map.mapStyle != null) {
            Matcher m = COLOR.matcher(map.mapStyle.toString());
            return m.find() ? Color.parseColor(m.group()) : Color.DKGRAY;
        }
        return PLAIN_BACKGROUND;
    }

    /** The icon, or a plain red dot for a marker without one. */
    private Bitmap iconOf(Marker marker) {
        if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) return marker.getIcon().getBitmap();
        if (dot == null) {
            int size = (int) (16 * getResources().getDisplayMetrics().density);
            dot = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
            red.setColor(Color.RED);
            new Canvas(dot).drawCircle(size / 2f, size / 2f, size / 2f, red);
        }
        return dot;
    }

    /** Where the marker's icon lies on the screen: the matrix that draws it there. */
    private Matrix placeOf(Marker marker, Bitmap icon, Projection projection) {
        Point p = projection.toScreenLocation(marker.getPosition());
        Matrix matrix = new Matrix();
        matrix.setTranslate(-marker.getAnchorU() * icon.getWidth(), -marker.getAnchorV() * icon.getHeight());
        matrix.postRotate(marker.isFlat() ? marker.getRotation() - map.getCameraPosition().bearing : marker.getRotation());
        matrix.postTranslate(p.x, p.y);
        return matrix;
    }

    private List<Marker> markersByZIndex() {
        List<Marker> sorted = new ArrayList<>(map.markers);
        Collections.sort(sorted, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        return sorted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) return;
        canvas.drawColor(backgroundColor());
        Projection projection = map.getProjection();
        RectF screen = new RectF(0, 0, getWidth(), getHeight());
        for (Marker marker : markersByZIndex()) {
            Bitmap icon = iconOf(marker);
            Matrix matrix = placeOf(marker, icon, projection);
            RectF bounds = new RectF(0, 0, icon.getWidth(), icon.getHeight());
            matrix.mapRect(bounds);
            if (RectF.intersects(bounds, screen)) canvas.drawBitmap(icon, matrix, paint);
        }
        infoWindowRect = null;
        if (map.infoWindowMarker != null && map.infoWindowView != null) {
            drawInfoWindow(canvas, map.infoWindowMarker, map.infoWindowView, projection);
        }
    }

    private void drawInfoWindow(Canvas canvas, Marker marker, View window, Projection projection) {
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        window.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth() - 4 * pad, 0), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Math.max(getHeight(), 0), MeasureSpec.AT_MOST));
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        Bitmap icon = iconOf(marker);
        Point p = projection.toScreenLocation(marker.getPosition());
        float top = p.y - marker.getAnchorV() * icon.getHeight() - window.getMeasuredHeight() - 2 * pad;
        float left = p.x - window.getMeasuredWidth() / 2f - pad;
        infoWindowRect = new RectF(left, top, left + window.getMeasuredWidth() + 2 * pad, top + window.getMeasuredHeight() + 2 * pad);
        Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
        frame.setColor(Color.WHITE);
        canvas.drawRoundRect(infoWindowRect, pad, pad, frame);
        canvas.save();
        canvas.translate(left + pad, top + pad);
        window.draw(canvas);
        canvas.restore();
    }

    // == touch == //

    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> sorted = markersByZIndex();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker marker = sorted.get(i);
            Bitmap icon = iconOf(marker);
            Matrix inverse = new Matrix();
            placeOf(marker, icon, projection).invert(inverse);
            float[] point = {x, y};
            inverse.mapPoints(point);
            if (point[0] >= 0 && point[1] >= 0 && point[0] < icon.getWidth() && point[1] < icon.getHeight()) return marker;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!map.getUiSettings().isScrollGesturesEnabled()) return true;
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                    map.moveCameraTo(map.getCameraPosition(), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                if (dragging) {
                    Point center = new Point((int) (getWidth() / 2f - (event.getX() - lastX)), (int) (getHeight() / 2f - (event.getY() - lastY)));
                    CameraPosition camera = map.getCameraPosition();
                    map.dragCameraTo(new CameraPosition(map.getProjection().fromScreenLocation(center), camera.zoom, camera.tilt, camera.bearing));
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.cameraIdle();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) map.cameraIdle();
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void tap(float x, float y) {
        if (infoWindowRect != null && infoWindowRect.contains(x, y)) {
            map.clickInfoWindow();
            return;
        }
        Marker marker = markerAt(x, y);
        if (marker != null) {
            map.clickMarker(marker);
        } else if (map.infoWindowMarker != null) {
            map.infoWindowMarker.hideInfoWindow();
        }
    }
}
