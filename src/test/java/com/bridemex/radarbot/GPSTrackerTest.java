/*
 * Drives GPSTracker with location fixes from TestApp.fix and checks what it does with them: radar
 * warnings, sounds, vibration, the overlay, user alerts, switching country, GPS loss, stopping
 * itself and uploading location data. The drive helper places each fix a given distance before or
 * after radar 1001 on the A-5. The tests watch the results through several channels. played
 * records each sound that SoundPlayer starts, broadcasts records four local broadcast actions with
 * their extras, and the tests also read the alert dialog, the overlay window, the Vibration
 * class's vibrator and the data that StubServer keeps. setUp resets the static singletons and the
 * TTS builder so that each test starts like a new process. tearDown destroys any activity before
 * the tracker, then removes the listener and the receiver, then stops the server.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.sound.AudioRouter;
import com.bridemex.radarbot.sound.RawSound;
import com.bridemex.radarbot.sound.SoundPlayer;
import com.bridemex.radarbot.sound.TtsFileBuilder;
import com.bridemex.radarbot.ui.RadarOverlay;
import com.bridemex.radarbot.util.LocationUploader;
import com.bridemex.radarbot.util.Vibration;
import com.renroren.legal.eula.EulaPrefs;
import com.renroren.ui.overlay.OverlayItem;
import com.renroren.ui.overlay.OverlayService;

import org.json.JSONArray;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The location service: fixes from the location manager, radar warnings, sounds, vibration, overlay, user alerts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class GPSTrackerTest
{
    /** Radar 1001 of the shipped Spanish data: fixed, 120 km/h, on the A-5, facing westbound traffic (heading 262). */
    private static final double RADAR_LAT = 38.905550, RADAR_LON = -6.440850;
    /**
     * EAST is WEST minus 180 degrees, the opposite direction on the same road. The radar controls
     * only the WEST direction.
     */
    private static final float WEST = 262, EAST = 82;

    /**
     * The application that the permissions, services and system managers in these tests are taken
     * from.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> played = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private final SoundPlayer.PlayerListener soundListener = new SoundPlayer.PlayerListener()
    {
        @Override
        public void onStart(SoundPlayer player)
        {
            // Reads the player's private field playable and removes everything up to ":raw/". A
            // raw resource is recorded by its bare name, such as "beep_prox". A sound from any
            // other source keeps its whole string, such as "TtsSound: Warning. fixed radar. limit
            // 120".
            played.add(String.valueOf(ReflectionHelpers.<Object>getField(player, "playable")).replaceFirst(".*:raw/", ""));
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Records the action followed by whichever extras are present, for example
            // "GPSUpdateAlertMessage 790" or "GPSStatusUpdateMessage 1". The -1 defaults never
            // appear because each extra is checked with hasExtra first.
            broadcasts.add(intent.getAction() + (intent.hasExtra("distance") ? " " + intent.getIntExtra("distance", -1) : "")
                    + (intent.hasExtra("GPSStatusExtra") ? " " + intent.getIntExtra("GPSStatusExtra", -1) : ""));
        }
    };
    /**
     * Only onCreate runs on this service. Fixes reach it through TestApp.fix, and tearDown
     * destroys it.
     */
    private ServiceController<GPSTracker> tracker;
    /**
     * Stays null unless a test builds the main activity, which is why tearDown checks it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the country and its database as the start screen leaves them, the settings at their defaults
        TestApp.country("ES");
        AppSettings.getInstance().loadSettings();
        EulaPrefs.getInstance(app).accept();
        // Cleared so that a dialog left over from an earlier test is never the one inspected.
        AppUtils.radarDialog = null;
        // a fresh process: no data collected yet
        ReflectionHelpers.setStaticField(LocationUploader.class, "instance", null);
        ReflectionHelpers.setStaticField(AudioRouter.class, "instance", null);
        TtsFileBuilder.release();
        SoundPlayer.addListener(soundListener);
        // A single receiver is registered under four filters, and the one unregisterReceiver call
        // in tearDown removes all of them.
        for (String action : new String[]{"GPSUpdateAlertMessage", "GPSCloseAlertMessage", "GPSStatusUpdateMessage", "GPSUserAlertsUpdatedMessage"})
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        tracker = Robolectric.buildService(GPSTracker.class).create();
    }

    @After
    public void tearDown()
    {
        // The activity is taken through pause, stop and destroy before the tracker it uses is
        // destroyed.
        if (main != null)
            main.pause().stop().destroy();
        tracker.destroy();
        SoundPlayer.removeListener(soundListener);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.StubServer.stop();
    }

    // == Jobs == //

    @Test
    public void warnsOfTheRadarAheadWithDialogSoundsAndVibrationAndClearsItOncePassed()
    {
        AppSettings.getInstance().vibratorAlert = true;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Fixes at 1500, 700 and then 400 m before the radar. The last fix sets the distance and
        // speed the dialog shows.
        drive(1500, 140, WEST);
        drive(700, 140, WEST);
        drive(400, 140, WEST);

        RadarAlertDialog dialog = AppUtils.radarDialog;
        assertTrue(dialog.isShowing());
        assertEquals("Fixed radar 120 km/h", text(dialog.findViewById(R.id.tv_alert_desc)));
        assertEquals("A-5 km 346, Mérida", text(dialog.findViewById(R.id.tv_alert_address)));
        assertEquals("400 m", text(dialog.findViewById(R.id.tv_alert_distance)));
        assertEquals("140", text(dialog.findViewById(R.id.tv_alert_vel)));
        // The proximity beep plays first, then the over-limit sound, because 140 km/h is above the
        // radar's 120 km/h limit.
        assertEquals(List.of("beep_prox", "radar_speed_limit_warning"), played);
        assertArrayEquals(RemoteConfig.VibrationPatterns.getRadarSpeedLimitVibration(), shadowOf(vibrator()).getPattern());

        // the phrase, once the speech engine is up, also when a sound test comes meanwhile
        tracker.get().playLocution("This is a sound test.");
        ShadowTextToSpeech.addLanguageAvailability(AppUtils.getTtsLocale());
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        // Reporting success from the engine's start-up releases the waiting phrases. The 100 ms
        // advance then lets the phrase be written to a file and played.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestApp.advance(100);
        assertEquals("Warning. fixed radar. limit 120", tts.getLastSynthesizeToFileText());
        // The phrase is the third sound played, after the two raw sounds of the warning.
        assertEquals("TtsSound: Warning. fixed radar. limit 120", played.get(2));

        // A fix 100 m past the radar closes the warning: the close broadcast is sent and the
        // dialog is dismissed.
        drive(-100, 140, WEST);
        assertTrue(broadcasts.contains("GPSCloseAlertMessage"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void overlayShowsTheWarningWhileTheAppIsInTheBackground()
    {
        AppSettings.getInstance().showOverlay = true;
        // Allows the overlay to be drawn. The next second of looper time lets the tracker ask for
        // the overlay service.
        ShadowSettings.setCanDrawOverlays(true);
        TestApp.advance(1000);
        // the system starts the overlay service the tracker asked for
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // Creates the requested service and delivers its start command with flags 0 and start id
        // 1, as the system would.
        Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        TestApp.advance(1000);

        drive(1500, 140, WEST);
        drive(400, 140, WEST);
        RadarOverlay overlay = overlay();
        assertNotNull(overlay);
        assertEquals("400 m", text(overlay.findViewById(R.id.tv_alert_distance)));
        assertEquals("140", text(overlay.findViewById(R.id.tv_alert_vel)));
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.view_alert).getVisibility());
        // While the overlay shows the warning, no alert dialog is opened.
        assertNull(AppUtils.radarDialog);

        // passed within the confirm distance: the confirm panel counts down; a warning meanwhile shows alone
        drive(80, 140, WEST);
        drive(-100, 140, WEST);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.view_confirm).getVisibility());
        // Clears the tracking state so the 300 m fix raises a new warning while the confirm panel
        // is still counting down. After 5 s, only the warning is visible.
        tracker.get().resetTrackingState();
        drive(300, 140, WEST);
        TestApp.advance(5000);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.view_alert).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.view_default).getVisibility());

        // a double tap on the drag handle, the second tap moving a little, is one double tap
        int[] doubleTaps = {0};
        OverlayItem item = ReflectionHelpers.getField(tracker.get(), "overlayItem");
        item.setListener(new OverlayItem.OverlayListener()
        {
            @Override
            public void onDoubleTap(OverlayItem tapped) { doubleTaps[0]++; }
        });
        View.OnTouchListener handle = ReflectionHelpers.getField(item, "dragListener");
        // Each row is {action, time in ms}: a tap at 0 to 50 ms, then a second tap at 150 to 200
        // ms with a move in between.
        int[][] taps = {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_UP, 50}, {MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_MOVE, 170}, {MotionEvent.ACTION_UP, 200}};
        for (int[] tap : taps)
            handle.onTouch(overlay.findViewById(R.id.group_window), MotionEvent.obtain(tap[1] < 150 ? 0 : 150, tap[1], tap[0], 10, 10 + tap[1] / 100, 0));
        assertEquals(1, doubleTaps[0]);

        // After the overlay is unregistered, 100 ms is enough for its window to be removed.
        tracker.get().unregisterOverlay();
        TestApp.advance(100);
        assertNull(overlay());
    }

    @Test
    public void userAlertsTheServerHoldsNearTheFixAreLoadedAndTheDevicesOwnMarked() throws Exception
    {
        // A stationary fix (0 km/h) 3 km before the radar gives the location that the alert is
        // sent from and that alerts are loaded around.
        Location here = drive(3000, 0, WEST);
        WebServiceClient.sendAlertNotification(here, 2, "two lanes", (json, error) -> { });
        TestApp.advance(1000);
        tracker.get().loadUserAlerts();
        TestApp.advance(1000);

        Alert alert = RadarDatabase.getInstance().getSecondaryPois().get(0);
        // Alerts loaded from the server come back with radarType 11 and keep the type 2 and the
        // message they were sent with. isMyAlert holds because this device sent the alert.
        assertEquals(11, alert.radarType);
        assertEquals(2, alert.alertType);
        assertEquals("two lanes", alert.message);
        assertEquals("A-5, Mérida", alert.address);
        assertTrue(RadarDatabase.getInstance().isMyAlert(alert));
        assertNull(tracker.get().getLastError());
        assertTrue(broadcasts.contains("GPSUserAlertsUpdatedMessage"));
    }

    @Test
    public void countryOfTheFixSwitchesTheDatabaseFetchedFromTheServer()
    {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // from Badajoz over the border to Elvas
        TestApp.fix(38.8795, -6.9500, 90, WEST);
        // The second fix lies across the border. After 2 s the tracker has switched the country
        // code, the map country and the loaded radars to PT; the first PT radar has id 2001. The
        // file version is still 1.
        TestApp.fix(38.8810, -7.1630, 90, WEST);
        TestApp.advance(2000);
        assertEquals("PT", GPSTracker.countryCode);
        assertEquals("PT", AppSettings.getMapCountry());
        assertEquals(2001, RadarDatabase.getInstance().pois.get(0).alertId);
        assertEquals(1, RadarDatabase.readFileVersion());

        // the update the app offers for the new country
        click(R.id.dialog_neutral_button);
        TestApp.advance(3000);
        assertEquals(2, RadarDatabase.readFileVersion());
        assertEquals(9, RadarDatabase.getInstance().pois.size());
    }

    @Test
    public void gpsLostIsBroadcastAndWarnedOf()
    {
        drive(3000, 90, WEST);
        // Status 2 follows a fix. With no further fix for 31 s, the status drops to 1, a broadcast
        // carries it, and the gps_lost sound plays.
        assertEquals(2, tracker.get().getGpsStatus());
        TestApp.advance(31000);
        assertEquals(1, tracker.get().getGpsStatus());
        assertTrue(broadcasts.contains("GPSStatusUpdateMessage 1"));
        assertTrue(played.contains("gps_lost"));
    }

    @Test
    public void standingStillStopsTheServiceInTheBackground()
    {
        // No fix ever arrives. The service has not stopped after 14 minutes but has stopped by 15
        // minutes 2 seconds, so its limit lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertNull(shadowOf(app).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1).plusSeconds(2));
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationDataOfASessionIsUploadedWhenTheNextOneStarts() throws Exception
    {
        drive(3000, 108, WEST);
        // Destroying the tracker ends the session. The tracker created next uploads that session's
        // data within its first second.
        tracker.destroy();
        tracker = Robolectric.buildService(GPSTracker.class).create();
        TestApp.advance(1000);
        JSONArray uploads = new JSONArray(new String(new URL("http://127.0.0.1:8765/kept/uploads").openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(1, uploads.length());
        JSONObject data = new JSONObject(uploads.getJSONObject(0).getString("loc_data"));
        assertEquals("car", data.getString("v"));
        assertEquals(1, data.getJSONArray("loc").length());
        // The single stored point keeps the fix's heading, 262, and the vehicle kind is "car".
        assertEquals(262, data.getJSONArray("loc").getJSONObject(0).getInt("h"));
    }

    // == Rules == //

    @Test
    public void warnsWithinTheRadarsDistanceOnlyAndOnlyOfRadarsControllingTheWayDriven()
    {
        // At 900 m there is no warning. At 790 m a warning comes with a distance starting "79", so
        // the radar's warning distance lies between the two.
        drive(900, 140, WEST);
        assertFalse(broadcasts.toString(), broadcasts.stream().anyMatch(b -> b.startsWith("GPSUpdateAlertMessage")));
        drive(790, 140, WEST);
        assertTrue(broadcasts.toString(), broadcasts.stream().anyMatch(b -> b.startsWith("GPSUpdateAlertMessage 79")));

        // eastbound past the same radar (it faces the other way), then a radar behind
        broadcasts.clear();
        tracker.get().resetTrackingState();
        // Negative metres place the fix west of the radar. Heading EAST, the car approaches a
        // radar that controls only westbound traffic. The WEST fix at -200 m has the radar behind
        // it. Neither case may warn.
        drive(-600, 140, EAST);
        drive(-300, 140, EAST);
        drive(-200, 140, WEST);
        assertFalse(broadcasts.toString(), broadcasts.stream().anyMatch(b -> b.startsWith("GPSUpdateAlertMessage")));
    }

    @Test
    public void overSpeedWarningsFollowTheRadarsAndTheUsersLimits()
    {
        // 115 km/h is under the radar's 120 km/h limit, so no over-limit sound plays.
        drive(700, 115, WEST);
        assertFalse(played.contains("radar_speed_limit_warning"));
        AppSettings settings = AppSettings.getInstance();
        settings.fixedSpeedAlert = true;
        settings.speedAlertValue = 2;
        // These fixes head EAST, away from the controlled direction, so only the road limit
        // applies. With speedAlertValue 2, 75 km/h stays silent and 85 km/h warns, so the
        // threshold lies between the two.
        drive(3000, 75, EAST);
        assertFalse(played.contains("road_speed_limit_warning"));
        drive(2900, 85, EAST);
        assertTrue(played.toString(), played.contains("road_speed_limit_warning"));
    }

    @Test
    public void overAHeadsetEachSoundWaitsForTheCallAudioWhichIsLetGoAfterwards()
    {
        AppSettings.getInstance().handsfree = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Two rounds show that each sound requests the headset's call audio again after the
        // previous sound let it go.
        for (int i = 1; i <= 2; i++)
        {
            tracker.get().playSoundOnce(new RawSound(app, R.raw.beep_prox), 1, false);
            assertTrue(audio.isBluetoothScoOn());
            // the headset's call audio comes up: the sound plays 2 s later
            app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
            // 2.1 s after the call audio connects, the i-th sound has played.
            TestApp.advance(2100);
            assertEquals(i, played.size());
            // the sound's second, then 2 s: SCO is off, so the next sound starts it again
            TestApp.advance(3500);
            assertFalse(audio.isBluetoothScoOn());
        }
    }

    // == Helpers == //

    /** A fix on the A-5 at metres before radar 1001 (negative: past it), driving along the heading. */
    private Location drive(double metres, float kmh, float heading)
    {
        // The offset always follows the WEST bearing, so every fix lies on the line through the
        // radar, whatever the heading. heading only sets the direction reported with the fix. For
        // 1000 m: cos 262° ≈ -0.139 and sin 262° ≈ -0.990, so the fix is about 139 m north and 990
        // m east of the radar.
        double north = -metres * Math.cos(Math.toRadians(WEST)), east = -metres * Math.sin(Math.toRadians(WEST));
        // Metres become degrees at 111320 m per degree of latitude. Longitude is scaled by
        // cos(38.9°) ≈ 0.778, so 990 m east is about 990 / 86630 ≈ 0.0114°.
        return TestApp.fix(RADAR_LAT + north / 111320, RADAR_LON + east / (111320 * Math.cos(Math.toRadians(RADAR_LAT))), kmh, heading);
    }


    /** Taps the view with that id in the top window that has one. */
    private void click(int id)
    {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> views = windows.getViews();
        // Walks the windows from the last one added to the first, and clicks the first shown view
        // with that id. It throws when no window has one.
        for (int i = views.size() - 1; i >= 0; i--)
            if (views.get(i).findViewById(id) != null && views.get(i).findViewById(id).isShown())
            {
                views.get(i).findViewById(id).performClick();
                return;
            }
        throw new AssertionError("no view " + id);
    }

    private static String text(View view)
    {
        return ((TextView) view).getText().toString();
    }

    private static Vibrator vibrator()
    {
        // The vibrator held in a static field of Vibration, which the tests read to get the
        // pattern it played.
        return ReflectionHelpers.getStaticField(Vibration.class, "vibrator");
    }

    private RadarOverlay overlay()
    {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The window that contains group_window is the overlay's window. It returns null once that
        // window has been removed.
        for (View view : windows.getViews())
            if (view.findViewById(R.id.group_window) != null)
                return (RadarOverlay) find(view);
        return null;
    }

    private static View find(View view)
    {
        // A depth-first search that returns the first RadarOverlay found in the tree, or null.
        if (view instanceof RadarOverlay) return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }
}
