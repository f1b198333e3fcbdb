/*
 * MediaPlayer subclass that reports prepare, start, stop, completion and error to a static set of
 * listeners shared by every player. prepare and start go through the player's Sound, which by
 * default calls back into the listener-notifying methods. Internal completion and error listeners
 * wrap the ones callers set, and release the player afterwards unless releaseOnComplete is false.
 * A static set of live players lets a media server failure release all of them at once.
 */
package com.bridemex.radarbot.sound;

import android.media.MediaPlayer;

import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.Diagnostics;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SoundPlayer extends MediaPlayer {
    private static final String TAG = SoundPlayer.class.getSimpleName();
    /**
     * Iteration works on a snapshot, so listeners can be added or removed during a callback.
     */
    private static Set<PlayerListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Holds players built and not yet released, except those with releaseOnComplete turned off.
     */
    private static HashSet<SoundPlayer> activePlayers = new HashSet<>();

    /**
     * Empty defaults, so a listener overrides only the events it needs.
     */
    public static class PlayerListener {
        public void onStart(SoundPlayer player) {}
        public void onStop(SoundPlayer player) {}
        public void onPrepare(SoundPlayer player) {}
        public void onError(SoundPlayer player) {}
    }

    private Sound playable;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private boolean releaseOnComplete = true;

    public static void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * The sound is stored first so later prepare and start calls route through it, and error
     * messages name it.
     */
    public void setSound(Sound data) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        this.playable = data;
        data.setDataSource(this);
    }

    /**
     * Also moves the player into or out of the static set, so turning release off exempts it from
     * mass release.
     */
    public void setReleaseOnComplete(boolean release) {
        releaseOnComplete = release;
        if (releaseOnComplete) activePlayers.add(this);
        else activePlayers.remove(this);
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        if (this.playable != null)
            this.playable.prepare(this);
        else
            prepareWithListeners();
    }

    /**
     * onPrepare fires before the real prepare, while the stream type can still be set.
     */
    void prepareWithListeners() throws IOException, IllegalStateException {
        for (PlayerListener listener : listeners)
            listener.onPrepare(this);

        super.prepare();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (this.playable != null)
            this.playable.prepareAsync(this);
        else
            prepareAsyncWithListeners();
    }

    void prepareAsyncWithListeners() throws IllegalStateException {
        for (PlayerListener listener : listeners)
            listener.onPrepare(this);

        super.prepareAsync();
    }

    @Override
    public void start() throws IllegalStateException {
        if (this.playable != null)
            this.playable.start(this);
        else
            startWithListeners();
    }

    /**
     * onStart fires before the real start. A failing start is reported through the internal error
     * path with what -38 instead of being thrown.
     */
    void startWithListeners() throws IllegalStateException {
        for (PlayerListener listener : listeners)
            listener.onStart(this);

        try {
            super.start();
        } catch(Exception e) {
            internalErrorListener.onError(this, -38, 0);
        }
    }

    @Override
    public void stop() throws IllegalStateException {
        // onStop fires only for a playing player, so stopping a paused one notifies no one. The
        // player is then released if releaseOnComplete is set.
        if (isPlaying())
            for (PlayerListener listener : listeners)
                listener.onStop(this);

        super.stop();
        if (this.releaseOnComplete)
            release();
    }

    /**
     * The internal listeners are installed through super, so the overrides below store caller
     * listeners without replacing them.
     */
    public SoundPlayer() {
        super.setOnCompletionListener(internalCompletionListener);
        super.setOnErrorListener(internalErrorListener);
        activePlayers.add(this);

        if (BuildFlags.DEBUG_BUILD)
            Logger.logVerbose(TAG, String.format("new (%d)", activePlayers.size()));
    }

    /**
     * Picks the exception by exact class, so subclasses fall back to RuntimeException. Example:
     * what 1 and extra 2 on a RawSound give "SoundPlayer error (1,2): playable=RawSound: "
     * followed by the resource name.
     */
    private RuntimeException createError(int what, int extra) {
        String errorMsg = "SoundPlayer error (" + what + "," + extra + ")";
        if (this.playable != null) {
            errorMsg += ": playable=" + this.playable;
            Class soundClass = this.playable.getClass();
            if (soundClass == RawSound.class)
                return new RawSoundException(errorMsg);
            else if (soundClass == TtsSound.class)
                return new TtsException(errorMsg);
            else if (soundClass == FileSound.class)
                return new FileSoundException(errorMsg);
            else if (soundClass == AssetSound.class)
                return new AssetSoundException(errorMsg);
        }

        return new RuntimeException(errorMsg);
    }

    /**
     * A second release only logs.
     */
    private boolean released=false;

    /**
     * remove is false during mass release, where the caller clears the set after iterating.
     */
    private void releaseInternal(boolean remove) {
        synchronized(this) {
            if (!released) {
                released = true;
                try {
                    super.release();
                } catch (Exception e) {
                }
                if (remove)
                    activePlayers.remove(this);

                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose(TAG, String.format("release (%d): %s", activePlayers.size(), this.playable));
            }
            else
                Logger.logVerbose(TAG, "Sound already released!");
        }
    }

    /**
     * Runs the same error path as a native error.
     */
    void notifyError(int what, int extra) {
        internalErrorListener.onError(this, what, extra);
    }

    @Override
    public void release() {
        releaseInternal(true);
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        this.completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * Listeners get onStop, then the caller's listener runs. Release happens only if nothing
     * restarted playback.
     */
    private final OnCompletionListener internalCompletionListener = new OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            for (PlayerListener listener : listeners)
                listener.onStop((SoundPlayer) mp);

            if (completionListener != null)
                completionListener.onCompletion(mp);

            if (releaseOnComplete && !mp.isPlaying())
                release();
        }
    };

    /**
     * Logs the error. On a server death, or an unknown error with extra -19, it releases every
     * player in the static set and clears it. Then listeners and the caller's listener run, and
     * the caller's result is returned. The final release of this player only logs if mass release
     * already freed it.
     */
    private final OnErrorListener internalErrorListener = new OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Diagnostics.logException(createError(what, extra));

            if (what == MEDIA_ERROR_SERVER_DIED || (what == MEDIA_ERROR_UNKNOWN && extra == -19)) {
                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose(TAG, "Releasing all sounds");

                for (SoundPlayer player : activePlayers)
                    player.releaseInternal(false);

                activePlayers.clear();
            }

            AnalyticsEvents.logAnalyticsEvent(RadarApp.getAppContext(), "error_sound_player");

            for (PlayerListener listener : listeners)
                listener.onError((SoundPlayer) mp);

            boolean result = false;
            if (errorListener != null)
                result = errorListener.onError(mp, what, extra);

            if (releaseOnComplete)
                release();

            return result;
        }
    };

}
