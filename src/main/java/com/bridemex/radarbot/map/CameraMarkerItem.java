/*
 * Wraps a RoadCamera as a clickable map item anchored at the bottom of its icon, titled with the
 * camera name and with no snippet. The shared info window adapter fills one reused callout view
 * with the road, the name and the camera's cached bitmap, or a loading image if there is none,
 * then asks the camera to reload. When the load finishes, CameraCalloutListener re-shows the info
 * window if it is still open, so the map calls getInfoContents again and picks up the new bitmap.
 */
package com.bridemex.radarbot.map;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.cameras.RoadCamera;

/**
 * Representa un MapItem para las cámaras DGT.
 * Este objeto genera el callout con la imagen de la cámara
 * y lo refresca cuando la imagen termina de cargarse.
 *
 */
public class CameraMarkerItem implements MapItem<RoadCamera> {

    /**
     * One instance serves every camera marker, so its view fields are shared and overwritten on
     * each call.
     */
    private static final InfoWindowAdapter INFO_ADAPTER = new InfoWindowAdapter() {
        private View view;
        private TextView textView;
        private ImageView imageView;

        @Override
        public View getInfoContents(Marker marker) {
            Object data = MapMarkerManager.getItemData(marker);
            // Markers that do not hold a RoadCamera get no callout content.
            if (!(data instanceof RoadCamera)) return null;

            if (view == null) {
                this.view = LayoutInflater.from(RadarApp.getAppContext()).inflate(R.layout.camera_callout, null, false);
                this.textView = view.findViewById(R.id.text);
                this.imageView = view.findViewById(R.id.image);
            }

            RoadCamera camera = (RoadCamera) data;
            // For example, road "A-6" and name "Km 20" give the text "A-6 - Km 20".
            textView.setText(String.format("%s - %s", camera.road, camera.name));
            Bitmap bitmap = camera.bitmap;
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(R.drawable.camera_loading_white);
            }
            // A reload is requested each time the callout is built, even when a bitmap is already
            // shown; the listener is bound to this marker so the refresh reaches the right info
            // window.
            camera.reload(new CameraCalloutListener(marker));
            return view;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    };

    private final RoadCamera camera;
    private final LatLng position;

    public CameraMarkerItem(RoadCamera camera) {
        this.camera = camera;
        // Fixed at construction from the camera's coordinates.
        this.position = new LatLng(camera.latitude, camera.longitude);
    }

    @Override
    public float[] getAnchor() {
        return BOTTOM_ANCHOR;
    }

    @Override
    public InfoWindowAdapter getInfoWindowAdapter() {
        return INFO_ADAPTER;
    }

    @Override
    public RoadCamera getItem() {
        return camera;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return AlertIcons.getMarkerIcon('i', R.drawable.icono_radar_camara_dgt);
    }

    @Override
    public String getTitle() {
        return camera.name;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public boolean isClickable() {
        return true;
    }

    /**
     * Attempts to update the callout view of the given marker once the camera image has been loaded.
     */
    private static class CameraCalloutListener implements RoadCamera.OnLoadedListener {

        private final Marker marker;

        public CameraCalloutListener(Marker marker) {
            this.marker = marker;
        }

        @Override
        public void onLoaded(RoadCamera camera) {
            // Skips the refresh when the callout has been closed, since showInfoWindow would open
            // it again.
            if (marker.isInfoWindowShown()) {
                marker.showInfoWindow();
            }
        }
    }

}
