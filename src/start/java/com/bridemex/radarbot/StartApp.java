/*
 * start() drives the whole run: it opens the first activity, walks the remaining arguments as
 * step/value pairs, and after each step runs settle() and prints any new vibration pattern;
 * report() ends the run. The list stack mirrors the back stack with the top activity last, and
 * only launch, settle and key push, pop, pause or stop its controllers. settle() advances the main
 * looper in 16 ms slices and handles one kind of pending work per round. A started service, a
 * started activity, a finished activity, a permission request and a speech engine therefore each
 * take a round of their own. The answered set and toastCount keep settle from handling the same
 * permission request, speech engine or toast twice.
 */
package com.bridemex.radarbot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplay;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingDisplayCallbacks;
import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.BannerMessage;
import com.google.firebase.inappmessaging.model.Button;
import com.google.firebase.inappmessaging.model.CardMessage;
import com.google.firebase.inappmessaging.model.ImageOnlyMessage;
import com.google.firebase.inappmessaging.model.InAppMessage;
import com.google.firebase.inappmessaging.model.ModalMessage;
import com.google.firebase.inappmessaging.model.Text;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start of the app under Robolectric, as the phone would run it (./start writes its arguments to
 * start.args in the build folder, one a line): the stand-in server, the named activity or the manifest's launcher, then
 * each step in order.
 * Activities and services that the app starts are started in turn; finished activities return their result;
 * the user allows the permissions that the app asks for, and the overlay when the app opens its settings page.
 * At the end it prints the visible texts of every window with their view ids, the toasts and the
 * notifications, and writes the screen to screen.png in the build folder. It is the start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp
{
    /**
     * The application Robolectric created for this run; every shadow lookup and system service
     * goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The build folder, where ./start leaves the arguments and this leaves the screen. */
    private final String dir = System.getProperty("start.dir", "target");
    /**
     * Controllers of the open activities, bottom first; top() is the last element, so the list
     * must not be empty when top() is called.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Toast texts in the order settle() first saw them; report() prints them at the end.
     */
    private final List<String> toasts = new ArrayList<>();
    /**
     * ShadowToast's shown count at the last check. When the count grows only the latest toast is
     * recorded, so two toasts within one settle round leave one entry.
     */
    private int toastCount;
    /**
     * The last vibration pattern printed, compared by reference: a new array from the vibrator
     * shadow prints again even when it holds the same values.
     */
    private long[] vibrated;
    /**
     * Port of the local server; mailLink() reads the kept mails from it.
     */
    private int port;
    /**
     * Permission requests and speech engines already answered. They are kept by identity, so a new
     * request object is answered even when it asks for the same permissions.
     */
    private final java.util.Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    @Test
    public void start() throws Exception
    {
        // The server runs before any activity exists, so requests made while the first screen is
        // created can reach it.
        port = server.StubServer.start();
        // frames every 16 ms of the clock, as on the phone, not as soon as they are asked for
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, a frame runs only when the looper clock passes 16 ms.
        // settle() and advance() move the clock in 16 ms and 1 s steps.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Every media source reports a length of 1000 ms and no preparation delay, so any sound
        // the app plays can prepare and end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the phone's mail app, for the mails that the app starts (mailto:)
        ComponentName mail = new ComponentName("com.android.email", "com.android.email.Compose");
        // The mail app is registered only in the package manager, not as a class on the classpath.
        // resolveActivity finds it, and launch() then prints the mail as started outside the app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        // what the user hears and feels, as it happens
        com.bridemex.radarbot.sound.SoundPlayer.addListener(new com.bridemex.radarbot.sound.SoundPlayer.PlayerListener()
        {
            @Override
            public void onStart(com.bridemex.radarbot.sound.SoundPlayer player)
            {
                // Prints the player's playable field, read by reflection, each time any player
                // starts.
                System.out.println("sound: " + ReflectionHelpers.<Object>getField(player, "playable"));
            }
        });
        List<String> args = new ArrayList<>(Files.readAllLines(Path.of(dir, "start.args")));
        // Blank lines are dropped so they never shift the step/value pairing.
        args.removeIf(String::isEmpty);
        Intent first;
        // A first argument without the -- prefix names the activity to open instead of the
        // launcher.
        if (!args.isEmpty() && !args.get(0).startsWith("--"))
        {
            String name = args.remove(0);
            // A name that contains a dot but does not start with one is taken as a full class
            // name. Otherwise the package is prefixed, so MainActivity and .MainActivity both give
            // the package name followed by .MainActivity.
            first = new Intent(Intent.ACTION_MAIN).setClassName(app, name.contains(".") && !name.startsWith(".") ? name : app.getPackageName() + "." + name.replaceFirst("^\\.", ""));
        }
        else
        {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            first = null;
            // The first launcher activity with a non-empty name wins; later matches leave first as
            // it is.
            for (ResolveInfo found : app.getPackageManager().queryIntentActivities(launcher, 0))
                if (first == null && !found.activityInfo.name.isEmpty()) first = launcher.setClassName(app, found.activityInfo.name);
        }
        // When no activity is found the run ends here, with no steps and no report.
        if (first == null)
        {
            System.out.println("No activity of the app is in the build yet: the manifest names no launcher.");
            return;
        }
        launch(first);
        for (int i = 0; i < args.size(); i++)
        {
            // A step on the last line gets an empty value; the i++ below moves past the value, so
            // the next pass lands on the next step.
            String step = args.get(i), value = i + 1 < args.size() ? args.get(i + 1) : "";
            System.out.println("> " + step + " " + value);
            i++;
            switch (step)
            {
                case "--gps": gps(value); break;
                case "--tap": tap(value); break;
                case "--touch": touch(value); break;
                case "--type": type(value); break;
                case "--key": key(value); break;
                // Restricting the package makes launch() resolve the link to one of the app's own
                // activities.
                case "--link": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).setPackage(app.getPackageName())); break;
                // The link comes from the last mail the server kept for the address and is opened
                // as if tapped in the mail.
                case "--mail": launch(new Intent(Intent.ACTION_VIEW, Uri.parse(mailLink(value))).setPackage(app.getPackageName())); break;
                // The value is in whole seconds; each second runs one looper second and then a
                // full settle().
                case "--wait": advance(Integer.parseInt(value)); break;
                case "--push": push(value); break;
                // on turns power-save mode on; any other value turns it off.
                case "--powersave": shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(value.equals("on")); break;
                case "--inapp": inApp(value); break;
                default: throw new IllegalArgumentException("unknown step " + step);
            }
            // Whatever the step set going (services, activities, results, permissions) is carried
            // through before the next step.
            settle();
            // Checked after every step, so each new pattern prints once, next to the step that
            // caused it.
            long[] pattern = shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
            if (pattern != vibrated) System.out.println("vibration: " + java.util.Arrays.toString(vibrated = pattern));
        }
        // Reached only when every step ran without throwing.
        report();
    }

    /** The intent's extras, arrays with their items, as the mail app would read them. */
    private static String extras(Intent intent)
    {
        Bundle extras = intent.getExtras();
        // An intent without extras adds nothing, so its own text stands alone.
        if (extras == null) return "";
        StringBuilder text = new StringBuilder(" {");
        for (String key : extras.keySet())
        {
            Object value = extras.get(key);
            // The builder starts as " {", two characters, so a length above 2 means an entry is
            // already written and a comma is needed. For example, extras a=1 and b=[x, y] print as
            // {a=1, b=[x, y]}.
            text.append(text.length() > 2 ? ", " : "").append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.append('}').toString();
    }

    private void launch(Intent intent) throws Exception
    {
        // Nothing opens for the overlay settings page: the permission is granted on the spot, and
        // the app sees it when it checks again.
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()))
        {
            System.out.println("the user allows the overlay: " + intent);
            ShadowSettings.setCanDrawOverlays(true);
            return;
        }
        // An implicit intent is made explicit with the activity the package manager picks; when
        // there is none, the intent is only printed.
        if (intent.getComponent() == null)
        {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
            {
                System.out.println("started outside the app: " + intent + extras(intent));
                return;
            }
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type;
        try
        {
            // A component that is not a class here, such as the mail app, counts as outside the
            // app.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("started outside the app: " + intent + extras(intent));
            return;
        }
        System.out.println("opens " + type.getSimpleName() + (intent.getData() != null ? " " + intent.getData() : "") + " (flags " + Integer.toHexString(intent.getFlags()) + ")");
        // Searching from the top down, an existing activity of the same class is reused when it is
        // already on top or when the intent carries FLAG_ACTIVITY_CLEAR_TOP. Only these two
        // conditions decide.
        for (int i = stack.size() - 1; i >= 0; i--)
        {
            if (stack.get(i).get().getClass() == type && (i == stack.size() - 1 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0))
            {
                while (stack.size() > i + 1)
                {
                    ActivityController<? extends Activity> above = stack.remove(stack.size() - 1);
                    // Only a resumed activity is paused before it is stopped and destroyed, so no
                    // activity is paused twice.
                    if (resumed(above.get())) above.pause();
                    above.stop().destroy();
                }
                // The reused activity gets the intent through onNewIntent instead of a new
                // instance being created.
                stack.get(i).newIntent(intent);
                // the activity brought back to the top resumes, as on the phone
                if (!resumed(stack.get(i).get())) stack.get(i).resume();
                return;
            }
        }
        // The covered activity pauses but is not stopped. It stays in the list and resumes when
        // the new one finishes.
        if (!stack.isEmpty() && resumed(top().get())) top().pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        // setup() carries the new activity through create, start, post-create and resume, and
        // makes it visible.
        controller.setup();
        // Anything the new activity starts in onCreate or onResume is handled before launch
        // returns.
        settle();
    }

    /** The link in the last mail that the stand-in server kept for the address (the user taps it in the mail). */
    private String mailLink(String to) throws Exception
    {
        String link = null;
        // The server lists kept mails as a JSON array of objects with to and link. The last object
        // whose address matches, ignoring case, wins.
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/kept/mails").openStream())
        {
            org.json.JSONArray mails = new org.json.JSONArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            for (int i = 0; i < mails.length(); i++)
                if (to.equalsIgnoreCase(mails.getJSONObject(i).getString("to"))) link = mails.getJSONObject(i).getString("link");
        }
        // The exception ends the run, since start() does not catch it.
        if (link == null) throw new IllegalArgumentException("no mail to " + to);
        System.out.println("the user taps the link in the mail: " + link);
        return link;
    }

    private static boolean resumed(Activity activity)
    {
        // Called by reflection; the result decides whether pause() may be called.
        return ReflectionHelpers.callInstanceMethod(activity, "isResumed");
    }

    private ActivityController<? extends Activity> top()
    {
        return stack.get(stack.size() - 1);
    }

    /** Runs what is due on the main thread, then starts what the app asked for, as the system would. */
    private void settle() throws Exception
    {
        // At most 20 rounds. Each round advances the looper 16 ms and sleeps 25 ms of real time,
        // so work on other threads, such as answers from the local server, can post back. A round
        // that handles something goes straight on to the next round.
        for (int round = 0; round < 20; round++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(25);
            // Started services come first, one per round, each created and given a start command.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null)
            {
                startService(service);
                continue;
            }
            // the activities started since, in the order they were started (Robolectric hands the last one first)
            List<Intent> started = new ArrayList<>();
            for (ActivityController<? extends Activity> c : stack)
                for (Intent next; (next = shadowOf(c.get()).getNextStartedActivity()) != null; ) started.add(0, next);
            // Robolectric hands started intents back last first, so each one is put at the front
            // of the list. The intents started from the app context are read last and so end up
            // ahead of those started from activities.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, next);
            if (!started.isEmpty())
            {
                // Each launch may settle again on its own, so nested starts run through before the
                // next intent.
                for (Intent next : started) launch(next);
                continue;
            }
            // A finishing top activity is taken off the stack. Its result reaches the activity
            // below through onActivityResult, matched by the intent it was started with, and that
            // activity then resumes.
            if (!stack.isEmpty() && top().get().isFinishing())
            {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                ShadowActivity finished = shadowOf(done.get());
                done.pause().stop().destroy();
                if (!stack.isEmpty())
                {
                    Activity previous = top().get();
                    shadowOf(previous).receiveResult(done.getIntent(), finished.getResultCode(), finished.getResultIntent());
                    top().resume();
                }
                continue;
            }
            // Only the top activity's latest request is looked at, and answered makes each request
            // object count once.
            ShadowActivity.PermissionsRequest request = stack.isEmpty() ? null : shadowOf(top().get()).getLastRequestedPermission();
            if (request != null && answered.add(request))
            {
                System.out.println("the user allows " + String.join(", ", request.requestedPermissions));
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so
                // every requested permission is reported as granted.
                int[] results = new int[request.requestedPermissions.length];
                top().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                continue;
            }
            // The newest speech engine is handled once. Its language is made available, file
            // synthesis is set to succeed, and then its init listener is told SUCCESS.
            android.speech.tts.TextToSpeech tts = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && answered.add(tts))
            {
                // the phone's speech engine comes up, speaking the language the app asks for
                org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(AppUtils.getTtsLocale());
                shadowOf(tts).simulateSynthesizeToFileResult(android.speech.tts.TextToSpeech.SUCCESS);
                shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
                continue;
            }
            Toast latest = ShadowToast.getLatestToast();
            if (ShadowToast.shownToastCount() != toastCount && latest != null)
            {
                toastCount = ShadowToast.shownToastCount();
                // The text is read from the toast's mText field, and the shadow's text is used
                // when that field is null.
                Object text = ReflectionHelpers.getField(latest, "mText");
                toasts.add(String.valueOf(text != null ? text : ShadowToast.getTextOfLatestToast()));
            }
        }
    }

    private void startService(Intent intent) throws Exception
    {
        try
        {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes no flags and start id 1, the same for every service
            // started.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        catch (ClassNotFoundException | NullPointerException e)
        {
            // A service intent without a component ends in the NullPointerException and, like an
            // unknown class, is only printed.
            System.out.println("service outside the app: " + intent);
        }
    }

    private void advance(int seconds) throws Exception
    {
        // For example, --wait 3 runs three one-second idles, each followed by a full settle().
        for (int s = 0; s < seconds; s++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    private void gps(String value) throws Exception
    {
        // on or off switches the GPS provider; any other value is read as a position.
        if (value.equals("on") || value.equals("off"))
        {
            // the phone's location setting
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, value.equals("on"));
            advance(1);
            return;
        }
        // A position is lat,lon with an optional speed in km/h and bearing in degrees, for example
        // 10.5,20.25,90,180.
        String[] parts = value.split(",");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        // Location speed is in m/s: 90 km/h divided by 3.6 gives 25.
        if (parts.length > 2) location.setSpeed(Float.parseFloat(parts[2]) / 3.6f);
        if (parts.length > 3) location.setBearing(Float.parseFloat(parts[3]));
        // A fixed accuracy of 5 m and a time of now on both clocks make the fix read as fresh and
        // precise.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        advance(1);
    }

    /** A push message (key=value,...; title and body make its notification) handed to the app's messaging service. */
    private void push(String value) throws Exception
    {
        Bundle bundle = new Bundle();
        for (String pair : value.split(","))
        {
            // Split at the first = only, so values may contain =; a key with no = gets an empty
            // value.
            String[] entry = pair.split("=", 2);
            boolean shown = entry[0].equals("title") || entry[0].equals("body");
            // title and body go under the gcm.n. keys, and gcm.n.e is set to 1, the marker of a
            // notification message. Other pairs stay plain data. For example, title=Hi,kind=2
            // gives gcm.n.title=Hi, gcm.n.e=1 and kind=2.
            bundle.putString(shown ? "gcm.n." + entry[0] : entry[0], entry.length > 1 ? entry[1] : "");
            if (shown) bundle.putString("gcm.n.e", "1");
        }
        // The app's messaging service is found through its MESSAGING_EVENT filter and called
        // directly, not through an intent.
        ResolveInfo info = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Class<? extends FirebaseMessagingService> type = Class.forName(info.serviceInfo.name).asSubclass(FirebaseMessagingService.class);
        Robolectric.buildService(type).create().get().onMessageReceived(new RemoteMessage(bundle));
        advance(1);
    }

    /** An in-app message (modal|card|banner|image,title,body,button) handed to the display that the app registered. */
    private void inApp(String value) throws Exception
    {
        // Appending three commas and keeping trailing empty parts (limit -1) gives at least four
        // parts. For example, modal,Hello gives modal, Hello and three empty strings.
        String[] part = (value + ",,,").split(",", -1);
        // A missing body or button stays null rather than becoming an empty text; the title is
        // always set, even when it is empty.
        Text title = new Text(part[1]), body = part[2].isEmpty() ? null : new Text(part[2]);
        Action action = part[3].isEmpty() ? null : new Action(new Button(new Text(part[3]), null));
        // card and modal carry the title, body and button; banner and image are built empty; any
        // other kind is shown as modal.
        InAppMessage message = part[0].equals("card") ? new CardMessage(title, body, null, action)
                : part[0].equals("banner") ? new BannerMessage() : part[0].equals("image") ? new ImageOnlyMessage()
                : new ModalMessage(title, body, null, action);
        // The display the app registered with setMessageDisplayComponent is read from the display
        // field by reflection.
        FirebaseInAppMessagingDisplay display = ReflectionHelpers.getField(FirebaseInAppMessaging.getInstance(), "display");
        display.displayMessage(message, new FirebaseInAppMessagingDisplayCallbacks()
        {
            @Override
            public void messageClicked(Action clicked)
            {
                System.out.println("in-app message clicked: " + clicked.getButton().getText().getText());
            }

            @Override
            public void messageDismissed(InAppMessagingDismissType type)
            {
                System.out.println("in-app message dismissed: " + type);
            }
        });
        advance(1);
    }

    /** Every window on the screen, the top one last (the activities', dialogs, popups, overlays). */
    private List<View> windows()
    {
        // Keeps the shown windows that have been laid out (width above 0), in the window manager's
        // order.
        ShadowWindowManagerImpl manager = Shadow.extract(app.getSystemService(WindowManager.class));
        List<View> shown = new ArrayList<>();
        for (View view : manager.getViews())
            if (view.isShown() && view.getWidth() > 0) shown.add(view);
        return shown;
    }

    private View find(String target)
    {
        int at = target.lastIndexOf('#');
        // Only a run of digits after the last # counts as an index, so an id or text that holds #
        // elsewhere is looked up whole.
        if (at > 0 && target.substring(at + 1).matches("\\d+"))
        {
            // id#N: the Nth clickable view inside the view with that id (icon-only tabs, list rows)
            List<View> clickable = new ArrayList<>();
            collectClickable(find(target.substring(0, at)), clickable);
            // Index 0 is the first clickable view in tree order. collectClickable does not look
            // inside a clickable view, so each clickable block counts once; for example, tabs#2 is
            // the third tab.
            return clickable.get(Integer.parseInt(target.substring(at + 1)));
        }
        // The target is tried as an app id, then as an android id; when it is neither, it is
        // matched as visible text.
        int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(target, "id", "android");
        for (int scrolls = 0; scrolls < 200; scrolls++)
        {
            List<View> windows = windows();
            // Windows are searched top first, so a view in a dialog wins over the same id in the
            // activity below.
            for (int w = windows.size() - 1; w >= 0; w--)
            {
                View view = id != 0 ? windows.get(w).findViewById(id) : null;
                if (view == null) view = findText(windows.get(w), target);
                if (view != null && view.isShown()) return view;
            }
            // not on the screen: the user scrolls the lists down to look for it
            boolean scrolled = false;
            // Each pass scrolls every window once by half the height of its scrolling view. When
            // nothing can scroll any more, or after 200 passes, the search gives up.
            for (View window : windows) scrolled |= scrollDown(window);
            if (!scrolled) break;
            // Lets the scrolled lists lay out their new rows before the next look.
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new IllegalArgumentException("no view shows " + target);
    }

    private static boolean scrollDown(View view)
    {
        if (!view.isShown()) return false;
        // The first view in depth order that can still scroll down is scrolled, and its children
        // are not visited; list views scroll through scrollListBy.
        if (view.canScrollVertically(1))
        {
            if (view instanceof android.widget.AbsListView) ((android.widget.AbsListView) view).scrollListBy(view.getHeight() / 2);
            else view.scrollBy(0, view.getHeight() / 2);
            return true;
        }
        boolean scrolled = false;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) scrolled |= scrollDown(((ViewGroup) view).getChildAt(i));
        return scrolled;
    }

    private static void collectClickable(View view, List<View> found)
    {
        if (!view.isShown()) return;
        // A clickable view is counted and its children are skipped; a hidden branch counts
        // nothing.
        if (view.isClickable()) found.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectClickable(((ViewGroup) view).getChildAt(i), found);
    }

    private static View findText(View view, String text)
    {
        // Matches the whole text, trimmed and ignoring case; the first match in depth-first order
        // is returned.
        if (view instanceof TextView && view.isShown() && text.equalsIgnoreCase(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void tap(String target)
    {
        View view = find(target);
        // the choice a spinner shows: the tap opens its list
        if (view.getParent() instanceof android.widget.Spinner) view = (View) view.getParent();
        // Climbs to the nearest clickable ancestor but never onto a list, so a tapped row stays
        // the row.
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof android.widget.AdapterView))
            view = (View) view.getParent();
        if (!view.isEnabled())
        {
            System.out.println(target + " is not enabled: the tap does nothing");
            return;
        }
        // A row that is still not clickable is clicked through its list, which runs the list's
        // item click listener with the row's position and id.
        if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView)
        {
            // a row of a list: the list takes the tap as a click on that item
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
            return;
        }
        view.performClick();
    }

    /** A finger's tap at x,y of the screen (screen.png's pixels) on the top activity, e.g. on a map marker; x,y,x2,y2 drags to x2,y2. */
    private void touch(String value)
    {
        // Coordinates are pixels of the top activity's decor view, which match screen.png when
        // that window fills the screen.
        String[] xy = value.split(",");
        float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
        // A drag needs all four numbers; with two or three numbers the finger lifts where it went
        // down.
        float x2 = xy.length > 3 ? Float.parseFloat(xy[2]) : x, y2 = xy.length > 3 ? Float.parseFloat(xy[3]) : y;
        View root = top().get().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 10 ms apart, then the finger lifts at 150 ms. For example, a drag from 100,200
        // to 300,200 moves 20 px per step.
        for (int step = 1; step <= 10 && (x2 != x || y2 != y); step++)
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10 * step, android.view.MotionEvent.ACTION_MOVE, x + (x2 - x) * step / 10, y + (y2 - y) * step / 10, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 150, android.view.MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void type(String value)
    {
        // The value is id=text split at the first =, so the text may itself contain =. setText
        // fills the field at once, without key events.
        int at = value.indexOf('=');
        ((TextView) find(value.substring(0, at))).setText(value.substring(at + 1));
    }

    private void key(String name)
    {
        if (name.equals("home"))
        {
            // the whole task leaves the screen: the activities under the top one stop too
            top().userLeaving().pause();
            // Only the top activity gets onUserLeaveHint and pause before all are stopped; nothing
            // resumes until a later launch or finish.
            for (ActivityController<? extends Activity> c : stack) c.stop();
            return;
        }
        // Any other name maps to a key code; for example, back gives KEYCODE_BACK. Down and up go
        // to the topmost window, so an open dialog gets the key first.
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        List<View> windows = windows();
        View window = windows.get(windows.size() - 1);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private void report() throws Exception
    {
        List<View> windows = windows();
        for (View window : windows)
        {
            // Each window's texts print under a heading, the bottom window first.
            System.out.println("== " + describe(window));
            print(window);
        }
        for (String toast : toasts) System.out.println("toast: " + toast);
        // Every notification still posted, printed by its title and text.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));

        int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        canvas.drawColor(Color.BLACK);
        for (View window : windows)
        {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // A dimming window darkens everything drawn before it; for example, dimAmount 0.6
            // paints black at alpha 153.
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
            int vertical = params.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            // Windows are centred horizontally and placed vertically by their gravity. Offsets
            // below 0 are clamped, so a window larger than the screen starts at its edge.
            int x = (width - window.getWidth()) / 2;
            int y = vertical == Gravity.TOP ? 0 : vertical == Gravity.BOTTOM ? height - window.getHeight() : (height - window.getHeight()) / 2;
            canvas.save();
            canvas.translate(Math.max(x, 0), Math.max(y, 0));
            window.draw(canvas);
            canvas.restore();
        }
        // The file is overwritten on each run, in the build folder.
        try (FileOutputStream out = new FileOutputStream(dir + "/screen.png"))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + dir + "/screen.png");
    }

    private String describe(View window)
    {
        for (ActivityController<? extends Activity> c : stack)
            if (c.get().getWindow().getDecorView() == window) return "activity " + c.get().getLocalClassName();
        return "window " + ((WindowManager.LayoutParams) window.getLayoutParams()).getTitle();
    }

    private void print(View view)
    {
        if (!view.isShown()) return;
        // Views without an id, or with an id that has no resource name, print with empty brackets.
        String id = view.getId() > 0 ? safeName(view.getId()) : "";
        // A non-empty text prints with its line breaks flattened, a web view prints its URL, and
        // any other view prints only when it has an id and is clickable. Children of a shown view
        // are always visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + id + "] " + ((TextView) view).getText().toString().replace('\n', ' '));
        else if (view instanceof android.webkit.WebView)
            System.out.println("  [" + id + "] (WebView) " + ((android.webkit.WebView) view).getUrl());
        else if (!id.isEmpty() && view.isClickable())
            System.out.println("  [" + id + "] (" + view.getClass().getSimpleName() + ")");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    private String safeName(int id)
    {
        try
        {
            // An id made at run time has no entry name, and the lookup throws; the view then
            // prints with no id.
            return app.getResources().getResourceEntryName(id);
        }
        catch (RuntimeException e)
        {
            return "";
        }
    }
}
