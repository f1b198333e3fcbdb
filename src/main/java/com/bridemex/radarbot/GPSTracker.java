package com.bridemex.radarbot;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.sound.AudioRouter;
import com.bridemex.radarbot.sound.RawSound;
import com.bridemex.radarbot.sound.Sound;
import com.bridemex.radarbot.sound.SoundBuilder;
import com.bridemex.radarbot.sound.SoundPlayer;
import com.bridemex.radarbot.sound.TtsSound;
import com.bridemex.radarbot.util.LocationUploader;
import com.bridemex.radarbot.util.PlayServicesUtil;
import com.bridemex.radarbot.util.Vibration;
import com.renroren.ui.overlay.OverlayItem;
import com.renroren.ui.overlay.OverlayService;
import com.renroren.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lib.core.net.ApiError;
import location.FusedLocationProvider;
import location.LocationManagerProvider;
import location.LocationProvider;

/**
 * The location service. Each fix from the location provider is published, the radars and user
 * alerts around it are taken from RadarDatabase, and the nearest one ahead is warned of once it is
 * within its warning distance: dialog, overlay, beeps and speech, vibration, speed checks. It also
 * keeps the user alerts and the country the user is in up to date, shows the floating overlay
 * while the app is in the background and powers the app off after standing still.
 */
public class GPSTracker extends Service implements LocationProvider.Listener {
    private static final String TAG = "GPSTracker";

    public static GPSTracker instance;
    public static LocationProvider locationProvider;
    /**
     * Country the user is in, found from the fixes; the map's country is AppSettings.getMapCountry().
     */
    public static String countryCode;
    /**
     * Set once the end-of-trip prompt is up, so it is asked only once per stop; moving clears it.
     */
    public static boolean autoPowerOffActive;

    /**
     * Nearest radar or user alert ahead (null when none) and its distance in metres.
     */
    public Alert currentAlert;
    public double distanceToRadar;
    /**
     * False until the radars around the fix are filtered. Setting it false filters them again.
     */
    public boolean firstLocationFixed;

    private static final int NOTIFICATION_ID = 1;
    private static final float FILTER_RADIUS_M = 10000f;
    /**
     * Moving this far from where the radars were last filtered filters them again.
     */
    private static final float REFILTER_DISTANCE_M = FILTER_RADIUS_M / 2;
    /**
     * A warned radar counts as passed once its distance grows this much over the least one seen.
     */
    private static final double PASS_MARGIN_M = 30;
    private static final long SPEED_WARNING_REPEAT_MS = 5000;
    private static final long RECENT_MS = 10000;
    /**
     * At or above this speed (20 km/h) the user is moving, and in a car.
     */
    private static final float MOVING_SPEED = 20 / 3.6f;
    private static final long IN_CAR_MS = 5 * 60 * 1000L;
    /**
     * Minutes of standing still for each choice of the auto power-off setting (0 = never).
     */
    private static final int[] AUTO_POWER_OFF_MINUTES = {0, 15, 30, 60, 120};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location location;
    private Location filterCenter;
    private long startTime;
    private long lastFixTime;
    private long lastMovingTime;
    private int gpsStatus = 1;
    private float gpsSpeed;
    private boolean speedKnown;
    private boolean updatesStarted;
    private boolean paused;
    private boolean locationSent;

    private Alert warnedAlert;
    private double warnedMinDistance;
    // Times are SystemClock.elapsedRealtime(); "never" lies before any time since boot.
    private long lastSoundTime = -RECENT_MS;
    private long lastRadarSpeedWarning = -SPEED_WARNING_REPEAT_MS;
    private long lastRoadSpeedWarning = -SPEED_WARNING_REPEAT_MS;
    private float volume = 1;

    private ApiError lastError;
    private boolean userAlertsLoading;
    /**
     * When the user alerts were last asked for; 0 asks again at the next tick.
     */
    private long userAlertsTime;

    private OverlayItem overlayItem;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startTime = SystemClock.elapsedRealtime();

