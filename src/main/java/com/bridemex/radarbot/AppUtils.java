package com.bridemex.radarbot;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renroren.itstore.ItStore;
import com.renroren.legal.consent.ConsentManager;
import com.renroren.legal.consent.ConsentOptions;
import com.renroren.legal.eula.EulaDialog;
import com.renroren.legal.eula.EulaPrefs;
import com.renroren.legal.privacy.PrivacyDialog;
import com.renroren.util.ResourceUtils;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.StringPair;
import com.bridemex.radarbot.deeplink.DeepLink;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.rating.AppRating;
import com.bridemex.radarbot.cameras.RoadCamera;
import com.bridemex.radarbot.sound.AudioRouter;
import com.bridemex.radarbot.sound.SoundBuilder;
import com.bridemex.radarbot.sound.TtsFileBuilder;
import com.bridemex.radarbot.ui.CountryPickerDialog;
import com.bridemex.radarbot.ui.RadarUpdateDialogFragment;
import com.bridemex.radarbot.ui.ReliabilityBarView;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.user.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import lib.core.util.GeoLookup;

/**
 * App-wide state and helpers: the active radar database, the pro upgrade and ads, the country list,
 * the database download, sharing, colours and the speech settings.
 */
public class AppUtils {

    // Active radar database (RadarDatabase.setCountry and loadDatabase fill these)
    public static String country;
    /** Folder of the active country's database files, ending in '/'. */
    public static String dataDir;
    public static double startLatitude;
    public static double startLongitude;
    public static boolean hasCameras;
    public static String gasStationsUrl;
    /** Version of the radar engine, printed in the support mail. */
    public static final int[] ENGINE_MAJOR = new int[1];
    public static final int[] ENGINE_MINOR = new int[1];
    public static final int[] ENGINE_PATCH = new int[1];

    /** Metres to a radar under which it is kept for the "was it there?" poll. */
    public static int alertDistance = 100;
    /** Distance under which the overlay offers to confirm the alert. */
    public static int confirmDistance = 100;
    public static boolean batterySaverWarningDismissed;
    public static boolean updateSkipped;
    /** Speech engine chosen for the voice locale, null for the default one. */
    public static String ttsEngine;
    /** Night-mode colour per colour index. */
    public static int[] nightColors = ResourceUtils.getColorArray(RadarApp.getAppContext(), R.array.night_mode_colors);
    /** The user's mark on the map (a drawable) per night-mode colour index. */
    public static int[] skinCenterIcons = ResourceUtils.getResourceIdArray(RadarApp.getAppContext(), R.array.skin_center_icons);
    public static RadarAlertDialog radarDialog;
    /** Interstitial preloaded by the splash, shown by showInterstitial. */
    public static InterstitialAd interstitial;

    // Licence
    public static final String LICENSE_PREFS = "license";
    public static final byte[] licenseSalt = {12, -87, 45, 3, -120, 66, 91, -14, 27, 100, -55, 8, 73, -101, 38, -2, 119, -60, 17, 84};
    public static final String[] licenseStatusKeys = {"license_allowed", "license_status"};

    /** The radar types that only the pro version warns of: none. */
    private static final int[] PRO_ONLY_RADAR_TYPES = {};

    private static final String SHARE_URL = "https://radarbot.onelink.me/Wf8C/";
    private static final String PRO_KEY = "PRO_UPGRADE_PREF_KEY";

    private static StringPair[] countries;
    private static Runnable afterTutorial;

    /** Every message of a database download: what 0 done, 1 cancelled, 2 failed (arg1 the storage error). */
    public interface DownloadListener {
        void onMessage(Message msg);
    }

    /** Answer of downloadDatabase: 4 the download may run, 2 it can't; nothing comes on cancel. */
    public interface DownloadCallback {
        void onDownloadResult(int result);
    }

