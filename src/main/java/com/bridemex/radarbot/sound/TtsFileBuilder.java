package com.bridemex.radarbot.sound;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.Diagnostics;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.TtsHelper;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that turns text into an audio file with TextToSpeech and caches it under the app cache
 * directory. The caller's callback runs only on success. Every outcome is also sent as a local
 * broadcast carrying the text.
 */
public class TtsFileBuilder
{
    public static final String messageExtraText = "TtsFileBuilder.messageExtraText";
    public static final String messageSuccess = "TtsFileBuilder.messageSuccess";
    public static final String messageError = "TtsFileBuilder.messageError";

    private static TtsFileBuilder instance;

    private final Context appContext;
    private TextToSpeech tts;
    private String engineName;
    private Locale preferredLocale;
    private boolean needsLocaleUpdate;

    /**
     * Keyed by utterance ID, which is the cache file name. An entry lives from enqueue until
     * onDone or onError removes it. While a key is present, a new request for the same text
     * returns without queuing again.
     */
    private ConcurrentHashMap<String,GenerationRequest> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Single permit guarding engine use. generateFile only tries to take it, so a request arriving
     * while it is held is dropped rather than queued.
     */
    private final Semaphore ttsLock = new Semaphore(1);

    /**
     * Null until onInit runs and reset to null by destroyTts. A non-success value makes the next
     * requestFile rebuild the engine.
     */
    private Integer initStatus = null;

    private static class GenerationRequest {
        String text;
        long startTime;
        File file;
        FileCallback callback;

        public GenerationRequest(String text, long startTime, File file, FileCallback callback) {
            this.text = text;
            this.startTime = startTime;
            this.file = file;
            this.callback = callback;
        }
    }