        Intent open = new Intent(this, MainActivity.class).setAction("ACTION_ASK_EXIT_APP").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Notification notification = NotificationChannels.createRadarbotNotification(this)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
        startForeground(NOTIFICATION_ID, notification);

        AppSettings settings = AppSettings.getInstance();
        volume = settings.getVolumeScale();
        AudioRouter.getInstance(this).setWaitingForPlayers(true);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        for (String action : new String[]{"DatabaseLoadedMessage", "CountryChangedMessage", "RadarFiltersChangedMessage", "OverlayServiceStatusChangeMessage"})
            lbm.registerReceiver(receiver, new IntentFilter(action));

        LocationProvider provider = settings.gpsFusedLocation && PlayServicesUtil.isAvailable(this)
                ? new FusedLocationProvider(this) : new LocationManagerProvider(this);
        provider.setInterval(RemoteConfig.LocationConfig.getTimeBetweenUpdates());
        provider.setFastestInterval(RemoteConfig.LocationConfig.getMinTimeBetweenUpdates());
        provider.setSmallestDisplacement(RemoteConfig.LocationConfig.getMinDistanceChange());
        if (RemoteConfig.LocationConfig.isForceHighAccuracy())
            provider.setPriority(1);
        provider.setListener(this);
        locationProvider = provider;
        startUpdates();

        LocationUploader.getInstance().startSession();
        handler.post(tick);
        lbm.sendBroadcast(new Intent("ServiceStartedMessage"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (RemoteConfig.ServiceConfig.isStopWithTask())
            stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (locationProvider != null) {
            locationProvider.setListener(null);
            locationProvider.stopUpdates();
            locationProvider = null;
        }
        unregisterOverlay();
        AudioRouter.getInstance(this).stopAll();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("OverlayServiceStatusChangeMessage".equals(intent.getAction())) {
                if (!RadarApp.getInstance().isForeground())
                    registerOverlay();
                return;
            }
            // The database, its country or the filters changed: filter the radars again.
            firstLocationFixed = false;
            if (location != null)
                updateAlerts();
        }
    };

    /**
     * Once a second: retries the location updates, notices a lost fix, shows or hides the
     * overlay, refreshes the user alerts and checks the auto power-off.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            if (!updatesStarted)
                startUpdates();

            long timeout = RemoteConfig.LocationConfig.LocationTimeout.getLocationTimeoutMillis();
            if (timeout > 0 && now - lastFixTime > timeout)
                setGpsStatus(1);

            if (RadarApp.getInstance().isForeground())
                unregisterOverlay();
            else
                registerOverlay();

            long interval = RemoteConfig.getRefreshAlertsIntervalMillis();
            if (location != null && (userAlertsTime == 0 || (interval > 0 && now - userAlertsTime >= interval)))
                requestUserAlerts();

            checkAutoPowerOff();
            handler.postDelayed(this, 1000);
        }
    };

    // == Location == //

    private void startUpdates() {
        updatesStarted = true;
        try {
            locationProvider.startUpdates();
        } catch (RuntimeException e) {
            // No location permission yet: the tick tries again.
            updatesStarted = false;
        }
    }

    @Override
    public void onInitialized(LocationProvider provider, boolean success, Exception e) {
        updatesStarted = success;
        if (!success)
            setGpsStatus(1);
    }

    @Override
    public void onAvailabilityChanged(LocationProvider provider, boolean locationAvailable) {
        if (!locationAvailable)
            setGpsStatus(1);
    }

    @Override
    public void onLocationChanged(LocationProvider provider, Location fix) {
        long now = SystemClock.elapsedRealtime();
        Location previous = location;

        // Without a speed in the fix, it may be worked out from the previous fix.
        speedKnown = fix.hasSpeed();
        gpsSpeed = speedKnown ? fix.getSpeed() : 0;
        if (!speedKnown && previous != null && RemoteConfig.LocationConfig.isUseCalculatedSpeed() && fix.getTime() > previous.getTime()) {
            gpsSpeed = previous.distanceTo(fix) * 1000f / (fix.getTime() - previous.getTime());
            speedKnown = true;
        }
        if (gpsSpeed >= MOVING_SPEED) {
            lastMovingTime = now;
            autoPowerOffActive = false;
        }

        location = fix;
        lastFixTime = now;
        setGpsStatus(2);

        Intent intent = new Intent(RadarApp.getInstance().isForeground() ? "GPSLocationUpdateMessage" : "GPSLocationBackgroundUpdateMessage");
        intent.putExtra("GPSLocationExtra", fix);
        send(intent);

        if (!locationSent)
            sendLocation(fix);

        if (!paused)
            checkRoadSpeed(getDisplaySpeed());
        updateAlerts();
    }

    private void setGpsStatus(int status) {
        if (gpsStatus != status) {
            gpsStatus = status;
            send(new Intent("GPSStatusUpdateMessage").putExtra("GPSStatusExtra", status));
            // The fix was lost: warned of when the settings ask for it and remote config says by sound.
            if (status == 1 && AppSettings.getInstance().gpsOffAlert && "sound".equals(RemoteConfig.LocationConfig.getGpsLostWarningMode()))
                playSounds(Collections.singletonList(new RawSound(this, R.raw.gps_lost)));
        }
    }

    public Location getLastLocation() {
        return location;
    }

    /**
     * 2 while fixes arrive, else 1.
     */
    public int getGpsStatus() {
        return gpsStatus;
    }