    private static Context context() {
        return RadarApp.getAppContext();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    public static void saveLicenseStatus(String[] keys, boolean allowed, int status) {
        context().getSharedPreferences(LICENSE_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(keys[0], allowed).putInt(keys[1], status).apply();
    }

    //region Pro upgrade and ads

    public static boolean isFreeVersion() {
        return !prefs().getBoolean(PRO_KEY, false);
    }

    public static boolean shouldShowAds() {
        return isFreeVersion();
    }

    public static boolean canShowGoPro() {
        return isFreeVersion();
    }

    /** Stores the upgrade; becoming pro tells the screens with "ProUpgradeMessage". */
    public static void setProPurchased(boolean purchased) {
        boolean wasFree = isFreeVersion();
        prefs().edit().putBoolean(PRO_KEY, purchased).apply();
        if (purchased && wasFree)
            LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("ProUpgradeMessage"));
    }

    /** Buys the sku; 0 (bought) and 7 (already owned) make the app pro. The listener may be null. */
    public static void buyProduct(Activity activity, String sku, String origin, ItStore.OnResultListener listener) {
        logAction("purchase", "origin", origin);
        ItStore.purchase(activity, sku, (store, result) -> {
            if (result == 0 || result == 7)
                setProPurchased(true);
            if (listener != null)
                listener.onResult(store, result);
        });
    }

    public static void loadProductInfo(String sku, ItStore.OnResultListener listener) {
        ItStore.connect((store, result) -> {
            if (listener != null)
                listener.onResult(store, result);
        });
    }

    /** The price line of the upgrade: empty, as the store gives no product details. */
    public static String getPriceDescription() {
        return "";
    }

    public static void trackPurchaseScreen(String screen) {
        logAction("purchase_screen", "screen", screen);
    }

    /** The ad unit of a placement, kept as a string resource of that name; "" when there is none. */
    public static String getAdUnitId(String placement) {
        int id = RadarApp.getInstance().getResourceId(placement, "string");
        return id != 0 ? context().getString(id) : "";
    }

    /** An ad request that follows the user's consent. */
    public static AdRequest.Builder createAdRequestBuilder() {
        return ConsentManager.getInstance(context()).createAdRequestBuilder();
    }

    /**
     * Shows the preloaded interstitial, if there is one, and runs onClosed when it closes.
     * dropAfterShow forgets it once shown; otherwise it stays until clearPendingAd.
     */
    public static boolean showInterstitial(boolean dropAfterShow, Runnable onClosed) {
        final InterstitialAd ad = interstitial;
        if (ad == null || !ad.isLoaded())
            return false;
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (onClosed != null)
                    onClosed.run();
            }
        });
        if (dropAfterShow)
            interstitial = null;
        ad.show();
        return true;
    }

    public static void clearPendingAd() {
        interstitial = null;
    }

    /** Consent dialog options: remote consent_mode (full 1, split 2, exclusive 3) with the ad-free offer. */
    public static ConsentOptions createConsentOptions(Context ctx) {
        int mode;
        switch (RemoteConfig.getConsentMode()) {
            case "full":
                mode = 1;
                break;
            case "exclusive":
                mode = 3;
                break;
            default:
                mode = 2;
        }
        return new ConsentOptions(ctx).setPrivacyUrl(RemoteConfig.EulaConfig.getPrivacyUrl()).setDialogType(mode | 0x10);
    }

    /** Ad requests read the consent when built; analytics gets it as a user property. */
    public static void applyConsent() {
        setUserProperty("consent", ConsentManager.getInstance(context()).getConsentStatus().name());
    }

    //endregion

    //region Start-up and screens

    /** Shows the EULA until it is accepted, then runs next. */
    public static void showScreen(Activity activity, String screenId, Runnable next) {
        if (EulaPrefs.getInstance(activity).isAccepted()) {
            next.run();
            return;
        }
        String text = String.format("%s <a href=\"%s\">%s</a>", activity.getString(R.string.read_terms_and_policy_1),
                RemoteConfig.EulaConfig.getPrivacyUrl(), activity.getString(R.string.read_terms_and_policy_2));
        new EulaDialog.EulaDialogBuilder(activity)
                .setText(text)
                .setCancelAction("dismiss".equalsIgnoreCase(RemoteConfig.EulaConfig.getCancelEulaAction())
                        ? EulaDialog.EulaCancelAction.Dismiss : EulaDialog.EulaCancelAction.ExitApp)
                .setOnComplete(next)
                .build().show();
    }

    public static void showStartupDialogs(Activity activity) {
        AppRating.getInstance().maybeShowRating(activity, false);
    }

    /** While the tutorial is pending, action waits; it runs once the tutorial ends. */
    public static void setTutorialPending(boolean pending, Runnable action) {
        if (action != null)
            afterTutorial = action;
        if (!pending && afterTutorial != null) {
            Runnable r = afterTutorial;
            afterTutorial = null;
            r.run();
        }
    }

    public static int getLaunchCount() {
        return AnalyticsEvents.getPrefs(context()).getInt("app_run_count", 0);
    }

    public static void requestAppRating() {
        AnalyticsEvents.logAnalyticsEvent(context(), "deeplink_rateus");
    }

    public static void rateApp(Context ctx) {
        String pkg = ctx.getPackageName();
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The account in use, named in crash reports. */
    public static void setCurrentAccount(UserAccount account) {
        Diagnostics.setStringKey("user", account.getEmail());
    }

    public static void onUserLogin(UserAccount account) {
        setCurrentAccount(account);
        WebServiceClient.sendUserProfile(account, null);
    }

    public static void setUserProperty(String name, String value) {
        FirebaseAnalytics.getInstance(context()).setUserProperty(name, value);
    }

    public static String getTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    public static void setPreference(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** An analytics event; alsoAppsFlyer sends it there too. */
    public static void logStat(String event, boolean alsoAppsFlyer) {
        AnalyticsEvents.logEvent(context(), event, alsoAppsFlyer ? 3 : 1);
    }

    public static void logUpdateAction(String action) {
        logAction("update_dialog", "action", action);
    }

    /** The end-of-trip go-pro prompt: the user's action; closed marks it no longer showing. */
    public static void logEndTravelAlertAction(String action, boolean closed) {
        logAction("end_travel_alert", "action", action);
        if (closed)
            setPreference("finishtrip_alert", false);
    }

    public static boolean isEndTravelAlertShowing() {
        return prefs().getBoolean("finishtrip_alert", false);
    }

    private static void logAction(String event, String key, String value) {
        Bundle params = new Bundle();
        params.putString(key, value);
        AnalyticsEvents.logEventWithParams(context(), event, params);
    }

    public static boolean isInstabugSuppressed() {
        return !RadarApp.instabugReady;
    }

    public static boolean isXiaomiDevice() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void runDelayed(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, 100);
    }

    /** Shows the dialog on the main thread; a window that is already gone is ignored. */
    public static void showDialog(CustomDialog dialog) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                dialog.show();
            } catch (RuntimeException e) {
                Diagnostics.logException(e);
            }
        });
    }

    public static PrivacyDialog.PrivacyDialogBuilder getPrivacyDialog(Context ctx) {
        return new PrivacyDialog.PrivacyDialogBuilder(ctx).setLink(RemoteConfig.EulaConfig.getPrivacyUrl());
    }

    /** Screen mode 1 keeps portrait, 2 landscape; any other follows the device. */
    public static void applyScreenMode(Activity activity, int screenMode) {
        if (activity == null)
            return;
        switch (screenMode) {
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /** Raises (1) or lowers (-1) the volume of the stream the alerts play on. */
    public static void adjustVolume(Activity activity, int direction) {
        AudioRouter router = AudioRouter.getInstance(activity);
        router.adjustVolume(router.getStreamType(), direction);
    }

    public static boolean canDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context());
    }

    public static void openBatterySettings(Context ctx) {
        ctx.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean shouldShowBatteryOption(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && pm != null && !pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    public static void refreshWidgets(Context ctx) {
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(ctx.getPackageName()));
    }

    /** Starts the service that starts the location service when a chosen Bluetooth device connects. */
    public static void startBluetoothService(Context ctx) {
        ctx.startService(new Intent(ctx, BluetoothAutoStartService.class));
    }

    //endregion

    //region Countries

    /** The countries whose radar data the app ships (asset folders db/<code>/ with an info.json): key name, value code. */
    public static StringPair[] getCountries() {
        if (countries == null) {
            List<StringPair> list = new ArrayList<>();
            try {
                java.util.Set<String> seen = new java.util.HashSet<>();
                for (String entry : context().getAssets().list("db")) {
                    // The folder's entries: its subfolders, or the paths of the files below them.
                    String code = entry.replaceFirst("/.*", "");
                    if (seen.add(code) && Arrays.asList(context().getAssets().list("db/" + code)).contains("info.json")) {
                        StringPair pair = new StringPair();
                        pair.key = getCountryName(code);
                        pair.value = code;
                        list.add(pair);
                    }
                }
            } catch (IOException e) {
                Diagnostics.logException(e);
            }
            countries = list.toArray(new StringPair[0]);
        }
        return countries;
    }

    /** Index of the code in getCountries(), in any case; -1 when absent or null. */
    public static int getCountryIndex(String code) {
        StringPair[] list = getCountries();
        for (int i = 0; code != null && i < list.length; i++) {
            if (list[i].value.equalsIgnoreCase(code))
                return i;
        }
        return -1;
    }

    public static String getCountryName(String code) {
        return code != null ? new Locale("", code).getDisplayCountry() : null;
    }

    public static String getDefaultCountry() {
        return Locale.getDefault().getCountry();
    }

    public static void showCountryPicker(CountryPickerDialog.CountrySelectionListener listener) {
        CountryPickerDialog.show(BaseActivity.getActivity(), listener);
    }

    /** The country code of a place by the geocoder, or null, given on the main thread. */
    public static void findCountry(Context ctx, double latitude, double longitude, GeoLookup.Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String code = null;
            try {
                List<Address> found = new Geocoder(ctx, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
                if (found != null && !found.isEmpty())
                    code = found.get(0).getCountryCode();
            } catch (IOException | IllegalArgumentException e) {
                Diagnostics.logException(e);
            }
            final String country = code;
            main.post(() -> callback.onCountryFound(country));
        }).start();
    }

    //endregion

    //region Database

    /** Downloads the active country's database and hands every message of the download on. */
    public static void downloadData(Activity activity, DownloadListener listener) {
        new DatabaseUpdater(activity, new Handler(Looper.getMainLooper(), msg -> {
            listener.onMessage(msg);
            return true;
        })).download();
    }

    /**
     * May a database update run? Pro users and the free-updates gift answer 4 at once; others get
     * the update offer (ad, video or upgrade) first. source tells where it was asked
     * (1 settings, 2 link, 3 start, 5 country change).
     */
    public static void downloadDatabase(DownloadCallback callback, int source) {
        if (!isFreeVersion() || AppFeatures.isFeatureEnabled(context(), "gift_free_updates")) {
            callback.onDownloadResult(4);
            return;
        }
        BaseActivity activity = BaseActivity.getActivity();
        if (activity == null)
            callback.onDownloadResult(2);
        else
            RadarUpdateDialogFragment.showUpdateDialog(activity, () -> callback.onDownloadResult(4));
    }

    /** Offers the update when the database is not from today; true when a dialog shows. */
    public static boolean checkDatabaseUpdate(Activity activity) {
        if (RadarDatabase.currentDate().equals(RadarDatabase.getStoredVersion()))
            return false;
        downloadDatabase(result -> runUpdate(activity, result), 3);
        return isFreeVersion();
    }

    public static void updateDatabase(Activity activity) {
        downloadDatabase(result -> runUpdate(activity, result), 2);
    }

    private static void runUpdate(Activity activity, int result) {
        if (result == 4)
            new DatabaseUpdater(activity, null).download();
    }

    //endregion

    //region Sharing

    public static void shareApp(Context ctx) {
        shareContent(ctx, RemoteConfig.MailConfig.getMailSubject(),
                RemoteConfig.MailConfig.getMailBody() + "\n" + buildShareUrl("", null), null);
    }

    /** A link that opens the route in the app, e.g. seeradar?id=12. */
    public static String buildShareUrl(String route, Map<String, Object> query) {
        return new DeepLink(SHARE_URL + route, query).uri.toString();
    }

    /** Shares text whose %s becomes a link carrying params. */
    public static void shareText(Context ctx, String text, File image, Map<String, String> params) {
        shareContent(ctx, null, String.format(text, buildShareUrl("", new HashMap<String, Object>(params))), image);
    }

    public static void shareContent(Context ctx, String title, String text, File image) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType(image != null ? "image/*" : "text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text);
        if (image != null)
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
        ctx.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareCamera(Context ctx, RoadCamera camera) {
        String title = camera.road + " - " + camera.name;
        File image = camera.bitmap != null ? saveBitmap(ctx, camera.bitmap, "camera.jpg", Bitmap.CompressFormat.JPEG) : null;
        shareContent(ctx, title, title + "\n" + camera.url, image);
    }

    /** Writes the bitmap to the cache folder; null when it can't. */
    public static File saveBitmap(Context ctx, Bitmap bitmap, String name, Bitmap.CompressFormat format) {
        File file = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
            return file;
        } catch (IOException e) {
            Diagnostics.logException(e);
            return null;
        }
    }

    //endregion

    //region Colours, text and radar types

    /** Colours of the reliability levels 1 to 4. */
    public static int[] reliabilityColors() {
        return ReliabilityBarView.COLORS;
    }

    public static int getReliabilityColor(int level) {
        return reliabilityColors()[Math.max(1, Math.min(4, level)) - 1];
    }

    /** A reliability score from 0 to 1 as a level from 1 to 4. */
    public static int toReliabilityLevel(float score) {
        return Math.max(1, Math.min(4, 1 + (int) (score * 4)));
    }

    /** Colour of a user alert type: colour resource alert_type_<type>, else the app's blue. */
    public static int getAlertTypeColor(Context ctx, int alertType) {
        int id = RadarApp.getInstance().getResourceId("alert_type_" + alertType, "color");
        return ContextCompat.getColor(ctx, id != 0 ? id : R.color.radarbot_blue);
    }

    /** Icon of a user alert type: drawable alert_type_<type>, 0 when there is none. */
    public static int getAlertTypeIconResource(Context ctx, int alertType) {
        return RadarApp.getInstance().getResourceId("alert_type_" + alertType, "drawable");
    }

    /** Distance from the last fix to the alert in the database's units; "" without a fix. */
    public static String formatDistance(Alert alert) {
        Location location = GPSTracker.instance != null ? GPSTracker.instance.getLastLocation() : null;
        return location != null ? RadarDatabase.getInstance().formatDistance(alert.distanceTo(location)) : "";
    }

    /** Age of a user alert, e.g. "1 h 05 min" or "12 min". */
    public static String formatTime(Alert alert) {
        if (alert.time.hour > 0)
            return String.format(Locale.getDefault(), "%d h %02d min", alert.time.hour, alert.time.minute);
        return String.format(Locale.getDefault(), "%d min", alert.time.minute);
    }

    /** Night-mode colour index to colour. */
    public static int colorForIndex(int index) {
        return nightColors[index];
    }

    /** Colour to night-mode colour index, 0 when it is not one of them. */
    public static int indexForColor(int color) {
        for (int i = 0; i < nightColors.length; i++) {
            if (nightColors[i] == color)
                return i;
        }
        return 0;
    }

    /** Degrees into 0..359. */
    public static int normalizeAngle(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    public static boolean isLockedRadarType(int type) {
        if (!isFreeVersion())
            return false;
        for (int proType : PRO_ONLY_RADAR_TYPES) {
            if (proType == type)
                return true;
        }
        return false;
    }

    public static boolean isRadarTypeEnabled(int type) {
        return !isLockedRadarType(type);
    }

    public static boolean isRadarTypeDisabledByDefault(int type) {
        return isLockedRadarType(type);
    }

    //endregion

    //region Speech

    public static Locale getTtsLocale() {
        return Locale.forLanguageTag(context().getString(R.string.language_code));
    }

    public static SoundBuilder createSoundBuilder() {
        return new SoundBuilder(context(), getTtsLocale());
    }

    /** A string in the speech language. */
    public static String getLocutionText(int resId) {
        Configuration config = new Configuration(context().getResources().getConfiguration());
        config.setLocale(getTtsLocale());
        return context().createConfigurationContext(config).getString(resId);
    }

    /** Asks other players to duck while the app speaks. */
    public static void pauseOtherAudio(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    /** After a voice change: drops the speech engine and looks up the best one for the voice locale. */
    public static void refreshTtsSettings(Context ctx) {
        ttsEngine = null;
        TtsFileBuilder.release();
        TtsHelper.findBestEngine(ctx, getTtsLocale(), engine -> ttsEngine = engine);
    }

    //endregion

    //region Web service

    /** Hours from UTC of the device's time zone now, e.g. 1.0 or 5.5. */
    public static float getGmtOffset() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }

    /** The device, sent as "p": maker;model;API level. */
    public static String getDeviceParams() {
        return String.format(Locale.US, "%s;%s;%d", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT);
    }

    /** The licence data sent as "x": its UTF-8 bytes xor the licence salt, in Base64. */
    public static String encrypt(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++)
            bytes[i] ^= licenseSalt[i % licenseSalt.length];
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** The SHA-256 of the text in hex, sent as "h". */
    public static String computeHash(String text) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    //endregion
}
