/*
 * Wraps an Alert as a map item for MapMarkerManager. Its position, title (the description),
 * snippet (the address) and icon come from the alert, and it is anchored at the icon's center. All
 * instances share one static info window adapter, which fills a single lazily inflated callout
 * view with the alert held by whichever marker is being shown.
 */
package com.bridemex.radarbot.map;

import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.ui.ReliabilityBarView;

/**
 * Representa un marcador para una alerta vigente. Se debe especificar un Alert válido
 * en el constructor.
 *
 */
public class AlertMarkerItem implements MapItem<Alert> {

    /**
     * Shared by every AlertMarkerItem, so its fields hold one callout view that is refilled on
     * each call rather than inflated per marker. Since getInfoWindow returns null, the map keeps
     * its default frame and takes the body from getInfoContents.
     */
    private static final InfoWindowAdapter INFO_ADAPTER = new InfoWindowAdapter() {
        private View view;
        private TextView addressLabel;
        private TextView textLabel;
        private TextView titleLabel;
        private ReliabilityBarView reliabilityBar;

        @Override
        public View getInfoContents(Marker marker) {
            Object data = MapMarkerManager.getItemData(marker);
            // Returning null lets the map fall back to its default contents, built from the
            // marker's title and snippet.
            if (!(data instanceof Alert)) return null;

            // Inflated on first use only; later calls reuse the same view and the children looked
            // up here.
            if (view == null) {
                view = LayoutInflater.from(RadarApp.getAppContext()).inflate(R.layout.alert_callout, null, false);
                titleLabel = view.findViewById(R.id.calloutTypeLabel);
                reliabilityBar = view.findViewById(R.id.calloutReliabilityBarView);
                addressLabel = view.findViewById(R.id.calloutAddressLabel);
                textLabel = view.findViewById(R.id.calloutTextLabel);
            }

            Alert alert = (Alert) data;
            // A priority of 0 is treated as 1, so an alert with priority 0 gets the same color and
            // bar level as one with priority 1.
            int priority = alert.priority != 0 ? alert.priority : 1;
            int color = AppUtils.getReliabilityColor(priority);
            titleLabel.setText(alert.getAlertName());
            // The title background's current drawable is tinted by multiplying its pixels with the
            // reliability color for this priority.
            titleLabel.getBackground().getCurrent().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            reliabilityBar.setReliabilityLevel(priority);
            addressLabel.setText(alert.address);
            // Alerts with radarType 11 show their message; every other type shows its description.
            textLabel.setText(alert.radarType != 11 ? alert.getDescription() : alert.getMessage());
            return view;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    };

    private final Alert alert;
    private final LatLng position;

    public AlertMarkerItem(Alert alert) {
        this.alert = alert;
        // Built once at construction, so later changes to the alert's coordinates do not move this
        // item.
        this.position = new LatLng(alert.latitude, alert.longitude);
    }

    @Override
    public String getSnippet() {
        return alert.address;
    }

    @Override
    public float[] getAnchor() {
        return CENTER_ANCHOR;
    }

    @Override
    public InfoWindowAdapter getInfoWindowAdapter() {
        return INFO_ADAPTER;
    }

    @Override
    public Alert getItem() {
        return alert;
    }

    @Override
    public BitmapDescriptor getIcon() {
        return AlertIcons.getMarkerIconForAlert('i', alert);
    }

    @Override
    public String getTitle() {
        return alert.getDescription();
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public boolean isClickable() {
        return true;
    }
}