    /**
     * Metres per second.
     */
    public float getGpsSpeed() {
        return gpsSpeed;
    }

    /**
     * Speed in the database's unit, or -1 when it is not known.
     */
    private int getDisplaySpeed() {
        return speedKnown ? Math.round(RadarDatabase.getInstance().convertSpeed(gpsSpeed)) : -1;
    }

    /**
     * Takes the provider's last location as a new fix, starting the updates first if they
     * aren't running (the permission may have been given since).
     */
    public void refreshLocation() {
        if (locationProvider == null)
            return;
        if (!updatesStarted)
            startUpdates();
        Location last = locationProvider.getLastLocation();
        if (last != null)
            onLocationChanged(locationProvider, last);
    }

    /**
     * The next fix registers the user, asks for the user alerts and finds the country again.
     */
    public void resetLocationSent() {
        locationSent = false;
    }

    private void sendLocation(final Location fix) {
        locationSent = true;
        WebServiceClient.registerUser();
        requestUserAlerts();
        findCountry(fix);
    }

    /** The country the user is in, from the geocoder, else from the server. */
    private void findCountry(Location fix) {
        final double lat = fix.getLatitude(), lon = fix.getLongitude();
        AppUtils.findCountry(this, lat, lon, code -> {
            if (code != null)
                onCountryFound(code);
            else
                WebServiceClient.getCountry(lat, lon, (json, error) -> {
                    if (error == null)
                        onCountryFound(json.optString("country_code", null));
                });
        });
    }

    private void onCountryFound(String code) {
        if (code == null)
            return;
        Logger.logVerbose(TAG, "country: " + code);
        countryCode = code;
        if (AppSettings.getInstance().countryChangeAuto)
            changeMapCountry(code);
    }

    /**
     * Switches the radar database to the country, as the settings do.
     */
    private void changeMapCountry(String code) {
        if (code.equalsIgnoreCase(AppSettings.getMapCountry()) || AppUtils.getCountryIndex(code) == -1)
            return;

        resetTrackingState();
        AppSettings.setMapCountry(code);
        RadarDatabase.setCountry(code);
        new File(AppUtils.dataDir).mkdirs();

        if (AppFeatures.isFeatureEnabled(this, "gift_free_updates") || !RadarDatabase.isCurrentCountryInstalled()) {
            // The country's shipped file is read at once (the offer may wait or be declined), and
            // again after a download.
            reloadDatabase();
            Handler downloadHandler = new Handler(Looper.getMainLooper(), msg -> {
                reloadDatabase();
                return true;
            });
            AppUtils.downloadDatabase(result -> {
                if (result == 4)
                    new DatabaseUpdater(BaseActivity.getActivity(), downloadHandler).download();
                else
                    reloadDatabase();
            }, 5);
        } else {
            reloadDatabase();
        }
    }

