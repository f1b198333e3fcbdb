/*
 * Checks that DatabaseUpdater downloads the country's radar database from StubServer and installs
 * it, and that a failed download leaves the installed file in place. The handler stores each
 * message's what code in results, so every test can assert the exact sequence of codes the updater
 * posts: 0 after a good download, 2 after a failed one. Before each test, TestApp.setUp and
 * TestApp.country("ES") install the ES database at file version 1 with 10 radars, and tearDown
 * stops the server.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.bridemex.radarbot.alert.RadarDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The download of the country's radar database from the server's Storage bucket. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdaterTest
{
    private final List<Integer> results = new ArrayList<>();
    /**
     * The callback returns the boolean from List.add, which is true, so each message counts as
     * handled. Messages arrive only while the test advances the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.what));

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        TestApp.country("ES");
    }

    @After
    public void tearDown()
    {
        // In failedDownloadKeepsTheInstalledDatabase this is the second stop of the server.
        server.StubServer.stop();
    }

    @Test
    public void newerDatabaseIsDownloadedAndLoaded()
    {
        assertEquals(1, RadarDatabase.readFileVersion());
        new DatabaseUpdater(RuntimeEnvironment.getApplication(), handler).download();
        // Runs 2 s of main-looper time, which lets the download finish and post its result code to
        // the handler.
        TestApp.advance(2000);

        // Exactly one message, with code 0, shows that the download succeeded once and posted
        // nothing else.
        assertEquals(List.of(0), results);
        assertEquals(2, RadarDatabase.readFileVersion());
        // Version 2 holds 11 radars where version 1 held 10, so this count shows that the new file
        // was also loaded into memory.
        assertEquals(11, RadarDatabase.getInstance().pois.size());
        assertEquals(RadarDatabase.currentDate(), PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(RadarDatabase.DB_VERSION_PREF_KEY_NAME, null));
    }

    @Test
    public void failedDownloadKeepsTheInstalledDatabase() throws Exception
    {
        // The server is stopped before the download starts, so every request the updater makes
        // fails.
        server.StubServer.stop();
        new DatabaseUpdater(RuntimeEnvironment.getApplication(), handler).download();
        // the download retries for ten seconds
        for (int i = 0; i < 150 && results.isEmpty(); i++)
        {
            // The real sleep gives the updater's retries wall-clock time, and advance(16) delivers
            // any result posted to the main looper. At most 150 rounds of 100 ms give 15 s, which
            // is more than the ten seconds of retries, and the loop ends as soon as a code
            // arrives.
            Thread.sleep(100);
            TestApp.advance(16);
        }

        // Code 2 is the failure result, and it is the only message posted.
        assertEquals(List.of(2), results);
        assertEquals(1, RadarDatabase.readFileVersion());
        assertEquals(10, RadarDatabase.getInstance().pois.size());
        // The temporary download file is gone, so a failure leaves no partial file behind.
        assertFalse(new File(AppUtils.dataDir, "radars_ES.db.tmp").exists());
    }
}
