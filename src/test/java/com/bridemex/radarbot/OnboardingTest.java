/*
 * Robolectric tests that drive the main screen, the splash, the tutorial and the push-message
 * service, then check which dialogs show, which intents start and which notifications are posted.
 * Every test begins with open, which builds MainActivity and stores its controller in main; link,
 * started and the dialog helpers all work on that screen, so open must run first. started empties
 * the queues of started intents, so each call sees only intents started since the last one. remote
 * writes a value into the remote-config objects, which outlive a single test, so tearDown restores
 * the value the tutorial test changes. setUp and tearDown reset shared singletons between tests.
 */
package com.bridemex.radarbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.MyFirebaseMessagingService;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.magazine.MagazineBrowserActivity;
import com.bridemex.radarbot.user.LoginActivity;
import com.bridemex.radarbot.user.UserAccount;
import com.google.android.gms.ads.AdView;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.Button;
import com.google.firebase.inappmessaging.model.ModalMessage;
import com.google.firebase.inappmessaging.model.Text;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.renroren.ui.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What hangs off the start and the main screen: tutorial, rating, links, push and in-app messages, update, battery and GPS dialogs, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", application = StartupTest.FreshApp.class)
public class OnboardingTest
{
    /**
     * The application whose preferences, permissions, system services and started-activity queue
     * the tests set and read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; tearDown destroys only the controller held here, so a test that reopens the
     * screen destroys the old one itself first.
     */
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    /**
     * Built only by the tests that need location; tearDown destroys it when it is set.
     */
    private org.robolectric.android.controller.ServiceController<GPSTracker> tracker;

    @Before
    public void setUp() throws Exception
    {
        TestApp.setUp();
        // the receivers of the screens of earlier tests must not answer this one's broadcasts
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        // The same map country for every test, whatever an earlier test left in the settings.
        AppSettings.setMapCountry("ES");
        RadarDatabase.getInstance();
    }

    @After
    public void tearDown()
    {
        // Runs after every test, because tutorialThatCannotBeSkippedIgnoresBack writes "false"
        // into remote-config maps that survive into the next test.
        remote("can_skip_tutorial", "true");
        // The calls follow the lifecycle order, from the resumed state back to destroyed.
        if (main != null) main.pause().stop().destroy();
        if (tracker != null) tracker.destroy();
    }

    /** The main screen as the splash leaves it; the tutorial was seen unless the test says otherwise. */
    private MainActivity open(boolean tutorialSeen)
    {
        // Version 3 marks the tutorial as seen. With false nothing is written, and the first-run
        // test expects TutorialActivity to start.
        if (tutorialSeen) app.getSharedPreferences("TUTORIAL", 0).edit().putInt("viewedTutorialVersion", 3).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // Lets the work that the screen posts in its first half second run, such as queued
        // dialogs, before any test inspects it.
        TestApp.advance(500);
        return activity;
    }