    /** Reads the country's files again and shows the tabs its data allows (cameras), as the settings do. */
    private static void reloadDatabase() {
        RadarDatabase.reloadDatabase();
        MainActivity.refreshTabsStatic();
    }

    // == Radars == //

    /**
     * Whether the alert is within its first warning distance, in metres.
     */
    public boolean isInAlertRange(Alert alert, double distance) {
        return distance <= RadarDatabase.getInstance().getAlertDistance(alert);
    }

    /**
     * Final ("permanent") warning distance in metres: a setting, or a share of the first one.
     */
    private double getFinalDistance(Alert alert) {
        RadarDatabase db = RadarDatabase.getInstance();
        int index = AppSettings.getInstance().permanentAlertDistance;
        if (index == 0)
            return RemoteConfig.RadarEngineConfig.getFactorAvisoPermanente() * db.getAlertDistance(alert);
        return AppSettings.finalAlertDistances[index] / db.getSubunitDistanceFactor();
    }

    /**
     * With "radars in my way", an alert counts only when it lies ahead within the field of view
     * and, where the engine discards radars by direction, when it controls the way the user goes.
     */
    private boolean isInMyWay(Alert alert, Location fix) {
        float halfFov = RemoteConfig.RadarEngineConfig.getFov() / 2;
        if (!AppSettings.getInstance().radarsMyWay || !fix.hasBearing() || halfFov <= 0)
            return true;
        if (angleBetween(fix.bearingTo(alert.location), fix.getBearing()) > halfFov)
            return false;
        return alert.radarType == 11 || !RemoteConfig.RadarEngineConfig.isDiscardRadarsByDirection()
                || angleBetween(alert.heading, fix.getBearing()) <= halfFov;
    }

    private static float angleBetween(float a, float b) {
        float d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }

    private void updateAlerts() {
        Location fix = location;
        if (AppUtils.country == null) return; // no database to read yet: loading it would call back here
        RadarDatabase db = RadarDatabase.getInstance();

        boolean moved = filterCenter != null && fix.distanceTo(filterCenter) > REFILTER_DISTANCE_M;
        boolean refreshed = !firstLocationFixed || filterCenter == null || moved;
        if (moved)
            findCountry(fix); // a border may lie behind
        if (refreshed) {
            db.filterByRadius(fix, FILTER_RADIUS_M);
            filterCenter = fix;
            firstLocationFixed = true;
        }

        Alert nearest = null;
        double nearestDistance = 0;
        for (Alert alert : db.filteredPois) {
            double d = alert.distanceTo(fix);
            // Out of range again: the alert may be warned of the next time.
            if (!isInAlertRange(alert, d)) {
                alert.announced = false;
                alert.muted = false;
                alert.repeatCount = 0;
            }
            alert.enabled = isInMyWay(alert, fix);
            if (alert.enabled && !alert.muted && (nearest == null || d < nearestDistance)) {
                nearest = alert;
                nearestDistance = d;
            }
        }
        currentAlert = nearest;
        if (nearest != null)
            distanceToRadar = nearestDistance;

        if (!paused)
            updateWarning(nearest, nearestDistance);

        RadarMapFragment map = RadarMapFragment.instance;
        if (map != null && map.getView() != null)
            map.updateRadarInfo(fix, refreshed, nearest);
    }

