/*
 * Singleton that sets up and tears down the device audio path around SoundPlayer playback. It
 * listens to every SoundPlayer through the static listener set: with waitingForPlayers on, the
 * first player to start opens a session, which sets the audio mode, picks a route and requests
 * transient focus. The last player to stop or fail restores the original route and, after a delay,
 * drops focus, the mode and SCO. In handsfree mode the session brings up Bluetooth SCO and holds
 * queued start actions until the SCO broadcast reports a connection. A looping silence player
 * primes a stream before a volume change or stream-type callback.
 */
package com.bridemex.radarbot.sound;

import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.renroren.util.Callback;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioRouter {
    private final static String TAG = AudioRouter.class.getSimpleName();
    private final Context appContext;
    private MediaRouter routeManager;
    private RouterSoundPlayer silencePlayer;
    private int silenceStreamType;
    /**
     * Zero makes getStreamType pick the music stream even in voice call mode.
     */
    private int volumeLevel = 0;
    private boolean voiceCallMode = false;
    /**
     * Delay in milliseconds before releaseRunnable when the route must be restored and SCO is not
     * in use.
     */
    private long restoreDelay = 1*1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object routeLock = new Object();
    private final AudioManager audioManager;
    /**
     * Set by startAudioSession and cleared by restoreRunnable; releaseRunnable only acts while it
     * is false, so a session begun during the restore delay keeps focus.
     */
    private boolean audioFocusHeld;
    /**
     * Route audio is meant to play on: the route selected at session start, or the Bluetooth route
     * chosen in voice call mode.
     */
    private MediaRouter.RouteInfo preferredRoute;
    /**
     * Route that was selected when the session began; restoreRunnable reselects it if it differs
     * from preferredRoute, and null means no session is open.
     */
    private MediaRouter.RouteInfo activeRoute;
    /**
     * True from startAudioSession until releaseRunnable has dropped focus.
     */
    private boolean routeActive;
    private static AudioRouter instance;

    /**
     * Creates the instance on the first call; later calls ignore the context passed in.
     */
    public static AudioRouter getInstance(Context context) {
        if (instance == null)
            instance = new AudioRouter(context);

        return instance;
    }

    /**
     * True only when an adapter exists, is enabled and reports the headset profile as connected.
     */
    public static boolean isBluetoothConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return (adapter != null && adapter.isEnabled() && adapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED);
    }

    /**
     * Registers the player listener and the SCO receiver; finalize removes both.
     */
    private AudioRouter(Context context) {
        this.appContext = context.getApplicationContext();
        this.routeManager = MediaRouter.getInstance(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SoundPlayer.addListener(playerListener);
        registerScoReceiver();
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Returns the first Bluetooth route in the router's order, or null when there is none.
     */
    public MediaRouter.RouteInfo findBluetoothRoute() {
        List<MediaRouter.RouteInfo> routes = routeManager.getRoutes();
        for (MediaRouter.RouteInfo route : routes)
            if (route.isBluetooth())
                return route;

        return null;
    }

    /**
     * The voice call stream is used for SCO, and for voice call mode with a
     * nonzero volumeLevel. Otherwise music is used.
     */
    public int getStreamType() {
        // With SCO in use, voice call mode and volumeLevel are not consulted.
        if (useBluetoothSco()) //  bluetooth sco
            return AudioManager.STREAM_VOICE_CALL;

       return (volumeLevel == 0 || !voiceCallMode) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * Primes the given stream with silence, then reports getStreamType(), which can differ from
     * streamType.
     */
    public void playWithStreamType(final int streamType, final Callback<Integer> callback) {
        playSilence(streamType, new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.accept(getStreamType());
            }
        });
    }

    public boolean useBluetoothSco() {
        AppSettings settings = AppSettings.getInstance();
        // isMusicActive is read on each call, so the answer can change between two calls in the
        // same method, as in restoreRunnable.
        return  settings.handsfree && isBluetoothConnected() && !voiceCallMode && !getAudioManager().isMusicActive();
    }

    public boolean isRouteActive() {
        return routeActive;
    }

    public void startPlayer(final SoundPlayer player) {
        // The stream is set before the session starts; start runs at once, or later from the SCO
        // queue once SCO connects.
        player.setAudioStreamType(getStreamType());
        startAudioSession(new Runnable() {
            @Override
            public void run() {
                player.start();
            }
        });
    }

    /**
     * The player's stream comes from onPrepare through setStreamFor, that is from getStreamType();
     * streamType only decides when the player is rebuilt. A change of stream type releases the old
     * player first.
     */
    private void playSilence(final int streamType, final Runnable started) {
        if (streamType != this.silenceStreamType) {
            releaseSilence();
            this.silenceStreamType = streamType;
        }

        if (this.silencePlayer == null) {
            try {
                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose(TAG, "create silence");

                this.silencePlayer = new RouterSoundPlayer();
                // Keeps the player alive after completion so it can be reused, and takes it out of
                // SoundPlayer's static set, so a media-server mass release skips it.
                this.silencePlayer.setReleaseOnComplete(false);
                this.silencePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Dropping the player on error makes the next call build a new one.
                        releaseSilence();
                        return false;
                    }
                });
                this.silencePlayer.setSound(new RawSound(appContext, R.raw.silence));
                // If creation or prepare fails, silencePlayer ends up null, the start block below
                // is skipped, and started never runs.
                this.silencePlayer.prepare();
            } catch (Exception e) {
                releaseSilence();
                if (BuildFlags.DEBUG_BUILD)
                    e.printStackTrace();
            }
        }

        if (this.silencePlayer != null) {
            try {
                // Starting silence fires onStart, so with waitingForPlayers on, the router's own
                // session opens here. A player already playing is rewound, and started runs only
                // after the seek finishes.
                if (silencePlayer.isPlaying()) {
                    silencePlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            // Cleared first so later seeks do not restart the player.
                            mp.setOnSeekCompleteListener(null);
                            try {
                                silencePlayer.start();
                                if (started != null)
                                    started.run();
                            } catch(Exception e) {
                                releaseSilence();
                                if (BuildFlags.DEBUG_BUILD)
                                    e.printStackTrace();
                            }
                        }
                    });
                    silencePlayer.seekTo(0);

                    if (BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose(TAG, "restart silence");
                } else {
                    if (BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose(TAG, "start silence");

                    silencePlayer.seekTo(0);
                    silencePlayer.start();

                    // When the player was idle, started runs 100 ms after start on the main
                    // thread.
                    if (started != null)
                        silenceHandler.postDelayed(started, 100);
                }
            }
            catch(Exception e) {
                releaseSilence();
                if (BuildFlags.DEBUG_BUILD)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Separate from scoHandler, so stopAllPlayers does not cancel callbacks posted here.
     */
    private Handler silenceHandler = new Handler(Looper.getMainLooper());

    /**
     * Null is ignored. Without SCO the runnable runs now. With SCO it runs now only if the
     * receiver saw a connection and SCO is on. Otherwise it is queued and SCO is stopped and
     * started again, and the receiver posts it 2 s after the connection.
     */
    private void queueOrRun(Runnable pending) {
        if (pending != null) {
            if (useBluetoothSco()) {
                synchronized(scoLock) {
                    if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED && audioManager.isBluetoothScoOn())
                        pending.run();
                    else {
                        pendingQueue.add(pending);
                        stopSco();
                        updateSco();
                    }
                }
            }
            else
                pending.run();
        }
    }

    private void releaseSilence() {
        // Reset so the next playSilence records its own stream type.
        silenceStreamType = 0;

        if (silencePlayer != null) {
            if (BuildFlags.DEBUG_BUILD)
                Logger.logVerbose(TAG, "release silence");

            // Stop and release errors are ignored so the field is always cleared.
            try { this.silencePlayer.stop(); } catch(Exception e) { }
            try { this.silencePlayer.release(); } catch(Exception e) { }
            this.silencePlayer = null;
        }
    }

    /**
     * Runs inline on the main thread, otherwise posts to it.
     */
    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    private void postRestore(Runnable restoreRunnable, long delay) {
        mainHandler.postDelayed(restoreRunnable, delay);
    }

    /**
     * Does nothing without an open session, so repeated restoreAudio calls do no harm. Example: in
     * voice call mode with a Bluetooth route found, preferredRoute differs from activeRoute, so
     * the original route is selected again and release follows after restoreDelay (1000 ms). With
     * SCO the delay is 2000 ms. With neither, release runs at once.
     */
    private Runnable restoreRunnable = new Runnable() {
        public void run() {
            synchronized (routeLock) {
                if (activeRoute == null)
                    return;

                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose(TAG, "End audio");

                boolean restoreRoute = activeRoute != preferredRoute;
                if (restoreRoute) {
                    activeRoute.select();

                    if (BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose(TAG, "Restore route: "+activeRoute);
                }

                preferredRoute = null;
                activeRoute = null;
                audioFocusHeld = false;
                if (!useBluetoothSco() && !restoreRoute)
                    releaseRunnable.run();
                else
                    postRestore(releaseRunnable, (useBluetoothSco()) ?  2*1000 : restoreDelay);
            }
        }
    };

    /**
     * When true, player start and finish events open and close sessions automatically.
     */
    private boolean waitingForPlayers = false;

    private Runnable releaseRunnable = new Runnable() {
        public void run() {
            // Skipped if a new session took focus after the restore was posted.
            if (!audioFocusHeld) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                // Voice call mode turns the speakerphone on with a Bluetooth route.
                if (voiceCallMode)
                    audioManager.setSpeakerphoneOn(false);

                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose(TAG, "abandonAudioFocus");

                audioManager.abandonAudioFocus(null);
                stopSco();
                routeActive = false;
            }
        }
    };

    /**
     * Guards the router's own set of players started since the set last emptied, which is separate
     * from SoundPlayer's static set.
     */
    private final Object playersLock = new Object();
    private HashSet<SoundPlayer> activePlayers = new HashSet<>();

    /**
     * A session opens when the first player starts into an empty set, before that player is added.
     * It closes when the last one leaves. Example: A and B start, so only A opens it. A stops and
     * one player is left, so nothing happens. B stops and restoreAudio runs. Players not in the
     * set are ignored, so a second stop or error callback cannot restore twice.
     */
    private final SoundPlayer.PlayerListener playerListener = new SoundPlayer.PlayerListener() {
        private void onPlayerDone(SoundPlayer player) {
            synchronized(playersLock) {
                if (activePlayers.contains(player)) {
                    activePlayers.remove(player);
                    if (activePlayers.isEmpty() && waitingForPlayers)
                        restoreAudio();
                }
            }
        }

        @Override
        public void onStart(SoundPlayer player) {
            synchronized(playersLock) {
                if (activePlayers.isEmpty() && waitingForPlayers)
                    startAudio();

                activePlayers.add(player);
            }
        }

        @Override
        public void onStop(SoundPlayer player) {
            this.onPlayerDone(player);
        }

        @Override
        public void onPrepare(SoundPlayer player) {
            // Runs before the underlying prepare, while the stream type can still be set.
            setStreamFor(player);
        }

        @Override
        public void onError(SoundPlayer player) {
            this.onPlayerDone(player);
        }
    };

    /**
     * Guards scoState and pendingQueue between the receiver and queueOrRun.
     */
    private final Object scoLock = new Object();
    private int scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    private final Queue<Runnable> pendingQueue = new LinkedList<>();
    private final Handler scoHandler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (scoLock) {
                // A broadcast without the extra stores -1.
                scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // On a connection with the SCO flag on, every queued action is posted 2 s later. A
                // connection with the flag off stops SCO, and the queue waits for the next
                // queueOrRun.
                if (AudioRouter.this.scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    if (audioManager.isBluetoothScoOn()) {
                        Runnable pendingRunnable;
                        while ((pendingRunnable = pendingQueue.poll()) != null)
                            scoHandler.postDelayed(pendingRunnable, 2 * 1000);
                    } else {
                        stopSco();
                    }
                }
            }
        }
    };

    /**
     * SCO is started only if a headset is connected and the flag is off, with the flag set before
     * starting. Without a headset it only clears the flag. Exceptions are logged and not thrown.
     */
    private void updateSco() {
        boolean isBTConnected = isBluetoothConnected();
        if (isBTConnected) {
            if (!audioManager.isBluetoothScoOn()) {
                try {
                    audioManager.setBluetoothScoOn(true);
                    audioManager.startBluetoothSco();
                } catch (Exception e) {
                    Logger.logError(TAG, e.toString());
                }
            }
        }
        else {
            if (audioManager.isBluetoothScoOn())
                audioManager.setBluetoothScoOn(false);
        }
    }

    private void stopSco() {
        audioManager.stopBluetoothSco();
        // The flag goes off with it, so the next updateSco starts SCO again.
        audioManager.setBluetoothScoOn(false);
        // Marks SCO down at once, so queueOrRun queues until a new connected broadcast arrives.
        scoState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    }

    public void registerScoReceiver() {
        appContext.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public void unregisterScoReceiver() {
        appContext.unregisterReceiver(scoReceiver);
    }

    public void setWaitingForPlayers(boolean waitForPlayers) {
        waitingForPlayers = waitForPlayers;
    }

    /**
     * Affects the stream type, whether SCO is used and the route chosen by the next session.
     */
    public void setVoiceCallMode(boolean voiceMode) {
        this.voiceCallMode = voiceMode;
    }

    /**
     * Playing silence on the stream makes it active, and the adjustment follows 100 ms later or
     * after a rewind, on getStreamType() with the volume UI shown.
     */
    public void adjustVolume(int stream, final int direction) {
        playSilence(stream, new Runnable() {
            @Override
            public void run() {
                audioManager.adjustStreamVolume(getStreamType(), direction, AudioManager.FLAG_SHOW_UI);
            }
        });
    }

    public void startAudio() {
        startAudioSession(null);
    }

    /**
     * With focus already held, only the pending action is handled. Otherwise the selected route
     * becomes both activeRoute and preferredRoute. SCO uses communication mode. Voice call mode
     * with a Bluetooth route selects that route with speakerphone on and the SCO flag off.
     */
    public void startAudioSession(final Runnable pending) {
        synchronized (routeLock) {
            if (audioFocusHeld) {
                queueOrRun(pending);
                return;
            }

            this.preferredRoute = activeRoute = routeManager.getSelectedRoute();

            if (BuildFlags.DEBUG_BUILD)
                Logger.logVerbose(TAG, "Start audio: "+preferredRoute);

            if (useBluetoothSco())
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            else {
                audioManager.setMode(AudioManager.MODE_NORMAL);

                if (voiceCallMode) {
                    MediaRouter.RouteInfo btRoute = findBluetoothRoute();
                    if (btRoute != null) {
                        btRoute.select();
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setBluetoothScoOn(false);
                        preferredRoute = btRoute;
                    }
                }
            }

            // Transient focus when the route changed, in car mode with voice call mode, or with Bluetooth SCO.
            UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
            // Example: on the phone's own route, outside car mode and without SCO, focus may duck
            // others. A route switch, car mode with voice call mode, or SCO takes plain transient
            // focus.
            boolean inCarMode = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
            boolean isPhoneRouteActive = (preferredRoute == activeRoute) &&
                    !(inCarMode && voiceCallMode) && !useBluetoothSco();

            int focusType = (isPhoneRouteActive) ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

            audioManager.requestAudioFocus(null, getStreamType(), focusType);
            audioFocusHeld = true;
            routeActive = true;

            queueOrRun(pending);
        }
    }

    /**
     * Runs restoreRunnable on the main thread, inline if already there.
     */
    public void restoreAudio() {
        runOnMain(restoreRunnable);
    }

    public void stopAll() {
        stopAllPlayers(true);
    }

    /**
     * The listener is removed while looping, because stop fires onStop, which would otherwise
     * remove from activePlayers during iteration. The silence player is paused and rewound instead
     * of stopped, since a stopped MediaPlayer needs prepare before it can start again.
     */
    public void stopAllPlayers(boolean restoreAudio) {
        synchronized(playersLock) {
            SoundPlayer.removeListener(playerListener);

            for (SoundPlayer player : activePlayers) {
                try {
                    if (player.isPlaying()) {
                        if (player instanceof RouterSoundPlayer) {
                            player.pause();
                            player.seekTo(0);
                        } else
                            player.stop();
                    }
                } catch (Exception ignore) {
                }
            }

            activePlayers.clear();
            // Cancels queued and posted SCO actions so pending starts never run.
            synchronized(scoLock) {
                scoHandler.removeCallbacksAndMessages(null);
                pendingQueue.clear();
            }

            if (restoreAudio)
                restoreAudio();

            // Re-added last so later players are tracked again.
            SoundPlayer.addListener(playerListener);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        SoundPlayer.removeListener(playerListener);
        unregisterScoReceiver();

        super.finalize();
    }

    /**
     * SCO always uses the voice call stream type. In voice call mode on Lollipop and later, music
     * audio attributes replace the stream type. Otherwise the stream type from getStreamType is
     * used.
     */
    public void setStreamFor(MediaPlayer mediaPlayer) {
        int streamType  = getStreamType();
        if (useBluetoothSco()) {
            mediaPlayer.setAudioStreamType(streamType);
        }
        else  {
            if (voiceCallMode) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                else //noinspection deprecation
                    mediaPlayer.setAudioStreamType(streamType);
            }
            else
                mediaPlayer.setAudioStreamType(streamType);
        }
    }

    /**
     * Marks the silence player so stopAllPlayers can pause it instead of stopping it.
     */
    private static class RouterSoundPlayer extends SoundPlayer {
    }
}
