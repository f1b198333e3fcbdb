/*
 * Checks the map tab of MainActivity alongside a running GPSTracker. The tests cover the camera
 * following fixes, the markers for radars, user alerts and cameras, the panels that tapped markers
 * open, the toolbar buttons, the speedometer, the poll after a passed radar, and error paths.
 * setUp loads the ES database, creates the tracker and then the activity, and advances 500 ms.
 * tearDown destroys them in the reverse order and stops StubServer. The tests post alerts and
 * votes to StubServer as other devices would, then read its answers back. The helpers find markers
 * through the map object's private markers list, tap them through the window's touch dispatch, and
 * read the open panel, the started intents and the dialog texts.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.map.AlertMarkerItem;
import com.bridemex.radarbot.map.CameraMarkerItem;
import com.bridemex.radarbot.map.MapMarkerManager;
import com.bridemex.radarbot.map.MapView;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.ui.RadarPollDialog;
import com.bridemex.radarbot.ui.Speedometer;
import com.bridemex.radarbot.useralerts.EditRadarActivity;
import com.bridemex.radarbot.useralerts.NotifyAlertActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.renroren.util.ColorUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The map tab: the map following the fixes, its markers and their panels, the toolbar, the speedometer and the poll. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapTest
{
    /** Radar 1001 of the ES data: fixed, 120 km/h, A-5 km 346 west of Mérida; traffic camera 1 at A-5 km 341. */
    private static final double RADAR_LAT = 38.90555, RADAR_LON = -6.44085;
    /**
     * Traffic camera 1 on the A-5 at km 341. Its marker is checked by type and tapped in the
     * camera tests.
     */
    private static final double CAMERA_LAT = 38.91188, CAMERA_LON = -6.38256;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<GPSTracker> tracker;
    private ActivityController<MainActivity> main;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        AppUtils.radarDialog = null;
        RadarDatabase.getInstance();
        AppSettings.setMapCountry("ES");
        RadarDatabase.setCountry("ES");
        // The data directory must exist before reloadDatabase runs, so the ES file can be read
        // into RadarDatabase before the tracker and the activity are created.
        new File(AppUtils.dataDir).mkdirs();
        RadarDatabase.reloadDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tracker = Robolectric.buildService(GPSTracker.class).create();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // Lets the map finish its asynchronous setup before a test reads it.
        TestApp.advance(500);
    }

    @After
    public void tearDown()
    {
        main.pause().stop().destroy();
        tracker.destroy();
        server.StubServer.stop();
    }

    // == Jobs == //

    @Test
    public void mapFollowsTheFixesWithTheUsersMarker()
    {
        TestApp.fix(38.9161, -6.3437, 90, 260);
        TestApp.fix(38.9121, -6.3790, 90, 250);

        CameraPosition camera = map().getCameraPosition();
        assertEquals(38.9121, camera.target.latitude, 1e-6);
        assertEquals(-6.3790, camera.target.longitude, 1e-6);
        // The camera follows the latest fix and its bearing at the navigation zoom. The user's
        // marker turns with the heading and has z-index 1.
        assertEquals(250, camera.bearing, 0.01);
        assertEquals(RemoteConfig.MapZoomConfig.getNavigationZoom(), camera.zoom, 0.01);
        Marker user = markerAt(38.9121, -6.3790);
        assertEquals(250, user.getRotation(), 0.01);
        assertEquals(1, user.getZIndex(), 0);
    }

    @Test
    public void radarMarkersStandAtTheirPlace()
    {
        TestApp.fix(38.9058, -6.4370, 50, 90);
        // A fix near the radar is enough for its AlertMarkerItem marker to stand at the radar's
        // exact coordinates.
        assertTrue(MapMarkerManager.getItemOf(markerAt(RADAR_LAT, RADAR_LON)) instanceof AlertMarkerItem);
    }

    @Test
    public void userAlertAndCameraMarkersStandWhereTheDataPutsThemWithTheSignOfTheirType() throws Exception
    {
        // Alerts from two other devices are posted to the server first. The fix plus 2 s lets the
        // tracker load them as markers.
        int other = notifyAlert("other-device", 38.9125, -6.3800, 2, "lane closed");
        notifyAlert("third-device", 38.9140, -6.3700, 5, "");
        TestApp.fix(38.9121, -6.3790, 50, 90);
        TestApp.advance(2000);

        Marker alert = markerAt(38.9125, -6.3800);
        assertEquals(other, ((Alert) MapMarkerManager.getItemOf(alert).getItem()).id);
        // An anchor V of 1 places the bottom of the icon on the alert's point.
        assertEquals(1f, alert.getAnchorV(), 0);
        // Each alert's sign drawable follows its type: type 2 uses alert_type_2 and type 5 uses
        // alert_type_5.
        assertEquals(R.drawable.alert_type_2, signOf(alert));
        assertEquals(R.drawable.alert_type_5, signOf(markerAt(38.9140, -6.3700)));
        assertTrue(MapMarkerManager.getItemOf(markerAt(CAMERA_LAT, CAMERA_LON)) instanceof CameraMarkerItem);
    }

    @Test
    public void tappedRadarOpensItsPanelToConfirmReportAndShare() throws Exception
    {
        TestApp.fix(38.9058, -6.4370, 50, 90);
        tapMarker(RADAR_LAT, RADAR_LON);

        View panel = panel();
        assertEquals("Fixed radar 120 km/h", text(panel, R.id.text_name));
        assertEquals("A-5 km 346, Mérida", text(panel, R.id.text_address));

        // Sharing opens a chooser. The wrapped intent's text contains the radar's address.
        panel.findViewById(R.id.button_share).performClick();
        Intent share = started();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("A-5 km 346"));

        panel.findViewById(R.id.button_problem).performClick();
        assertEquals(EditRadarActivity.class.getName(), started().getComponent().getClassName());

        // Confirming sends a vote and shows the score_sent toast. The server then reports one vote
        // for radar 1001, and the button is disabled so the vote is not sent twice.
        panel.findViewById(R.id.button_confirm).performClick();
        TestApp.advance(2000);
        assertEquals(app.getString(R.string.score_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, post("ws_get_mobile_radar_reliability.php", "id_radar", "1001").getInt("votes"));
        assertFalse(panel.findViewById(R.id.button_confirm).isEnabled());
    }

    @Test
    public void tappedUserAlertOpensItsPanelToConfirmDenyAndShare() throws Exception
    {
        int id = notifyAlert("other-device", 38.9125, -6.3800, 2, "lane closed");
        TestApp.fix(38.9121, -6.3790, 50, 90);
        TestApp.advance(2000);
        tapMarker(38.9125, -6.3800);

        View panel = panel();
        assertEquals("lane closed", text(panel, R.id.text_description));
        // Another device's alert has no action button in its panel. getGlobalVisibleRect returns
        // true only when part of the share button is on screen.
        assertEquals(View.GONE, panel.findViewById(R.id.button_action).getVisibility());
        assertTrue(panel.findViewById(R.id.button_share).getGlobalVisibleRect(new Rect()));
        panel.findViewById(R.id.button_share).performClick();
        assertTrue(started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("lane closed"));

        // The problem button on a user alert records a denial, so the server's ko count becomes 1
        // and confirm is disabled.
        panel.findViewById(R.id.button_problem).performClick();
        TestApp.advance(2000);
        assertEquals(1, alertOnServer(id).getInt("ko"));
        assertFalse(panel.findViewById(R.id.button_confirm).isEnabled());
    }

    @Test
    public void ownAlertsPanelDeletesIt() throws Exception
    {
        TestApp.fix(38.9121, -6.3790, 50, 90);
        // The alert is posted under this device's own id, after the fix, so loadUserAlerts is
        // called explicitly to fetch it.
        int id = notifyAlert(lib.core.net.DeviceInfo.getDeviceId(app), 38.9125, -6.3800, 3, "mine");
        GPSTracker.instance.loadUserAlerts();
        TestApp.advance(2000);
        tapMarker(38.9125, -6.3800);

        View panel = panel();
        // An own alert shows the user icon and cannot be confirmed. Its action button deletes it
        // after the OK in the confirmation dialog.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.icon_user).getVisibility());
        assertFalse(panel.findViewById(R.id.button_confirm).isEnabled());
        panel.findViewById(R.id.button_action).performClick();
        tapDialogButton(app.getString(R.string.ok));
        TestApp.advance(2000);

        assertEquals(app.getString(R.string.alert_deleted_ok), ShadowToast.getTextOfLatestToast());
        // After deletion, the alert no longer appears in the server's list for the area.
        assertNull(alertOnServer(id));
    }

    @Test
    public void tappedCameraOpensItsImageAndShares()
    {
        TestApp.fix(38.9121, -6.3790, 50, 90);
        tapMarker(CAMERA_LAT, CAMERA_LON);

        View panel = panel();
        assertEquals("A-5 - A-5 km 341, Mérida", text(panel, R.id.text));
        // The 2 s advance lets the camera's image load into the panel as a bitmap.
        TestApp.advance(2000);
        assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) panel.findViewById(R.id.image)).getDrawable()).getBitmap());
        panel.findViewById(R.id.button_share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, started().getAction());
    }

    @Test
    public void toolbarSwitchesMapScopeTrafficAndNight()
    {
        TestApp.fix(38.9121, -6.3790, 50, 90);
        View view = RadarMapFragment.instance.getView();

        // The map button hides the map container and stores showMap false. A second click shows
        // the map again.
        view.findViewById(R.id.showMapBarButton).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.mapFragmentContainer).getVisibility());
        assertFalse(AppSettings.getInstance().showMap);
        view.findViewById(R.id.showMapBarButton).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.mapFragmentContainer).getVisibility());

        // The mode button switches the camera tilt to 45 degrees and back to 0. Each change needs
        // 500 ms to settle.
        view.findViewById(R.id.mapModeBarButton).performClick();
        TestApp.advance(500);
        assertEquals(45, map().getCameraPosition().tilt, 0);
        view.findViewById(R.id.mapModeBarButton).performClick();
        TestApp.advance(500);
        assertEquals(0, map().getCameraPosition().tilt, 0);

        // Traffic is compared with its state before the click, so the test holds whatever the
        // stored default is.
        boolean traffic = map().isTrafficEnabled();
        view.findViewById(R.id.showTrafficBarButton).performClick();
        assertEquals(!traffic, map().isTrafficEnabled());

        // From mode 0, one click stores 1 with night mode still inactive and no map style. A
        // second click turns night mode on and sets a map style.
        AppSettings.getInstance().nightMode = 0;
        view.findViewById(R.id.nightModeBarButton).performClick();
        TestApp.advance(100);
        assertEquals(1, AppSettings.getInstance().nightMode);
        assertFalse(NightModeManager.getInstance().isNightModeActive());
        assertNull(ReflectionHelpers.getField(map(), "mapStyle"));
        view.findViewById(R.id.nightModeBarButton).performClick();
        TestApp.advance(100);
        assertTrue(NightModeManager.getInstance().isNightModeActive());
        assertNotNull(ReflectionHelpers.getField(map(), "mapStyle"));
    }

    @Test
    public void colourButtonKeepsTheChosenNightColour()
    {
        TestApp.fix(38.9121, -6.3790, 50, 90);
        RadarMapFragment.instance.getView().findViewById(R.id.nightModeColorButton).performClick();
        TestApp.advance(100);

        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        ((ViewGroup) custom.getChildAt(0)).getChildAt(3).performClick();
        TestApp.advance(100);
        assertEquals(3, AppSettings.getInstance().nightModeColor);
    }

    @Test
    public void toolbarOpensSoundOptionsTutorialAndGoPro()
    {
        View view = RadarMapFragment.instance.getView();
        view.findViewById(R.id.showSoundOptions).performClick();
        TestApp.advance(100);
        // The sound options open as a fragment found by its tag. The other two buttons start
        // activities.
        assertNotNull(RadarMapFragment.instance.getParentFragmentManager().findFragmentByTag("sound_options_dialog"));

        view.findViewById(R.id.tutorialButton).performClick();
        assertEquals(TutorialActivity.class.getName(), started().getComponent().getClassName());
        view.findViewById(R.id.proVersionBarButton).performClick();
        assertEquals(GoProActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void newAlertButtonShowsWithTheFirstFixAndOpensTheReport()
    {
        View view = RadarMapFragment.instance.getView();
        // The button to report a new alert stays hidden until the first fix arrives.
        assertEquals(View.GONE, view.findViewById(R.id.new_alert_layout).getVisibility());
        TestApp.fix(38.9121, -6.3790, 50, 90);
        assertEquals(View.VISIBLE, view.findViewById(R.id.new_alert_layout).getVisibility());
        view.findViewById(R.id.newAlertButton).performClick();
        assertEquals(NotifyAlertActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void speedometerShowsTheSpeedWhileItsScreenIsResumedAndItIsShown()
    {
        TestApp.fix(38.9121, -6.3790, 90, 250);
        TestApp.advance(1000);
        Speedometer speedometer = RadarMapFragment.instance.getView().findViewById(R.id.speedometer);
        assertEquals("90", text(speedometer, R.id.text_speed));

        // While the activity is paused, the speedometer ignores fixes and keeps 90. After resume
        // it follows them again.
        main.pause();
        TestApp.fix(38.9120, -6.3800, 50, 250);
        assertEquals("90", text(speedometer, R.id.text_speed));
        main.resume();
        TestApp.fix(38.9119, -6.3810, 60, 250);
        assertEquals("60", text(speedometer, R.id.text_speed));

        // taken off the screen, it follows no fix after the next resume
        ((ViewGroup) speedometer.getParent()).removeView(speedometer);
        main.pause().resume();
        TestApp.fix(38.9118, -6.3820, 70, 250);
        assertEquals("60", text(speedometer, R.id.text_speed));
    }

    @Test
    public void pollAfterAPassedRadarSendsTheAnswer() throws Exception
    {
        // Passing the radar at 130 km/h ends with a RadarPollDialog showing.
        drivePastTheRadar();
        Dialog poll = ShadowDialog.getLatestDialog();
        assertTrue(poll instanceof RadarPollDialog && poll.isShowing());

        // Confirming sends one vote that the radar is there. The dialog closes, and the server's
        // reliability rises above 0.5.
        poll.findViewById(R.id.confirmButton).performClick();
        TestApp.advance(2000);
        assertFalse(poll.isShowing());
        // one vote, that the radar is there
        JSONObject votes = post("ws_get_mobile_radar_reliability.php", "id_radar", "1001");
        assertEquals(1, votes.getInt("votes"));
        assertTrue(votes.getDouble("reliability") > 0.5);
    }

    // == Rules and error paths == //

    @Test
    public void scopeViewSortsAlertsCentimetresApartFarthestFirst()
    {
        TestApp.fix(38.9121, -6.3790, 50, 0);
        // Hides the map, as in the toolbar test, before the scope view is drawn.
        RadarMapFragment.instance.getView().findViewById(R.id.showMapBarButton).performClick();
        TestApp.advance(100);
        // a hundred alerts ahead, about 11 cm from one to the next, in a mixed order
        List<Alert> pois = RadarDatabase.getInstance().filteredPois;
        pois.clear();
        for (int i = 0; i < 100; i++)
            pois.add(new Alert(i + 1, 2, "0:0:0", "", 38.9131 + (i * 29 % 100) * 1e-6, -6.3790));
        View scope = RadarMapFragment.instance.radarOverlay;
        // Drawing the scope into a bitmap of its own size sorts filteredPois in place.
        scope.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(scope.getWidth(), scope.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // Farthest first: the largest offset, 99e-6, comes first and the alert at offset 0 comes
        // last.
        assertEquals(38.9131 + 99e-6, pois.get(0).latitude, 1e-9);
        assertEquals(38.9131, pois.get(99).latitude, 1e-9);
    }

    @Test
    public void noFixCentresTheDefaultPositionAtTheInitialZoom()
    {
        CameraPosition camera = map().getCameraPosition();
        // With no fix, the camera stays on AppUtils' start position at the initial zoom.
        assertEquals(AppUtils.startLatitude, camera.target.latitude, 1e-6);
        assertEquals(AppUtils.startLongitude, camera.target.longitude, 1e-6);
        assertEquals(RemoteConfig.MapZoomConfig.getInitialZoom(), camera.zoom, 0.01);
    }

    @Test
    public void nearRadarZoomsInAndPointsTheBar()
    {
        // A fix at 130 km/h close to radar 1001 switches to the near zoom and shows the nearest
        // radar's bar.
        TestApp.fix(38.9062, -6.4360, 130, 265);
        View view = RadarMapFragment.instance.getView();
        assertEquals(RemoteConfig.MapZoomConfig.getNearZoom(), map().getCameraPosition().zoom, 0.01);
        assertEquals(View.VISIBLE, view.findViewById(R.id.radar_info_layout).getVisibility());
        assertEquals("Fixed radar", text(view, R.id.tv_desc_nearest));
    }

    @Test
    public void backAndBackgroundTapCloseThePanel()
    {
        TestApp.fix(38.9058, -6.4370, 50, 90);
        tapMarker(RADAR_LAT, RADAR_LON);
        View group = RadarMapFragment.instance.getView().findViewById(R.id.popoupGroup);
        // onBackPressed returns true when it closed the panel and false when no panel was open,
        // which leaves Back to the activity.
        assertTrue(RadarMapFragment.instance.onBackPressed());
        assertEquals(View.GONE, group.getVisibility());
        assertFalse(RadarMapFragment.instance.onBackPressed());

        tapMarker(RADAR_LAT, RADAR_LON);
        // A click on the panel's background also closes it.
        RadarMapFragment.instance.getView().findViewById(R.id.popup_background).performClick();
        assertEquals(View.GONE, group.getVisibility());
    }

    @Test
    public void failedConfirmationShowsTheServiceError()
    {
        TestApp.fix(38.8518, -6.6110, 50, 90);
        tapMarker(38.8518, -6.6145);
        // The server is stopped after the panel opens, so only the confirmation request fails.
        server.StubServer.stop();
        panel().findViewById(R.id.button_confirm).performClick();
        TestApp.advance(3000);
        assertTrue(dialogTexts().contains(app.getString(R.string.service_error)));
        // After the failure, the service error dialog shows and confirm is enabled again, so the
        // user can retry.
        assertTrue(panel().findViewById(R.id.button_confirm).isEnabled());
    }

    @Test
    public void clusterColoursScaleOnlyTheirAlpha()
    {
        // the alpha is scaled and the colour kept (the cluster circles are 80 % opaque)
        assertEquals(0x7FFFFFFF, ColorUtils.adjustColor(0xFFFFFFFF, 1f, 0.5f));
    }

    @Test
    public void noPollWhenTheWarningClosesBeyondThePollDistance()
    {
        int distance = AppUtils.alertDistance;
        // With a warning distance of 10 m, the drive past the radar does not end in a poll. The
        // finally block restores the static value even if the drive throws, so later tests see the
        // original distance.
        AppUtils.alertDistance = 10;
        try
        {
            drivePastTheRadar();
        }
        finally
        {
            AppUtils.alertDistance = distance;
        }
        assertFalse(ShadowDialog.getLatestDialog() instanceof RadarPollDialog);
    }

    // == Helpers == //

    /** Westwards on the A-5 through radar 1001 at 130 km/h, until the warning has closed. */
    private void drivePastTheRadar()
    {
        // The first four fixes are east of the radar (longitude -6.44085) and the last two are
        // west of it, at 130 km/h heading 265. The last fix closes the warning.
        TestApp.fix(38.9070, -6.4280, 130, 265);
        TestApp.fix(38.9062, -6.4360, 130, 265);
        TestApp.fix(38.9058, -6.4395, 130, 265);
        TestApp.fix(38.9055, -6.4406, 130, 265);
        TestApp.fix(38.9053, -6.4440, 130, 265);
        TestApp.fix(38.9050, -6.4480, 130, 265);
    }


    private MapView mapView()
    {
        return RadarMapFragment.instance.getView().findViewById(R.id.supportMapFragment);
    }

    private GoogleMap map()
    {
        // A one-element array lets the lambda store the map. advance(16) delivers the callback,
        // and the result is null if the callback never runs.
        GoogleMap[] map = new GoogleMap[1];
        mapView().getMapAsync(m -> map[0] = m);
        TestApp.advance(16);
        return map[0];
    }

    /** The markers the map holds (the stand-in keeps them; the real map has no list). */
    private List<Marker> markers()
    {
        // The map object keeps its markers in a private field, which is read by reflection.
        return ReflectionHelpers.getField(map(), "markers");
    }

    private Marker markerAt(double lat, double lon)
    {
        // Matches within 1e-6 degrees, about 11 cm of latitude. The AssertionError names the
        // coordinates that are missing.
        for (Marker marker : markers())
            if (Math.abs(marker.getPosition().latitude - lat) < 1e-6 && Math.abs(marker.getPosition().longitude - lon) < 1e-6)
                return marker;
        throw new AssertionError("no marker at " + lat + "," + lon);
    }

    /** A finger's tap on the middle of the marker's icon where the map shows it. */
    private void tapMarker(double lat, double lon)
    {
        Marker marker = markerAt(lat, lon);
        Point p = map().getProjection().toScreenLocation(marker.getPosition());
        // Moves the tap from the anchor to the icon's middle. With anchor V 1 and a 40 px icon, up
        // is (1 − 0.5) × 40 = 20, so the tap lands 20 px above the point.
        float up = (marker.getAnchorV() - 0.5f) * marker.getIcon().getBitmap().getHeight();
        int[] at = new int[2];
        mapView().getLocationInWindow(at);
        // Screen coordinates come from adding the map view's position in the window. The point
        // must lie inside the map view, or the touch would reach another view.
        assertTrue("on the screen: " + p, p.x > 0 && p.y > 0 && p.x < mapView().getWidth() && p.y < mapView().getHeight());
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same spot 50 ms apart make a tap. They are sent to the decor
        // view so that they go through normal touch dispatch, and the 500 ms advance lets the
        // panel open.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + p.x, at[1] + p.y - up, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + p.x, at[1] + p.y - up, 0));
        TestApp.advance(500);
    }

    private View panel()
    {
        View group = RadarMapFragment.instance.getView().findViewById(R.id.popoupGroup);
        // Fails when no panel is open. The container's first child is the panel of the tapped
        // item.
        assertEquals(View.VISIBLE, group.getVisibility());
        ViewGroup container = RadarMapFragment.instance.getView().findViewById(R.id.container);
        return container.getChildAt(0);
    }

    private Intent started()
    {
        // The intent may be started from the activity or from the application context. Both are
        // checked, in that order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        return intent;
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> dialogTexts()
    {
        List<String> texts = new ArrayList<>();
        // Collects the text of every TextView in each dialog that is still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) collectTexts(dialog.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts)
    {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static void tapDialogButton(String label)
    {
        // Clicks the first view in the latest dialog whose text matches the label, ignoring case,
        // and fails if there is none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        findText(dialog.getWindow().getDecorView(), label, found);
        assertFalse("no button " + label, found.isEmpty());
        found.get(0).performClick();
    }

    private static void findText(View view, String text, List<View> found)
    {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findText(((ViewGroup) view).getChildAt(i), text, found);
    }

    /** A call to the stand-in server as another phone (or this one) would make it. */
    private static JSONObject post(String script, String... params) throws Exception
    {
        // Parameters alternate name and value, and an odd count throws at the last name. A request
        // with no id_dispositivo gets the device id map-test. Values are URL-encoded and names are
        // not. The JSON object in the response is returned.
        StringBuilder body = new StringBuilder(java.util.Arrays.asList(params).contains("id_dispositivo") ? "password=YOUR_WS_PASSWORD" : "password=YOUR_WS_PASSWORD&id_dispositivo=map-test");
        for (int i = 0; i < params.length; i += 2)
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765/ws/" + script).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The drawable of the sign that the marker's user alert is drawn with. */
    private static int signOf(Marker marker)
    {
        // Inflates a new radar icon and binds the marker's alert to it as the map would, then
        // returns the resource id the icon's drawable was made from.
        View icon = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.radar_icon, null);
        new AlertIcons.IconBinder(AlertIcons.buildAlertParams((Alert) MapMarkerManager.getItemOf(marker).getItem(), null)).bindView(icon);
        return shadowOf(((ImageView) icon.findViewById(R.id.icon_radar)).getDrawable()).getCreatedFromResId();
    }

    private static int notifyAlert(String device, double lat, double lon, int type, String text) throws Exception
    {
        // Posts an alert as the given device and returns the id the server gave it.
        return post("ws_notify_alert.php", "id_dispositivo", device, "latitud", String.valueOf(lat), "longitud", String.valueOf(lon),
                "tipo_alerta", String.valueOf(type), "texto", text).getInt("id");
    }

    private static JSONObject alertOnServer(int id) throws Exception
    {
        // Lists the server's alerts around the fix used by the tests and returns the one with that
        // id, or null once it is gone.
        org.json.JSONArray alerts = post("ws_get_alerts.php", "latitud", "38.9121", "longitud", "-6.3790").getJSONArray("alerts");
        for (int i = 0; i < alerts.length(); i++)
            if (alerts.getJSONObject(i).getInt("id") == id) return alerts.getJSONObject(i);
        return null;
    }
}