    private void updateWarning(Alert alert, double d) {
        boolean inRange = alert != null && isInAlertRange(alert, d);
        if (warnedAlert != null && (warnedAlert != alert || !inRange || d > warnedMinDistance + PASS_MARGIN_M))
            closeWarning();
        if (!inRange || alert.muted)
            return;

        AppSettings settings = AppSettings.getInstance();
        long now = SystemClock.elapsedRealtime();
        int speed = getDisplaySpeed();
        int distance = (int) Math.round(d * RadarDatabase.getInstance().getSubunitDistanceFactor());
        List<Sound> sounds = new ArrayList<>();

        if (warnedAlert == null) {
            // First warning: beep, then the spoken phrase.
            warnedAlert = alert;
            warnedMinDistance = d;
            alert.announced = true;
            if (settings.soundAlerts)
                sounds.add(new RawSound(this, R.raw.beep_prox));
            if (settings.voiceAlerts)
                addPhrase(sounds, alert.buildSpeech(settings.playTtsAlertText));
            vibrate(RemoteConfig.VibrationPatterns.getRadarInitialWarningVibration());
        } else if (alert.repeatCount == 0 && d <= getFinalDistance(alert)) {
            // Final warning distance reached.
            alert.repeatCount = 1;
            if (settings.soundAlerts)
                sounds.add(new RawSound(this, R.raw.beep_prox));
            vibrate(RemoteConfig.VibrationPatterns.getRadarProximityVibration());
        }
        warnedMinDistance = Math.min(warnedMinDistance, d);

        if (settings.speedAlert && alert.speed != 0 && speed > alert.speed && now - lastRadarSpeedWarning >= SPEED_WARNING_REPEAT_MS) {
            lastRadarSpeedWarning = now;
            // Right after the first beep: a phrase that fails to play (no speech engine) ends the queue.
            sounds.add(Math.min(1, sounds.size()), new RawSound(this, R.raw.radar_speed_limit_warning));
            vibrate(RemoteConfig.VibrationPatterns.getRadarSpeedLimitVibration());
        }
        playSounds(sounds);

        send(new Intent("GPSUpdateAlertMessage").putExtra("speed", speed).putExtra("distance", distance));

        RadarMapFragment map = RadarMapFragment.instance;
        if (map != null && map.getActivity() != null && RadarApp.getInstance().isForeground()) {
            if (AppUtils.radarDialog == null)
                AppUtils.radarDialog = new RadarAlertDialog(map.getActivity());
            map.showRadarDialog(alert, speed, distance);
        }
    }

    /**
     * The warned alert was passed or left: it stays muted until it is out of range.
     */
    private void closeWarning() {
        warnedAlert.muted = true;
        warnedAlert = null;
        send(new Intent("GPSCloseAlertMessage"));
        if (AppUtils.radarDialog != null)
            AppUtils.radarDialog.dismissIfShowing();
    }

    /**
     * Over the user's own speed limit, whatever radar is near.
     */
    private void checkRoadSpeed(int speed) {
        AppSettings settings = AppSettings.getInstance();
        long now = SystemClock.elapsedRealtime();
        if (settings.fixedSpeedAlert && settings.speedAlertValue != 0 && speed > settings.getSpeedLimit()
                && now - lastRoadSpeedWarning >= SPEED_WARNING_REPEAT_MS) {
            lastRoadSpeedWarning = now;
            playSounds(Collections.singletonList(new RawSound(this, R.raw.road_speed_limit_warning)));
            vibrate(RemoteConfig.VibrationPatterns.getRoadSpeedLimitVibration());
        }
    }

    /**
     * Forgets which alerts were warned of, e.g. before the database changes country.
     */
    public void resetTrackingState() {
        if (warnedAlert != null)
            closeWarning();
        for (Alert alert : RadarDatabase.getInstance().filteredPois) {
            alert.announced = false;
            alert.muted = false;
            alert.repeatCount = 0;
        }
        currentAlert = null;
        distanceToRadar = 0;
        firstLocationFixed = false;
    }

    /**
     * Stops the warnings (and, with stopSounds, what is playing) until resumeGps. Fixes are still
     * published.
     */
    public void pauseGps(boolean stopSounds) {
        paused = true;
        if (stopSounds)
            AudioRouter.getInstance(this).stopAll();
    }

    public void resumeGps() {
        paused = false;
        if (location != null)
            updateAlerts();
    }

    private void vibrate(long[] pattern) {
        if (pattern != null)
            Vibration.vibrate(pattern);
    }

