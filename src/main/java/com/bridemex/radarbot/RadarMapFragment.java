/*
 * Drives the main radar screen, which shows nearby alerts either as markers on a map view or, when
 * the map is off, on a custom radar overlay drawn around the user's position. Location updates
 * arrive through updateRadarInfo, which stores the location and the nearest alert, moves the
 * camera and then redraws either the markers or the overlay. Broadcasts and settings toggles only
 * set the needsRadarsRedraw, needsAlertsRedraw, needsCamerasRedraw and needsRadarRefresh flags.
 * Those flags are read later, on the main thread, when refreshMapMarkers rebuilds the marker sets.
 * Tapping a marker, or calling the static selectRadar helpers, opens a side popup, and the map is
 * re-centred so the marker sits inside the visible mask area. A static instance, pendingRadar and
 * the finish-trip dialog let other screens reach this fragment while it exists.
 */
package com.bridemex.radarbot;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renroren.util.ColorUtils;
import com.renroren.util.DisplayUtils;
import com.renroren.util.Logger;
import com.renroren.util.Predicate;
import com.renroren.util.ResourceUtils;
import com.renroren.util.ViewUtils;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.cameras.CameraDatabase;
import com.bridemex.radarbot.cameras.RoadCamera;
import com.bridemex.radarbot.gopro.dialogs.GoProDialogFactory;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.map.AlertMarkerItem;
import com.bridemex.radarbot.map.CameraMarkerItem;
import com.bridemex.radarbot.map.MapItem;
import com.bridemex.radarbot.map.MapMarkerManager;
import com.bridemex.radarbot.map.MapView;
import com.bridemex.radarbot.map.NonClickableAlertMarker;
import com.bridemex.radarbot.map.cluster.ClusterOverlay;
import com.bridemex.radarbot.skin.SkinManager;
import com.bridemex.radarbot.skin.SkinTarget;
import com.bridemex.radarbot.skin.SkinTints;
import com.bridemex.radarbot.view.ViewAdapter;
import com.bridemex.radarbot.ui.AlertInfoPanel;
import com.bridemex.radarbot.ui.CameraInfoPanel;
import com.bridemex.radarbot.ui.RadarInfoDialog;
import com.bridemex.radarbot.ui.RadarPollDialog;
import com.bridemex.radarbot.ui.SettingsDialogFragment;
import com.bridemex.radarbot.useralerts.EditRadarActivity;
import com.bridemex.radarbot.useralerts.NotifyAlertActivity;
import utils.common.io.FileUtils;
import lib.core.ui.Toaster;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarMapFragment extends ProUpgradeAwareFragment
        implements View.OnTouchListener, DialogInterface.OnDismissListener, SkinTarget {
    /**
     * Set in onCreate and cleared in onDestroy; every static helper checks it for null and does
     * nothing when no fragment exists.
     */
    public static RadarMapFragment instance = null;

    /**
     * Alert that selectRadar could not show yet because the fragment was missing or inactive;
     * clearPendingRadar retries it after the map or its markers become ready, and keeps it until a
     * matching marker is found.
     */
    private static Alert pendingRadar;

    private Marker userMarker;
    private GoogleMap googleMap;
    private MapMarkerManager markerManager;
    private Location currentLocation;
    private Alert nearestRadar;

    ViewGroup radarInfoLayout;
    ViewGroup toolbarLayout;
    TextView distanceText;
    TextView descriptionText;
    ImageView nearestIcon;
    ViewGroup canvasContainer;
    RadarOverlayView radarOverlay;
    ViewGroup newAlertLayout;
    RadarPollDialog radarPollDialog;
    AppCompatImageButton gpsButton;
    AppCompatImageButton mapToggleButton;
    AppCompatImageButton modeButton;
    AppCompatImageButton trafficButton;
    AppCompatImageButton nightModeButton;
    AppCompatImageButton proButton;
    ViewGroup centerMapLayout;
    Bitmap centerBitmap;
    MapView mapView;
    View mapContainer;
    ViewGroup visibleButtonsBar;
    ViewGroup collapsedButtonsBar;
    ImageView directionArrow;
    Timer refreshTimer;
    Alert lastDialogRadar;
    boolean active;

    /**
     * The four zoom and distance values are read from remote config once, when the class is
     * initialised, so later config changes do not reach them until the process restarts.
     */
    final static private float zoomFar = RemoteConfig.MapZoomConfig.getNavigationZoom();
    final static private float zoomNear = RemoteConfig.MapZoomConfig.getNearZoom();
    final static private float zoomDefault = RemoteConfig.MapZoomConfig.getInitialZoom();
    final static private float nearDistance = RemoteConfig.MapZoomConfig.getDistToZoomMap();

    /**
     * Created lazily and reused, so target, bearing, tilt and zoom carry over between updates; a
     * field that is not set again keeps its last value, which is how a stationary user keeps the
     * previous bearing.
     */
    private CameraPosition.Builder cameraBuilder = null;

    /**
     * Marks every Alert item whose radarType is not 11 for removal when radars are redrawn;
     * alertFilter below covers radarType 11, so together they split the Alert markers into two
     * separate sets.
     */
    static private final Predicate<MapItem> radarFilter = new Predicate<MapItem>() {
        @Override
        public boolean test(MapItem mapItem) {
            Object item = mapItem.getItem();
            return item instanceof Alert && ((Alert)item).radarType != 11;
        }
    };

    static private final Predicate<MapItem> alertFilter = new Predicate<MapItem>() {
        @Override
        public boolean test(MapItem mapItem) {
            Object item = mapItem.getItem();
            return item instanceof Alert && ((Alert)item).radarType == 11;
        }
    };

    /**
     * Matches by the marker item's class rather than by its payload, so only CameraMarkerItem
     * entries added by addCamerasToMap are removed.
     */
    static private final Predicate<MapItem> cameraFilter = new Predicate<MapItem>() {
        @Override
        public boolean test(MapItem mapItem) {
            return mapItem instanceof CameraMarkerItem;
        }
    };

    /**
     * Returns what onMapItemClick returns; with the map API, true consumes the click, and false
     * leaves the map's default marker handling in place.
     */
    private final GoogleMap.OnMarkerClickListener
            markerClickListener = marker -> onMapItemClick(marker);

    private InflatedPanel currentPopup;
    private View popupGroup;
    private View popupBackground;
    private View popupMask;
    private FrameLayout popupContainer;
    private Dialog finishTripDialog = null;
    public static InterstitialAd goProInterstitial = null;

    /**
     * Slides collapsedButtonsBar in and out by animating its constraint horizontalBias, where 0
     * means hidden and 1 means shown, and hides it again 10 seconds after it was shown. All
     * pending hide callbacks live on the one handler, so any cancel or reschedule clears the
     * earlier ones.
     */
    private final class ToolbarAutoHider {
        private final Handler handler = new Handler();

        private void cancelAutoHide() {
            handler.removeCallbacksAndMessages(null);
        }

        private void slideToolbar(boolean onOff) {
            cancelAutoHide();
            final ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)collapsedButtonsBar.getLayoutParams();
            // Starts from the current bias rather than an end value, so reversing in mid-slide
            // continues smoothly from wherever the bar is.
            ValueAnimator animator = ValueAnimator.ofFloat(params.horizontalBias, onOff ? 1 : 0);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    params.horizontalBias = ((float) animation.getAnimatedValue());
                    collapsedButtonsBar.setLayoutParams(params);
                }
            });
            animator.start();

            // Only showing arms the timer; a hide has already cancelled any pending callback at
            // the top of this method.
            if (onOff) {
                scheduleAutoHide();
            }
        }

        private void scheduleAutoHide() {
            cancelAutoHide();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slideToolbar(false);
                }
            }, 10000);
        }

        /**
         * The bar counts as hidden only when the bias is exactly 0, so a tap during the slide-in
         * animation is taken as "shown" and slides it back out.
         */
        private void toggleToolbar() {
            cancelAutoHide();
            boolean hidden = ((ConstraintLayout.LayoutParams) collapsedButtonsBar.getLayoutParams()).horizontalBias == 0;
            slideToolbar(hidden);
        }
    };

    private ToolbarAutoHider toolbarAutoHider = new ToolbarAutoHider();

    /**
     * Full-screen fallback view used when the map is hidden. It draws range rings and alert icons
     * around the user from currentLocation, nearestRadar and the shared filtered alert list, and
     * registers itself for skin colour changes when it is created.
     */
    private class RadarOverlayView extends View implements SkinTarget {
        /**
         * alertRadius bounds the perspective mode and radarRadius bounds the top-down mode; both
         * come from remote config and both are in the same units as Alert.distanceTo.
         */
        private final float alertRadius = RemoteConfig.MapZoomConfig.getMaxRadioRaVisible();
        private final float radarRadius = RemoteConfig.MapZoomConfig.getMaxRadio2dVisible();
        float nearTextSize;
        float farTextSize;
        Paint backgroundPaint;
        Paint ringPaint;
        Paint selectedPaint;
        Paint labelPaint;
        Paint linePaint;
        Paint accentPaint;
        Paint markerPaint;

        public RadarOverlayView(Context context) {
            super(context);

            setBackgroundColor(Color.TRANSPARENT);

            backgroundPaint = new Paint();
            backgroundPaint.setStyle(Paint.Style.FILL);

            ringPaint = new Paint();
            ringPaint.setStyle(Paint.Style.FILL);

            selectedPaint = new Paint();
            selectedPaint.setStyle(Paint.Style.FILL);

            labelPaint = new Paint();
            labelPaint.setTextAlign(Paint.Align.CENTER);

            linePaint = new Paint();
            linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            linePaint.setStrokeWidth(16);

            accentPaint = new Paint();
            accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            accentPaint.setStrokeWidth(6);
            accentPaint.setColor(Color.BLUE);

            markerPaint = new Paint();
            markerPaint.setStyle(Paint.Style.FILL);

            nearTextSize = DisplayUtils.dpToPx(context, 13);
            farTextSize = DisplayUtils.dpToPx(context, 30);

            SkinManager.getInstance().register(this);
        }

        private double toRadians(float d){
            return d * Math.PI / 180.0;
        }

        /**
         * Mode 0 of representationSystem is a top-down view centred on the screen; any other value
         * is a perspective view anchored at the bottom centre. In both modes the offset to each
         * alert is rotated by the bearing and reduced to a unit direction, and the distance from
         * distanceTo then sets where it is drawn. Icons are drawn in list order, so the sort
         * decides which icons end up on top.
         */
        private void drawRadarView(Location location, Canvas canvas) {
            int w = RadarMapFragment.this.radarOverlay.getMeasuredWidth();
            int h = RadarMapFragment.this.radarOverlay.getMeasuredHeight();
            RadarDatabase database = RadarDatabase.getInstance();

            int centerX = w / 2;
            int centerY = h / 2;
            AppSettings settings = AppSettings.getInstance();
            boolean birdEye = settings.representationSystem == 0;
            double birdEyeRad2;
            double birdEyebottm;

            if (birdEye) {
                // The ring radius is half the screen diagonal, so the outer ring reaches the
                // corners. For 1080x1920 the centre is (540, 960) and the radius is about 1101,
                // giving stepY 275 and rings of 1100, 825, 550 and 275 px, drawn largest first.
                birdEyeRad2 = Math.sqrt(centerX * centerX + centerY * centerY);
                birdEyebottm = birdEyeRad2 * birdEyeRad2;
                int stepY = (int) birdEyeRad2 / 4;

                for (int i = 4; i > 0; i--) {
                    canvas.drawCircle(centerX, centerY, stepY * i, ringPaint);
                }
            }
            else {
                // In perspective the rings are centred on the bottom edge, and the radius uses the
                // full height, so for 1080x1920 it is about 1995 px with a step of 498.
                birdEyeRad2 = Math.sqrt(centerX * centerX + h * h);
                birdEyebottm = birdEyeRad2 * birdEyeRad2;
                int stepY = (int) birdEyeRad2 / 4;

                for (int i = 4; i > 0; i--) {
                    canvas.drawCircle(centerX, centerY * 2, stepY * i, ringPaint);
                }
            }

            if (location != null) {
                float rotation = location.getBearing();

                // Sorts the shared filteredPois list in place, so other readers of that list see
                // this new order too.
                sortRadarsByDistance(location);

                for (Alert radar : database.filteredPois) {
                    double angleInRadianos = toRadians(rotation);
                    double sabX = Math.cos(angleInRadianos);
                    double sabY = Math.sin(angleInRadianos);
                    double dx = radar.longitude - location.getLongitude();
                    double dy = radar.latitude - location.getLatitude();

                    // Rotates the raw longitude/latitude offset by the bearing angle so that y
                    // points along the direction of travel; only the direction is kept, because
                    // the vector is then normalised, and the true length comes from distanceTo.
                    double x = dx * sabX - dy * sabY;
                    double y = dy * sabX + dx * sabY;

                    double factor = Math.sqrt(x * x + y * y);
                    x /= factor;
                    y /= factor;

                    double dist = radar.distanceTo(location);

                    // In top-down mode the scale maps radarRadius onto the ring radius; an alert
                    // at half of radarRadius on a 1080x1920 screen lands about 550 px from the
                    // centre.
                    if (birdEye) {
                        x *= dist / radarRadius;
                        y *= dist / radarRadius;
                        x *= birdEyeRad2;
                        y *= birdEyeRad2;
                    } else if (!(y > 0 && dist < alertRadius)) {
                        // Perspective view only shows alerts ahead and within range
                        continue;
                    }

                    if (birdEye) {
                        // Compares squared lengths, which skips a square root; an alert is drawn
                        // only while its distance is at most radarRadius.
                        if (x * x + y * y <= birdEyebottm) {
                            Bitmap bmp = AlertIcons.getAlertBitmap('i', radar);
                            angleInRadianos = toRadians(radar.heading + rotation);
                            sabX = Math.cos(angleInRadianos);
                            sabY = Math.sin(angleInRadianos);

                            int radarX = (int) (centerX + x);
                            int radarY = (int) (centerY - y);

                            int halfW = bmp.getWidth() / 2;
                            int halfH = bmp.getHeight() / 2;

                            // Alerts that are already announced, disabled or muted are drawn with
                            // alpha 32 out of 255, so they fade but stay visible.
                            if (radar.announced || !radar.enabled || radar.muted)
                                labelPaint.setAlpha(32);
                            else
                                labelPaint.setAlpha(255);
                            // Drawn a full icon height above the point, so the icon's bottom edge
                            // sits on the alert's position; the highlight line and circle below
                            // use the icon centre, halfH above the point.
                            canvas.drawBitmap(bmp, radarX - halfW, radarY - halfH * 2, labelPaint);

                            if (radar == nearestRadar) {
                                canvas.drawLine(centerX, centerY, radarX, radarY - halfH, linePaint);
                                canvas.drawCircle(radarX, radarY - halfH, halfW * 2, selectedPaint);
                                labelPaint.setTextSize(nearTextSize);
                            }
                        }
                    }
                    else {
                        // Nearness runs from 1 at the user down to 0 at alertRadius. At half the
                        // radius it is 0.5, which gives scale 0.3 and alpha 0.3 for any alert that
                        // is not the nearest; the scale reaches its 0.2 floor once nearness is
                        // below one third.
                        float nearness = (float)(1 - dist / alertRadius);
                        Bitmap bmp = AlertIcons.getAlertBitmap('a', radar);

                        double scale = 0.6 * nearness;
                        if (scale < 0.2) scale = 0.2;

                        int bmpW = (int)(bmp.getWidth() * scale) / 2;
                        int bmpH = (int)(bmp.getHeight() * scale) / 2;

                        // Dividing x by y gives the tangent of the angle off the heading, scaled
                        // by a third of the width, so alerts further to the side move outward. The
                        // vertical position depends only on distance: the centre at 0, and a third
                        // of the height above the centre at alertRadius.
                        int radarX = (int)(centerX + x * (canvas.getWidth() / 3) / y);
                        int radarY = (int)(centerY - (canvas.getHeight() / 3) * dist / alertRadius);
                        float alpha = radar == nearestRadar ? 1 : Math.max(0.2f, nearness * 0.6f);
                        labelPaint.setAlpha((int) (alpha * 255));
                        canvas.drawBitmap(bmp, null,
                                new Rect(radarX - bmpW, radarY - bmpH, radarX + bmpW, radarY + bmpH), labelPaint);
                        labelPaint.setTextSize((int)(farTextSize * scale));
                        canvas.drawText(database.formatDistance(dist), radarX, radarY + bmpH + (int)(farTextSize * scale), labelPaint);
                    }
                }
            }

            // The user icon is drawn last so it stays on top of every alert in top-down mode;
            // perspective mode draws no centre icon.
            if (birdEye) {
                canvas.drawBitmap(centerBitmap,
                        centerX - centerBitmap.getWidth() / 2,
                        centerY - centerBitmap.getHeight() / 2,
                        null);
            }
        }

        /**
         * Orders the list from farthest to nearest and always puts nearestRadar last, so closer
         * icons, and the nearest one above all, paint over the rest.
         */
        private void sortRadarsByDistance(final Location location) {
            Collections.sort(RadarDatabase.getInstance().filteredPois, new Comparator<Alert>() {
                @Override
                public int compare(Alert o1, Alert o2) {
                    if (o1 == o2) return 0;
                    if (o1 == nearestRadar) return 1;
                    if (o2 == nearestRadar) return -1;
                    return Double.compare(o2.distanceTo(location), o1.distanceTo(location));
                }
            });
       }

        /**
         * Fills the background first on every draw, because the view itself is transparent;
         * invalidate() is what brings the redraw after a location or skin change.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
            drawRadarView(currentLocation, canvas);
        }

        /**
         * The background depends on night mode as well as on the skin colour; each translucent
         * white tint is blended with the skin colour, and the view then invalidates to repaint.
         */
        @Override
        public void setSkinColor(int skinColor) {
            boolean isNight = NightModeManager.getInstance().isNightModeActive();

            backgroundPaint.setColor(isNight ? Color.BLACK : 0xFF545454);
            ringPaint.setColor(ColorUtils.blendColors(0x20FFFFFF, skinColor));

            selectedPaint.setColor(ColorUtils.blendColors(0x40FFFFFF, skinColor));

            labelPaint.setColor(ColorUtils.blendColors(Color.WHITE, skinColor));

            linePaint.setColor(ColorUtils.blendColors(0x28FFFFFF, skinColor));

            invalidate();
        }
    }

    /**
     * Each redraw flag starts true, so the first marker refresh builds every set;
     * refreshMapMarkers clears each flag only after rebuilding its set.
     */
    private boolean needsRadarsRedraw = true;
    private boolean needsAlertsRedraw = true;
    private boolean needsCamerasRedraw = true;
    /**
     * Tells applyMapVisibility to rebuild the markers; addRadarsToMap clears it before the
     * asynchronous rebuild starts.
     */
    private boolean needsRadarRefresh;
    /**
     * True while the user has panned the map away; every camera-follow path checks it and leaves
     * the camera where it is.
     */
    private boolean centerVisible;

    /**
     * Camera list cached per country code, so the camera database is read again only when the
     * country changes.
     */
    private Pair<String, List<RoadCamera>> cachedCameras = null;

    /**
     * The broadcast receiver is registered here against the application context and removed in
     * onDestroy, so flag updates keep arriving while the fragment is paused or hidden; the map
     * reference is reset until onMapReady supplies it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        registerMessageReceiver();

        googleMap = null;

        NightModeManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.bridemex.radarbot.R.layout.radar, container, false);
    }

    /**
     * Uses entry 0 of the centre icon table by day and the saved nightModeColor index at night, so
     * the user icon follows the night colour choice.
     */
    private Bitmap createCenterBitmap() {
        char alertType = 'i';
        int iconResId = AppUtils.skinCenterIcons[NightModeManager.getInstance().isNightModeActive() ? AppSettings.getInstance().nightModeColor : 0];

        return AlertIcons.getResourceBitmap(alertType, iconResId);
    }

    /**
     * Finds and wires every view, adds the radar overlay to its container and starts the
     * asynchronous map setup. It ends by building the popup area and setting the toolbar icons
     * from the saved settings; setupPopup needs getView(), which is non-null at this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        View view = getView();
        active = true;
        currentLocation = null;

        centerBitmap = createCenterBitmap();

        distanceText = view.findViewById(com.bridemex.radarbot.R.id.tv_distance_nearest);
        descriptionText = view.findViewById(com.bridemex.radarbot.R.id.tv_desc_nearest);
        nearestIcon = view.findViewById(com.bridemex.radarbot.R.id.imageNearest);

        canvasContainer = view.findViewById(com.bridemex.radarbot.R.id.canvas_map);
        radarOverlay = new RadarOverlayView(getContext());
        canvasContainer.addView(radarOverlay);

        mapContainer = view.findViewById(com.bridemex.radarbot.R.id.mapFragmentContainer);

        gpsButton = view.findViewById(com.bridemex.radarbot.R.id.gpsOnBarButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBackgroundGps();
            }
        });
        // The background GPS button is wired but hidden, so toggleBackgroundGps is reachable only
        // through code here.
        gpsButton.setVisibility(View.GONE);

        mapToggleButton = view.findViewById(com.bridemex.radarbot.R.id.showMapBarButton);
        mapToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarAutoHider.scheduleAutoHide();
                toggleMapVisible();
            }
        });

        modeButton = view.findViewById(com.bridemex.radarbot.R.id.mapModeBarButton);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarAutoHider.scheduleAutoHide();
                toggleMapMode();
            }
        });

        trafficButton = view.findViewById(com.bridemex.radarbot.R.id.showTrafficBarButton);
        trafficButton .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarAutoHider.scheduleAutoHide();
                toggleTraffic();
            }
        });

        nightModeButton = view.findViewById(com.bridemex.radarbot.R.id.nightModeBarButton);
        nightModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarAutoHider.scheduleAutoHide();
                cycleNightMode();
            }
        });

        view.findViewById(com.bridemex.radarbot.R.id.nightModeColorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Converts between the saved colour index and a colour with AppUtils, because the
                // picker works with colours while settings keep an index. Reapplying the night
                // mode afterwards makes the new colour take effect, and an open settings screen is
                // refreshed to match.
                int[] defaultColors = ResourceUtils.getColorArray(getContext(), com.bridemex.radarbot.R.array.night_mode_colors);
                int savedColor = AppSettings.getInstance().nightModeColor;
                savedColor = AppUtils.colorForIndex(savedColor);

                com.kizitonwose.colorpreference.ColorDialog
                        dialog = com.kizitonwose.colorpreference.ColorDialog.newInstance(4, com.kizitonwose.colorpreference.ColorShape.CIRCLE, defaultColors, savedColor);
                dialog.setOnColorSelectedListener(new com.kizitonwose.colorpreference.ColorDialog.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int color, String title) {
                        color = AppUtils.indexForColor(color);
                        AppSettings settings = AppSettings.getInstance();
                        settings.nightModeColor = color;
                        settings.saveSettings();
                        NightModeManager.getInstance().setNightMode(settings.nightMode);

                        if (SettingsFragment.currentInstance != null) {
                            SettingsFragment.currentInstance.refreshSettingsValues();
                        }
                    }
                });
                dialog.show(getActivity().getFragmentManager(), "color_dialog");
            }
        });

        proButton = view.findViewById(com.bridemex.radarbot.R.id.proVersionBarButton);
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProVersion();
            }
        });

        view.findViewById(com.bridemex.radarbot.R.id.addRadarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a first location has arrived; the editor opens with the
                // current coordinates and the toolbar slides away.
                if (currentLocation != null) {
                    toolbarAutoHider.slideToolbar(false);
                    Intent intent = EditRadarActivity.createIntent(getContext(), 2,
                            0, currentLocation.getLatitude(), currentLocation.getLongitude());
                    startActivity(intent);
                }
            }
        });

        view.findViewById(com.bridemex.radarbot.R.id.tutorialButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), TutorialActivity.class));
            }
        });

        newAlertLayout = view.findViewById(com.bridemex.radarbot.R.id.new_alert_layout);
        ImageButton alertBtn = view.findViewById(R.id.newAlertButton);
        alertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLocation != null) {
                    // Any radar dialog still showing is dismissed first, so it does not stay over
                    // the report screen.
                    if (AppUtils.radarDialog != null && AppUtils.radarDialog.isShowing()) {
                        AppUtils.radarDialog.dismissIfShowing();
                    }
                    startActivity(NotifyAlertActivity.createIntent(getContext(), currentLocation));
                }
            }
        });
        // Hidden until the first updateRadarInfo call, which shows it once a location is known.
        newAlertLayout.setVisibility(View.GONE);

        radarPollDialog = new RadarPollDialog(getContext());

        radarInfoLayout = view.findViewById(com.bridemex.radarbot.R.id.radar_info_layout);
        // INVISIBLE keeps the panel's space in the layout; the portrait popup is constrained below
        // this panel.
        radarInfoLayout.setVisibility(View.INVISIBLE);

        toolbarLayout = view.findViewById(R.id.toolbar_layout);

        mapView = view.findViewById(com.bridemex.radarbot.R.id.supportMapFragment);
        Bundle mapViewBundle = null;
        // The map view's own state is kept in a nested bundle under MAP_VIEW_BUNDLE_KEY, the same
        // bundle onSaveInstanceState writes to; it must reach mapView.onCreate before the map is
        // requested.
        if (savedInstanceState != null) {
            mapViewBundle = savedInstanceState.getBundle(MAP_VIEW_BUNDLE_KEY);
        }
        mapView.onCreate(mapViewBundle);
        initMap();

        view.findViewById(com.bridemex.radarbot.R.id.mainLayout).setOnTouchListener(this);

        centerMapLayout = view.findViewById(com.bridemex.radarbot.R.id.center_map_layout);
        View centerButton = view.findViewById(com.bridemex.radarbot.R.id.center_button);
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCenterLayoutVisible(false);
            }
        });

        visibleButtonsBar = view.findViewById(com.bridemex.radarbot.R.id.visibleButtonsBar);
        collapsedButtonsBar = view.findViewById(com.bridemex.radarbot.R.id.collapsedButtonsBar);

        view.findViewById(com.bridemex.radarbot.R.id.toggleButtonsBar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarAutoHider.toggleToolbar();
            }
        });

        view.findViewById(com.bridemex.radarbot.R.id.showSoundOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SettingsDialogFragment().show(getFragmentManager(), "sound_options_dialog");
            }
        });

        // The two button bars are wrapped so skin changes tint them along with the rest of the
        // screen.
        SkinManager.getInstance().register(new ViewAdapter(visibleButtonsBar));
        SkinManager.getInstance().register(new ViewAdapter(collapsedButtonsBar));
        directionArrow = view.findViewById(R.id.radar_direction_arrow);

        setupPopup();

        refreshToolbarState();
    }


    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Only sets redraw flags and does no drawing here; the flags take effect on the next
     * addRadarsToMap or refreshMapMarkers. Each action marks just the marker sets it affects, and
     * a filter change marks all three.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            Logger.logVerbose("onMessage", intent.getAction());

            switch (intent.getAction()) {
                case "GPSStatusUpdateMessage": {
                    // The status defaults to 1 when the extra is missing; the value is only
                    // logged, and nothing on this screen changes.
                    final int status = intent.getIntExtra("GPSStatusExtra", 1);

                    Logger.logVerbose("GPS", "GPS status changed: " + (status == 2));
                    break;
                }

                case "DatabaseLoadedMessage":
                    needsRadarsRedraw = true;
                    needsRadarRefresh = true;
                    break;

                case "CountryChangedMessage":
                    needsCamerasRedraw = true;
                    needsRadarsRedraw = true;
                    needsRadarRefresh = true;
                    break;

                case "RadarFiltersChangedMessage":
                    needsCamerasRedraw = true;
                    needsAlertsRedraw = true;
                    needsRadarsRedraw = true;
                    needsRadarRefresh = true;
                    break;

                case "GPSUserAlertsUpdatedMessage":
                    needsAlertsRedraw = true;
                    needsRadarRefresh = true;
                    break;
            }
        }
    };

    /**
     * One receiver is registered for five separate filters, and the single unregister call in
     * unregisterMessageReceiver removes all of them.
     */
    private void registerMessageReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RadarApp.getAppContext());

        lbm.registerReceiver(messageReceiver, new IntentFilter("GPSStatusUpdateMessage"));
        lbm.registerReceiver(messageReceiver, new IntentFilter("DatabaseLoadedMessage"));
        lbm.registerReceiver(messageReceiver, new IntentFilter("CountryChangedMessage"));
        lbm.registerReceiver(messageReceiver, new IntentFilter("GPSUserAlertsUpdatedMessage"));
        lbm.registerReceiver(messageReceiver, new IntentFilter("RadarFiltersChangedMessage"));
    }

    private void unregisterMessageReceiver() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RadarApp.getAppContext());
        lbm.unregisterReceiver(messageReceiver);
    }

    /**
     * Scans the full alert list for the first entry with a matching alertId; if none matches,
     * nothing happens.
     */
    public static void selectRadarById(int id) {
        List<Alert> pois = RadarDatabase.getInstance().pois;

        for (Alert poi : pois) {
            if (poi.alertId == id) {
                selectRadar(poi);
                break;
            }
        }
    }

    /**
     * Turns the map on first if it is off, which also saves that setting. When the fragment is
     * active the alert is shown at once; otherwise it is kept in pendingRadar and tab 0 is
     * selected so the alert can appear once the map is ready. When shown at once and no marker
     * matches, the alert is not kept for later.
     */
    public static void selectRadar(Alert item) {
        if (RadarMapFragment.instance != null) {
            if (!AppSettings.getInstance().showMap) {
                instance.toggleMapVisible();
            }
            if (instance.active) {
                instance.showRadarOnMap(item);
            }
            else {
                pendingRadar = item;
                MainActivity.instance.selectTab(0);
            }
        }
        else {
            pendingRadar = item;
            MainActivity.instance.selectTab(0);
        }
    }

    // == MapView setup == //

    private static final String MAP_VIEW_BUNDLE_KEY = "MapViewBundleKey";

    /**
     * Does nothing until onMapReady has set googleMap, so camera requests made earlier are
     * dropped.
     */
    private void moveCamera(CameraUpdate camera, boolean animate) {
        if (googleMap != null) {
            if (animate) {
                googleMap.animateCamera(camera);
            }
            else {
                googleMap.moveCamera(camera);
            }
        }
    }

    /**
     * The first call copies the live camera if the map already exists, and otherwise starts from
     * an empty builder.
     */
    private CameraPosition.Builder getCameraBuilder() {
        if (cameraBuilder == null) {
            cameraBuilder = (googleMap != null) ? new CameraPosition.Builder(googleMap.getCameraPosition()) : new CameraPosition.Builder();
        }
        return cameraBuilder;
    }

    /**
     * Mode 0 is a flat top-down camera; any other mode tilts the camera 45 degrees.
     */
    private float getCameraTilt() {
        return AppSettings.getInstance().representationSystem == 0 ? 0 : 45;
    }

    /**
     * With no location the camera goes to the app's start coordinates, facing north at the default
     * zoom. With a location, the bearing is replaced only when the fix has one and the speed is
     * above 1.38889; otherwise the previous bearing stays.
     */
    private void updateCameraTarget(Location el) {
        CameraPosition.Builder builder = getCameraBuilder();

        builder.tilt(getCameraTilt());

        if (el == null) {
            builder.target(new LatLng(AppUtils.startLatitude, AppUtils.startLongitude));
            builder.bearing(0);
            builder.zoom(zoomDefault);
        } else {
            builder.target(new LatLng(el.getLatitude(), el.getLongitude()));
            if (el.hasBearing() && el.getSpeed() > 1.38889F) {
                builder.bearing(el.getBearing());
            }
        }
    }

    /**
     * Always sets the zoom afterwards, so even the no-location case ends at zoomNear or zoomFar
     * instead of zoomDefault.
     */
    private void updateCameraFor(Location el, boolean dangerClose) {
        updateCameraTarget(el);
        getCameraBuilder().zoom(dangerClose ? zoomNear : zoomFar);
    }

    /**
     * Runs from getMapAsync; it adds markers only when the caller asked for a redraw, and it
     * follows the user only while the map has not been panned away.
     */
    private void refreshMapCamera(boolean redraw, GoogleMap googleMap) {
        if (redraw) {
            addRadarsToMap();
        }

        updateUserMarker(currentLocation);

        if (!centerVisible) {
            moveCamera(buildCameraUpdate(), false);
        }
    }

    /**
     * With the map shown the work waits for the map through getMapAsync; with the map hidden,
     * invalidating the overlay is enough, because onDraw reads currentLocation.
     */
    private void refreshRadarOverlay(boolean addAlerts) {
        AppSettings settings = AppSettings.getInstance();
        if (settings.showMap) {
            mapView.getMapAsync(map -> refreshMapCamera(addAlerts, map));
        }
        else {
            radarOverlay.invalidate();
        }
    }

    private void refreshMapState() {
        applyMapVisibility(false);
    }

    private void refreshToolbarState() {
        updateToolbarIcons();
    }

    /**
     * Recentres the camera first unless the user has panned; updateCenterLayout(false, false) then
     * hides the re-centre bar, which it refuses to do while a popup is open. After that it
     * switches between the map container and the overlay and rebuilds markers if a refresh is
     * pending, otherwise it retries any pending alert.
     */
    private void applyMapVisibility(boolean animate) {
        AppSettings settings = AppSettings.getInstance();

        if (!centerVisible) {
            CameraUpdate update = buildCameraUpdate();
            // buildCameraUpdate returns null when building the update throws, so the camera move
            // is skipped in that case.
            if (update != null) {
                moveCamera(update, animate);
                updateCenterLayout(false, false);
            }
        }

        if (settings.showMap) {
            mapContainer.setVisibility(View.VISIBLE);
            radarOverlay.setVisibility(View.GONE);
            if (needsRadarRefresh) {
                addRadarsToMap();
            }
            else {
                clearPendingRadar();
            }
        }
        else {
            mapContainer.setVisibility(View.GONE);
            radarOverlay.setVisibility(View.VISIBLE);
            radarOverlay.invalidate();
        }
    }

    /**
     * Clears needsRadarRefresh at once; the rebuild itself runs later, once the map is ready.
     */
    public void addRadarsToMap() {
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("MAP", "addRadarsToMap()");

        // When the alert markers are about to be removed, an open alert popup is closed so it does
        // not stay anchored to a marker that no longer exists.
        if (needsAlertsRedraw && currentPopup instanceof AlertInfoPanel) {
            hidePopup();
        }

        needsRadarRefresh = false;

        mapView.getMapAsync(map -> refreshMapMarkers(map));
    }

    private void initMap() {
        mapView.getMapAsync(map -> onMapReady(map));
    }

    /**
     * Stores the map and creates the clustering marker manager that every later marker call uses.
     * It disables the built-in buttons, applies the saved traffic setting, places the camera and
     * takes the last GPS fix. A known fix only sets needsRadarRefresh, so markers are built on the
     * next visibility or location refresh. The camera listeners keep the direction arrow in line
     * with the map bearing, and a pending alert is retried last.
     */
    private void onMapReady(GoogleMap map) {
        googleMap = map;
        markerManager = new ClusterOverlay(getContext(), map);

        AppSettings settings = AppSettings.getInstance();
        if (RadarApp.isLiteMode()) {
            googleMap.setMyLocationEnabled(false);
        }

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);

        googleMap.setMyLocationEnabled(false);
        setMapTraffic(settings.showTraffic);
        moveCamera(buildCameraUpdate(), false);

        GPSTracker tracker = GPSTracker.instance;
        if (tracker != null) {
            currentLocation = tracker.getLastLocation();
            needsRadarRefresh = currentLocation != null;
        }

        googleMap.setOnCameraMoveStartedListener(reason -> onCameraMoveStarted(reason));

        markerManager.addCameraMoveListener(() -> updateDirectionArrow());

        markerManager.addCameraIdleListener(() -> updateDirectionArrow());

        googleMap.setOnMarkerClickListener(markerClickListener);

        clearPendingRadar();
    }

    /**
     * Items that are not alerts or road cameras, and markers with no item, return false so the
     * map's default handling applies; every known type opens its panel and consumes the click.
     */
    private boolean onMapItemClick(Marker marker) {
        MapItem item = MapMarkerManager.getItemOf(marker);
        InflatedPanel popup = null;
        Object data = item != null ? item.getItem() : null;

        if (data instanceof Alert) {
            int type = ((Alert) data).radarType;

            if (type == 11) {
                popup = new AlertInfoPanel(item);
            }
            else {
                popup = new RadarInfoDialog(item);
            }
        }
        else if (data instanceof RoadCamera) {
            popup = new CameraInfoPanel(item);
        }

        if (popup != null) {
            showPopup(popup);
            return true;
        }

        return false;
    }

    /**
     * Only moves caused by a user gesture show the re-centre bar and set centerVisible, which
     * stops camera following; moves made by this code do not.
     */
    private void onCameraMoveStarted(int reason) {
        final boolean byGesture = reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
        if (byGesture) {
            updateCenterLayout(true, true);
        }

        updateDirectionArrow();
    }

    private void notifyLocationChanged(Location el) {
    }

    /**
     * Receives each location update along with the nearest alert. The info panel shows only when
     * the tracker reports the alert in alert range, and the near zoom is used when the distance is
     * below nearDistance; for example, 320 against a threshold of 500 picks zoomNear. The camera
     * is then updated and the map or overlay redrawn, and the new-alert button becomes visible.
     */
    public void updateRadarInfo(Location el, boolean mustRefreshRadars, Alert nearest) {
        RadarDatabase database = RadarDatabase.getInstance();
        boolean nearRadar = false;

        if (mustRefreshRadars) {
            // A refresh request is only remembered here; it is consumed by addRadarsToMap when
            // markers are next rebuilt.
            needsRadarRefresh = true;
        }

        currentLocation = el;
        nearestRadar = nearest;

        if (nearest == null) {
            radarInfoLayout.setVisibility(View.INVISIBLE);
        }
        else {
            double distance = el.distanceTo(nearest.location);
            radarInfoLayout.setVisibility(GPSTracker.instance.isInAlertRange(nearest, distance) ? View.VISIBLE : View.INVISIBLE);
            nearRadar = distance < nearDistance;
            distanceText.setText(database.formatDistance(distance));
            descriptionText.setText(nearest.describe(false));
            nearestIcon.setImageBitmap(AlertIcons.getAlertBitmap('i', nearest));
            updateDirectionArrow();
        }

        updateCameraFor(el, nearRadar);
        refreshRadarOverlay(mustRefreshRadars);

        newAlertLayout.setVisibility(View.VISIBLE);
        notifyLocationChanged(el);
    }

    /**
     * atan2 of the latitude and longitude deltas gives an angle counted from east; an alert due
     * north yields 90 degrees. The angle is truncated to an int and normalised by AppUtils.
     * Subtracting the camera bearing keeps the arrow correct on a rotated map.
     */
    private void updateDirectionArrow() {
        if (nearestRadar == null) return;

        Location el = currentLocation;
        double lat2 = nearestRadar.latitude;
        double lng2 = nearestRadar.longitude;
        double dx = (lng2 - el.getLongitude());
        double angleInRadianos = Math.atan2(lat2 - el.getLatitude(), dx);
        double angleInDegrees = Math.toDegrees(angleInRadianos);
        angleInDegrees = AppUtils.normalizeAngle((int) angleInDegrees);
        float rotation = (float) angleInDegrees;

        if (googleMap != null) {
            rotation = rotation - googleMap.getCameraPosition().bearing;
        }

        directionArrow.setRotation(rotation);
    }

    /**
     * Adds cameras only when the country has them, the setting is on and a country is known;
     * otherwise the cache is dropped, so enabling cameras again reloads from the database.
     */
    private void addCamerasToMap(GoogleMap map) {
        if (AppUtils.hasCameras && AppSettings.getInstance().showTrafficCameras && AppUtils.country != null) {
            // Reloads only when there is no cache or the cached country code differs from the
            // current one.
            if (cachedCameras == null || !cachedCameras.first.equals(AppUtils.country)) {
                if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "leer cámaras");
                cachedCameras = new Pair<String, List<RoadCamera>>(AppUtils.country, CameraDatabase.getAllCameras());
            }

            List<RoadCamera> data = cachedCameras.second;

            if (data != null) {
                for (RoadCamera el : data) {
                    // Cameras with a zero latitude or longitude are skipped rather than placed.
                    if (el.latitude != 0 && el.longitude != 0) {
                        markerManager.addMarker(new CameraMarkerItem(el));
                    }
                }
            }

            return;
        }

        cachedCameras = null;
    }

    /**
     * Returns at once when no set is marked. Otherwise one combined predicate removes every marked
     * set in a single pass, each marked set is re-added, and its flag is cleared. Sets that are
     * not marked keep their markers. It finishes by placing the user marker, notifying the manager
     * and retrying any pending alert.
     */
    private void refreshMapMarkers(GoogleMap map) {
        if (!needsRadarsRedraw && !needsAlertsRedraw && !needsCamerasRedraw) return;

        AppSettings settings = AppSettings.getInstance();
        RadarDatabase database = RadarDatabase.getInstance();

        if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "clear selected");

        // Starts from a predicate that matches nothing and ORs in one filter for each marked set.
        Predicate<MapItem> removeFilter = Predicate.none();

        if (needsRadarsRedraw) {
            if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "\t - radars");
            removeFilter = removeFilter.or(radarFilter);
        }

        if (needsAlertsRedraw) {
            if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "\t - alerts");
            removeFilter = removeFilter.or(alertFilter);
        }

        if (needsCamerasRedraw) {
            if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "\t - cameras");
            removeFilter = removeFilter.or(cameraFilter);
        }

        markerManager.removeMarkers(removeFilter);

        if (needsRadarsRedraw) {
            if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "add radars");

            // Only alerts that settings enable are added, so radars of disabled types vanish after
            // a redraw.
            for (int i = 0; i < database.pois.size(); i++) {
                Alert alert = database.pois.get(i);
                if (settings.isAlertEnabled(alert)) {
                    markerManager.addMarker(new AlertMarkerItem(alert));
                }
            }
            needsRadarsRedraw = false;
        }

        if (needsAlertsRedraw) {
            if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "add alerts");

            // When radarType 11 is disabled, the removed alert markers are not re-added, which
            // hides them.
            if (settings.isTypeEnabled(11)) {
                List<Alert> secondaryPois = database.getSecondaryPois();
                // Secondary alerts go in first and their ids are recorded, so an alert of the
                // user's own with the same id is not added twice.
                HashSet<Object> addedAlerts = new HashSet<Object>(secondaryPois.size());

                for (int i = 0; i < secondaryPois.size(); i++) {
                    Alert el = secondaryPois.get(i);
                    markerManager.addMarker(new NonClickableAlertMarker(el));
                    addedAlerts.add(el.id);
                }

                List<Alert> cameras = database.getMyAlerts();
                for (int i = 0; i < cameras.size(); i++) {
                    Alert el = cameras.get(i);
                    if (!addedAlerts.contains(el.id)) {
                        markerManager.addMarker(new NonClickableAlertMarker(el));
                    }
                }
            }

            needsAlertsRedraw = false;
        }

        if (needsCamerasRedraw) {
            if (BuildFlags.DEBUG_BUILD) Log.d("MAP", "add cameras");

            addCamerasToMap(map);
            needsCamerasRedraw = false;
        }

        updateUserMarker(currentLocation);
        markerManager.onMapChanged();

        clearPendingRadar();
    }

    /**
     * The pending alert is cleared only after a marker for it is found and shown, so it survives a
     * marker set that is not ready yet.
     */
    private void clearPendingRadar() {
        if (pendingRadar != null && showRadarOnMap(pendingRadar)) {
            pendingRadar = null;
        }
    }

    /**
     * For radarType 11 the marker is matched by id, and for other types by alertId. Returns false
     * when the marker manager does not exist yet or no marker matches, and true after the popup
     * opens.
     */
    private boolean showRadarOnMap(final Alert radar) {
        if (markerManager != null) {
            MapItem item = markerManager.findMarker(new Predicate<MapItem>() {
                @Override
                public boolean test(MapItem o) {
                    Object item = o.getItem();
                    boolean result = false;

                    if (item instanceof Alert) {
                        if (radar.radarType == 11) {
                            result = radar.id == ((Alert)item).id;
                        }
                        else {
                            result = radar.alertId == ((Alert)item).alertId;
                        }
                    }

                    return result;
                }
            });

            if (item != null) {
                InflatedPanel popup;
                if (radar.radarType == 11) {
                    popup = new AlertInfoPanel(item);
                }
                else {
                    popup = new RadarInfoDialog(item);
                }
                showPopup(popup);
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the camera so the popup's marker lands in the middle of popupMask, the map area the
     * popup leaves uncovered. It measures the geographic offset between the mask centre and the
     * map centre, then adds that offset to the marker position. The re-centre bar is shown so
     * camera following stops while the popup is open.
     */
    private void adjustMapCenter(GoogleMap map) {
        if (currentPopup == null) return;

        MapItem mapItem = currentPopup.getAnchor();
        int icon_sizeDP = 45;
        // Half of a 45 dp icon in pixels; at density 2 this is 90 >> 1 = 45 px, and an anchor of
        // 0.5 then gives an offset of 22.5 - 22, which truncates to 0.
        int icon_size = (int)(getContext().getResources().getDisplayMetrics().density * icon_sizeDP) >> 1;
        int anchorX = (int)(mapItem.getAnchor()[0] * icon_size - (icon_size >> 1));
        int anchorY = (int)(mapItem.getAnchor()[1] * icon_size - (icon_size >> 1));
        // Starts at the mask centre shifted by the icon anchor, then converts that point into map
        // container coordinates so the projection can read it.
        Point start = new Point(anchorX + (popupMask.getWidth() >> 1), anchorY + (popupMask.getHeight() >> 1));
        Point transformed = ViewUtils.offsetBetweenViews(
                start, popupMask, mapContainer);

        Projection proj = map.getProjection();

        LatLng anchorPos = proj.fromScreenLocation(transformed);
        LatLng center = proj.fromScreenLocation(
                new Point((mapContainer.getWidth() >> 1) - anchorX, (mapContainer.getHeight() >> 1) - anchorY));

        // Keeps the latitude and longitude differences between the map centre and the target
        // point, so the same shift applied to the marker places it at the mask centre.
        double dx = center.latitude - anchorPos.latitude;
        double dy = center.longitude - anchorPos.longitude;

        LatLng anchorCenter = currentPopup.getAnchor().getPosition();
        currentPopup.getAnchor().getIcon();

        LatLng newCenter = new LatLng(anchorCenter.latitude + dx, anchorCenter.longitude + dy);
        updateCenterLayout(true, false);
        map.animateCamera(CameraUpdateFactory.newLatLng(newCenter), 100, null);
    }

    private void setCenterLayoutVisible(boolean visible) {
        updateCenterLayout(visible, true);
    }

    /**
     * Hiding is refused while a popup is open, which keeps its centred view in place. When hidden
     * with move set, and a map and location exist, the camera snaps back to following the user.
     */
    private void updateCenterLayout(boolean visible, boolean move) {
        if (!visible && currentPopup != null) return;

        centerVisible = visible;

        centerMapLayout.setVisibility(centerVisible ? View.VISIBLE : View.GONE);

        if (move && !centerVisible && googleMap != null && currentLocation != null) {
            moveCamera(buildCameraUpdate(), false);
        }
    }
    // == Popups == //
    private void requestPopupCentering() {
        // Called on every mask layout change and after each layout switch; adjustMapCenter returns
        // early when no popup is open.
        mapView.getMapAsync(map -> adjustMapCenter(map));
    }

    /**
     * Runs only once, and only when the fragment view exists; the popup starts hidden with the
     * layout for the current orientation.
     */
    private void setupPopup() {
        if (popupGroup != null) return;

        View view = getView();
        if (view == null) return;

        popupGroup = view.findViewById(com.bridemex.radarbot.R.id.popoupGroup);
        popupContainer = view.findViewById(com.bridemex.radarbot.R.id.container);
        // The empty click listener makes the panel consume taps, so they do not fall through to
        // the background, whose click closes the popup.
        popupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        popupMask = view.findViewById(com.bridemex.radarbot.R.id.mask);
        popupMask.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                requestPopupCentering();
            }
        });

        popupBackground = view.findViewById(com.bridemex.radarbot.R.id.popup_background);
        popupBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePopup();
            }
        });

        popupGroup.setVisibility(View.GONE);
        refreshPopupLayout();
    }

    private boolean isPopupVisible() {
        return popupGroup.getVisibility() == View.VISIBLE;
    }

    /**
     * Any previous panel is detached before the new one is attached, so only one panel is bound at
     * a time. Reapplying the layout also triggers re-centring on the new marker.
     */
    private void showPopup(InflatedPanel inflatedPanel) {
        popupContainer.removeAllViews();

        if (currentPopup != null) {
            currentPopup.detach();
        }

        inflatedPanel.attachTo(popupContainer);
        currentPopup = inflatedPanel;

        popupGroup.setVisibility(View.VISIBLE);
        refreshPopupLayout();
    }

    /**
     * Clearing currentPopup lets updateCenterLayout hide the re-centre bar again.
     */
    void hidePopup() {
        popupGroup.setVisibility(View.GONE);
        if (currentPopup != null) {
            currentPopup.detach();
        }

        currentPopup = null;
    }

    private void refreshPopupLayout() {
        applyPopupLayout(getResources().getConfiguration().orientation);
    }

    /**
     * In landscape the panel sits on the start side, vertically centred, and the mask is the map
     * area to the end of barrier_end. In portrait the panel is horizontally centred under the
     * radar info panel, and the mask is the map area below barrier_bottom. Either layout ends by
     * asking for the map to re-centre.
     */
    private void applyPopupLayout(int orientation) {
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape) {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) popupContainer.getLayoutParams();
            params.bottomToBottom = com.bridemex.radarbot.R.id.guide_vcenter;
            params.endToEnd = com.bridemex.radarbot.R.id.guide_hcenter;
            params.horizontalBias = 0;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            params.verticalBias = 0.5f;
            popupContainer.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) popupMask.getLayoutParams();
            params.bottomToBottom = com.bridemex.radarbot.R.id.mapFragmentContainer;
            params.endToEnd = com.bridemex.radarbot.R.id.barrier_end;
            params.startToStart = com.bridemex.radarbot.R.id.barrier_end;
            params.topToTop = com.bridemex.radarbot.R.id.mapFragmentContainer;
            popupMask.setLayoutParams(params);
        }
        else {
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) popupContainer.getLayoutParams();
            params.bottomToBottom = com.bridemex.radarbot.R.id.guide_vcenter;
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
            params.horizontalBias = 0.5f;
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topToTop = ConstraintLayout.LayoutParams.UNSET;
            params.topToBottom = com.bridemex.radarbot.R.id.radar_info_layout;
            params.verticalBias = 0;
            popupContainer.setLayoutParams(params);

            params = (ConstraintLayout.LayoutParams) popupMask.getLayoutParams();
            params.bottomToBottom = com.bridemex.radarbot.R.id.barrier_bottom;
            params.endToEnd = com.bridemex.radarbot.R.id.mapFragmentContainer;
            params.startToStart = com.bridemex.radarbot.R.id.mapFragmentContainer;
            params.topToTop = com.bridemex.radarbot.R.id.barrier_bottom;
            popupMask.setLayoutParams(params);
        }

        requestPopupCentering();
    }

    // == Toolbar == //

    private void updateToolbarIcons() {
        // Shows on/off toggles as full versus half image alpha. The night icons are indexed by
        // nightMode, which cycleNightMode keeps in the range 0 to 2, and the pro button shows only
        // in the free version.
        AppSettings settings = AppSettings.getInstance();
        final int[] nightModeIcons = { com.bridemex.radarbot.R.drawable.icon_night_auto, com.bridemex.radarbot.R.drawable.icon_night_off, com.bridemex.radarbot.R.drawable.icon_night_on};

        gpsButton.setImageAlpha(settings.backgroundGps ? 255 : 128);
        mapToggleButton.setImageAlpha(settings.showMap ? 255 : 128);
        modeButton.setImageResource(settings.representationSystem == 0 ?
                com.bridemex.radarbot.R.drawable.icon_2d :
                com.bridemex.radarbot.R.drawable.icon_3d);
        trafficButton.setImageAlpha(settings.showTraffic ? 255 : 128);
        nightModeButton.setImageResource(nightModeIcons[settings.nightMode]);
        proButton.setVisibility(AppUtils.isFreeVersion() ? View.VISIBLE : View.GONE);
    }

    // == Buttons == //

    void toggleBackgroundGps() {
        // Saves the flipped setting, confirms it in a toast, updates the icon and refreshes an
        // open settings screen so it matches.
        AppSettings settings = AppSettings.getInstance();
        settings.backgroundGps = !settings.backgroundGps;
        settings.saveSettings();

        String lbl = String.format("", getString(com.bridemex.radarbot.R.string.background_gps),
                getString(settings.backgroundGps ? com.bridemex.radarbot.R.string.si : com.bridemex.radarbot.R.string.no));
        Toaster.makeText(getContext(), lbl, Toast.LENGTH_SHORT).show();

        updateToolbarIcons();

        if (SettingsFragment.currentInstance != null) {
            SettingsFragment.currentInstance.refreshSettingsValues();
        }
    }

    /**
     * Flips representationSystem between 0 and 1 and saves it; the new value also indexes the
     * array of mode names used in the toast.
     */
    void toggleMapMode() {
        AppSettings settings = AppSettings.getInstance();
        settings.representationSystem = settings.representationSystem == 0 ? 1 : 0;
        settings.saveSettings();

        String systems[] = getResources().getStringArray(com.bridemex.radarbot.R.array.sistemas_v);
        String lbl = String.format("", getString(com.bridemex.radarbot.R.string.sistema_visualizacion),
                systems[settings.representationSystem]);
        Toaster.makeText(getContext(), lbl, Toast.LENGTH_SHORT).show();

        // Only the tilt changes here; the camera keeps its position and bearing.
        mapView.getMapAsync(map -> resetCameraTilt(map));

        // With the map hidden, the overlay must repaint in the new mode straight away.
        if (!settings.showMap) {
            radarOverlay.invalidate();
        }

        updateToolbarIcons();

        if (SettingsFragment.currentInstance != null) {
            SettingsFragment.currentInstance.refreshSettingsValues();
        }
    }

    /**
     * Animates over 200 ms from the live camera, so target, zoom and bearing stay as they are.
     */
    private void resetCameraTilt(GoogleMap map) {
        CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
        builder.tilt(getCameraTilt());

        CameraUpdate u = CameraUpdateFactory.newCameraPosition(builder.build());
        map.animateCamera(u, 200, null);
    }

    void cycleNightMode() {
        AppSettings settings = AppSettings.getInstance();
        // Cycles 0, 1, 2 and back to 0, matching the three night icons and the night mode name
        // array.
        settings.nightMode++;
        if (settings.nightMode > 2) settings.nightMode = 0;

        settings.saveSettings();

        NightModeManager.getInstance().setNightMode(settings.nightMode);

        String modes[] = getResources().getStringArray(com.bridemex.radarbot.R.array.night_mode);
        String lbl = String.format("", getString(com.bridemex.radarbot.R.string.settings_night_mode),
                modes[settings.nightMode]);
        Toaster.makeText(getContext(), lbl, Toast.LENGTH_SHORT).show();

        updateToolbarIcons();

        if (SettingsFragment.currentInstance != null) {
            SettingsFragment.currentInstance.refreshSettingsValues();
        }
    }

    void toggleMapVisible() {
        AppSettings settings = AppSettings.getInstance();
        settings.showMap = !settings.showMap;
        settings.saveSettings();

        String lbl = String.format("", getString(com.bridemex.radarbot.R.string.mostrar_mapa),
                getString(settings.showMap ? com.bridemex.radarbot.R.string.si : com.bridemex.radarbot.R.string.no));

        Toaster.makeText(getContext(), lbl, Toast.LENGTH_SHORT).show();

        // Applies the new visibility at once, without animating the camera.
        applyMapVisibility(false);
        updateToolbarIcons();

        if (SettingsFragment.currentInstance != null) {
            SettingsFragment.currentInstance.refreshSettingsValues();
        }
    }

    /**
     * Before the map is ready this does nothing; onMapReady applies the saved traffic setting
     * later.
     */
    private void setMapTraffic(boolean enabled) {
        if (googleMap != null) {
            googleMap.setTrafficEnabled(enabled);
        }
    }

    void toggleTraffic() {
        AppSettings settings = AppSettings.getInstance();
        settings.showTraffic = !settings.showTraffic;
        settings.saveSettings();

        setMapTraffic(settings.showTraffic);
        String lbl = String.format("", getString(com.bridemex.radarbot.R.string.settings_traffic),
                getString(settings.showTraffic ? com.bridemex.radarbot.R.string.si : com.bridemex.radarbot.R.string.no));

        Toaster.makeText(getContext(), lbl, Toast.LENGTH_SHORT).show();

        updateToolbarIcons();

        if (SettingsFragment.currentInstance != null) {
            SettingsFragment.currentInstance.refreshSettingsValues();
        }
    }

    // == Dialog == //

    public void showRadarDialog(Alert radar, int speed, int distance) {
        // Visibility is read before binding so the code can tell whether this call is what made
        // the dialog appear.
        boolean wasVisible = AppUtils.radarDialog.isShowing();
        AppUtils.radarDialog.setOnDismissListener(this);
        AppUtils.radarDialog.bindRadar(radar, speed, distance);

        // While the radar dialog is showing, the poll dialog is closed so the two do not overlap.
        if (AppUtils.radarDialog != null && AppUtils.radarDialog.isShowing()) {
            radarPollDialog.dismissIfShowing();

            // A dialog that has just appeared forgets the alert remembered from an earlier one.
            if (!wasVisible) {
                lastDialogRadar = null;
            }

            // When the tracker is within alertDistance, its current alert is remembered so
            // onDismiss can ask about it.
            if (GPSTracker.instance.distanceToRadar <= AppUtils.alertDistance) {
                lastDialogRadar = GPSTracker.instance.currentAlert;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Only the radar dialog's dismissal matters here. The poll opens for the remembered alert,
        // a failure to show it is ignored, and the alert is forgotten in either case so the poll
        // appears once.
        if (dialogInterface != AppUtils.radarDialog) return;

        if (lastDialogRadar != null) {
            try {
                radarPollDialog.showFor(lastDialogRadar);
            }
            catch(Exception ex) {
            }

            lastDialogRadar = null;
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the views below still receive it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return false;
    }

    void openProVersion()
    {
        startActivity(new Intent(getContext(), GoProActivity.class));
    }

    /**
     * The marker is created on the first non-null location, flat and centred on that point, with
     * zIndex 1 to stay above the alert markers; after that it only moves. It turns only when the
     * fix has a bearing and the speed is above 1.38889, the same rule the camera uses.
     */
    private void updateUserMarker(Location location) {
        if (location != null) {
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            if (userMarker == null) {
                MarkerOptions options = new MarkerOptions();
                options.position(pos);
                options.zIndex(1);
                options.anchor(.5f, .5f);
                options.flat(true);
                options.icon(BitmapDescriptorFactory.fromBitmap(createCenterBitmap()));
                userMarker = googleMap.addMarker(options);
            }
            else {
                userMarker.setPosition(pos);
            }

            if (location.hasBearing() && location.getSpeed() > 1.38889F) {
                userMarker.setRotation(location.getBearing());
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause, so skin changes apply only to a visible
     * fragment. It switches the day or night backgrounds, tints the panels and restyles the map.
     */
    @Override
    public void setSkinColor(int skinColor) {
        boolean isNightMode = NightModeManager.getInstance().isNightModeActive();

        if (isNightMode) {
            radarInfoLayout.setBackgroundResource(R.drawable.radar_info_background_night);
            toolbarLayout.setBackgroundResource(R.drawable.toolbar_background_night);
        }
        else {
            radarInfoLayout.setBackgroundResource(R.drawable.radar_info_background_day);
            toolbarLayout.setBackgroundResource(R.drawable.toolbar_background_day);
        }

        SkinTints.tintGroup(radarInfoLayout, skinColor);
        SkinTints.tintImage(directionArrow, skinColor);
        SkinTints.tintGroup(toolbarLayout, skinColor);
        SkinTints.tintGroup(newAlertLayout, skinColor);
        SkinTints.tintGroup(centerMapLayout, skinColor);
        mapView.getMapAsync(map -> applyMapStyle(isNightMode, skinColor, map));

        // The centre icon depends on the night colour, so it is rebuilt for both the map marker
        // and the overlay.
        Bitmap bmp = createCenterBitmap();
        if (userMarker != null) {
            userMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
        }
        centerBitmap = bmp;
    }

    /**
     * Back closes an open popup first and is consumed; otherwise the parent handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (isPopupVisible()) {
            hidePopup();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyPopupLayout(newConfig.orientation);
    }

    /**
     * A null style returns the map to its default look, which is used by day and whenever the
     * tinted style fails to load. At night a white skin uses the stock night style, and any other
     * colour uses the dark style with every colour blended with the skin.
     */
    private void applyMapStyle(boolean isNightMode, int skinColor, GoogleMap map) {
        MapStyleOptions mapStyle = null;

        if (isNightMode) {
            if (skinColor == Color.WHITE) {
                mapStyle = MapStyleOptions.loadRawResourceStyle(getContext(), com.bridemex.radarbot.R.raw.night_map_style);
            } else {
                try {
                    String jsonString = FileUtils.readString(getResources().openRawResource(com.bridemex.radarbot.R.raw.dark_map_style));
                    JSONArray styleArray = new JSONArray(jsonString);
                    tintMapStyles(styleArray, skinColor);
                    mapStyle = new MapStyleOptions(styleArray.toString());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        map.setMapStyle(mapStyle);
        // Marker colours follow the skin at night and are grey by day.
        markerManager.onColorChanged(isNightMode ? skinColor : Color.GRAY);
    }

    /**
     * Walks every style entry's stylers array and tints each styler; entries that have no stylers
     * are left unchanged.
     */
    private void tintMapStyles(JSONArray arr, int skinColor) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject object = arr.getJSONObject(i);

            JSONArray stylersArray = object.optJSONArray("stylers");
            if (stylersArray != null) {
                for (int a = 0; a < stylersArray.length(); a++) {
                    JSONObject stylerObj = stylersArray.getJSONObject(a);

                    tintColorStop(stylerObj, skinColor, true);
                }
            }
        }
    }

    /**
     * Only stylers with a color field change. A value that Color.parseColor cannot read throws,
     * and applyMapStyle catches that, leaving the default map style.
     */
    private void tintColorStop(JSONObject stop, int skinColor, boolean noAlpha) throws JSONException {
        if (stop == null) {
            return;
        }

        String colorTag = stop.optString("color", null);

        if (colorTag != null) {
            int fromColor = Color.parseColor(colorTag);
            int value = ColorUtils.blendColors(fromColor, skinColor);
            // With noAlpha the alpha byte is masked off, so 0xFF123456 becomes 0x123456.
            colorTag = String.format("", noAlpha ? value & 0xFFFFFF : value);
            stop.put("color", colorTag);
        }
    }

    /**
     * The static trip-dialog helpers do nothing when no fragment instance exists.
     */
    public static void dismissTripDialog() {
        if (instance != null) {
            instance.dismissFinishTripDialog();
        }
    }

    public static void requestFinishTripAlert() {
        if (instance != null) {
            instance.showFinishTripAlert();
        }
    }

    public static boolean isDialogShowing() {
        if (instance != null && instance.finishTripDialog != null) {
            return instance.finishTripDialog.isShowing();
        }

        return false;
    }

    public static void setTrafficEnabled(boolean enabled) {
        if (instance != null) {
            instance.setMapTraffic(enabled);
        }
    }

    /**
     * A dialog that is already showing is not stacked. Only the free version shows it, after
     * recording the preference and logging the event; once it is shown,
     * GPSTracker.autoPowerOffActive is set.
     */
    private void showFinishTripAlert() {
        if (finishTripDialog != null && finishTripDialog.isShowing()) {
            return;
        }

        if (AppUtils.isFreeVersion())
        {
            AppUtils.setPreference("finishtrip_alert", true);
            AnalyticsEvents.logEvent(getContext(), "dialog_gopro_finish_trip",3);
            finishTripDialog = createFinishTripDialog();

            if (finishTripDialog != null) {
                finishTripDialog.show();
                GPSTracker.autoPowerOffActive = true;
            }
        }

    }

    /**
     * When remote config enables it in the free version, a new interstitial is loaded and stored
     * statically; otherwise whatever the static field already holds, possibly null, is passed to
     * the dialog factory.
     */
    private Dialog createFinishTripDialog() {
        if (RemoteConfig.AdsConfig.isShowFinishTripInterstitial() && AppUtils.isFreeVersion()) {
            goProInterstitial = new InterstitialAd(getContext());
            goProInterstitial.setAdUnitId(AppUtils.getAdUnitId(""));
            goProInterstitial.loadAd(AppUtils.createAdRequestBuilder().build());
        }

        return GoProDialogFactory.createDialog(getContext(), goProInterstitial);
    }

    /**
     * A failure while dismissing is ignored, and the reference is cleared either way so
     * isDialogShowing reports false.
     */
    private void dismissFinishTripDialog() {
        if (finishTripDialog != null) {
            try {
                if (finishTripDialog.isShowing()) {
                    finishTripDialog.dismiss();
                }
            }
            catch(Exception ex) {
            }

            finishTripDialog = null;
        }
    }

    /**
     * Refreshes the shared builder's target from currentLocation before building; the result is
     * null when building throws.
     */
    private CameraUpdate buildCameraUpdate() {
        updateCameraTarget(currentLocation);
        CameraUpdate u =  null;

        try {
            u = CameraUpdateFactory.newCameraPosition(getCameraBuilder().build());
        }
        catch(Exception ex) {
        }

        return u;
    }

    /**
     * Map view lifecycle calls are forwarded here and in every lifecycle method below, as the map
     * view requires. Marking the fragment inactive makes selectRadar keep alerts pending instead
     * of showing them.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
        active = false;

        SkinManager.getInstance().unregister(this);
    }

    /**
     * Picks up the tracker's last fix, which may be null, and redraws without rebuilding markers.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        SkinManager.getInstance().register(this);

        GPSTracker tracker = GPSTracker.instance;
        if (tracker != null) {
            currentLocation = tracker.getLastLocation();
            refreshRadarOverlay(false);
        }
    }

    /**
     * Reuses the nested bundle if it is already there, otherwise creates it, so the map view's
     * state sits under the key that onActivityCreated reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle mapViewBundle = outState.getBundle(MAP_VIEW_BUNDLE_KEY);

        if (mapViewBundle == null) {
            mapViewBundle = new Bundle();
            outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
        }

        mapView.onSaveInstanceState(mapViewBundle);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    /**
     * Removes the receiver registered in onCreate, cancels any refresh timer and clears the static
     * instance, so static callers stop reaching this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        mapView.onDestroy();
        unregisterMessageReceiver();

        googleMap = null;
        active = false;

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        instance = null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Being hidden marks the fragment inactive, so selectRadar keeps alerts pending; onShown below
     * sets it active again.
     */
    @Override
    public void onHidden() {
        super.onHidden();
        active = false;
    }

    /**
     * Reapplies map visibility and the toolbar icons, since settings may have changed while
     * hidden, then resumes the tracker's GPS.
     */
    @Override
    public void onShown() {
        super.onShown();
        active = true;

        refreshMapState();
        refreshToolbarState();

        GPSTracker tracker = GPSTracker.instance;
        if (tracker != null) {
            tracker.resumeGps();
        }
    }

    /**
     * After an upgrade the toolbar is refreshed so the pro button disappears.
     */
    @Override
    public void onProUpgrade() {
        super.onProUpgrade();
        refreshToolbarState();
    }
}
