/*
 * Exercises the user-alert features under Robolectric: the alerts tab, reporting an alert, picking
 * its point on the map, dictation, proposing a new radar and reporting a problem with one. setUp
 * sets the map country to ES, grants location permissions and creates the GPSTracker service.
 * Every screen opened through open() is recorded in screens, and tearDown destroys them in reverse
 * order, then destroys the tracker and stops the server. Helpers find views by walking the
 * hierarchy, read and tap dialog texts, send alerts straight through AlertSender, and read back
 * the radar reports the server kept.
 */
package com.bridemex.radarbot.useralerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.TestApp;
import com.bridemex.radarbot.UserAlertsFragment;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarEntry;
import com.bridemex.radarbot.ui.AlertTypeButton;
import com.bridemex.radarbot.ui.MicEditText;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** User alerts: the alerts tab, reporting an alert, proposing a radar, reporting a radar problem. */
@RunWith(RobolectricTestRunner.class)
public class UserAlertsTest
{
    /**
     * The fixed point every test reports from; other points are offsets of a few thousandths of a
     * degree from it.
     */
    private static final double LAT = 38.9161, LON = -6.3437;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only created, not started; a test that destroys it early sets it to null so that tearDown
     * skips it.
     */
    private ServiceController<GPSTracker> tracker;
    /**
     * Every controller built by open(), in opening order, so tearDown can destroy them.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        AppSettings.getSettingsPreferences(app).edit().putString("m_sMapCountry", "ES").commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // create() runs only onCreate, which is all the tests need from the service.
        tracker = Robolectric.buildService(GPSTracker.class).create();
    }

    @After
    public void tearDown()
    {
        // destroyed screens let the dialog queue move on to the next test's dialogs
        for (int i = screens.size() - 1; i >= 0; i--)
            screens.get(i).pause().stop().destroy();
        if (tracker != null)
            tracker.destroy();
        // Stopped after every test; reports() starts it again when it needs the kept reports.
        server.StubServer.stop();
    }

    // == Jobs == //

    @Test
    public void reportedAlertIsSentAndListedAsTheUsersOwn()
    {
        // The 90 passed here, compared with the 0 in notInCarAsksBeforeSending, is what decides
        // whether the not-in-car warning appears.
        Activity screen = openReport(TestApp.fix(LAT, LON, 90));
        chooseType(screen, 1);
        assertEquals("Police control", text(screen, R.id.alert_name));
        ((EditText) screen.findViewById(R.id.editText)).setText("  at the roundabout ");
        screen.findViewById(R.id.sendButton).performClick();
        TestApp.advance(3000);

        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.alert_send_ok), ShadowToast.getTextOfLatestToast());
        // Index 0 is the alert just sent, since the test started with none.
        Alert sent = RadarDatabase.getInstance().getSecondaryPois().get(0);
        assertEquals(1, sent.alertType);
        assertEquals("at the roundabout", sent.message);
        assertTrue(RadarDatabase.getInstance().isMyAlert(sent));
    }

    @Test
    public void alertsTabListsAllAndOwnAlertsRefreshesAndOpensARowOnTheMap()
    {
        TestApp.fix(LAT, LON, 90);
        MainActivity main = open(MainActivity.class, null);
        TestApp.advance(500);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        TestApp.advance(1000);
        View view = find(main.getSupportFragmentManager(), UserAlertsFragment.class).getView();
        ListView list = view.findViewById(R.id.list);
        // With no alerts, the adapter returns a single row carrying the no_alerts_message text.
        assertEquals(app.getString(R.string.no_alerts_message), text(list.getAdapter().getView(0, null, list), R.id.text));

        // The alert lies 0.01 degrees north, about 1.11 km, which is why the distance label must
        // start with "1".
        send(LAT + 0.01, LON, 2, "two lanes");
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        TestApp.advance(3000);

        assertFalse(swipe.isRefreshing());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("two lanes", text(row, R.id.alertTextLabel));
        assertEquals(View.VISIBLE, row.findViewById(R.id.userIcon).getVisibility());
        // Sent moments earlier, so its age reads "0 min".
        assertEquals("0 min", text(row, R.id.alertTimeLabel));
        assertTrue(text(row, R.id.alertDistanceLabel).startsWith("1"));
        // The own-alerts tab must list the alert itself rather than an empty-message row.
        view.findViewById(R.id.tabButtonMyAlerts).performClick();
        assertTrue(list.getAdapter().getItem(0) instanceof Alert);

        // Tapping a row switches to tab 0 and shows the alert on the map.
        list.performItemClick(row, 0, 0);
        TestApp.advance(1000);
        assertEquals(0, ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void countdownOfAMobileRadarSendsItWhenTheTimeRunsOut()
    {
        Activity screen = openReport(TestApp.fix(LAT, LON, 90));
        // Type 0 brings up a countdown dialog rather than sending at once.
        chooseType(screen, 0);
        screen.findViewById(R.id.sendButton).performClick();
        TestApp.advance(500);
        assertTrue(dialogTexts().contains(app.getString(R.string.dialog_send_radar_fix_ok_autoclose_bt)));
        assertFalse(screen.isFinishing());

        // After 8000 ms more with no tap, the countdown sends the alert and closes the screen.
        TestApp.advance(8000);
        assertTrue(screen.isFinishing());
        assertEquals(0, RadarDatabase.getInstance().getSecondaryPois().get(0).alertType);
    }

    @Test
    public void countdownButtonOpensTheNewRadarFormWithTheText()
    {
        Activity screen = openReport(TestApp.fix(LAT, LON, 90));
        chooseType(screen, 0);
        ((EditText) screen.findViewById(R.id.editText)).setText("fixed on the bridge");
        screen.findViewById(R.id.sendButton).performClick();
        TestApp.advance(500);
        // The countdown's button label is looked up in the dialog; tapping it and waiting 6000 ms
        // opens the new-radar form instead of sending.
        tapInDialog(app.getString(R.string.dialog_send_radar_fix_ok_autoclose_bt));
        TestApp.advance(6000);

        Intent form = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity edit = open(EditRadarActivity.class, form);
        // The typed text is carried into the form, and the report screen stays open behind it.
        assertEquals("fixed on the bridge", ((MicEditText) edit.findViewById(R.id.mic_edit_text)).getText());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void movingThePointOnTheMapSendsTheAlertThere()
    {
        Activity screen = openReport(TestApp.fix(LAT, LON, 90));
        chooseType(screen, 3);
        screen.findViewById(R.id.button_map).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity picker = open(PlaceUserMarkActivity.class, pick);
        TestApp.advance(500);
        // The map is read from the picker's googleMap field; moving the camera 0.002 degrees north
        // moves the picked point.
        GoogleMap map = ReflectionHelpers.getField(picker, "googleMap");
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT + 0.002, LON)));
        // a rotation keeps the moved point
        Bundle state = new Bundle();
        // Saving state, destroying the picker and rebuilding it from that state stands for a
        // rotation; the list entry is replaced so that tearDown destroys the new picker.
        screens.remove(screens.size() - 1).pause().saveInstanceState(state).stop().destroy();
        screens.add(Robolectric.buildActivity(PlaceUserMarkActivity.class, pick).setup(state));
        picker = (Activity) screens.get(screens.size() - 1).get();
        TestApp.advance(500);
        picker.findViewById(R.id.button_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result is delivered by hand; the 2000 ms wait lets the address lookup for
        // the new point finish.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestApp.advance(2000);
        assertNotEquals(app.getString(R.string.no_address_found), text(screen, R.id.text_address));

        screen.findViewById(R.id.sendButton).performClick();
        TestApp.advance(3000);
        // The sent latitude must match the moved point to within 1e-5 degrees.
        assertEquals(LAT + 0.002, RadarDatabase.getInstance().getSecondaryPois().get(0).latitude, 1e-5);
    }

    @Test
    public void dictationFillsTheText()
    {
        allowDictation();
        Activity screen = openReport(TestApp.fix(LAT, LON, 90));
        screen.findViewById(R.id.micButton).performClick();
        TestApp.advance(100);

        Bundle words = new Bundle();
        // The recognizer returns its words as a string list; partial results alone must fill the
        // text.
        words.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("broken down truck")));
        ShadowSpeechRecognizer shadow = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        shadow.triggerOnReadyForSpeech(new Bundle());
        shadow.triggerOnPartialResults(words);
        assertEquals("broken down truck", text(screen, R.id.editText));
    }

    @Test
    public void proposedRadarIsSentWithTheAddressAndComment() throws Exception
    {
        Activity form = open(EditRadarActivity.class, EditRadarActivity.createIntent(app, 2, 0, LAT, LON));
        TestApp.advance(2000);
        String address = text(form, R.id.text_address);
        assertNotEquals(app.getString(R.string.no_address_found), address);
        ((MicEditText) form.findViewById(R.id.mic_edit_text)).setText("new camera");
        form.findViewById(R.id.sendButton).performClick();
        TestApp.advance(2000);

        assertEquals(app.getString(R.string.send_request_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // A new-radar proposal is reported with update_type "0" and id_radar "0", plus the shown
        // address and the comment.
        JSONObject report = lastReport();
        assertEquals("0", report.getString("update_type"));
        assertEquals("0", report.getString("id_radar"));
        assertEquals(address, report.getString("address"));
        assertEquals("new camera", report.getString("comment"));
    }

    @Test
    public void radarProblemIsSentWithItsKindAndTheRadarsId() throws Exception
    {
        TestApp.country("ES");
        Alert radar = null;
        // Picks the first point whose radar type is not 1 and whose entry has a speed limit; the
        // radar == null check keeps the first match.
        for (Alert poi : RadarDatabase.getInstance().pois)
        {
            RadarEntry entry = RadarDatabase.getInstance().getRadarByType(poi.radarType);
            if (radar == null && poi.radarType != 1 && entry != null && entry.hasLimit)
                radar = poi;
        }
        // The message reports the size of the point list, to explain why no radar matched.
        assertNotNull("pois " + RadarDatabase.getInstance().pois.size(), radar);
        Activity form = open(EditRadarActivity.class, EditRadarActivity.createIntentFromRadar(app, radar));
        assertEquals(View.GONE, form.findViewById(R.id.layout_speed).getVisibility());
        ((Spinner) form.findViewById(R.id.spinner_problem)).setSelection(1);
        TestApp.advance(500);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_speed).getVisibility());
        assertEquals(radar.speed + " km/h", text(((Spinner) form.findViewById(R.id.spinner_speed)).getSelectedView(), R.id.text));
        ((MicEditText) form.findViewById(R.id.mic_edit_text)).setText("limit is lower");
        form.findViewById(R.id.sendButton).performClick();
        TestApp.advance(2000);

        JSONObject report = lastReport();
        // A problem report uses update_type "2" and carries the radar's alertId.
        assertEquals("2", report.getString("update_type"));
        assertEquals(String.valueOf(radar.alertId), report.getString("id_radar"));
        assertTrue(form.isFinishing());
    }

    // == Rules and error paths == //

    @Test
    public void commentFieldTakenOffTheScreenWhileListeningListensAgainWithTheNextTap()
    {
        allowDictation();
        Activity form = open(EditRadarActivity.class, EditRadarActivity.createIntent(app, 2, 0, LAT, LON));
        TestApp.advance(500);
        MicEditText field = form.findViewById(R.id.mic_edit_text);
        // The mic is tapped so that listening starts before the field leaves the screen.
        field.findViewById(R.id.micButton).performClick();
        ViewGroup parent = (ViewGroup) field.getParent();
        // Removing and re-adding the field while it listens must leave the mic enabled, so the
        // next tap starts a new recognition.
        parent.removeView(field);
        parent.addView(field);
        assertTrue(field.findViewById(R.id.micButton).isEnabled());
        field.findViewById(R.id.micButton).performClick();
        assertNotNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void emptyRowsDifferPerTabAndAFailedLoadShowsTheErrorRow()
    {
        TestApp.fix(LAT, LON, 90);
        AppCompatActivity host = open(AppCompatActivity.class, null);
        // Hosted alone in a plain activity at android.R.id.content; commitNow makes its view exist
        // at once.
        UserAlertsFragment tab = new UserAlertsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        View view = tab.getView();
        ListView list = view.findViewById(R.id.list);
        view.findViewById(R.id.tabButtonMyAlerts).performClick();
        // The own-alerts tab has its own empty message, different from the all-alerts one.
        assertEquals(app.getString(R.string.no_published_alerts_mesage), text(list.getAdapter().getView(0, null, list), R.id.text));

        // With the server stopped, the reload fails and the list shows the error row.
        server.StubServer.stop();
        GPSTracker.instance.loadUserAlerts();
        TestApp.advance(3000);
        assertEquals(app.getString(R.string.error_getting_alerts), text(list.getAdapter().getView(0, null, list), R.id.text));

        // without the location service a swipe's refresh ends at once
        tracker.destroy();
        // Nulled so that tearDown does not destroy it a second time.
        tracker = null;
        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void anAlertTooNearOneOfTheSameTypeIsRefusedWithTheServersReason()
    {
        TestApp.fix(LAT, LON, 90);
        send(LAT, LON, 2, "");
        // The second alert of the same type lies 0.0005 degrees north, about 56 m, and the server
        // refuses it with alert_error_near; the reload then finds only one.
        send(LAT + 0.0005, LON, 2, "");
        assertEquals(app.getString(R.string.alert_error_near), ShadowToast.getTextOfLatestToast());
        GPSTracker.instance.loadUserAlerts();
        TestApp.advance(2000);
        assertEquals(1, RadarDatabase.getInstance().getSecondaryPois().size());
    }

    @Test
    public void otherAlertWithoutTextIsNotSent()
    {
        Activity screen = openReport(TestApp.fix(LAT, LON, 90));
        // Type 7 without text brings up the missing-comment message and sends nothing.
        chooseType(screen, 7);
        screen.findViewById(R.id.sendButton).performClick();
        TestApp.advance(2000);

        assertTrue(dialogTexts().contains(app.getString(R.string.error_no_commentario_nuevo_radar)));
        assertFalse(screen.isFinishing());
        GPSTracker.instance.loadUserAlerts();
        TestApp.advance(2000);
        assertTrue(RadarDatabase.getInstance().getSecondaryPois().isEmpty());
    }

    @Test
    public void notInCarAsksBeforeSending()
    {
        // With 0 in place of 90, the warning asks first; the confirm label in the dialog then
        // sends.
        Activity screen = openReport(TestApp.fix(LAT, LON, 0));
        chooseType(screen, 6);
        screen.findViewById(R.id.sendButton).performClick();
        TestApp.advance(500);
        assertTrue(dialogTexts().contains(app.getString(R.string.not_in_car_warning)));
        assertFalse(screen.isFinishing());

        tapInDialog(app.getString(R.string.send_alert_cofirm));
        TestApp.advance(3000);
        assertTrue(screen.isFinishing());
        assertEquals(6, RadarDatabase.getInstance().getSecondaryPois().get(0).alertType);
    }

    @Test
    public void radarFormWithoutCommentShowsTheMessageAndSendsNothing() throws Exception
    {
        // A form sent without a comment shows the message, reports nothing and stays open.
        Activity form = open(EditRadarActivity.class, EditRadarActivity.createIntent(app, 2, 0, LAT, LON));
        TestApp.advance(1000);
        form.findViewById(R.id.sendButton).performClick();
        TestApp.advance(1000);

        assertTrue(dialogTexts().contains(app.getString(R.string.error_no_commentario_nuevo_radar)));
        assertEquals(0, reports().length());
        assertFalse(form.isFinishing());
    }

    // == Helpers == //


    private <T extends Activity> T open(Class<T> type, Intent intent)
    {
        // Recorded so that tearDown destroys every screen a test opened.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** A speech recognition service on the phone, and the microphone allowed. */
    private void allowDictation()
    {
        // Registers a service answering the recognition interface, so that a speech recognizer can
        // be found, and grants the microphone.
        ComponentName recognizer = new ComponentName("org.example.speech", "org.example.speech.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(app.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private Activity openReport(Location at)
    {
        // Waits 1000 ms so the report screen has finished loading before the test acts on it.
        Activity screen = open(NotifyAlertActivity.class, NotifyAlertActivity.createIntent(app, at));
        TestApp.advance(1000);
        return screen;
    }

    private void send(double lat, double lon, int type, String text)
    {
        Location at = new Location("");
        at.setLatitude(lat);
        at.setLongitude(lon);
        Bundle alert = new Bundle();
        alert.putParcelable("location", at);
        alert.putInt("alert_type", type);
        alert.putString("text", text);
        // Sends directly, without a screen; the 2000 ms wait lets the server answer and any toast
        // show.
        AlertSender.sendAlertFromBundle(app, alert);
        TestApp.advance(2000);
    }

    private static void chooseType(Activity screen, int type)
    {
        // Clicks the first visible button of the given type and throws AssertionError if there is
        // none.
        for (AlertTypeButton button : views(screen.getWindow().getDecorView(), AlertTypeButton.class))
            if (button.getVisibility() == View.VISIBLE && button.getAlertType() == type)
            {
                button.performClick();
                return;
            }
        throw new AssertionError("no button for type " + type);
    }

    private static String text(Activity activity, int id)
    {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> dialogTexts()
    {
        List<String> texts = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Collects the text of every TextView in the latest dialog, buttons included.
        for (TextView view : views(dialog.getWindow().getDecorView(), TextView.class))
            texts.add(view.getText().toString());
        return texts;
    }

    private static void tapInDialog(String label)
    {
        for (TextView view : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class))
            if (view.getText().toString().equalsIgnoreCase(label))
            {
                view.performClick();
                return;
            }
        throw new AssertionError("no " + label + " in the dialog");
    }

    /**
     * Depth-first, with each view listed before its children, so results follow the on-screen
     * order of the hierarchy.
     */
    private static <T extends View> List<T> views(View root, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    /**
     * Searches the manager's fragments and, for added ones, their child managers depth-first;
     * returns null when none matches.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type)
    {
        for (Fragment fragment : manager.getFragments())
        {
            if (type.isInstance(fragment))
                return type.cast(fragment);
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /** What the radar reports reached: the server's record of them. */
    private static JSONArray reports() throws Exception
    {
        // start() returns the server's port, which is used to build the address of the kept
        // reports.
        URL kept = new URL("http://127.0.0.1:" + server.StubServer.start() + "/kept/reports");
        try (java.io.InputStream in = kept.openStream())
        {
            return new JSONArray(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private static JSONObject lastReport() throws Exception
    {
        JSONArray all = reports();
        // The newest report is the last element; an empty list makes getJSONObject(-1) throw.
        return all.getJSONObject(all.length() - 1);
    }
}
