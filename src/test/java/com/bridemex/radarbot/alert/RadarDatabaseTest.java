/*
 * Robolectric tests of the radar database singleton, each starting from the Portuguese data that
 * setUp loads. The helper load picks a country through TestApp and then calls
 * RadarDatabase.getInstance, so switching country inside a test gives that country's database. The
 * filtering tests place the driver with the helper at and read filteredPois, which also takes in
 * the user alerts passed to setSecondaryPois. Settings are reloaded in each setUp after the
 * database is built.
 */
package com.bridemex.radarbot.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The radar database of the chosen country: read from the assets, radars near a point, warning distances, user alerts. */
@RunWith(RobolectricTestRunner.class)
public class RadarDatabaseTest
{
    /**
     * The PT database the tests read; load("ES") returns another instance and never replaces this
     * field.
     */
    private RadarDatabase db;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        db = load("PT");
        AppSettings.getInstance().loadSettings();
    }

    @After
    public void tearDown()
    {
        server.StubServer.stop();
    }

    // == Jobs == //

    @Test
    public void chosenCountryIsReadFromTheAssets()
    {
        // The chosen country is global state in AppUtils, set by TestApp.country inside load.
        assertEquals("PT", AppUtils.country);
        assertEquals(8, db.pois.size());
        Alert first = db.pois.get(0);
        assertEquals(2001, first.alertId);
        assertEquals(38.88, first.latitude, 1e-9);
        assertEquals(-7.098, first.longitude, 1e-9);
        assertEquals("FIXED", first.getRadarType().typeName);
        assertEquals(100, first.speed);
        assertEquals("A6 km 165, Elvas", first.address);
        assertEquals(271, first.heading);
        // the mobile radars' empty reliability column
        assertEquals(0, db.pois.get(2).priority);
        assertEquals("Fixed radar 100 km/h", first.getDescription());
        // Reading the assets also installs radars_PT.db in the data directory, the file the
        // corrupt-file test overwrites.
        assertTrue(new File(AppUtils.dataDir, "radars_PT.db").exists());

        // Changing the country and calling getInstance again gives the ES database, whose first
        // entry is 1001 rather than 2001.
        RadarDatabase spain = load("ES");
        assertEquals(1001, spain.pois.get(0).alertId);
    }

    @Test
    public void radarsNearAPointAndTheUserAlertsMakeTheFilteredList()
    {
        // A 6000 m radius around this point takes in three of the eight PT radars.
        db.filterByRadius(at(38.8810, -7.1630), 6000);
        List<Integer> ids = new ArrayList<>();
        for (Alert a : db.filteredPois) ids.add(a.alertId);
        assertEquals(List.of(2001, 2002, 2003), ids);

        ArrayList<Alert> alerts = new ArrayList<>();
        alerts.add(new Alert(7, 2, "0:05:00", "two lanes", 38.88, -7.15));
        // type 4 (road closed) is not one of the kinds kept
        alerts.add(new Alert(8, 4, "0:01:00", null, 38.88, -7.15));
        // Only the type 2 alert is kept, and it is appended to filteredPois as well, growing it
        // from 3 to 4.
        db.setSecondaryPois(alerts);
        assertEquals(1, db.getSecondaryPois().size());
        assertEquals(4, db.filteredPois.size());
        // The "0:05:00" string is parsed into time fields, so its minute is 5.
        assertEquals(5, db.getSecondaryPois().get(0).time.minute);
    }

    // == Rules == //

    @Test
    public void warningDistanceByTypeBySpeedOrByTheSetting()
    {
        RadarDatabase spain = load("ES");
        Alert fixed120 = spain.pois.get(0), mobile100 = spain.pois.get(1), section = spain.pois.get(2), camera = spain.pois.get(4);
        // With the stored setting each kind of radar gets its own distance, and speed counts too:
        // a fixed 120 radar warns at 800 m, a mobile 100 one at 600 m.
        assertEquals(800, spain.getAlertDistance(fixed120));
        assertEquals(600, spain.getAlertDistance(mobile100));
        assertEquals(1000, spain.getAlertDistance(section));
        assertEquals(200, spain.getAlertDistance(camera));
        // Setting 3 overrides the per-type distances: the fixed radar and the section, 800 m and
        // 1000 m before, both drop to 500 m.
        AppSettings.getInstance().initialAlertDistance = 3;
        assertEquals(500, spain.getAlertDistance(fixed120));
        assertEquals(500, spain.getAlertDistance(section));
    }

    @Test
    public void disabledTypesAndSpeedsAreLeftOutOfTheFilteredList()
    {
        AppSettings settings = AppSettings.getInstance();
        // typeEnabled is indexed by the id that getRadarIdByType returns for a type name.
        settings.typeEnabled[db.getRadarIdByType("TRAFFIC_LIGHT")] = false;
        // This filter is keyed by speed; false for 120 leaves those radars out.
        settings.disguisedRadarFilters.put(120, false);
        db.filterByRadius(at(38.8810, -7.1630), 6000);
        // Of the three radars inside 6 km, two fall to these filters and only 2001 stays.
        assertEquals(1, db.filteredPois.size());
        assertEquals(2001, db.filteredPois.get(0).alertId);
    }

    @Test
    public void corruptInstalledFileIsReplacedFromTheAssets() throws Exception
    {
        // Overwrites the installed PT file with a short file holding a single entry.
        try (FileOutputStream out = new FileOutputStream(new File(AppUtils.dataDir, "radars_PT.db")))
        {
            out.write("PT;1;x;1;si\n2001;north;-7;FIXED;100;x;4;0;271;0\n".getBytes());
        }
        // reloadDatabase rebuilds the singleton from the installed file; the test expects all
        // eight radars back, so the unreadable file must be replaced from the assets.
        RadarDatabase.reloadDatabase();
        assertEquals(8, RadarDatabase.getInstance().pois.size());
    }

    // == Helpers == //

    /** The country chosen as the settings and the start screen choose it. */
    private static RadarDatabase load(String country)
    {
        // The country must be set before getInstance, which builds the database for the country
        // chosen at that moment.
        TestApp.country(country);
        return RadarDatabase.getInstance();
    }

    private static Location at(double lat, double lon)
    {
        // Only latitude and longitude are set; the provider string is just a label for the fix.
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }
}
