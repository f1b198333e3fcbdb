/*
 * Robolectric tests of RecorderFragment inside MainActivity, with ES as the country. open builds
 * the main screen, finds the recorder among its fragments and selects its tab; tap and tapDialog
 * click a view and advance 500 ms. Fixes come either through the real GPSTracker service and the
 * shadow location manager, or as the local broadcast sent by send, which skips the service. The
 * tests check the shown speeds, the fragment's points, optimizedPoints and chart series, and the
 * save, load and delete flow with its dialogs and toasts.
 */
package com.bridemex.radarbot.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.TestApp;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.google.android.material.tabs.TabLayout;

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

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** The recorder tab: a trip's speeds from the location service, pause, stop, save, the list of trips and the chart. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RecorderTest
{
    /**
     * The application, used for the broadcast manager, the location service and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<GPSTracker> tracker;
    private RecorderFragment recorder;
    /**
     * Base time for fixes; each fix adds its seconds to it, so fixes are spaced exactly as each
     * test chooses.
     */
    private long clock = 1_700_000_000_000L;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // the country and its files as the start screen leaves them
        RadarDatabase.getInstance();
        AppSettings.setMapCountry("ES");
        RadarDatabase.setCountry("ES");
        new File(AppUtils.dataDir).mkdirs();
        RadarDatabase.reloadDatabase();
    }

    @After
    public void tearDown()
    {
        // Only some tests start the service or open the screen, so each is checked for null.
        if (tracker != null) tracker.destroy();
        if (main != null) main.pause().stop().destroy();
    }

    /** The main screen with the recorder tab open. */
    private void open()
    {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.advance(500);
        for (Fragment f : main.get().getSupportFragmentManager().getFragments())
            if (f instanceof RecorderFragment) recorder = (RecorderFragment) f;
        // The recorder is found by type, and its pager position gives the tab to click.
        int position = ((ViewPager) main.get().findViewById(R.id.view_pager)).getAdapter().getItemPosition(recorder);
        ((TabLayout) main.get().findViewById(R.id.tab_layout)).getTabAt(position).view.performClick();
        TestApp.advance(500);
    }

    private void tap(int id)
    {
        recorder.getView().findViewById(id).performClick();
        TestApp.advance(500);
    }

    private String text(int id)
    {
        return ((TextView) recorder.getView().findViewById(id)).getText().toString();
    }

    private static void tapDialog(int id)
    {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestApp.advance(500);
    }

    private Location fix(float kmh, long seconds)
    {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.9161);
        fix.setLongitude(-6.3437);
        // kmh / 3.6 gives metres per second, the unit of Location.setSpeed; 72 km/h becomes 20
        // m/s.
        fix.setSpeed(kmh / 3.6f);
        fix.setAccuracy(5);
        fix.setTime(clock + seconds * 1000);
        // Stamps the fix with the current elapsed realtime of the test clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** A fix as the location service sends it. */
    private void send(float kmh, long seconds)
    {
        // Goes straight to the local broadcast, so no permission or running service is needed.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("GPSLocationUpdateMessage").putExtra("GPSLocationExtra", fix(kmh, seconds)));
        TestApp.advance(100);
    }

    @Test
    public void recordsTheSpeedsOfTheLocationServiceAndDrawsThem()
    {
        // The one test that grants location permission and runs GPSTracker, so its fixes travel
        // the whole path from the location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        open();
        tracker = Robolectric.buildService(GPSTracker.class, new Intent(app, GPSTracker.class)).create().startCommand(0, 1);
        tap(R.id.recordButton);
        assertEquals("Recording", ShadowToast.getTextOfLatestToast());

        float[] speeds = {50, 70, 90, 60};
        for (int i = 0; i < speeds.length; i++)
        {
            // Each simulated location is one fix, stamped 10 s after the one before.
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix(speeds[i], i * 10));
            TestApp.advance(1000);
        }

        // The current speed is the last fix, shown as a whole number; max and average use one
        // decimal and km/h.
        assertEquals("60", text(R.id.currentSpeedText));
        assertEquals("90.0 km/h", text(R.id.maxSpeedText));
        // 50 km/h for 10 s, 70 for 10 s, 90 for 10 s: 2100/3.6 m in 30 s
        assertEquals("70.0 km/h", text(R.id.averageSpeedText));
        // Every fix changed the speed, so each added a point, and all four fit in the chart.
        assertEquals(4, recorder.optimizedPoints.size());
        assertEquals(4, recorder.graphView.dataSeries.size());
    }

    @Test
    public void pausedFixesAreLeftOutUntilResumed()
    {
        open();
        tap(R.id.recordButton);
        send(50, 0);
        tap(R.id.pauseButton);
        assertEquals("Recording paused", ShadowToast.getTextOfLatestToast());
        // The 130 km/h fix arrives while paused and changes nothing shown.
        send(130, 10);
        assertEquals("50", text(R.id.currentSpeedText));

        tap(R.id.pauseButton);
        send(100, 20);
        assertEquals("100.0 km/h", text(R.id.maxSpeedText));
        // The points are the 50 and 100 km/h fixes; the paused one was not recorded.
        assertEquals(2, recorder.points.size());
    }

    @Test
    public void stopAsksToSaveAndTheEmptyPathFormatLeavesTheTripUnsaved()
    {
        open();
        tap(R.id.recordButton);
        send(50, 0);
        send(80, 10);
        // A second tap on the record button stops the trip, so the 120 km/h fix after it is
        // ignored.
        tap(R.id.recordButton);
        send(120, 20);
        assertEquals("80", text(R.id.currentSpeedText));
        // Pause is disabled once recording has stopped.
        assertFalse(recorder.getView().findViewById(R.id.pauseButton).isEnabled());

        assertEquals("Save this trip?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        // Yes on the save prompt opens the name dialog, whose positive button then saves under the
        // default name.
        tapDialog(R.id.dialog_positive_button);
        Dialog name = ShadowDialog.getLatestDialog();
        assertEquals("Name of the trip", ((TextView) name.findViewById(R.id.dialog_title)).getText().toString());
        tapDialog(R.id.dialog_positive_button);

        // RecordFile.getFilePath formats with the empty literal of the first commit: nothing is written
        assertEquals("The trip could not be saved.", ShadowToast.getTextOfLatestToast());
        // The trip keeps the default name Trip and save stays enabled; the records directory is
        // empty, so load stays off.
        assertEquals("Trip", recorder.recordName);
        assertTrue(recorder.getView().findViewById(R.id.saveButton).isEnabled());
        assertFalse(recorder.getView().findViewById(R.id.loadButton).isEnabled());
        assertEquals(0, new File(RecordFile.getRecordsDir()).list().length);
    }

    @Test
    public void stopWithoutFixesAsksNothing()
    {
        open();
        tap(R.id.recordButton);
        // The latest dialog before stopping, kept to show that stopping opens none.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.recordButton);
        assertEquals("Recording stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
        // With no fixes there is nothing to save.
        assertFalse(recorder.getView().findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void aTripFileIsListedButItsEmptyPathLetsNoneLoadAndDeleteOnlyDropsItsRow() throws Exception
    {
        File dir = new File(RecordFile.getRecordsDir());
        dir.mkdirs();
        // The name comes from fileNameFor with the base time, so the recorder lists the file as a
        // trip.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, RecordFile.fileNameFor(new java.util.Date(clock))))))
        {
            // A small trip file carrying the name Home.
            out.write(1);
            out.writeLong(clock);
            out.writeUTF("Home");
            out.writeFloat(10);
            out.writeFloat(20);
            out.writeFloat(15);
            out.writeInt(0);
        }
        open();
        // Load is enabled because the records directory holds a file.
        assertTrue(recorder.getView().findViewById(R.id.loadButton).isEnabled());

        tap(R.id.loadButton);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        // Tapping the row tries to load the trip and shows the failure toast.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.advance(500);
        assertEquals("The trip could not be loaded.", ShadowToast.getTextOfLatestToast());

        // A long press on the row asks to delete it.
        list.getChildAt(0).performLongClick();
        TestApp.advance(500);
        assertEquals("Delete this trip?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        tapDialog(R.id.dialog_positive_button);
        // Confirming removes the row from records and turns load off, while the file itself stays
        // in the directory.
        assertEquals(0, recorder.records.size());
        assertFalse(recorder.getView().findViewById(R.id.loadButton).isEnabled());
        assertEquals(1, dir.list().length);
    }

    @Test
    public void tripFilesThatCannotBeReadAreListedStill() throws Exception
    {
        File dir = new File(RecordFile.getRecordsDir());
        dir.mkdirs();
        // two trips cut off while saving
        assertTrue(new File(dir, RecordFile.fileNameFor(new java.util.Date(clock))).createNewFile());
        assertTrue(new File(dir, RecordFile.fileNameFor(new java.util.Date(clock + 60_000))).createNewFile());
        open();
        assertEquals(2, recorder.records.size());
    }

    @Test
    public void averageCountsTheDistanceAtAnUnchangedSpeedAndOnlyChangesAddPoints()
    {
        open();
        tap(R.id.recordButton);
        send(72, 0);      // 20 m/s
        send(72, 10);     // same speed: no new point, 200 m pending
        assertEquals("72.0 km/h", text(R.id.averageSpeedText));
        send(108, 20);    // 30 m/s: 400 m at 20 m/s
        send(108, 30);    // 300 m pending at 30 m/s: 700 m in 30 s
        assertEquals("84.0 km/h", text(R.id.averageSpeedText));
        assertEquals(2, recorder.points.size());
    }

    @Test
    public void theChartKeepsAtMost300Points()
    {
        open();
        tap(R.id.recordButton);
        // The speed alternates between 50 and 60 on each fix, so every one of the 400 fixes adds a
        // point.
        for (int i = 0; i < 400; i++) send(i % 2 == 0 ? 50 : 60, i);
        assertEquals(400, recorder.points.size());
        // The chart's list is cut down to 300 of those 400 points.
        assertEquals(300, recorder.optimizedPoints.size());
    }

    @Test
    public void aSpeedOverTheLimitShowsRed()
    {
        open();
        AppSettings settings = AppSettings.getInstance();
        // These two settings select the limit that getSpeedLimit returns; the test works from that
        // value, not from a number of its own.
        settings.fixedSpeedAlert = true;
        settings.speedAlertValue = 1;
        try
        {
            tap(R.id.recordButton);
            // 5 km/h under the limit keeps the current speed white; 5 over turns it red.
            send(settings.getSpeedLimit() - 5, 0);
            assertEquals(Color.WHITE, ((TextView) recorder.getView().findViewById(R.id.currentSpeedText)).getCurrentTextColor());
            send(settings.getSpeedLimit() + 5, 10);
            assertEquals(Color.RED, ((TextView) recorder.getView().findViewById(R.id.currentSpeedText)).getCurrentTextColor());
        }
        finally
        {
            // AppSettings is a shared singleton, so the changed settings are put back even when an
            // assert fails.
            settings.fixedSpeedAlert = false;
            settings.speedAlertValue = 0;
        }
    }
}
