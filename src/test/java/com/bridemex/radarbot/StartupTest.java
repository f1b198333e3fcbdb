/*
 * Robolectric tests that drive the Splash activity through its start-up sequence. At launch the
 * licence check shows a dialog whose button finishes the activity. The later steps (EULA, consent
 * with its ad-free offer, location permission, country choice, database download, interstitial)
 * are each reached after that dialog is dismissed, often by calling private methods through
 * reflection. FreshApp clears static singletons before RadarApp starts, and setUp resets TestApp's
 * shared state, so one test's objects do not carry into the next test in the same JVM. Time moves
 * only through TestApp.advance, which idles the main looper and waits for the app's request
 * threads, so server answers land before the assertions.
 */
package com.bridemex.radarbot;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.renroren.legal.consent.ConsentManager;
import com.renroren.legal.eula.EulaPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The launcher's flow: the licence check that refuses, then each start-up step behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp", application = StartupTest.FreshApp.class)
public class StartupTest
{
    /**
     * The Robolectric application, used for the package manager and started-activity shadows and
     * for reading shared preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The app as in a new process: the singletons of earlier tests in this JVM are dropped before it starts. */
    public static class FreshApp extends RadarApp
    {
        @Override
        public void onCreate()
        {
            // Clearing comes before super.onCreate, so whatever RadarApp sets up at start is built
            // for this application rather than found in a static left by an earlier test.
            fresh();
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception
    {
        // Starts the local server, or finds it already answering, and resets the settings
        // singleton and the dialog queue before each test.
        TestApp.setUp();
    }

    private static void fresh()
    {
        // Each listed class keeps a static field named instance. Nulling it leaves no object bound
        // to an earlier test's application.
        for (Class<?> type : new Class<?>[]{EulaPrefs.class, ConsentManager.class, ConsentInformation.class, AppSettings.class})
            ReflectionHelpers.setStaticField(type, "instance", null);
        // The other statics the start-up reads or writes are cleared too: the database, the
        // detected country, the interstitial and the purchase flag.
        RadarDatabase.INSTANCE = null;
        AppUtils.country = null;
        AppUtils.interstitial = null;
        Splash.purchasing = false;
    }

    private static Splash launch()
    {
        // setup() takes the activity through create, start and resume. The 200 ms advance then
        // runs the work those steps posted, after which the licence dialog is showing (the first
        // test asserts it).
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        TestApp.advance(200);
        return splash;
    }

    /** Behind the check: the stand-in refused and its dialog is put away; the test goes on where an allow would. */
    private static Splash behindCheck()
    {
        Splash splash = launch();
        // Dismissing, rather than tapping its button, keeps the activity alive, because the button
        // finishes it. The later steps are then started by direct or reflective calls.
        ShadowDialog.getLatestDialog().dismiss();
        TestApp.advance(100);
        return splash;
    }

    private static CustomDialog latestDialog()
    {
        // The cast fails with ClassCastException if the latest dialog is not a CustomDialog, which
        // also fails the test.
        return (CustomDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id)
    {
        // An id missing from the dialog yields null here, and the test fails with a
        // NullPointerException.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void tap(Dialog dialog, int id)
    {
        dialog.findViewById(id).performClick();
        // The 500 ms lets the click's effects run, such as the next dialog being shown or an
        // activity being started.
        TestApp.advance(500);
    }

    /** Moves the clock until done holds: the server's answers take real time. */
    static void until(java.util.function.BooleanSupplier done) throws InterruptedException
    {
        // At most 100 rounds: 10 s of looper time and at least 4 s of real sleep. When the limit
        // is reached it returns quietly, leaving the caller's assertion to report the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
        {
            TestApp.advance(100);
            Thread.sleep(40);
        }
    }

    private Intent nextStarted(Splash splash)
    {
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // An activity may be started through the activity or through the application context, so
        // both shadows are checked. Each call consumes the intent it returns.
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    private void answerPermissions(Splash splash, int result, boolean rationale)
    {
        // The rationale flag picks the branch after a denial: true leads to the explaining dialog,
        // and false is how Android signals "don't ask again".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, rationale);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The same result goes to both requested permissions. -1 is
        // PackageManager.PERMISSION_DENIED, and the request code is taken from the activity's own
        // last request so that it matches.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
        TestApp.advance(200);
    }

    // ---- the jobs

    @Test
    public void refusedLicenceShowsThePirateDialogWhoseButtonClosesTheApp()
    {
        Splash splash = launch();
        CustomDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(splash.getString(R.string.hack_version_title), text(dialog, R.id.dialog_title));
        assertEquals(splash.getString(R.string.hack_version_text), text(dialog, R.id.dialog_message));
        assertNotNull(((ImageView) dialog.findViewById(R.id.dialog_image)).getDrawable());
        View button = dialog.findViewById(R.id.dialog_positive_button);
        int[] at = new int[2];
        // The button's top in window coordinates plus its height must not pass the decor view's
        // height: at 360x640 dp the button is not cut off below the dialog.
        button.getLocationInWindow(at);
        assertTrue("the button lies inside the dialog", button.getHeight() > 0 && at[1] + button.getHeight() <= dialog.getWindow().getDecorView().getHeight());

        // A back press would close a cancelable dialog, so the dialog still showing proves it is
        // not cancelable.
        dialog.onBackPressed();
        assertTrue("not cancelable", dialog.isShowing());
        button.performClick();
        TestApp.advance(200);
        assertTrue(splash.isFinishing());
        assertEquals(Intent.ACTION_VIEW, nextStarted(splash).getAction());
        // The default true means this passes only if false was actually written.
        assertFalse(app.getSharedPreferences(AppUtils.LICENSE_PREFS, 0).getBoolean("license_allowed", true));
        assertFalse("nothing behind the check ran", EulaPrefs.getInstance(app).isAccepted());
    }

    @Test
    public void eulaIsAskedOnFirstRunAndAcceptingGoesOnToTheConsent()
    {
        Splash splash = behindCheck();
        // showFirstScreen is private, so it is called by reflection as the step that follows an
        // allowed check.
        ReflectionHelpers.callInstanceMethod(splash, "showFirstScreen");
        TestApp.advance(200);
        Dialog eula = ShadowDialog.getLatestDialog();
        assertNotNull(eula.findViewById(com.renroren.legal.R.id.it_eula_webview));

        tap(eula, com.renroren.legal.R.id.itlegal_eula_accept);
        assertTrue(EulaPrefs.getInstance(splash).isAccepted());
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent.isShowing());
        assertNotNull(consent.findViewById(com.renroren.legal.R.id.consent_page_main));
    }

    @Test
    public void adFreeOfferEndsUnpaidAndTheConsentIsAskedAgain()
    {
        Splash splash = behindCheck();
        // Marking EULA version 1 accepted makes showFirstScreen go straight to the consent dialog.
        EulaPrefs.getInstance(splash).updateVersion(1);
        EulaPrefs.getInstance(splash).accept();
        ReflectionHelpers.callInstanceMethod(splash, "showFirstScreen");
        TestApp.advance(500);
        Dialog consent = ShadowDialog.getLatestDialog();
        // Declining shows the buy option, and the store in this environment answers unpaid.
        tap(consent, com.renroren.legal.R.id.consent_button_split_no);
        tap(consent, com.renroren.legal.R.id.consent_button_split_buy);

        assertTrue("the store answered unpaid", AppUtils.isFreeVersion());
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog instance, not the first one still on screen.
        assertNotSame(consent, again);
        assertTrue(again.isShowing());
        tap(again, com.renroren.legal.R.id.consent_button_split_yes);
        TestApp.advance(1000);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentManager.getInstance(splash).getConsentStatus());
        assertNotNull("on to the location prompt", shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void deniedLocationIsExplainedAndAskedAgain()
    {
        Splash splash = behindCheck();
        ReflectionHelpers.callInstanceMethod(splash, "startPermissionFlow");
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        // Coarse and fine location are asked for together.
        assertEquals(2, first.requestedPermissions.length);

        answerPermissions(splash, -1, true);
        CustomDialog dialog = latestDialog();
        assertEquals(splash.getString(R.string.permission_denied_warning), text(dialog, R.id.dialog_message));
        tap(dialog, R.id.dialog_positive_button);
        // A different request object shows the permission was asked for again after the
        // explanation.
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void locationDeniedForGoodOpensTheAppSettingsAndCloses()
    {
        Splash splash = behindCheck();
        ReflectionHelpers.callInstanceMethod(splash, "startPermissionFlow");
        answerPermissions(splash, -1, false);
        CustomDialog dialog = latestDialog();
        assertEquals(splash.getString(R.string.permission_always_denied_warning), text(dialog, R.id.dialog_message));
        tap(dialog, R.id.dialog_positive_button);
        Intent next = nextStarted(splash);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // A package: URI opens this app's own details page in the system settings.
        assertEquals("package:" + app.getPackageName(), next.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void countryComesFromTheLastLocation() throws Exception
    {
        Splash splash = behindCheck();
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Location elvas = new Location(LocationManager.GPS_PROVIDER);
        elvas.setLatitude(38.881);
        elvas.setLongitude(-7.163);
        // A GPS fix near Elvas becomes the last known location. The server's country answer for
        // these coordinates is expected to be PT.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, elvas);

        ReflectionHelpers.callInstanceMethod(splash, "startPermissionFlow");
        // The lookup goes to the server, so the test polls rather than advancing a fixed time.
        until(() -> AppSettings.getMapCountry() != null);
        assertEquals("PT", AppSettings.getMapCountry());
    }

    @Test
    public void withoutALocationTheUserPicksTheCountry()
    {
        Splash splash = behindCheck();
        // No location permission is granted in this test, so ensureCountry falls back to the
        // picker.
        splash.ensureCountry();
        TestApp.advance(200);
        CustomDialog picker = latestDialog();
        assertEquals(splash.getString(R.string.country_selection_message), text(picker, R.id.dialog_message));
        tap(picker, R.id.dialog_positive_button);
        // Confirming without choosing stores the first entry of the country list.
        assertEquals(AppUtils.getCountries()[0].value, AppSettings.getMapCountry());
    }

    @Test
    public void missingDatabaseIsDownloadedThenTheMainScreenOpens() throws Exception
    {
        Splash splash = behindCheck();
        // A known country with no database file makes ensureCountry go on to download it, then
        // finish and open MainActivity.
        AppSettings.setMapCountry("ES");
        splash.ensureCountry();
        until(splash::isFinishing);
        assertEquals("the server's database", 2, RadarDatabase.readFileVersion());
        // The stored version is today's date, which the last test relies on to skip a second
        // download.
        assertEquals(RadarDatabase.currentDate(), RadarDatabase.getStoredVersion());
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void interstitialThatDoesNotComeLeadsToTheMainScreen()
    {
        AppSettings.setMapCountry("ES");
        // Written before launch, so Splash sees a returning user and takes the interstitial path.
        app.getSharedPreferences("FIRSTUSEAPP", 0).edit().putBoolean("isFirstUseApp", false).apply();
        Splash splash = behindCheck();
        splash.showInterstitialThenMain();
        TestApp.advance(200);
        assertNotNull("a free user's interstitial was asked for", AppUtils.interstitial);
        // No ad arrives in tests, yet the main screen still opens.
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    // ---- the rules and error paths these steps rest on

    @Test
    public void offlineWithoutADatabaseOffersARetryThatDownloadsOnceOnline() throws Exception
    {
        Splash splash = behindCheck();
        AppSettings.setMapCountry("ES");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept for restoring later. A null active network then makes the
        // device look offline.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash.updateDatabase(0);
        CustomDialog dialog = latestDialog();
        assertEquals(splash.getString(R.string.err_internet), text(dialog, R.id.dialog_message));
        // Nothing was started while offline: the flow waits on the retry dialog.
        assertNull(nextStarted(splash));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The retry tap comes after the network is restored, so this time the download goes
        // through.
        tap(dialog, R.id.dialog_positive_button);
        until(splash::isFinishing);
        assertEquals(2, RadarDatabase.readFileVersion());
    }

    @Test
    public void databaseOfTodayIsNotDownloadedAgainAndFirstUseShowsNoAd()
    {
        AppSettings.setMapCountry("ES");
        Splash splash = behindCheck();
        RadarDatabase.setCountry("ES");
        new File(AppUtils.dataDir).mkdirs();
        // Copying the shipped assets (database version 1) and recording today's date as the stored
        // version make updateDatabase see an up-to-date database.
        RadarDatabase.copyAllAssets(true);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(RadarDatabase.DB_VERSION_PREF_KEY_NAME, RadarDatabase.currentDate()).apply();

        splash.updateDatabase(0);
        TestApp.advance(2000);
        assertEquals("the shipped database stays (the server's is version 2)", 1, RadarDatabase.readFileVersion());
        assertNull("remote show_interstitial_first_use is off", AppUtils.interstitial);
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }
}
