/*
 * Plays spoken text by putting off the player's data source until playback is requested.
 * setDataSource does nothing, and prepare only records that a prepare is due. Then start or
 * prepareAsync asks the shared TtsFileBuilder for an audio file of the text and sets it on the
 * player. Only after that does it run the parent's prepare and start, or prepareAsync. Once a
 * source is set, the dataReady flag skips the file request.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;
import android.media.MediaPlayer;

import com.bridemex.radarbot.BuildFlags;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TtsSound extends Sound
{
    /**
     * Set by prepare and consumed by the next start, which then does the synchronous prepare
     * itself after the file arrives.
     */
    private boolean needsPrepare = false;
    private boolean dataReady = false;

    private final Context appContext;
    private final String text;
    private final Locale locale;
    private final String engine;

    public TtsSound(Context context, String text, Locale locale, String engine)
    {
        this.appContext = context;
        this.text = text;
        this.locale = locale;
        this.engine = engine;
    }

    @Override
    public void setDataSource(SoundPlayer sp) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException
    {
        // NOTHING
        // The file is obtained when the player starts
    }

    /**
     * The callback may run at once when a cached file exists, or later from the builder's onDone.
     * If the builder drops the request, as it does while its engine initialises or while the same
     * file is pending, cb never runs.
     */
    private void ensureFileThen(final SoundPlayer sp, final Runnable cb) throws IllegalStateException
    {
        // If the file is not ready yet, generate it and set it as data source before running cb
        if (dataReady) {
            cb.run();
            return;
        }

        TtsFileBuilder builder = TtsFileBuilder.getInstance(appContext);
        // setLocale marks the builder's locale for reconfiguration only when the locale differs
        // from the one it holds.
        builder.setLocale(locale);
        builder.setEngine(engine);
        builder.requestFile(text, new TtsFileBuilder.FileCallback() {
            @Override
            public void onFileReady(File file) {
                // Exceptions thrown by cb also land here, so an IllegalStateException from start's
                // Runnable is reported as an IO error.
                try {
                    sp.setDataSource(file.getAbsolutePath());
                    dataReady = true;
                    cb.run();
                } catch (Exception e) {
                    if (BuildFlags.DEBUG_BUILD) e.printStackTrace();
                    sp.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                }
            }
        });
    }

    @Override
    public void prepare(SoundPlayer sp) throws IOException, IllegalStateException
    {
        needsPrepare = true;
    }


    @Override
    protected void prepareAsync(final SoundPlayer sp) throws IllegalStateException {
        if (!dataReady) {
            ensureFileThen(sp, new Runnable() {
                @Override
                public void run() {
                    try {
                        TtsSound.super.prepareAsync(sp);
                    } catch (IllegalStateException e) {
                        if (BuildFlags.DEBUG_BUILD) e.printStackTrace();
                        sp.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                    }
                }
            });
        } else {
            super.prepareAsync(sp);
        }
    }

    @Override
    public void start(final SoundPlayer sp) throws IllegalStateException {
        if (needsPrepare) {
            needsPrepare = false;
            ensureFileThen(sp, new Runnable() {
                @Override
                public void run() {
                    try {
                        TtsSound.super.prepare(sp);
                        TtsSound.super.start(sp);
                    } catch (IOException e) {
                        if (BuildFlags.DEBUG_BUILD) e.printStackTrace();
                        sp.notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    }
                }
            });
        } else {
            super.start(sp);
        }
    }

    @Override
    public String toString() {
        return "TtsSound: " + text;
    }
}
