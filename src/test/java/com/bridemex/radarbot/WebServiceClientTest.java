package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import ingest.IngestClient;
import lib.core.net.ApiError;

/** The web service as the app calls it, answered by the stand-in server: what one request sends, a later one shows. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceClientTest
{
    /**
     * Mérida coordinates, for which the server gives the address "A-5, Mérida".
     */
    private static final double MERIDA_LAT = 38.9161, MERIDA_LON = -6.3437;

    private final Application app = RuntimeEnvironment.getApplication();

    /** The answer of a request: the JSON and the error. */
    private static class Answer
    {
        JSONObject json;
        ApiError error;
        /**
         * Set separately because json and error can both be null in an answer. It shows that the
         * callback ran at all.
         */
        boolean done;
    }

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // Sets ES as the map country and loads its radar database, which is where the reports'
        // pais comes from.
        TestApp.country("ES");
        // a fresh process: no licence check scheduled yet
        ReflectionHelpers.setStaticField(WebServiceClient.class, "nextLicenseCheck", 0L);
        ReflectionHelpers.setStaticField(WebServiceClient.class, "licensed", null);
    }

    @After
    public void tearDown()
    {
        ReflectionHelpers.setStaticField(WebServiceClient.class, "nextLicenseCheck", 0L);
        ReflectionHelpers.setStaticField(WebServiceClient.class, "licensed", null);
        // Stopped after each test and started again by TestApp.setUp before the next one.
        server.StubServer.stop();
    }

    // == Jobs == //

    @Test
    public void alertIsListedNearItsPlaceAsTheDevicesOwnUntilRemoved() throws Exception
    {
        Answer sent = call(cb -> WebServiceClient.sendAlertNotification(at(MERIDA_LAT, MERIDA_LON), 2, "it's slow", cb));
        assertNull(sent.error);
        int id = sent.json.getInt("id");

        // Queried 0.05° north of the alert, roughly 5.5 km, and still listed.
        JSONObject alert = alerts(MERIDA_LAT + 0.05, MERIDA_LON).getJSONObject(0);
        assertEquals(id, alert.getInt("id"));
        assertEquals(2, alert.getInt("type"));
        assertEquals("it's slow", alert.getString("message"));
        assertEquals("A-5, Mérida", alert.getString("address"));
        // mine is true because this same device sent the alert.
        assertTrue(alert.getBoolean("mine"));
        assertEquals("0:00:00", alert.getString("time"));
        // Estremoz, over 100 km away
        assertEquals(0, alerts(38.8440, -7.5880).length());

        assertNull(call(cb -> WebServiceClient.removeAlert(id, cb)).error);
        assertEquals(0, alerts(MERIDA_LAT, MERIDA_LON).length());
    }

    @Test
    public void radarReportsRegistrationAndUploadsAreKeptAndTheDatabaseVersionCompared() throws Exception
    {
        // Stored by the server, then read back through /kept/reports.
        Answer report = call(cb -> WebServiceClient.sendUserRadarUpdate(0, 0, "FIXED", 80, 38.9, -6.4, null, "new camera", cb));
        assertNull(report.error);
        JSONObject kept = kept("reports").getJSONObject(0);
        assertEquals("new camera", kept.getString("comment"));
        assertEquals("ES", kept.getString("pais"));

        // registerUser takes no callback, so the clock is advanced for the request to reach the
        // server.
        WebServiceClient.registerUser();
        TestApp.advance(2000);
        assertEquals("0", kept("users").getJSONObject(0).getString("premium"));

        assertNull(call(cb -> WebServiceClient.uploadLocationData("{\"loc\":[{\"lat\":\"38.9\"},{\"lat\":\"39.0\"}]}", cb)).error);
        assertEquals(1, kept("uploads").length());

        // The server's database is version 2: version 1 asks for an update, and version 2 does
        // not.
        assertTrue(call(cb -> WebServiceClient.checkDatabaseUpdate(1, cb)).json.getBoolean("update"));
        assertFalse(call(cb -> WebServiceClient.checkDatabaseUpdate(2, cb)).json.getBoolean("update"));
    }

    /** Once the scheduled time has come, a request goes out signed through the licence check; the refusal locks the app. */
    @Test
    public void licenceGatedRequestGoesOutSignedAndTheRefusalLocksTheApp() throws Exception
    {
        // the check is due (it comes 10 to 15 minutes after the first answer)
        ReflectionHelpers.setStaticField(WebServiceClient.class, "nextLicenseCheck", 1L);
        // Kept so that the JVM's own security manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        // the refusal ends the process: the test's JVM stays
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permission)
            {
            }

            @Override
            public void checkExit(int status)
            {
                // Thrown inside the looper run of TestApp.advance, it comes back out to this test
                // thread.
                throw new SecurityException("exit");
            }
        });
        boolean exited = false;
        try
        {
            WebServiceClient.registerUser();
            // Up to 3000 ms for the signed request, its refusal and the exit.
            for (int i = 0; i < 30; i++)
                TestApp.advance(100);
        }
        catch (SecurityException e)
        {
            exited = true;
        }
        finally
        {
            System.setSecurityManager(before);
        }
        assertTrue(exited);
        JSONObject user = kept("users").getJSONObject(0);
        // The x and h fields mark the registration as signed through the licence check.
        assertTrue(user.has("x"));
        assertTrue(user.has("h"));
        assertTrue(app.getSharedPreferences(AppUtils.LICENSE_PREFS, Context.MODE_PRIVATE).getBoolean("locked", false));
    }

    /** Before the scheduled time, requests go straight out, unsigned. */
    @Test
    public void requestsBeforeTheScheduledCheckGoOutUnsigned() throws Exception
    {
        // getCountry goes first, then registerUser. With nextLicenseCheck left at 0 by setUp,
        // neither is signed.
        call(cb -> WebServiceClient.getCountry(MERIDA_LAT, MERIDA_LON, cb));
        WebServiceClient.registerUser();
        TestApp.advance(2000);
        assertFalse(kept("users").getJSONObject(0).has("x"));
        assertFalse(app.getSharedPreferences(AppUtils.LICENSE_PREFS, Context.MODE_PRIVATE).getBoolean("locked", false));
    }

    // == Rules == //

    /** The ingest client of the location upload asks the token URL it was given, then sends the data with the token. */
    @Test
    public void ingestAsksTheGivenTokenUrlThenSendsTheData()
    {
        List<String> asked = new ArrayList<>();
        // Every request gets the same token JSON, both the token call and the ingest call. The
        // network only records URLs, so no server is needed.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> {
            asked.add(request.getUrl());
            return new NetworkResponse("{\"access_token\":\"t\",\"expires_in\":3600}".getBytes(StandardCharsets.UTF_8));
        });
        // Starts the queue's dispatcher threads. Without this nothing is sent.
        queue.start();
        JSONObject[] answer = {null};
        IngestClient.getInstance().setRequestQueue(queue).setTokenUrl("http://127.0.0.1:8765/token").setClientId("id").setClientSecret("secret")
                .ingest("c", "l", "{}", json -> answer[0] = json);
        // Up to 5 s of looper time for the token answer and the ingest answer to come back.
        for (int i = 0; i < 50 && answer[0] == null; i++)
            TestApp.advance(100);
        queue.stop();
        // Dropped so that no later test's IngestClient keeps this test's queue and settings.
        ReflectionHelpers.setStaticField(IngestClient.class, "instance", null);
        assertEquals("http://127.0.0.1:8765/token", asked.get(0));
        assertNotNull(answer[0]);
    }

    // == Helpers == //

    private static Answer call(Consumer<WebServiceClient.ResponseCallback> request)
    {
        Answer answer = new Answer();
        request.accept((json, error) -> {
            answer.json = json;
            answer.error = error;
            answer.done = true;
        });
        // At most 50 rounds of 100 ms. If no answer comes by then, the assertion below fails with
        // "no answer".
        for (int i = 0; i < 50 && !answer.done; i++)
            TestApp.advance(100);
        assertTrue("no answer", answer.done);
        return answer;
    }

    private static Location at(double lat, double lon)
    {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private static JSONArray alerts(double lat, double lon) throws Exception
    {
        Answer answer = call(cb -> WebServiceClient.getAlerts(lat, lon, cb));
        assertNull(answer.error);
        return answer.json.getJSONArray("alerts");
    }

    private static JSONArray kept(String what) throws Exception
    {
        // Read directly from this thread over HTTP, not through the app's request queue. The body
        // is a JSON array of the stored items.
        return new JSONArray(new String(new URL("http://127.0.0.1:8765/kept/" + what).openStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