    private final UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) { }

        @Override
        public void onDone(String utteranceId) {

            // The utterance ID equals the file name, so this finds the request queued under that
            // name. The callback runs before the entry is removed, so a request for the same text
            // made meanwhile is treated as still in progress.
            GenerationRequest request = pendingRequests.get(utteranceId);
            if (request != null) {
                long elapsed = System.currentTimeMillis() - request.startTime;
                if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder","File generated in " + elapsed + " ms -> " + request.text);

                request.callback.onFileReady(request.file);
                pendingRequests.remove(utteranceId);

                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(new Intent(messageSuccess)
                                .putExtra(messageExtraText, request.text));
            }
        }

        @Override
        public void onError(String utteranceId) {

            // Counted as a TTS error even when the ID matches no pending request.
            RadarApp.onTtsError();

            GenerationRequest request = pendingRequests.get(utteranceId);
            if (request != null) {
                Diagnostics.logException(new RuntimeException("Error generating TTS file: \"" + request.text + "\""));
                // Deleting the partial file stops file.exists() from later serving it as a
                // finished result.
                request.file.delete();
                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(new Intent(messageError)
                                .putExtra(messageExtraText, request.text));
            }
            pendingRequests.remove(utteranceId);
            // The engine is shut down below, so the next engine must reapply the locale.
            needsLocaleUpdate = true;
            destroyTts();
        }
    };

    private TtsFileBuilder(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Only the first context passed is used, and only its application context is kept.
     */
    public static TtsFileBuilder getInstance(Context context) {

        if (instance == null) {
            instance = new TtsFileBuilder(context);
        }
        return instance;
    }

    private File fileForText(String text) {
        return new File(getCacheDirectory(), buildCacheKey(text));
    }

    /**
     * Engine, current locale and text all go into the key, so changing any of them gives a
     * different file. A 10-byte key such as "e|en_US|Hi" encodes to 16 characters, and NO_WRAP
     * keeps it on one line.
     */
    private String buildCacheKey(String text) {
        String engine = engineName != null ? engineName : tts.getDefaultEngine();
        String fileName = engine + "|" + TtsHelper.getCurrentLocale(tts) + "|" + text;
        return Base64.encodeToString(fileName.getBytes(), Base64.NO_WRAP);
    }

    private File getCacheDirectory() {
        return new File(appContext.getCacheDir(), "ttsfiles");
    }

    // This method runs code that requires the TTS to be initialized.
    // For example: get Locale or File name or even generate the file.
    // It may run more than once, so it respects the lock and does not repeat work that has already been done

    private void generateFile(String text, FileCallback callback)
    {
        // When the lock is taken this returns with no callback and no broadcast.
        if (!ttsLock.tryAcquire()) {
            return;
        }

        // tts is going to be NULL after errors, abort
        if (tts == null || TtsHelper.getCurrentLocale(tts) == null) {
            if (tts == null) {
                AnalyticsEvents.logAnalyticsEvent(RadarApp.getAppContext(), "err_tts_null");
                Diagnostics.logException(new SoundException("err_tts_null"));
            } else if (TtsHelper.getCurrentLocale(tts) == null) {
                AnalyticsEvents.logAnalyticsEvent(RadarApp.getAppContext(), "err_tts_lang_null");
                Diagnostics.logException(new SoundException("err_tts_lang_null"));
            }

            // Released before onTtsError and destroyTts, which both take the lock themselves and
            // would otherwise wait a full second before forcing it.
            ttsLock.release();
            RadarApp.onTtsError();
            destroyTts();
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent(messageError)
                            .putExtra(messageExtraText, text));
            return;
        }

        // The finally releases the lock on every exit, including the early return for a file
        // already in progress, unless an enqueue failure released it already.
        boolean locked = true;
        try {
            File file = fileForText(text);
            String name = file.getName();
            if (pendingRequests.containsKey(name)) {
                Diagnostics.DebugLog.logDebug("TtsFileBuilder", "File is already being generated for '" + text + "'");
                return;
            }

            // A cached file is delivered synchronously, inside this call.
            if (file.exists()) {
                if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder", "Using existing file '" + file.getName() + "'");
                callback.onFileReady(file);
                LocalBroadcastManager.getInstance(appContext)
                        .sendBroadcast(new Intent(messageSuccess)
                                .putExtra(messageExtraText, text));
            } else {
                file.getParentFile().mkdirs();

                if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder","Generating TTS file for text '" + text + "'...");
                GenerationRequest request = new GenerationRequest(text, System.currentTimeMillis(), file, callback);

                // Registered before synthesizeToFile so that onDone, which may fire on another
                // thread, finds the request.
                pendingRequests.put(name, request);

                // Pass file.getName() as the utterance ID
                // This will be returned in onDone/onError
                int rc;
                // API 21 and later take the File and utterance ID directly. Older levels pass the
                // ID in the params map and the file as a path string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rc = tts.synthesizeToFile(text, null, file, name);
                } else {
                    HashMap<String, String> myHashRender = new HashMap();
                    myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, name);
                    rc = tts.synthesizeToFile(text, myHashRender, file.getAbsolutePath());
                }

                // An enqueue failure goes through onError, so the entry, the partial file, the
                // engine and the error broadcast are handled as for an engine error. The lock is
                // released first, as onError's destroyTts takes it itself.
                if (rc != TextToSpeech.SUCCESS) {
                    // Failed to enqueue
                    locked = false;
                    ttsLock.release();
                    progressListener.onError(name);
                    String message = String.format("synthesizeToFile error: t=%s, l=%s", text, TtsHelper.getCurrentLocale(tts));
                    Diagnostics.logException(new RuntimeException(message));
                }
            }
        } finally {
            if (locked)
                ttsLock.release();
        }
    }

    /**
     * Creates the engine lazily. On a fresh engine the text is generated from onInit, otherwise
     * right away once the engine is up. Failures reach listeners only through messageError
     * broadcasts.
     */
    public void requestFile(final String text, final FileCallback callback)
    {
        // After a failed init the engine is rebuilt instead of reused.
        if (initStatus != null && initStatus != TextToSpeech.SUCCESS) {
            destroyTts();
        }
        if (tts == null) {
            Diagnostics.setStringKey("TtsFileBuilder.engine", engineName);
            final long startTime = System.currentTimeMillis();
            // The listener captures only this request's text and callback for when init completes.
            tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(final int status)
                {
                    initStatus = status;

                    // only use TTS successfully initialized
                    if (tts != null && status == TextToSpeech.SUCCESS)
                    {
                        Diagnostics.DebugLog.logDebug("TtsFileBuilder","TTS initialized in " + (System.currentTimeMillis() - startTime) + " ms");

                        configureLocale();
                        tts.setSpeechRate(1.0f);
                        tts.setPitch(1.0f);
                        tts.setOnUtteranceProgressListener(progressListener);
                        generateFile(text, callback);
                    }
                    else
                    {
                        Diagnostics.logException(new SoundException("Error initializing TTS: " + status));
                        RadarApp.onTtsError();
                        destroyTts();
                    }
                }
            }, engineName);
            return;
        }

        // While the engine initialises, its onInit serves the request that created it, and this
        // one is dropped, as generateFile drops a request while the lock is held.
        if (initStatus == null)
            return;

        if (needsLocaleUpdate) {
            configureLocale();
        }

        generateFile(text, callback);
    }

    public interface FileCallback {
        void onFileReady(File file);
    }

    /**
     * Applies preferredLocale when the engine reports it available. If it is unsupported,
     * needsLocaleUpdate stays true so the next requestFile tries again. With no preferred locale
     * the engine keeps its current one.
     */
    private void configureLocale() {
        // Cleared first so that only an unsupported locale below sets it again.
        needsLocaleUpdate = false;

        boolean languageSupport = false;
        if (preferredLocale != null) {
            // Try to configure TTS to use the preferred locale
            TtsHelper.LocaleAvailability availability = TtsHelper.checkLanguage(tts, preferredLocale);
            // LANG_AVAILABLE is 0 and the country and variant levels are higher, so this accepts
            // any level of match. Missing data and unsupported are negative.
            if (availability.availability >= TextToSpeech.LANG_AVAILABLE) {
                languageSupport = TtsHelper.setLanguageSafe(tts, availability.locale) >= TextToSpeech.LANG_AVAILABLE;
            }

            Diagnostics.setStringKey("userLocale", String.valueOf(Locale.getDefault()));
            Diagnostics.setStringKey("preferredLocale", String.valueOf(preferredLocale));
            Diagnostics.setStringKey("TtsUtil.LanguageSupport", String.valueOf(availability));
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose("TtsFileBuilder", "useLocale=" + Locale.getDefault());
                Logger.logVerbose("TtsFileBuilder", "preferredLocale=" + preferredLocale);
                Logger.logVerbose("TtsFileBuilder", "TtsUtil.LanguageSupport=" + availability);
            }

            if (!languageSupport) {
                Diagnostics.DebugLog.logDebug("TtsFileBuilder", "TTS locale not supported: " + availability.locale);
                needsLocaleUpdate = true;
            }
        }

        Locale locale = TtsHelper.getCurrentLocale(tts);
        Diagnostics.setStringKey("tts.getLocale", String.valueOf(locale));
        if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder", "tts.getLocale=" + locale);
    }

    public static void release() {
        if (instance != null) {
            instance.destroyTts();
            instance = null;
            if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder", "release");
        }
    }

    /**
     * Waits up to one second for the lock. On timeout shutdown goes ahead without it, even while
     * generation is running, and only the holder releases the permit. An interrupt skips the
     * shutdown entirely.
     */
    public synchronized void destroyTts() {

        try {
            boolean locked = ttsLock.tryAcquire(1, TimeUnit.SECONDS);
            if (!locked) {
                if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder", "[destroyTts] acquire failed: force destroy");
            }

            if (tts != null) {
                if (BuildFlags.DEBUG_BUILD) Logger.logVerbose("TtsFileBuilder", "destroyTts");

                try {
                    tts.shutdown();
                } catch (Exception e) {}
                tts = null;
            }

            initStatus = null;

            if (locked)
                ttsLock.release();
        }
        catch (InterruptedException e) { }
    }

    /**
     * Takes effect for the next engine created, but cache file names use the new name at once.
     */
    public TtsFileBuilder setEngine(String engine) {
        this.engineName = engine;
        return this;
    }

    /**
     * Marks the locale for reapplication only when it actually changes. The reference check covers
     * two nulls, and setting null after a locale also triggers an update.
     */
    public TtsFileBuilder setLocale(Locale locale) {
        if (locale != preferredLocale && (locale == null || !locale.equals(preferredLocale))) {
            this.preferredLocale = locale;
            needsLocaleUpdate = true;
        }
        return this;
    }
}