    private void link(String uri)
    {
        // Hands the link to the screen that is already open, as a new intent wrapped in pause and
        // resume. main must already be set by open, or this line throws NullPointerException.
        main.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).resume();
        TestApp.advance(500);
    }

    private List<Intent> started()
    {
        List<Intent> all = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so this loop drains the queue.
        // Intents started through the activity's own context are kept on the activity's shadow, so
        // that queue is drained as well.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) all.add(i);
        if (activity != null) for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) all.add(i);
        return all;
    }

    private boolean startedAction(String action)
    {
        // Drains the queues through started, so a second check for the same action returns false
        // unless the action was started again.
        return started().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** The showing dialog that holds the text. */
    private static Dialog dialogWith(String text)
    {
        // Returns the first dialog still showing that has a shown TextView whose whole text equals
        // the given text, ignoring case.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && find(dialog.getWindow().getDecorView(), text) != null) return dialog;
        // When nothing matches, the error lists each showing dialog's dialog_message text, or the
        // dialog itself when it has no such view, plus CustomDialog's pendingDialogs field, so a
        // failed test shows what was showing or still queued.
        List<String> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) shown.add(String.valueOf(((TextView) dialog.findViewById(R.id.dialog_message)) == null ? dialog : ((TextView) dialog.findViewById(R.id.dialog_message)).getText()));
        throw new AssertionError("no dialog shows " + text + "; shown: " + shown + " pending " + ReflectionHelpers.getStaticField(com.bridemex.radarbot.ui.dialog.CustomDialog.class, "pendingDialogs"));
    }

    private static View find(View view, String text)
    {
        // The isShown check skips text inside a hidden view or a hidden parent. The match is on
        // the whole string, not on a substring: "Offer" does not match "Offer ends".
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void tap(Dialog dialog, int id)
    {
        // The 300 ms advance lets the work a click posts run, such as the next dialog or a started
        // activity, before the test checks for it.
        dialog.findViewById(id).performClick();
        TestApp.advance(300);
    }

    static void remote(String key, String value)
    {
        // Writes straight into FirebaseRemoteConfig's private values map, then clears
        // RemoteConfig's cache so the next read returns the new value and not an older cached one.
        Map<String, String> values = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "values");
        values.put(key, value);
        ReflectionHelpers.<Map<String, Object>>getField(RemoteConfig.getInstance(), "cache").clear();
    }

    private static RemoteMessage push(String... pairs)
    {
        Bundle bundle = new Bundle();
        // Arguments alternate key, value: push("TYPE", "GIFT") gives one extra, TYPE=GIFT. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        return new RemoteMessage(bundle);
    }

    private void receive(RemoteMessage message)
    {
        // A new service for each message, with onMessageReceived called directly, as the messaging
        // library would call it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message);
        TestApp.advance(300);
    }

    // ---- the jobs

    @Test
    public void tutorialOpensOnFirstRunAndClosesCompletedOnItsLastPage()
    {
        open(false);
        // With no tutorial version stored, the main screen starts TutorialActivity on its own.
        assertTrue(started().stream().anyMatch(i -> TutorialActivity.class.getName().equals(i.getComponent().getClassName())));

        // Robolectric does not launch started intents, so the tutorial is built separately. Two
        // taps on next must reach the page that shows lastPageLayout.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.nextButton).performClick();
        tutorial.findViewById(R.id.nextButton).performClick();
        TestApp.advance(500);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.lastPageLayout).getVisibility());
        tutorial.findViewById(R.id.closeButton).performClick();
        assertTrue(tutorial.isFinishing());
        // Closing from the last page finishes the tutorial with completed=true in its result.
        assertTrue(shadowOf(tutorial).getResultIntent().getBooleanExtra("completed", false));
    }

    @Test
    public void rateusLinkShowsTheRatingWhosePositiveOpensTheStorePage()
    {
        open(true);
        link("radarbot://rateus");
        tap(dialogWith(app.getString(R.string.rating_title)), R.id.dialog_positive_button);
        assertTrue(started().stream().anyMatch(i -> String.valueOf(i.getDataString()).startsWith("market://details?id=")));
    }

    @Test
    public void ratingNeutralAsksForFeedbackAndMailsItToSupport()
    {
        open(true);
        link("radarbot://rateus");
        tap(dialogWith(app.getString(R.string.rating_title)), R.id.dialog_neutral_button);
        Dialog feedback = dialogWith(app.getString(R.string.feedback_title));
        // The text goes into the first EditText in the feedback dialog's view tree.
        editText(feedback.getWindow().getDecorView()).setText("too loud");
        tap(feedback, R.id.dialog_positive_button);
        // findFirst().get() throws NoSuchElementException when no ACTION_SENDTO intent was
        // started, which fails the test.
        Intent mail = started().stream().filter(i -> Intent.ACTION_SENDTO.equals(i.getAction())).findFirst().get();
        assertEquals(app.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("too loud", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static android.widget.EditText editText(View view)
    {
        // Depth-first search that returns the first EditText in the tree, or null when there is
        // none.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                android.widget.EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void linkReachingTheRunningAppOpensItsScreen()
    {
        open(true);
        // A second splash receives the link while the main screen is still open. It must forward
        // the link to GoProActivity and finish.
        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://radarbot.onelink.me/Wf8C/gopro"))).setup().get();
        TestApp.advance(300);
        assertTrue(splash.isFinishing());
        List<Intent> intents = new ArrayList<>();
        // Only the splash's own queue is read, because the splash is the one that starts the
        // target.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; ) intents.add(i);
        assertTrue(intents.toString(), intents.stream().anyMatch(i -> GoProActivity.class.getName().equals(i.getComponent().getClassName())));
    }

    /** Whether the link, reaching the splash of the running app, starts the activity. */
    private boolean splashStarts(String uri, Class<?> target)
    {
        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        TestApp.advance(300);
        // Drains the splash's queue. An intent started without a component would throw
        // NullPointerException at getComponent.
        for (Intent i; (i = shadowOf(splash).getNextStartedActivity()) != null; )
            if (target.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    @Test
    public void registerLinkOpensTheLoginScreenOnlyWhenSignedOut() throws Exception
    {
        open(true);
        assertTrue(splashStarts("radarbot://register", LoginActivity.class));
        // A current_acount file holding an email makes the user count as signed in, so the same
        // link must now leave the login screen unopened.
        java.nio.file.Files.writeString(new java.io.File(app.getFilesDir(), "current_acount").toPath(), "{\"email\":\"ana@example.org\"}");
        assertFalse(splashStarts("radarbot://register", LoginActivity.class));
        // Clears the account so later tests start signed out. It runs only when both assertions
        // pass.
        UserAccount.getInstance(app).clear(app);
    }

    @Test
    public void magazineLinkOpensTheMagazineItNames()
    {
        open(true);
        link("radarbot://magazine?rb_magazine_id=7");
        // The component is checked for null because started() can also return intents that have
        // only an action.
        assertTrue(started().stream().anyMatch(i -> i.getComponent() != null && MagazineBrowserActivity.class.getName().equals(i.getComponent().getClassName())
                && "7".equals(i.getStringExtra("com.bridemex.radarbot.MAGAZINE_ID"))));
    }

    @Test
    public void seecamLinkShowsTheOwnAlertItNamesOnTheMap() throws Exception
    {
        // The permissions and the tracker service come before open, so the main screen finds
        // location ready when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tracker = Robolectric.buildService(GPSTracker.class).create();
        open(true);
        TestApp.fix(38.9121, -6.3790, 50);
        // Creates an alert for this device near the location fix through the local server, and
        // keeps the id the server returns.
        int id = post("ws_notify_alert.php", "id_dispositivo", lib.core.net.DeviceInfo.getDeviceId(app), "latitud", "38.9125",
                "longitud", "-6.3800", "tipo_alerta", "3", "texto", "mine").getInt("id");
        // The alerts are loaded again so the new alert is known. The 2000 ms advance lets the load
        // finish before the link arrives.
        GPSTracker.instance.loadUserAlerts();
        TestApp.advance(2000);

        link("radarbot://seecam?id=" + id);
        // The visible popup group and the visible icon_user in its first panel show the alert
        // opened as the user's own.
        assertEquals(View.VISIBLE, RadarMapFragment.instance.getView().findViewById(R.id.popoupGroup).getVisibility());
        View panel = ((ViewGroup) RadarMapFragment.instance.getView().findViewById(R.id.container)).getChildAt(0);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.icon_user).getVisibility());
    }

    @Test
    public void openurlLinkShowsItsDialogWhoseButtonOpensTheAddress()
    {
        open(true);
        link("radarbot://openurl?url=https%3A%2F%2Fexample.org%2Fpromo&showdialog=1&title=Offer&text=Half+price&button=See");
        Dialog dialog = dialogWith("Half price");
        assertNotNull(find(dialog.getWindow().getDecorView(), "Offer"));
        tap(dialog, R.id.dialog_positive_button);
        assertTrue(started().stream().anyMatch(i -> "https://example.org/promo".equals(i.getDataString())));
    }

    @Test
    public void pushWithTitleAndBodyShowsANotificationThatOpensItsLink()
    {
        // The gcm.n.* keys follow the form Firebase Cloud Messaging uses for a notification
        // payload. The main screen is not opened, so the service must post a notification, read
        // here under id 0.
        receive(push("gcm.n.e", "1", "gcm.n.title", "News", "gcm.n.body", "A new magazine", "deeplink", "radarbot://magazine"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new magazine", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The saved intent behind the notification's content intent must view the deeplink from
        // the push.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tapped.getAction());
        assertEquals("radarbot://magazine", tapped.getDataString());
    }

    @Test
    public void giftPushEnablesItsFeatureOnceAndShowsTheGiftDialog()
    {
        open(true);
        receive(push("TYPE", "GIFT", "GIFT_ID", "gift_night_themes"));
        // The gift feature is enabled by the push alone, before the dialog is answered.
        assertTrue(AppFeatures.isFeatureEnabled(app, "gift_night_themes"));
        Dialog gift = dialogWith(app.getString(R.string.gift_alert_title));
        assertNotNull(find(gift.getWindow().getDecorView(), app.getString(R.string.gift_night_themes_message)));
        tap(gift, R.id.dialog_positive_button);
        // With the main screen open, the gift is shown as a dialog and no notification is posted.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // The number of dialogs shown so far. Because it stays the same after the second identical
        // push, no second gift dialog appeared.
        int shown = ShadowDialog.getShownDialogs().size();
        receive(push("TYPE", "GIFT", "GIFT_ID", "gift_night_themes"));
        assertEquals("given once", shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void inAppModalMessageShowsWithItsButton()
    {
        open(true);
        // A one-element array, so the anonymous callback can store the Action it receives.
        Action[] clicked = new Action[1];
        Action action = new Action(new Button(new Text("Try it"), "#FF8800"));
        // The display is taken from a private field of FirebaseInAppMessaging and called directly,
        // so no message campaign needs to be fetched.
        FirebaseInAppMessagingDisplay display = ReflectionHelpers.getField(FirebaseInAppMessaging.getInstance(), "display");
        display.displayMessage(new ModalMessage(new Text("Night themes"), new Text("New colours for the map"), null, action),
                new FirebaseInAppMessagingDisplayCallbacks()
                {
                    @Override
                    public void messageClicked(Action a)
                    {
                        clicked[0] = a;
                    }

                    @Override
                    public void messageDismissed(InAppMessagingDismissType type)
                    {
                    }
                });
        TestApp.advance(300);
        Dialog dialog = dialogWith("New colours for the map");
        assertNotNull(find(dialog.getWindow().getDecorView(), "Night themes"));
        tap(dialog, R.id.dialog_positive_button);
        // assertSame requires the very Action object built above, not an equal copy.
        assertSame(action, clicked[0]);
    }

    @Test
    public void downloadedUpdateShowsTheSnackbarThatInstallsIt()
    {
        open(true);
        // The fake replaces the activity's update manager, and the activity's install listener is
        // registered on the fake, since it was registered only on the manager the activity built
        // itself.
        FakeAppUpdateManager updates = new FakeAppUpdateManager(activity);
        ReflectionHelpers.setField(activity, "appUpdateManager", updates);
        updates.registerListener(ReflectionHelpers.getField(activity, "installStateListener"));
        updates.setUpdateAvailable(200);
        // startUpdateCheck is private, so it is called by reflection after the fake reports
        // version code 200 as available.
        ReflectionHelpers.callInstanceMethod(activity, "startUpdateCheck");
        TestApp.advance(300);
        assertTrue(updates.isConfirmationDialogVisible());

        // Accepting, starting and completing the download moves the fake to the downloaded state,
        // which must show the snackbar with the install action.
        updates.userAcceptsUpdate();
        updates.downloadStarts();
        updates.downloadCompletes();
        TestApp.advance(300);
        View action = find(activity.getWindow().getDecorView(), app.getString(R.string.install_app_update));
        assertNotNull(find(activity.getWindow().getDecorView(), app.getString(R.string.app_update_ready)));
        action.performClick();
        TestApp.advance(300);
        assertTrue(updates.isInstallSplashScreenVisible());
    }

    @Test
    public void batterySaverOnShowsTheDialogThatOpensItsSettings()
    {
        // Battery saver is switched on before open, so the main screen finds it on at start.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        open(true);
        tap(dialogWith(app.getString(R.string.dialog_battery_android)), R.id.dialog_positive_button);
        assertTrue(startedAction(Settings.ACTION_BATTERY_SAVER_SETTINGS));
    }

    @Test
    public void secondLaunchWarnsOnceAboutBatteryOptimisation()
    {
        // A stored run count of 2 makes this start count as the second launch.
        app.getSharedPreferences("FCM_PREFS", 0).edit().putInt("app_run_count", 2).apply();
        open(true);
        tap(dialogWith(app.getString(R.string.dialog_battery_android_large_background)), R.id.dialog_positive_button);
        assertTrue(startedAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));

        // The first screen is destroyed before reopening, since tearDown destroys only the
        // controller held in main.
        main.pause().stop().destroy();
        main = null;
        open(true);
        // The same count of 2 is still stored, so once the warning has been shown it must not show
        // again on the next launch.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse("once", dialog.isShowing() && find(dialog.getWindow().getDecorView(), app.getString(R.string.dialog_battery_android_large_background)) != null);
    }

    @Test
    public void gpsOffShowsTheDialogWhoseButtonOpensTheLocationSettings()
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Location permission is granted but the GPS provider is off, which must bring up the
        // gps_inactive dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tracker = Robolectric.buildService(GPSTracker.class).create();
        open(true);
        tap(dialogWith(app.getString(R.string.gps_inactive)), R.id.dialog_positive_button);
        assertTrue(startedAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void missingPlayServicesShowTheirResolutionDialog()
    {
        open(true);
        // The first showing AlertDialog is taken to be the Play services one. Its message must
        // name Google Play services.
        Dialog dialog = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof android.app.AlertDialog).findFirst().orElse(null);
        assertNotNull(dialog);
        assertTrue(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()), String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage()).contains("Google Play services"));
        // The dialog must stay up after back is pressed, so it cannot be cancelled.
        dialog.onBackPressed();
        assertTrue("not cancelable", dialog.isShowing());
    }

    @Test
    public void bannerWithoutFillStaysHiddenAndTheScreenGoesOn()
    {
        open(true);
        ViewGroup banner = activity.findViewById(R.id.bottomAdView);
        // With no ad filled, the banner container stays GONE, but the AdView stays inside it.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // Switching to tab 2 checks that the screen stays usable while the banner is empty.
        activity.tabLayout.getTabAt(2).view.performClick();
        TestApp.advance(500);
        assertEquals(2, activity.viewPager.getCurrentItem());
    }

    // ---- the rules and error paths these jobs rest on

    @Test
    public void tutorialVideoPlaysAgainWhenItsSurfaceComesBack()
    {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TestApp.advance(100);
        VideoView video = tutorial.findViewById(R.id.video);
        // The same texture is made available, destroyed and made available again, and playback
        // must work on the returned surface.
        SurfaceTexture texture = new SurfaceTexture(0);
        video.onSurfaceTextureAvailable(texture, 1, 1);
        video.onSurfaceTextureDestroyed(texture);
        video.onSurfaceTextureAvailable(texture, 1, 1);
        video.startPlayback();
        TestApp.advance(100);
        assertTrue(ReflectionHelpers.<MediaPlayer>getField(video, "player").isPlaying());
    }

    @Test
    public void tutorialThatCannotBeSkippedIgnoresBack()
    {
        // Set before the tutorial is built, so the tutorial reads "false" when it starts.
        remote("can_skip_tutorial", "false");
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.skipButton).getVisibility());
        tutorial.onBackPressed();
        assertFalse(tutorial.isFinishing());
    }

    @Test
    public void coldStartLinkMeetsTheLicenceCheckFirst()
    {
        // A cold start with no main screen open: the splash must show the hack_version_title
        // dialog and start no activity, so the link waits.
        Splash splash = Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_VIEW, Uri.parse("radarbot://gopro"))).setup().get();
        TestApp.advance(300);
        assertNotNull(dialogWith(app.getString(R.string.hack_version_title)));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }


    /** A call to the stand-in server as this phone would make it. */
    private static JSONObject post(String script, String... params) throws Exception
    {
        // Values are URL-encoded, keys are not. For example latitud=38.9125 is appended as
        // &latitud=38.9125.
        StringBuilder body = new StringBuilder("password=YOUR_WS_PASSWORD");
        for (int i = 0; i < params.length; i += 2)
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8765/ws/" + script).openConnection();
        // Turning on output makes HttpURLConnection send the request as a POST with the body
        // written below.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reads the whole reply as UTF-8 and parses it as a JSON object. For an error status,
        // getInputStream throws IOException.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