    // == Sounds == //

    /**
     * False while a call is on and the settings mute the warnings during calls.
     */
    public boolean canAlert() {
        int mode = ((AudioManager) getSystemService(AUDIO_SERVICE)).getMode();
        return !(AppSettings.getInstance().muteOnCall && (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_RINGTONE));
    }

    /**
     * Whether something was played in the last seconds.
     */
    public boolean isRecentlyHandled() {
        return SystemClock.elapsedRealtime() - lastSoundTime < RECENT_MS;
    }

    public void setSoundAmplification(float volume) {
        this.volume = volume;
    }

    /**
     * Speaks the text with the text-to-speech engine.
     */
    public void playLocution(String text) {
        lastSoundTime = SystemClock.elapsedRealtime();
        play(Collections.singletonList(new TtsSound(this, text, AppUtils.getTtsLocale(), AppUtils.ttsEngine)), 0, 1);
    }

    /**
     * Plays the sound the given number of times; stopPlaying first stops whatever is playing.
     */
    public void playSoundOnce(Sound sound, int times, boolean stopPlaying) {
        if (stopPlaying)
            AudioRouter.getInstance(this).stopAllPlayers(false);
        play(Collections.singletonList(sound), 0, times);
    }

    /**
     * The recorded voice's clips when a voice is chosen and has them, else text-to-speech.
     */
    private void addPhrase(List<Sound> sounds, SoundBuilder phrase) {
        if (AppSettings.getInstance().voice != 0 && phrase.hasSounds())
            sounds.addAll(Arrays.asList(phrase.getSounds()));
        else
            sounds.add(new TtsSound(this, phrase.getText(), AppUtils.getTtsLocale(), AppUtils.ttsEngine));
    }

    private void playSounds(List<Sound> sounds) {
        if (sounds.isEmpty() || !canAlert())
            return;
        lastSoundTime = SystemClock.elapsedRealtime();
        play(sounds, 0, 1);
    }

    /**
     * Plays sounds[index] times times, then the next one, at the chosen volume.
     */
    private void play(final List<Sound> sounds, final int index, final int times) {
        final int[] left = {times};
        SoundPlayer player = new SoundPlayer();
        try {
            player.setSound(sounds.get(index));
            player.setVolume(volume, volume);
            player.setOnCompletionListener(mp -> {
                if (--left[0] > 0)
                    mp.start();
                else if (index + 1 < sounds.size())
                    play(sounds, index + 1, 1);
            });
            // Prepared first (the router sets its stream on prepare), then started once the
            // router has the audio focus and route.
            player.prepare();
            AudioRouter.getInstance(this).startAudioSession(player::start);
        } catch (Exception e) {
            Logger.logVerbose(TAG, "sound: " + e);
            player.release();
        }
    }

    // == User alerts == //

    /**
     * Asks the server for the user alerts around the last fix.
     */
    public void loadUserAlerts() {
        Location fix = location;
        if (fix == null) {
            sendUserAlertsUpdated();
            return;
        }
        userAlertsLoading = true;
        userAlertsTime = SystemClock.elapsedRealtime();
        WebServiceClient.getAlerts(fix.getLatitude(), fix.getLongitude(), this::onUserAlerts);
    }

    /**
     * Like loadUserAlerts, unless an answer is still awaited.
     */
    public void requestUserAlerts() {
        if (!userAlertsLoading)
            loadUserAlerts();
    }

    /**
     * Asks for the user alerts again at the next tick.
     */
    public void resetUserAlertsFlag() {
        userAlertsTime = 0;
    }

    public ApiError getLastError() {
        return lastError;
    }

