/*
 * Gives typed, cached access to Firebase Remote Config values, grouped by area into static nested
 * classes whose getters name the keys. A lazily created singleton loads defaults from an XML
 * resource and starts a fetch-and-activate. The instance getters look in a per-key cache first;
 * only on a miss do they read from FirebaseRemoteConfig and store the result, so a value stays
 * fixed until refresh() clears the cache. Helpers on top convert seconds or minutes to
 * milliseconds, parse colors, split comma lists into long arrays, pick mail strings by index and
 * parse a JSON block.
 */
package com.bridemex.radarbot;

import android.graphics.Color;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.renroren.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Variables leidas desde la configuracion remota de Firebase
 *
 */
public class RemoteConfig {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile RemoteConfig instance;

    /**
     * Synchronized for access from several threads. Each key maps to the boxed type of the getter
     * that first read it, so reading one key through two different getters makes the cast fail
     * with ClassCastException.
     */
    private Map<String, Object> cache = Collections.synchronizedMap(new HashMap<>());
    private final FirebaseRemoteConfig remoteConfig;
    /**
     * Set true only when the initial fetch-and-activate succeeds.
     */
    private volatile boolean ready;
    private static final String TAG = RemoteConfig.class.getSimpleName();

    /**
     * Both the defaults and the fetch complete later. Values read before activation come from the
     * defaults, or the library's static values, and stay cached until refresh().
     */
    private RemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Set default configuration
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        remoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if(task.isSuccessful()) {
                    ready = true;
                }
            }
        });
    }

    /**
     * The unlocked check skips locking once the instance exists; the second check inside the lock
     * stops two threads from each creating one.
     */
    public static RemoteConfig getInstance() {
        if(instance == null) {
            synchronized (RemoteConfig.class) {
                if(instance == null) {
                    instance = new RemoteConfig();
                }
            }
        }
        return instance;
    }

    /**
     * Cache first; on a miss it reads the active value, stores it and, in debug builds, logs
     * key=value. getDouble, getLong and getString follow the same pattern with their own boxed
     * types.
     */
    public boolean getBoolean(String key) {
        Boolean result = (Boolean) cache.get(key);
        if(result == null) {
            result = remoteConfig.getBoolean(key);
            cache.put(key, result);
            if(BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, key + "=" + result);
        }
        return result;
    }

    public double getDouble(String key) {
        Double result = (Double) cache.get(key);
        if(result == null) {
            result = remoteConfig.getDouble(key);
            cache.put(key, result);
            if(BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, key + "=" + result);
        }
        return result;
    }

    /**
     * Narrows the cached double, so getFloat and getDouble on one key share one cache entry.
     */
    public float getFloat(String key) {
        return (float) getDouble(key);
    }

    public long getLong(String key) {
        Long result = (Long) cache.get(key);
        if(result == null) {
            result = remoteConfig.getLong(key);
            cache.put(key, result);
            if(BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, key + "=" + result);
        }
        return result;
    }

    public String getString(String key) {
        String result = (String) cache.get(key);
        if(result == null) {
            result = remoteConfig.getString(key);
            cache.put(key, result);
            if(BuildFlags.DEBUG_BUILD) Logger.logVerbose(TAG, key + "=" + result);
        }
        return result;
    }

    /**
     * Forgets the cached values and fetches and activates the remote ones again; the cache is
     * cleared once more when they arrive, so later reads see them.
     */
    public static void refresh() {
        RemoteConfig config = getInstance();
        config.cache.clear();
        config.remoteConfig.fetchAndActivate().addOnCompleteListener(task -> config.cache.clear());
    }

    /**
     * Shorthand used by the static helpers; the first call creates the singleton.
     */
    private static RemoteConfig getConfig() {
        return RemoteConfig.getInstance();
    }

    public static final class ProOptionColors {
        public static int getSummaryColor() {
            // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and some color names;
            // an unrecognized string makes it throw.
            return Color.parseColor(getConfig().getString("pro_option_summary_color"));
        }

        public static int getTitleColor() {
            return Color.parseColor(getConfig().getString("pro_option_title_color"));
        }
    }

    public static final class LocationConfig {

        public static class LocationTimeout {
            public static long getLocationTimeoutMillis() {
                // "location_timeout" is in seconds: 30 becomes 30000 ms.
                return TimeUnit.SECONDS.toMillis(getLocationTimeoutSeconds());
            }
        }

        public static long getCalculatedSpeedMinAccuracy() {
            return getConfig().getLong("calculated_speed_min_accuracy");
        }
        public static boolean isForceHighAccuracy() {
            return getConfig().getBoolean("force_high_accuracy");
        }
        public static String getGpsLostWarningMode() {
            return getConfig().getString("gps_lost_warning_mode");
        }
        public static float getLocationAccuracyForSpeed() {
            return (float) getConfig().getDouble("location_accuracy_for_speed");
        }
        public static String getLocationManager() {
            return getConfig().getString("location_manager");
        }
        /**
         * Read only through LocationTimeout, which converts it to milliseconds.
         */
        private static long getLocationTimeoutSeconds() {
            return getConfig().getLong("location_timeout");
        }
        public static float getMinDistanceChange() {
            return (float) getConfig().getDouble("min_distance_change_for_updates");
        }
        public static long getMinTimeBetweenUpdates() {
            return getConfig().getLong("min_time_bw_updates");
        }
        public static long getTimeBetweenUpdates() {
            return getConfig().getLong("time_bw_updates");
        }
        public static boolean isUseCalculatedSpeed() {
            return getConfig().getBoolean("use_calculated_speed");
        }
    }
    public static final class ServiceConfig {

        public static final class InactiveNotificationInterval {
            public static long getInactiveNotificationIntervalMillis() {
                // "inactive_notification_interval" is in minutes: 5 becomes 300000 ms, while
                // getInactiveNotificationInterval returns the raw minutes.
                return TimeUnit.MINUTES.toMillis(getInactiveNotificationInterval());
            }
        }

        public static long getInactiveNotificationInterval() {
            return getConfig().getLong("inactive_notification_interval");
        }
        /**
         * Fixed to true; no remote key is read.
         */
        public static boolean isEnabled() {
            return true;
        }
        public static boolean isStopWithTask() {
            return getConfig().getBoolean("stop_with_task");
        }
        public static boolean isUseWakelock() {
            return getConfig().getBoolean("use_wakelock");
        }

    }

    public static final class RadarEngineConfig {

        public static final class MywayCheckInterval {
            /**
             * "myway_time_between_check" is in seconds: 15 becomes 15000 ms.
             */
            public static long getMywayTimeBetweenCheckMillis() {
                return TimeUnit.SECONDS.toMillis(getMywayTimeBetweenCheckSeconds());
            }
        }

        public static String getDefaultMobileFilter() {
            return getConfig().getString("default_mobile_radar_filter");
        }
        public static long getWrongwayCounterLimit() {
            return getConfig().getLong("engine_radarbot_counter_wrongway_limit");
        }
        public static boolean isDiscardByRoadname() {
            return getConfig().getBoolean("engine_radarbot_discard_by_roadname");
        }
        public static boolean isDiscardBySteps() {
            return getConfig().getBoolean("engine_radarbot_discard_by_steps");
        }
        public static boolean isDiscardRadarsByDirection() {
            return getConfig().getBoolean("engine_radarbot_discard_radars_by_direction");
        }
        public static long getDiscardStepsCount() {
            return getConfig().getLong("engine_radarbot_discard_steps_n");
        }
        public static long getTicksDetect() {
            return getConfig().getLong("engine_radarbot_ticks_detect");
        }

        public static float getFactorAvisoPermanente() {
            return (float) getConfig().getDouble("engine_radarbot_factor_aviso_permanente");
        }
        public static float getFov() {
            return (float) getConfig().getDouble("engine_radarbot_fov");
        }
        public static long getMinAccuracyToDiscardService() {
            return getConfig().getLong("engine_radarbot_min_accuracy_to_discard_service");
        }
        public static String getOrderRadarByDistanceType() {
            return getConfig().getString("engine_radarbot_order_radar_by_distance_type");
        }
        public static double getMywayDistanceWarningFactor() {
            return getConfig().getDouble("myway_factor_distance_warning");
        }
        public static float getMywayMinDistanceCheck() {
            return (float) getConfig().getDouble("myway_min_distance_check");
        }
        private static long getMywayTimeBetweenCheckSeconds() {
            return getConfig().getLong("myway_time_between_check");
        }
    }

    public static final class VibrationPatterns {
        public static long[] getRadarSpeedLimitVibration() {
            // Each pattern is a comma-separated list of whole numbers, parsed by getLongArray into
            // the array in the same order.
            return getLongArray("vibration_over_radar_speed_limit");
        }
        public static long[] getRoadSpeedLimitVibration() {
            return getLongArray("vibration_over_road_speed_limit");
        }
        public static long[] getRadarInitialWarningVibration() {
            return getLongArray("vibration_radar_initial_warning");
        }
        public static long[] getRadarProximityVibration() {
            return getLongArray("vibration_radar_proximity");
        }
    }

    public static final class EndpointConfig {
        public static String getWsRadarbotCloudfrontEndpoint() {
            return getConfig().getString("endpoint_ws_radarbot_cloudfront");
        }
        public static String getWsRadarbotEndpoint() {
            return getConfig().getString("endpoint_ws_radarbot");
        }
        public static String getWsRoutingEndpoint() {
            return getConfig().getString("endpoint_ws_routing");
        }
        public static String getWsTrackerEndpoint() {
            return getConfig().getString("endpoint_ws_tracker");
        }
    }

    public static final class AdsConfig {
        public static String getUpdateAdsMode() {
            return getConfig().getString("update_ads_mode");
        }
        public static String getBannerPosition() {
            return getConfig().getString("banner_position");
        }
        public static boolean isFacebookAdFromSplash() {
            return getConfig().getBoolean("show_ad_facebook_from_splash");
        }
        public static boolean isShowFinishTripInterstitial() {
            return getConfig().getBoolean("show_finishtrip_intersticial");
        }
        public static boolean isShowFinishTripGoProAlert() {
            return getConfig().getBoolean("show_finishtrip_gopro_alert");
        }
        public static boolean isShowInterstitialFirstUse() {
            return getConfig().getBoolean("show_interstitial_first_use");
        }
        public static boolean isUseInterstitialGoogle() {
            return getConfig().getBoolean("use_interstitial_google_ia");
        }
    }

    public static final class GoProConfig {
        /**
         * Parsed once from "gopro_config"; if parsing fails it stays null, an empty config is
         * returned (the default style) and parsing is tried again on the next call.
         */
        private static JSONObject cachedConfig;

        public static String getDialogStyle() {
            return getConfig().getString("gopro_dialog_style");
        }

        public static String getStyle() {
            // Reads a field of the parsed "gopro_config" JSON rather than a top-level remote key.
            return getConfigJson().optString("gopro_style");
        }

        public static String[] getFeaturesOrder() {
            // Returns null when the JSON has no such array; otherwise it returns one string per
            // element, in order.
            JSONArray jfeatures = getConfigJson().optJSONArray("gopro_features_order");
            if(jfeatures != null) {
                String[] vfeatures = new String[jfeatures.length()];
                for (int i = 0; i < jfeatures.length(); i++) {
                    vfeatures[i] = jfeatures.optString(i, null);
                }
                return vfeatures;
            }
            return null;
        }

        public static int getBackgroundColor() {
            return getColorFromKey("gopro_background_color");
        }

        public static int getFrameListBackgroundColor() {
            return getColorFromKey("gopro_frame_list_background_color");
        }


        public static int getButtonBackColor() {
            return getColorFromKey("gopro_button_back_color");
        }

        public static int getButtonShadowColor() {
            return getColorFromKey("gopro_button_shadow_color");
        }

        public static int getButtonTextColor() {
            return getColorFromKey("gopro_button_text_color");
        }

        /**
         * refresh() clears only the value cache, not this parsed object, so once parsing succeeds
         * the same object stays in use for the rest of the process.
         */
        private static JSONObject getConfigJson() {
            if(cachedConfig == null) {
                try {
                    cachedConfig = new JSONObject(getConfig().getString("gopro_config"));
                }
                catch (JSONException e) {
                    Diagnostics.logException(e);
                }
            }
            return cachedConfig != null ? cachedConfig : new JSONObject();
        }

        private static int getColorFromKey(String key) {
            // Colors live inside the JSON block; a missing or malformed color string is passed to
            // Color.parseColor, which rejects it with an exception.
            return Color.parseColor(getConfigJson().optString(key));
        }
    }

    public static final class MailConfig {
        /**
         * Indexed by "mail_title_n" or "mail_text_n" minus one, so those keys take values 1 to 3.
         */
        private static final int[] mailSubjectIds = {
                R.string.mail_subj, R.string.mail_subj_v2, R.string.mail_subj_v3
        } ;

        private static final int[] mailBodyIds = {
                R.string.mail_body, R.string.mail_body_v2, R.string.mail_body_v3
        };

        public static String getMailBody() {
            // Example: a value of 2 picks mail_body_v2; a value outside 1 to 3 throws
            // ArrayIndexOutOfBoundsException.
            int rindex = (int) getConfig().getLong("mail_text_n");
            return RadarApp.getAppContext().getString(mailBodyIds[rindex - 1]);
        }

        public static String getMailSubject() {
            int rindex = (int) getConfig().getLong("mail_title_n");
            return RadarApp.getAppContext().getString(mailSubjectIds[rindex - 1]);
        }
    }

    /**
     * Splits on commas and any spaces around them: "0, 200 ,100" gives "0", "200" and "100", but
     * spaces at the very start or end of the whole value are kept. Returns null only when the
     * string read is null.
     */
    private static String[] getStringList(String key) {
        String value = getConfig().getString(key);
        String[] result = null;
        if(value != null) {
            result = value.split("\\s*,\\s*");
        }
        return result;
    }

    /**
     * Each item goes through Long.parseLong, which throws NumberFormatException on anything but a
     * plain integer, including an item that kept a leading or trailing space; the loop's direction
     * does not change the result.
     */
    private static long[] getLongArray(String key) {
        String[] array = getStringList(key);

        long[] pattern = null;
        if(array != null) {
            pattern = new long[array.length];
            for (int i=array.length - 1; i >= 0; i--) {
                pattern[i] = Long.parseLong(array[i]);
            }
        }

        return pattern;
    }

    public static final class DataCollectConfig {

        public static final class DataCollectCollection {

            private static int getCollectionTimeSeconds() {
                // "data_collect_collection_time" is in seconds; 60 gives 60000 ms from
                // getCollectionTimeMillis.
                return (int) getConfig().getLong("data_collect_collection_time");
            }

            public static long getCollectionTimeMillis() {
                return TimeUnit.SECONDS.toMillis(getCollectionTimeSeconds());
            }
        }

        public static final class DataCollectUpload {
            public static long getUploadIntervalMillis() {
                return TimeUnit.SECONDS.toMillis(getUploadTimeSeconds());
            }
        }

        /**
         * In seconds; DataCollectUpload turns it into milliseconds, e.g. 300 becomes 300000 ms.
         */
        private static long getUploadTimeSeconds() {
            return (int) getConfig().getLong("data_collect_upload_time");
        }

        public static int getMinAccuracy() {
            return (int) getConfig().getLong("data_collect_min_accuracy");
        }
        public static String getService() { return getConfig().getString("data_collect_service"); }
        public static boolean isUploadEnabled() { return getConfig().getBoolean("upload_data_collect_enabled"); }
    }

    public static final class EulaConfig {
        public static String getCancelEulaAction() { return getConfig().getString("cancel_eula_action"); }
        public static String getEulaMode() {return getConfig().getString("eula_mode"); }
        public static String getPrivacyUrl() { return getConfig().getString("privacy_url"); }
    }

    public static boolean canSkipTutorial() {
        return getConfig().getBoolean("can_skip_tutorial");
    }

    public static boolean checkUpdateOnStart() {
        return getConfig().getBoolean("check_update_on_start");
    }

    public static boolean checkUpdateStoreVersion() {
        return getConfig().getBoolean("check_update_store_version");
    }

    public static String getConsentMode() {
        return getConfig().getString("consent_mode");
    }

    public static String getEngineRouting() {
        return getConfig().getString("engine_routing");
    }

    public static String getGiftPolicy() {
        return  getConfig().getString("gift_policy");
    }

    /**
     * In debug builds the value is logged before it is returned; both reads go through the cache,
     * so they return the same value.
     */
    public static boolean isHideLockedOptions() {

        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose("*** hide_locked_options", getConfig().getBoolean("hide_locked_options") + "");
        }

        return getConfig().getBoolean("hide_locked_options");
    }

    public static long getRefreshAlertsIntervalMillis() {
        // "interval_refresh_alerts" is in seconds: 60 gives 60000 ms.
        return getConfig().getLong("interval_refresh_alerts") * 1000;
    }

    public static boolean isInstabugEnabled() {
        return getConfig().getBoolean("use_instabug");
    }

    public static boolean isPlayLocutionPassRadar() {
        return getConfig().getBoolean("play_locution_pass_radar");
    }

    public static boolean isRoutingDiscardRadars() {
        return  getConfig().getBoolean("use_routing_discard_radars");
    }

    public static boolean isSendLogsToAppsflyer() {
        return getConfig().getBoolean("send_logs_to_appsflyer");
    }

    public static boolean isShowLoginStart() {
        return getConfig().getBoolean("show_login_start");
    }

    public static boolean isShowTutorialStart() {
        return getConfig().getBoolean("show_tutorial_start");
    }

    public static boolean isShutdownOnDisconnectBt() {
        return getConfig().getBoolean("shutdown_app_on_disconnect_bt");
    }

    public static boolean willChurn() {
        return getConfig().getBoolean("will_churn");
    }

    public static String getBtAutoConnect() {
        return  getConfig().getString("bt_auto_connect");
    }

    public static final class MapZoomConfig {
        public static float getDistToZoomMap() {
            // Each zoom value is read through getFloat, so it shares the double cache entry for
            // its key and is narrowed to float.
            return getConfig().getFloat("dist_to_zoom_map");
        }
        public static float getInitialZoom() {
            return getConfig().getFloat("map_initial_zoom");
        }
        public static float getNavigationZoom() {
            return getConfig().getFloat("map_navigation_zoom");
        }
        public static float getNearZoom() {
            return getConfig().getFloat("map_near_zoom");
        }
        public static float getMaxRadio2dVisible() {
            return getConfig().getFloat("max_radio_2d_visible");
        }
        public static float getMaxRadioRaVisible() {
            return getConfig().getFloat("max_radio_ra_visible");
        }
    }
}
