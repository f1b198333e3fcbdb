package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.cameras.CameraDatabase;
import com.bridemex.radarbot.cameras.RoadCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The cameras tab: states, roads and cameras of the country's camera file, their live images and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class CamerasTest
{
    /**
     * Set only by startMain; tests that never start the activity leave it null, which tearDown
     * checks.
     */
    private ActivityController<MainActivity> main;
    /**
     * Created only by the location-switch test; every other test leaves it null.
     */
    private ServiceController<GPSTracker> tracker;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        RadarDatabase.getInstance();
    }

    @After
    public void tearDown()
    {
        // Each controller is torn down only if the test created it; the activity goes through
        // pause, stop and destroy in lifecycle order.
        if (tracker != null) tracker.destroy();
        if (main != null) main.pause().stop().destroy();
    }

    private void startMain()
    {
        // setup() takes the activity through create, start and resume; the 500 ms advance then
        // gives its startup work time to run.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        TestApp.advance(500);
    }

    private CamerasActivity tab()
    {
        // Returns the first CamerasActivity among the fragments, or null when none exists; the
        // location-switch test relies on null before a country with cameras is known.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof CamerasActivity) return (CamerasActivity) f;
        return null;
    }

    private CamerasActivity openTab()
    {
        CamerasActivity tab = tab();
        // The adapter maps the fragment to its pager position, and that position picks the tab to
        // click, so the tab and the pager page stay in step.
        activity.tabLayout.getTabAt(activity.viewPager.getAdapter().getItemPosition(tab)).view.performClick();
        TestApp.advance(500);
        return tab;
    }

    private static ListView list(CamerasActivity tab)
    {
        // The cast fails if the tab's current child is not a CamerasListFragment.
        return ((CamerasListFragment) tab.getCurrentFragment()).listView;
    }

    private static String row(CamerasActivity tab, int position)
    {
        // position is a child index of the ListView, so it counts only rows that are laid out, not
        // adapter positions.
        return ((TextView) list(tab).getChildAt(position).findViewById(R.id.text)).getText().toString();
    }

    private static void tapRow(CamerasActivity tab, String text)
    {
        ListView list = list(tab);
        // Only laid-out children are searched, so a row off screen is reported as missing; the
        // click passes i as both position and id.
        for (int i = 0; i < list.getChildCount(); i++)
            if (row(tab, i).equals(text))
            {
                list.performItemClick(list.getChildAt(i), i, i);
                TestApp.advance(1000);
                return;
            }
        throw new AssertionError("no row " + text);
    }

    /** The cameras of a road, their images loaded. */
    private CamerasActivity openRoad(String state, String road) throws InterruptedException
    {
        // The country must be set before startMain, because the tab is present only when that
        // country has cameras.
        TestApp.country("ES");
        startMain();
        CamerasActivity tab = openTab();
        tapRow(tab, state);
        tapRow(tab, road);
        await(() -> loaded(list(tab).getChildAt(0)));
        return tab;
    }

    /** Runs the app until done holds: the server's answers take real time. */
    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // At most 500 rounds of 16 ms app time plus 10 ms real sleep, about 5 s of real waiting;
        // if done never holds it returns quietly and the following assert reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            TestApp.advance(16);
            Thread.sleep(10);
        }
    }

    private static boolean loaded(View cell)
    {
        // INVISIBLE, not GONE, is what marks a finished load in a cell.
        return cell.findViewById(R.id.loadingIndicator).getVisibility() == View.INVISIBLE;
    }

    private static Bitmap image(View cell)
    {
        // Throws ClassCastException if the image view holds anything but a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.cameraImage)).getDrawable()).getBitmap();
    }

    @Test
    public void browsesStatesRoadsAndCamerasWithTheirImagesAndGoesBackUp() throws InterruptedException
    {
        CamerasActivity tab = openRoad("Badajoz", "A-5");
        assertEquals(activity.viewPager.getAdapter().getItemPosition(tab), activity.viewPager.getCurrentItem());
        ListView list = list(tab);
        assertEquals(3, list.getCount());
        View cell = list.getChildAt(0);
        assertEquals("A-5 - A-5 km 341, Mérida", ((TextView) cell.findViewById(R.id.nameText)).getText().toString());
        assertEquals(160, image(cell).getWidth());
        // Identity against the shared error bitmap tells a fetched image from a failed one.
        assertNotSame(RoadCamera.getErrorBitmap(), image(cell));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.loadingIndicator).getVisibility());

        // Each back press goes up one level: cameras to roads, then roads to states.
        activity.onBackPressed();
        TestApp.advance(1000);
        assertEquals("A-5", row(tab, 0));
        activity.onBackPressed();
        TestApp.advance(1000);
        assertEquals("Badajoz", row(tab, 0));
        assertEquals("Cáceres", row(tab, 1));
    }

    @Test
    public void reloadShowsTheSpinnerUntilTheImageComesAgain() throws InterruptedException
    {
        View cell = list(openRoad("Badajoz", "A-5")).getChildAt(0);
        Bitmap before = image(cell);
        cell.findViewById(R.id.reloadButton).performClick();
        // The spinner is checked right after the click, before any advance, so it must show at
        // once.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.loadingIndicator).getVisibility());
        await(() -> loaded(cell));
        // A new fetch must give a new Bitmap object, not reuse the old one.
        assertNotSame(before, image(cell));
    }

    @Test
    public void shareSendsTheImageAndTheText() throws InterruptedException
    {
        list(openRoad("Badajoz", "A-5")).getChildAt(0).findViewById(R.id.shareButton).performClick();
        // The started activity carries the real share intent inside EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The shared text is the camera name, a newline, then the image URL.
        assertEquals("A-5 - A-5 km 341, Mérida\nhttp://127.0.0.1:8765/cameras/ES/1.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aCameraWhoseImageCannotBeFetchedShowsTheErrorImage() throws InterruptedException
    {
        View cell = list(openRoad("Cáceres", "N-630")).getChildAt(0);
        assertSame(RoadCamera.getErrorBitmap(), image(cell));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.loadingIndicator).getVisibility());
    }

    @Test
    public void theTabComesWhenTheLocationServiceSwitchesToACountryWithCameras() throws InterruptedException
    {
        // a first start: no country chosen yet
        AppUtils.country = null;
        // Clearing country and hasCameras, with location permissions granted, lets GPSTracker pick
        // the country from a fix.
        AppUtils.hasCameras = false;
        shadowOf(RadarApp.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        startMain();
        assertEquals(null, tab());

        // Starts the service with flags 0 and start id 1.
        tracker = Robolectric.buildService(GPSTracker.class, new Intent(activity, GPSTracker.class)).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.9161);
        fix.setLongitude(-6.3437);
        fix.setAccuracy(5);
        // Wall time and elapsed-realtime stamp are both set to now, so the fix carries current
        // timestamps.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        // the database of the country is offered for download
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_neutral_button) != null);
        // The neutral button is clicked, and the next await waits for the tab to be added.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_neutral_button).performClick();
        await(() -> tab() != null);

        assertEquals("ES", AppSettings.getMapCountry());
        assertNotNull(tab());
        assertEquals(Arrays.asList("Badajoz", "Cáceres"), CameraDatabase.getStates());
    }

    @Test
    public void statesSortAsTheLanguageDoesAndAMissingFileGivesEmptyLists()
    {
        TestApp.country("PT");
        // Sorting follows the language: "Évora" comes before "Portalegre" even though É (U+00C9)
        // is above P in code-point order.
        assertEquals(Arrays.asList("Évora", "Portalegre"), CameraDatabase.getStates());
        assertEquals(Arrays.asList("A6"), CameraDatabase.getRoadsForState("Évora"));

        // With the camera file gone, every query must return an empty list rather than throw.
        new File(AppUtils.dataDir, "road_cameras_v2.db").delete();
        assertTrue(CameraDatabase.getStates().isEmpty());
        assertTrue(CameraDatabase.getRoadsForState("Évora").isEmpty());
        assertTrue(CameraDatabase.getAllCameras().isEmpty());
    }

    @Test
    public void releasingACameraKeepsTheSharedErrorImage() throws InterruptedException
    {
        RoadCamera camera = new RoadCamera();
        // An address the server cannot serve, so loading ends with the error bitmap.
        camera.url = "http://127.0.0.1:8765/cameras-offline/ES/6.png";
        camera.load(null);
        await(() -> !camera.isLoading());
        assertSame(RoadCamera.getErrorBitmap(), camera.bitmap);
        camera.release();
        // The error bitmap is shared by all cameras, so releasing one camera must not recycle it.
        assertFalse(RoadCamera.getErrorBitmap().isRecycled());
    }
}