    /**
     * The answer holds "alerts": [{id, type, time "H:MM:SS", message, lat, lon, address, ok, ko,
     * mine}]. Each alert keeps the warning state of the one with its id in the previous list.
     */
    private void onUserAlerts(JSONObject response, ApiError error) {
        userAlertsLoading = false;
        if (error == null) {
            try {
                RadarDatabase db = RadarDatabase.getInstance();
                ArrayList<Alert> all = new ArrayList<>(), mine = new ArrayList<>();
                JSONArray list = response.getJSONArray("alerts");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    Alert alert = new Alert(item.getInt("id"), item.getInt("type"), item.getString("time"),
                            text(item, "message"), item.getDouble("lat"), item.getDouble("lon"));
                    alert.address = text(item, "address");
                    alert.okCount = item.optInt("ok");
                    alert.koCount = item.optInt("ko");
                    for (Alert old : db.getSecondaryPois()) {
                        if (old.id == alert.id) {
                            alert.announced = old.announced;
                            alert.muted = old.muted;
                            alert.repeatCount = old.repeatCount;
                            if (old == warnedAlert) warnedAlert = alert;
                            if (old == currentAlert) currentAlert = alert;
                        }
                    }
                    all.add(alert);
                    if (item.optBoolean("mine"))
                        mine.add(alert);
                }
                db.setSecondaryPois(all);
                db.setMyAlerts(mine);
            } catch (Exception e) {
                error = new ApiError(-1, e.getMessage());
            }
        }
        lastError = error;
        sendUserAlertsUpdated();
        firstLocationFixed = false; // the user alerts changed: filter again, and the map redraws them
        if (location != null)
            handler.post(this::updateAlerts); // once the broadcast has reached the map
    }

    private static String text(JSONObject item, String key) {
        return item.isNull(key) ? null : item.optString(key);
    }

    private void sendUserAlertsUpdated() {
        send(new Intent("GPSUserAlertsUpdatedMessage").putExtra("error", lastError));
    }

    /**
     * The overlay offers reporting an alert once the location is known and user alerts are shown.
     */
    public boolean isAlertReportEnabled() {
        return location != null && AppSettings.getInstance().isTypeEnabled(11);
    }

    /**
     * Whether the user moved at car speed in the last minutes.
     */
    public boolean isInCar() {
        return lastMovingTime != 0 && SystemClock.elapsedRealtime() - lastMovingTime < IN_CAR_MS;
    }

    // == Overlay and power-off == //

    /**
     * Adds the floating overlay, starting its service first, when the settings and the
     * permission allow it.
     */
    private void registerOverlay() {
        if (overlayItem != null || !AppSettings.getInstance().showOverlay || !AppUtils.canDrawOverlays())
            return;
        OverlayService service = OverlayService.getInstance();
        if (service == null) {
            startService(new Intent(this, OverlayService.class));
            return;
        }
        // At the right edge, so that collapsing slides it off the screen.
        View view = LayoutInflater.from(service).inflate(R.layout.radar_overlay, new FrameLayout(service), false);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Bundle args = new Bundle();
        args.putInt("OVERLAY_GRAVITY", Gravity.TOP | Gravity.LEFT);
        args.putInt("OVERLAY_X", metrics.widthPixels - view.getLayoutParams().width);
        args.putInt("OVERLAY_Y", (int) (100 * metrics.density));
        args.putInt("OVERLAY_DRAG_VIEW_ID", R.id.group_window);
        overlayItem = service.addOverlay(view, args);
    }

    public void unregisterOverlay() {
        if (overlayItem != null) {
            overlayItem.close();
            overlayItem = null;
            stopService(new Intent(this, OverlayService.class));
        }
    }

    /**
     * After standing still for the chosen time: the end-of-trip prompt in the app, or the app
     * stops when it is in the background.
     */
    public void checkAutoPowerOff() {
        int index = Math.min(AppSettings.getInstance().autoPowerOffTime, AUTO_POWER_OFF_MINUTES.length - 1);
        long timeout = AUTO_POWER_OFF_MINUTES[index] * 60 * 1000L;
        long still = SystemClock.elapsedRealtime() - Math.max(startTime, lastMovingTime);
        if (timeout == 0 || still < timeout || autoPowerOffActive)
            return;
        if (RadarApp.getInstance().isForeground())
            RadarMapFragment.requestFinishTripAlert();
        else
            RadarApp.getInstance().stopRadar();
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
