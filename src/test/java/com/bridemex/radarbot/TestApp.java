package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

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
}
