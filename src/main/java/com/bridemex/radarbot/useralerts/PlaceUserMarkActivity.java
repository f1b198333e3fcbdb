/*
 * Lets the user pick a place by panning a map and returns the camera's target as latitude and
 * longitude extras with RESULT_OK. The start position is read from the same two keys in the saved
 * state or the launching intent. onSaveInstanceState writes the current camera target back under
 * those keys, so recreation reopens where the user left off. Each lifecycle callback is forwarded
 * by hand to the map view, which keeps its own state in a nested bundle. Once the map is ready, a
 * cluster overlay draws enabled alerts and lifts the mark icon while the user drags.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.map.AlertMarkerItem;
import com.bridemex.radarbot.map.MapMarkerManager;
import com.bridemex.radarbot.map.MapView;
import com.bridemex.radarbot.map.NonClickableAlertMarker;
import com.bridemex.radarbot.map.cluster.ClusterOverlay;

import java.util.HashSet;
import java.util.List;

public class PlaceUserMarkActivity extends BaseActivity {
    /**
     * Result keys are this prefix plus the extra's name; callers must read the result with the
     * public constants below.
     */
    private static final String extraPrefix = "com.bridemex.radares_es_lite." + PlaceUserMarkActivity.class.getSimpleName() + ".";
    public static final String EXTRA_LATITUDE = extraPrefix + "latitude";
    public static final String EXTRA_LONGITUDE = extraPrefix + "longitude";

    private static float iconOffsetDp = 10f;
    /**
     * Static, so every instance shares it; onCreate recomputes it from display density, e.g. 10 dp
     * at density 2.0 gives 20 px.
     */
    private static float iconOffsetPx;

    private MapView mapView;

    private GoogleMap googleMap;
    private View markIcon;
    MapMarkerManager markerController;

    /**
     * Both stay 0.0 when neither saved state nor intent extras are present.
     */
    private double latitude, longitude;

    /**
     * When true, onMapReady draws the alert markers on the overlay.
     */
    private boolean showMarkers = true;

    /**
     * Runs when the camera goes idle, bringing the icon back down after onCameraStateChanged
     * lifted it.
     */
    private void resetIconPosition() {
        markIcon.animate().translationY(0).start();
    }

    /**
     * Until this callback runs googleMap is null, which returnSelectedLocation and
     * onSaveInstanceState both check.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMyLocationEnabled(true);

        // move to the selected place
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 18));

        // create the map marker controller
        markerController = new ClusterOverlay(this, googleMap);
        // The start and idle listeners work as a pair, so the icon rises during a drag and settles
        // when the map stops.
        markerController.addCameraMoveStartedListener(this::onCameraStateChanged);
        markerController.addCameraIdleListener(this::resetIconPosition);
        if (showMarkers) {
            addMarkers();
        }

        // disable marker click handling
        markerController.addMarkerClickListener(marker -> true);
    }

    private void onOkClicked(View v) {
        returnSelectedLocation();
    }

    private void onCancelClicked(View v) {
        cancelAndFinish();
    }

    /**
     * If OK is pressed before the map is ready, no position exists and the result is
     * RESULT_CANCELED.
     */
    private void returnSelectedLocation() {
        if (googleMap != null) {
            LatLng selectedPosition = googleMap.getCameraPosition().target;
            Intent result = new Intent();
            result.putExtra(EXTRA_LATITUDE, selectedPosition.latitude);
            result.putExtra(EXTRA_LONGITUDE, selectedPosition.longitude);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }

        finish();
    }

    /**
     * Enabled primary alerts are drawn as normal markers; secondary and user alerts are drawn
     * non-clickable, and only when type 11 is enabled.
     */
    private void addMarkers() {
        AppSettings settings = AppSettings.getInstance();
        RadarDatabase radarsDb = RadarDatabase.getInstance();

        // add enabled alerts
        for (Alert master : radarsDb.pois) {
            if (settings.isAlertEnabled(master)) {
                markerController.addMarker(new AlertMarkerItem(master));
            }
        }

        // add secondary alerts (if enabled)
        if (settings.isTypeEnabled(11)) {
            // remember drawn ids so cameras below are not added twice
            List<Alert> secondarys = radarsDb.getSecondaryPois();
            // Ids are compared through equals and hashCode. For example, a user alert whose id
            // also appears among the secondary alerts is drawn only once.
            HashSet<Object> drawnDynamics = new HashSet<>(secondarys.size());
            for (Alert s : secondarys) {
                markerController.addMarker(new NonClickableAlertMarker(s));
                drawnDynamics.add(s.id);
            }

            // add the user's other alerts
            for (Alert mine : radarsDb.getMyAlerts()) {
                if (!drawnDynamics.contains(mine.id)) {
                    markerController.addMarker(new NonClickableAlertMarker(mine));
                }
            }
        }
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Camera moves made from code, such as the initial moveCamera, do not lift the icon.
     */
    private void onCameraStateChanged(int reason) {
        // 1 is a camera move started by a user gesture
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            // A negative translation moves the icon up by the pixel offset.
            markIcon.animate().translationY(-iconOffsetPx).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_mark);

        // convert dimens to pixels
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        iconOffsetPx = iconOffsetDp * dm.density;

        // Saved state wins over the intent, so after recreation the position saved from the camera
        // is used rather than the original extra.
        Bundle args = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (args != null) {
            // A missing key yields 0.0.
            latitude = args.getDouble(EXTRA_LATITUDE);
            longitude = args.getDouble(EXTRA_LONGITUDE);
        }

        // init the map
        mapView = findViewById(R.id.fragment_map);
        // The nested key must match the one written in onSaveInstanceState, or the map view starts
        // without its saved state.
        Bundle mapState = savedInstanceState != null ? savedInstanceState.getBundle("MapViewBundleKey") : null;
        mapView.onCreate(mapState);
        mapView.getMapAsync(this::onMapReady);

        markIcon = findViewById(R.id.icon_mark);

        // setup button listeners
        findViewById(R.id.button_ok).setOnClickListener(this::onOkClicked);
        findViewById(R.id.button_cancel).setOnClickListener(this::onCancelClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onPause() {
        // The map view pauses before the activity does, in the reverse order of onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The place the user has moved the map to is the one restored after recreation.
        if (googleMap != null) {
            latitude = googleMap.getCameraPosition().target.latitude;
            longitude = googleMap.getCameraPosition().target.longitude;
        }
        outState.putDouble(EXTRA_LATITUDE, latitude);
        outState.putDouble(EXTRA_LONGITUDE, longitude);
        // Reuses a nested bundle already in outState, so the map view's state goes under the same
        // key that onCreate reads back.
        Bundle mapViewSaveState = outState.getBundle("MapViewBundleKey");
        if (mapViewSaveState == null) {
            mapViewSaveState = new Bundle();
            outState.putBundle("MapViewBundleKey", mapViewSaveState);
        }
        mapView.onSaveInstanceState(mapViewSaveState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
    }
}
