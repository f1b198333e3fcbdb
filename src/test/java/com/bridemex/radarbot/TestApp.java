package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.bridemex.radarbot.alert.RadarDatabase;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** What the tests share: the host set up as ./start sets it up, and the clock moved as on the phone. */
public final class TestApp
{
    private TestApp()
    {
    }

    /** The stand-in server, frames every 16 ms, and media that plays. */
    public static void setUp() throws java.io.IOException
    {
        try
        {
            server.StubServer.start();
        }
        catch (java.net.BindException e)
        {
            // test classes of another sandbox (other @Config or @GraphicsMode) in this JVM started it: it answers
        }
        // the settings read from this test's preferences, not the ones a test before left in the static instance
        org.robolectric.util.ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        // one dialog on screen at a time: the queue must not hold the dialogs of the tests before
        org.robolectric.util.ReflectionHelpers.setStaticField(com.bridemex.radarbot.ui.dialog.CustomDialog.class, "currentDialog", null);
        ((java.util.Collection<?>) org.robolectric.util.ReflectionHelpers.getStaticField(com.bridemex.radarbot.ui.dialog.CustomDialog.class, "pendingDialogs")).clear();
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** The country and its radar database as the start screen leaves them. */
    public static void country(String code)
    {
        AppSettings.setMapCountry(code);
        RadarDatabase.setCountry(code);
        new java.io.File(AppUtils.dataDir).mkdirs();
        RadarDatabase.getInstance();
        RadarDatabase.reloadDatabase();
    }

    /** A fix through the location manager at that place, speed (km/h) and heading, as the phone gives it, then a second. */
    public static Location fix(double lat, double lon, float kmh, float heading)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setBearing(heading);
        return fix(location, lat, lon, kmh);
    }

    /** The same without a heading. */
    public static Location fix(double lat, double lon, float kmh)
    {
        return fix(new Location(LocationManager.GPS_PROVIDER), lat, lon, kmh);
    }

    private static Location fix(Location location, double lat, double lon, float kmh)
    {
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setSpeed(kmh / 3.6f);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        advance(1000);
        return location;
    }

    /** Moves the clock by the given milliseconds, running what falls due, and lets the server's answers arrive. */
    public static void advance(long millis)
    {
        for (long t = 0; t < millis; t += 16)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (t % 160 == 0) sleep();
        }
    }

    /** Sleeps 10 ms, and longer while a request queue of the app is busy: the answers come however slow the machine. */
    private static void sleep()
    {
        try
        {
            for (int i = 0; i == 0 || i < 500 && busy(); i++)
                Thread.sleep(10);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static boolean busy()
    {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if ((thread instanceof com.android.volley.NetworkDispatcher || thread instanceof com.android.volley.CacheDispatcher)
                    && thread.getState() != Thread.State.WAITING)
                return true;
        return false;
    }

    /** The settings screen among the tabs' fragments and theirs. */
    public static SettingsFragment settings(androidx.fragment.app.FragmentManager manager)
    {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments())
        {
            if (fragment instanceof SettingsFragment) return (SettingsFragment) fragment;
            SettingsFragment inner = settings(fragment.getChildFragmentManager());
            if (inner != null) return inner;
        }
        return null;
    }
}
