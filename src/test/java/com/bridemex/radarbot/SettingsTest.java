/*
 * Drives the settings tab, its speed filter screen and the map's sound popup through simulated
 * taps under Robolectric, then checks the effect on AppSettings, RadarDatabase, map markers,
 * started intents, toasts and the location service. Each test starts from setUp, which clears the
 * static singletons, sets the map country, reloads the radar database and boots MainActivity with
 * its GPSTracker service. The helpers tap preference rows, pick entries in the preference list
 * dialog, press dialog buttons found by resource name and feed GPS fixes. Work happens only when
 * TestApp.advance or ShadowSystemClock moves time on, so every action that posts work is followed
 * by an advance. Tests share static state, which is why setUp resets it and stop tears the screen
 * and service down.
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.map.MapMarkerManager;
import com.bridemex.radarbot.ui.RadarUpdateDialogFragment;
import com.bridemex.radarbot.ui.SettingsDialogFragment;
import com.bridemex.radarbot.user.LoginActivity;
import com.bridemex.radarbot.user.UserAccount;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.renroren.legal.privacy.PrivacyDialog;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The settings tab (SettingsFragment in MainActivity's last tab), its filter screens and the map's sound-options popup. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsTest
{
    /**
     * The application Robolectric creates for each test; shadowOf(app) records the services and
     * activities started through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that stop() can drive the lifecycle down; start() replaces it on every restart.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Null until start() finds a GPSTracker start request, and null again after teardown; stop()
     * relies on that check.
     */
    private ServiceController<GPSTracker> tracker;
    private MainActivity activity;
    /**
     * Whatever HomeNavigationFragment shows when start() opens its tab, cast to SettingsFragment.
     */
    private SettingsFragment settings;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // a fresh process: no settings object, service or account left from another test
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        ReflectionHelpers.setStaticField(UserAccount.class, "instance", null);
        // A public static field, so it is cleared directly rather than through reflection.
        GPSTracker.instance = null;
        // the country and its files as the start screen leaves them
        AppSettings.getInstance();
        AppSettings.setMapCountry("ES");
        RadarDatabase.setCountry("ES");
        // mkdirs does nothing when the directory already exists, so repeated setups do not fail
        // here.
        new File(AppUtils.dataDir).mkdirs();
        RadarDatabase.reloadDatabase();
        RadarDatabase.getInstance();
        // Runs last, so the activity starts with the country and the database set above.
        start();
    }

    /** The app closes: the screen and the service go, so that nothing of theirs hears the next test. */
    @After
    public void stop()
    {
        // stop() can run twice in one test, once by hand in the restart tests and again as @After;
        // the isDestroyed check keeps the second call from driving a destroyed controller.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        // Setting the field to null after destroying it makes a second stop() skip the service.
        if (tracker != null) tracker.destroy();
        tracker = null;
    }

    /** Starts the main screen and the service it asks for, and opens the settings tab. */
    private void start()
    {
        // setup() takes the activity through create, start, resume and visible, so the tab layout
        // and pager exist before openTab runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets the posted work run, including the activity's request to start the service.
        TestApp.advance(500);
        Intent service;
        // Drains every queued service start; only the GPSTracker intent is built, and other
        // intents are consumed and dropped. startCommand(0, 1) passes flags 0 and start id 1.
        while ((service = shadowOf(app).getNextStartedService()) != null)
            if (service.getComponent().getClassName().equals(GPSTracker.class.getName()))
                tracker = Robolectric.buildService(GPSTracker.class, service).create().startCommand(0, 1);
        TestApp.advance(500);
        // If the home tab shows any fragment other than SettingsFragment, this cast throws
        // ClassCastException.
        settings = (SettingsFragment) ((HomeNavigationFragment) openTab(HomeNavigationFragment.class)).getCurrentFragment();
    }

    private Fragment openTab(Class<? extends Fragment> type)
    {
        // The first top-level fragment of the wanted type wins. The pager adapter gives its
        // position, and the tab at that position is clicked as a user would. If nothing matches,
        // the AssertionError names the type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
            {
                activity.tabLayout.getTabAt(activity.viewPager.getAdapter().getItemPosition(f)).view.performClick();
                TestApp.advance(500);
                return f;
            }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private <T extends Preference> T pref(PreferenceFragmentCompat screen, String key)
    {
        // The generic return lets callers assign straight to SwitchPreferenceCompat or
        // ListPreference; a wrong type fails with ClassCastException at the caller.
        T pref = screen.findPreference(key);
        // The key doubles as the failure message, so a misspelled key fails with its name.
        assertNotNull(key, pref);
        return pref;
    }

    /** The user taps the row of the preference. */
    private void tap(PreferenceFragmentCompat screen, String key)
    {
        pref(screen, key).performClick();
        TestApp.advance(500);
    }

    /** The user taps the list row and picks the entry at the position in its dialog. */
    private void choose(PreferenceFragmentCompat screen, String key, int position)
    {
        tap(screen, key);
        // The list dialog is looked up in the screen's parent fragment manager, under the tag the
        // preference library uses for its dialogs.
        DialogFragment dialog = (DialogFragment) screen.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        // getChildAt counts only the rows laid out in the list, so the position must be visible in
        // the 360x640 dp window the class is configured with. The id argument simply repeats the
        // position.
        list.performItemClick(list.getChildAt(position), position, position);
        TestApp.advance(500);
    }

    /** The user taps the button (dialog_positive_button, dialog_negative_button, dialog_neutral_button) of the dialog on top. */
    private void answer(String button)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The button id is resolved at run time from its resource name in the app package. An
        // unknown name yields id 0, and the click then fails with a NullPointerException.
        dialog.findViewById(app.getResources().getIdentifier(button, "id", app.getPackageName())).performClick();
        TestApp.advance(1000);
    }

    private static <T extends View> T find(View view, Class<T> type)
    {
        // Depth-first: the view itself is checked before its children, and the first match in
        // child order is returned. Returns null when no view in the tree matches.
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof test in the loop condition ends the loop at once for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A fix through the location manager, where the user is. */
    private void gps(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5 m accuracy and a timestamp taken from the shadow clock make the fix look fresh and
        // precise to listeners.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow delivers the fix to the listeners the app registered, and the advance then
        // lets the map react.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        TestApp.advance(1000);
    }

    private int radarType(String name)
    {
        return RadarDatabase.getInstance().getRadarIdByType(name);
    }

    /** The radars that the map shows as markers of their own. */
    private List<Alert> radarsOnMap()
    {
        // A one-element array, because the lambda can only write through an effectively final
        // reference; map[0] stays null until the callback runs during the advance.
        GoogleMap[] map = new GoogleMap[1];
        RadarMapFragment.instance.mapView.getMapAsync(m -> map[0] = m);
        TestApp.advance(100);
        List<Alert> radars = new ArrayList<>();
        // The map's marker list is read by reflection from its "markers" field. Markers whose item
        // data is not an Alert are skipped.
        for (Marker marker : ReflectionHelpers.<List<Marker>>getField(map[0], "markers"))
            if (MapMarkerManager.getItemData(marker) instanceof Alert) radars.add(MapMarkerManager.getItemData(marker));
        return radars;
    }

    private long countOnMap(int type)
    {
        // For example, with two FIXED radars and one SECTION radar on the map,
        // countOnMap(radarType("FIXED")) returns 2.
        return radarsOnMap().stream().filter(a -> a.radarType == type).count();
    }

    private Intent nextActivity()
    {
        // Starts from an activity context are recorded on the activity's shadow, and starts from
        // the application on the app's shadow, so both are checked. Each call consumes one intent,
        // and the result is null when neither holds one.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null ? next : shadowOf(app).getNextStartedActivity();
    }

    // == Jobs == //

    @Test
    public void radarTypeSwitchTakesTheTypeOffTheMap()
    {
        int section = radarType("SECTION");
        openTab(RadarMapFragment.class);
        gps(38.8806, -6.5635);
        // Exactly one radar of the type must show near the fix beforehand, so the later 0 can only
        // come from the switch.
        assertEquals(1, countOnMap(section));

        openTab(HomeNavigationFragment.class);
        // The switch key is built from the numeric type id, and tapping the row toggles it.
        tap(settings, "key_chk_radar_" + section);
        openTab(RadarMapFragment.class);

        assertEquals(0, countOnMap(section));
        assertFalse(AppSettings.getInstance().isTypeEnabled(section));
    }

    @Test
    public void speedFilterScreenTakesThatSpeedOffTheMap()
    {
        int fixed = radarType("FIXED");
        openTab(RadarMapFragment.class);
        gps(38.9055, -6.4408);
        assertEquals(1, countOnMap(fixed));
        openTab(HomeNavigationFragment.class);
        tap(settings, "key_screen_fijos");
        // Tapping the screen row makes the home fragment show the filter screen, which is then
        // read back as its current fragment.
        FilterSettingsFragment filters = (FilterSettingsFragment) ((HomeNavigationFragment) settings.getParentFragment()).getCurrentFragment();
        tap(filters, "key_chk_speed_fijos_120");

        openTab(RadarMapFragment.class);
        assertEquals(0, countOnMap(fixed));
        assertFalse(AppSettings.getInstance().isFilterEnabled(fixed, 120));
        // Only the 120 filter goes off, while 80 stays on: filters are kept per speed, not per
        // type.
        assertTrue(AppSettings.getInstance().isFilterEnabled(fixed, 80));
    }

    @Test
    public void alertDistanceIsTheOneTheWarningsUse()
    {
        Alert radar = RadarDatabase.getInstance().pois.get(0);
        choose(settings, "key_dist_aviso1", 2);

        assertEquals(2, AppSettings.getInstance().initialAlertDistance);
        // The setting stores the list position, and the database turns it into a distance through
        // initialAlertDistances, here the entry at index 2.
        assertEquals(AppSettings.initialAlertDistances[2], RadarDatabase.getInstance().getAlertDistance(radar));
        // The row's summary shows the entry at the same position.
        assertEquals(((ListPreference) pref(settings, "key_dist_aviso1")).getEntries()[2], pref(settings, "key_dist_aviso1").getSummary());
    }

    @Test
    public void voiceChangeAndSoundTestSpeak()
    {
        choose(settings, "key_voice", 1);
        assertEquals(1, AppSettings.getInstance().voice);

        tap(settings, "key_prueba_sonido");
        TestApp.advance(500);
        // the speech engine comes up, with the app's language
        ShadowTextToSpeech.addLanguageAvailability(AppUtils.getTtsLocale());
        // onInit is called by hand with SUCCESS through the listener the shadow kept, so that the
        // app's engine counts as ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestApp.advance(1000);
        // The message is checked as the text passed to synthesizeToFile, in the app's localized
        // wording.
        assertEquals(AppUtils.getLocutionText(R.string.loc_sound_test_message),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSynthesizeToFileText());
        assertTrue(GPSTracker.instance.isRecentlyHandled());
    }

    @Test
    public void countrySwitchDownloadsTheDatabaseAndMovesTheMap()
    {
        RadarMapFragment map = (RadarMapFragment) openTab(RadarMapFragment.class);
        openTab(HomeNavigationFragment.class);
        tap(settings, "key_map_country");
        // The dialog's first Spinner is found by walking its view tree, and its selection is set
        // by the country's index.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class).setSelection(AppUtils.getCountryIndex("PT"));
        answer("dialog_positive_button");
        // free version: the update offer, answered with "update"
        answer("dialog_neutral_button");
        // Gives the download and the database reload time to finish.
        TestApp.advance(3000);

        assertEquals("PT", AppSettings.getMapCountry());
        assertEquals("PT", RadarDatabase.getInstance().country);
        assertEquals(app.getString(R.string.bb_down_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(AppUtils.getCountryName("PT"), pref(settings, "key_map_country").getSummary());
        openTab(RadarMapFragment.class);
        GoogleMap[] googleMap = new GoogleMap[1];
        map.mapView.getMapAsync(m -> googleMap[0] = m);
        TestApp.advance(100);
        // A tolerance of 0.01 degrees. After the switch, the camera must sit on AppUtils' start
        // coordinates.
        assertEquals(AppUtils.startLatitude, googleMap[0].getCameraPosition().target.latitude, 0.01);
        assertEquals(AppUtils.startLongitude, googleMap[0].getCameraPosition().target.longitude, 0.01);
        List<Alert> shown = radarsOnMap();
        assertFalse(shown.isEmpty());
        assertTrue(shown.stream().allMatch(a -> a.alertId > 2000));
    }

    @Test
    public void resetAfterConfirmationRestoresTheDefaults()
    {
        choose(settings, "key_voice", 1);
        tap(settings, "key_settings_traffic");
        tap(settings, "key_reset");
        answer("dialog_negative_button");
        // Traffic was switched on above, and answering the reset with the negative button must
        // leave it on.
        assertTrue(AppSettings.getInstance().showTraffic);

        tap(settings, "key_reset");
        answer("dialog_positive_button");

        AppSettings defaults = AppSettings.getInstance();
        assertFalse(defaults.showTraffic);
        assertEquals(defaults.defaultVoiceMode, defaults.voice);
        // The widgets must follow the reset values as well, not just the stored settings.
        assertFalse(((SwitchPreferenceCompat) pref(settings, "key_settings_traffic")).isChecked());
        assertEquals(String.valueOf(defaults.defaultVoiceMode), ((ListPreference) pref(settings, "key_voice")).getValue());
        // The reset leaves the chosen map country alone.
        assertEquals("ES", AppSettings.getMapCountry());
    }

    @Test
    public void soundPopupFromTheMapChangesTheVolume()
    {
        RadarMapFragment map = (RadarMapFragment) openTab(RadarMapFragment.class);
        map.getView().findViewById(R.id.showSoundOptions).performClick();
        TestApp.advance(500);
        // The popup is a DialogFragment in the map's fragment manager, and its preferences live in
        // its child manager under the tag "settings".
        SettingsDialogFragment popup = (SettingsDialogFragment) map.getParentFragmentManager().findFragmentByTag("sound_options_dialog");
        PreferenceFragmentCompat sounds = (PreferenceFragmentCompat) popup.getChildFragmentManager().findFragmentByTag("settings");
        choose(sounds, "key_sound_volume", 2);

        assertEquals(2, AppSettings.getInstance().soundVolume);
        // The service's private volume field is read by reflection; position 2 must give 1.0.
        assertEquals(1f, (float) ReflectionHelpers.getField(GPSTracker.instance, "volume"), 0);
        // The settings tab's list shows the value chosen in the popup.
        assertEquals("2", ((ListPreference) pref(settings, "key_sound_volume")).getValue());
    }

    @Test
    public void aChangedSettingSurvivesARestart()
    {
        tap(settings, "key_settings_traffic");
        choose(settings, "key_auto_power_off", 3);
        // Stopping and clearing the two singletons makes start() read the settings back from
        // storage, as after a process restart; the account singleton is left as it was.
        stop();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        GPSTracker.instance = null;

        start();
        assertTrue(((SwitchPreferenceCompat) pref(settings, "key_settings_traffic")).isChecked());
        // List values are stored as the string of their position.
        assertEquals("3", ((ListPreference) pref(settings, "key_auto_power_off")).getValue());
        assertTrue(AppSettings.getInstance().showTraffic);
    }

    @Test
    public void overlaySwitchAsksForThePermission()
    {
        // a pro feature, here given as a gift
        AnalyticsEvents.giveGift(app, "gift_background_alerts");
        TestApp.advance(500);
        tap(settings, "key_show_overlay");
        // Declining the explanation dialog leaves the switch off.
        answer("dialog_negative_button");
        assertFalse(((SwitchPreferenceCompat) pref(settings, "key_show_overlay")).isChecked());

        tap(settings, "key_show_overlay");
        answer("dialog_positive_button");
        // Accepting sends the user to the system overlay permission screen, and the setting is
        // already on when that screen opens.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        assertTrue(AppSettings.getInstance().showOverlay);
    }

    @Test
    public void screenModeTurnsTheScreen()
    {
        choose(settings, "key_modo_pantalla", 2);
        // Position 2 asks for landscape and position 1 for portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        choose(settings, "key_modo_pantalla", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void shareRatePrivacyAndProRowsOpenTheirScreens()
    {
        tap(settings, "key_recomendar");
        assertEquals(Intent.ACTION_CHOOSER, nextActivity().getAction());
        tap(settings, "key_puntuanos");
        // The rating row opens the store page for this package.
        assertEquals("market://details?id=" + app.getPackageName(), nextActivity().getDataString());
        tap(settings, "key_fullversion");
        assertEquals(GoProActivity.class.getName(), nextActivity().getComponent().getClassName());
        tap(settings, "key_privacy");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.privacy_link).getVisibility());
        // built without a link, the dialog offers none to tap
        new PrivacyDialog.PrivacyDialogBuilder(activity).build().show();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.privacy_link).getVisibility());
    }

    @Test
    public void magazineAsksANewUserToSignIn()
    {
        tap(settings, "key_magazine");
        answer("dialog_positive_button");
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void updateRowDownloadsTheDatabaseAfterTheOffer()
    {
        tap(settings, "key_update_database");
        answer("dialog_neutral_button");
        TestApp.advance(3000);

        assertEquals(app.getString(R.string.bb_down_ok), ShadowToast.getTextOfLatestToast());
        // After the update the database holds 11 entries, where the ES set loaded in setUp has 10,
        // as the cancelled offer below shows.
        assertEquals(11, RadarDatabase.getInstance().pois.size());
        // The row's summary shows the new database version.
        assertEquals(RadarDatabase.getInstance().getVersionText(), pref(settings, "key_update_database").getSummary());
    }

    @Test
    public void autoPowerOffWaitsTheChosenTime()
    {
        choose(settings, "key_auto_power_off", 2);
        openTab(RadarMapFragment.class);
        // still for 20 minutes, then for 31 (the service's clock is the time since boot)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
        TestApp.advance(2000);
        assertFalse(RadarMapFragment.isDialogShowing());
        // No dialog at 20 minutes but one at 31 puts the chosen time, for position 2, between
        // these two marks.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
        TestApp.advance(2000);
        assertTrue(RadarMapFragment.isDialogShowing());
    }

    @Test
    public void chosenBluetoothDeviceStartsTheTrackerWhenItConnects()
    {
        // With background location granted, the device can be chosen; the next test shows the path
        // without it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        BluetoothDevice car = pairCarKit();

        tap(settings, "key_bluetooth_auto_start_device");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        // The first bonded device is checked in the list before the positive button confirms the
        // choice.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.advance(500);

        // The chosen device is stored by its address.
        assertEquals("00:11:22:33:44:55", AppSettings.getBluetoothDevices().get(0).address);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothAutoStartService.class.getName(), started.getComponent().getClassName());
        // The auto-start service is created and started by hand so that it can respond to the
        // broadcast below.
        Robolectric.buildService(BluetoothAutoStartService.class, started).create().startCommand(0, 1);
        // The running tracker is destroyed so that the start request checked below can only come
        // from the connection.
        tracker.destroy();
        tracker = null;
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        TestApp.advance(500);
        assertEquals(GPSTracker.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** The user has paired a car kit; the pro feature comes as a gift. */
    private BluetoothDevice pairCarKit()
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice car = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(car).setName("Car");
        // Bonding the device makes it show in the picker, and the gift unlocks the pro row.
        shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(car));
        AnalyticsEvents.giveGift(app, "gift_bt_auto_connect");
        TestApp.advance(500);
        return car;
    }

    @Test
    public void bluetoothWithoutBackgroundLocationSendsTheUserToTheAppsSettings()
    {
        pairCarKit();
        // Pausing and resuming runs the activity's resume path once more, after the gift has been
        // given.
        controller.pause().resume();
        TestApp.advance(500);
        tap(settings, "key_bluetooth_auto_start_device");
        answer("dialog_positive_button");

        Intent next = nextActivity();
        // Without background location, the positive answer opens this app's page in the system
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + app.getPackageName(), next.getDataString());
    }

    @Test
    public void supportMailCarriesTheSystemInfo()
    {
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "mail.Compose";
        // A mail activity is registered for mailto SENDTO intents, so the support row finds an app
        // to hand the mail to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        tap(settings, "key_customer_service");

        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The body carries the database country among the system details.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Database: ES."));
    }

    @Test
    public void signInAndSignOutRows() throws Exception
    {
        tap(settings, "key_login");
        assertEquals(LoginActivity.class.getName(), nextActivity().getComponent().getClassName());
        // signed in: the account that the sign-in leaves, seen when the user comes back to the tab
        java.nio.file.Files.writeString(new File(app.getFilesDir(), "current_acount").toPath(), "{\"email\":\"ana@example.com\"}");
        // Leaving the tab and coming back makes the settings tab show the rows for the signed-in
        // account.
        openTab(RadarMapFragment.class);
        openTab(HomeNavigationFragment.class);
        assertTrue(pref(settings, "key_logout").isVisible());
        assertFalse(pref(settings, "key_login").isVisible());

        tap(settings, "key_logout");
        // Signing out clears the account, brings back the sign-in row and leaves a dialog showing.
        assertNull(UserAccount.getInstance(app));
        assertTrue(pref(settings, "key_login").isVisible());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lockedRowsLeadToGoPro()
    {
        tap(settings, "key_locked");
        assertEquals(GoProActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    // == Rules and error paths == //

    @Test
    public void listsWrittenByPositionReadBackTheSamePosition()
    {
        AppSettings values = AppSettings.getInstance();
        values.nightMode = 2;
        values.autoPowerOffTime = 4;
        values.soundVolume = 0;
        values.voice = 1;
        values.screenMode = 2;
        values.representationSystem = 1;
        // The list values are set at their edges, including the last index of each array, saved
        // and reloaded after a restart, to check that position and value stay aligned.
        values.initialAlertDistance = AppSettings.initialAlertDistances.length - 1;
        values.speedAlertValue = AppSettings.speedLimits.length - 1;
        values.saveSettings();
        stop();
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
        start();
        // any change saves every widget
        tap(settings, "key_settings_traffic");
        values = AppSettings.getInstance();

        assertEquals(2, values.nightMode);
        assertEquals(4, values.autoPowerOffTime);
        assertEquals(0, values.soundVolume);
        assertEquals(1, values.voice);
        assertEquals(2, values.screenMode);
        assertEquals(1, values.representationSystem);
        assertEquals(AppSettings.initialAlertDistances.length - 1, values.initialAlertDistance);
        assertEquals(AppSettings.speedLimits.length - 1, values.speedAlertValue);
    }

    @Test
    public void pickingTheSameCountryOrCancellingTheOfferChangesNothing()
    {
        tap(settings, "key_map_country");
        answer("dialog_positive_button");
        assertEquals("ES", AppSettings.getMapCountry());
        // Confirming the country already chosen must not open the update offer.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof RadarUpdateDialogFragment));

        tap(settings, "key_update_database");
        // Cancelling the offer, rather than answering it, must leave the 10 entries of the ES
        // database.
        ShadowDialog.getLatestDialog().cancel();
        TestApp.advance(3000);
        assertEquals(10, RadarDatabase.getInstance().pois.size());
    }

    @Test
    public void firstCountryPickedWhenNoneIsStored()
    {
        // With no stored country, picking one must still switch both the settings and the
        // database.
        AppSettings.setMapCountry(null);
        tap(settings, "key_map_country");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class).setSelection(AppUtils.getCountryIndex("PT"));
        answer("dialog_positive_button");
        answer("dialog_neutral_button");
        TestApp.advance(3000);

        assertEquals("PT", AppSettings.getMapCountry());
        assertEquals("PT", RadarDatabase.getInstance().country);
    }

    @Test
    public void freeUpdatesGiftSkipsTheOffer()
    {
        AnalyticsEvents.giveGift(app, "gift_free_updates");
        TestApp.advance(500);
        // With the gift there is no offer to answer: the tap alone starts the download.
        tap(settings, "key_update_database");
        TestApp.advance(3000);

        assertEquals(app.getString(R.string.bb_down_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(11, RadarDatabase.getInstance().pois.size());
    }
}
