/*
 * Holds the app's user settings as public fields on a lazily created singleton, and moves them to
 * and from the private "settings_radar" SharedPreferences store. loadSettings fills the fields. It
 * first resets the whole store to defaults whenever the stored defaults version differs.
 * saveSettings writes every field back, stamps the version and sends a local
 * "SettingsSavedMessage" broadcast. isFilterEnabled decides whether a radar alert is on, using
 * per-speed filter maps for types 1 and 2 and the typeEnabled array for the other types. Static
 * helpers store a string list as a length key plus indexed keys, and the Bluetooth device list is
 * kept as three such lists aligned by index.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.util.Logger;
import com.bridemex.radarbot.alert.Alert;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarEntry;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that stores the main settings of the application
 */

public class AppSettings {
    /**
     * Static tables shared by every instance; getSpeedLimit indexes speedLimits with
     * speedAlertValue, so the array must be assigned before that call.
     */
    public static int[] finalAlertDistances;
    // SPEED VALUES
    public static int[] speedLimits;
    public static int[] initialAlertDistances;
    /**
     * A null default means getMapCountry returns null until setMapCountry has stored a code.
     */
    public static final String DEFAULT_MAP_COUNTRY = null;
    /**
     * Created on the first getInstance call with the application context and reused afterwards.
     */
    private static AppSettings instance = null;
    public boolean backgroundGps;
    public boolean showMap;
    public int representationSystem;
    public boolean radarsMyWay;
    // Avisos por voz
    public boolean voiceAlerts;
    // Vibrator alerts
    public boolean vibratorAlert;
    // Speed options
    public boolean speedAlert;
    public boolean muteOnCall;
    public boolean gpsOffAlert;
    public boolean showOverlay;
    public boolean usePhoneSpeaker;
    public int nightModeColor;
    public boolean showTraffic;
    public boolean gpsFusedLocation;
    public boolean countryChangeAuto;
    public boolean updateAuto;
    public int autoPowerOffTime;
    public int soundVolume; // 0=mute, 1=low, 2=high
    public boolean playTtsAlertText;
    public boolean fullSizeWidget;
    public int screenMode;
    public int nightMode;
    private Context context;
    /**
     * Indexed by RadarEntry.typeId, so every typeId in RadarDatabase.RADARS must be below 12;
     * loadSettings always forces index 0 to false.
     */
    public boolean[] typeEnabled = new boolean[12];
    /**
     * Maps each speed value from RadarDatabase.DISTANCE_WARNING_SPEEDS to whether alerts for fixed
     * radars (type 2) at that speed are on; disguisedRadarFilters does the same for type 1.
     */
    public SparseBooleanArray fixedRadarFilters = new SparseBooleanArray();
    public SparseBooleanArray disguisedRadarFilters = new SparseBooleanArray();
    public int voice;
    public int defaultVoiceMode;
    public boolean soundAlerts;
    public int initialAlertDistance;
    public int permanentAlertDistance;
    public int speedAlertValue;
    public boolean fixedSpeedAlert;
    public boolean showTrafficCameras;
    public boolean handsfree;


    /**
     * RadarDatabase is touched before loadSettings, which iterates RadarDatabase.RADARS and reads
     * DISTANCE_WARNING_SPEEDS.
     */
    private AppSettings(Context context) {
        this.context = context;

        RadarDatabase.getInstance();
        // Computed before loadSettings because it is the default for the stored voice value: 1
        // when the tts_default_internal_locutions resource is true, else 0.
        defaultVoiceMode = this.context.getResources().getBoolean(R.bool.tts_default_internal_locutions) ? 1 : 0;

        loadSettings();
    }

    /**
     * Written with apply, so the new value is visible in memory at once; clearSettings relies on
     * this to put the country back after wiping the store.
     */
    public static void setMapCountry(String countryCode) {
        getSettingsPreferences(RadarApp.getAppContext()).edit().putString("m_sMapCountry", countryCode).apply();
    }

    /**
     * Makes sure both filter maps exist and hold an entry for every speed in
     * DISTANCE_WARNING_SPEEDS. Existing entries are kept unless reset clears them first, so stored
     * user choices survive while new speeds get defaults: fixed radars default to on, and mobile
     * ones follow the remote default mobile filter setting.
     */
    private void updateRadarFilters(boolean reset) {
        if (fixedRadarFilters == null)
            fixedRadarFilters = new SparseBooleanArray();
        if (disguisedRadarFilters == null)
            disguisedRadarFilters = new SparseBooleanArray();

        if (reset) {
            fixedRadarFilters.clear();
            disguisedRadarFilters.clear();
        }

        String defaultMobileFilter = RemoteConfig.RadarEngineConfig.getDefaultMobileFilter();
        int filterCount = RadarDatabase.DISTANCE_WARNING_SPEEDS.length;
        for (int i = 0; i < filterCount; ++i) {
            int speed = RadarDatabase.DISTANCE_WARNING_SPEEDS[i];
            if (fixedRadarFilters.indexOfKey(speed) < 0) {
                fixedRadarFilters.put(speed, true);
            }

            if (disguisedRadarFilters.indexOfKey(speed) < 0) {
                boolean enabled = false;
                switch (defaultMobileFilter) {
                    case "all":
                        enabled = true;
                        break;
                    case "police_controls":
                        enabled = speed == 0;
                        break;
                    case "police_high_speeds":
                        // Turns on speed 0 plus the upper half of the speed table by index.
                        // Example: with 6 speeds, filterCount >> 1 is 3, so indices 3, 4 and 5 are
                        // on, along with whichever entry is speed 0.
                        enabled = speed == 0 || i >= (filterCount >> 1);
                        break;
                }
                // Any other remote value leaves enabled false, so the speed is stored as off.
                disguisedRadarFilters.put(speed, enabled);
            }
        }
    }


    /**
     * Rebuilds devices from three parallel stored lists. If names and addresses differ in length,
     * an empty list comes back. A shorter alias list gives null aliases to the remaining devices.
     * Example: 3 names, 3 addresses and 2 aliases yield 3 devices, the last with a null alias, so
     * it displays by name.
     */
    public static List<BtDevice> getBluetoothDevices() {
        ArrayList<BtDevice> devices = new ArrayList<>();

        SharedPreferences prefs = getPreferences();
        List<String> names = readStringList(prefs, "bt_devices_name");
        List<String> aliases = readStringList(prefs, "bt_devices_alias");
        List<String> addresses = readStringList(prefs, "bt_devices_address");
        if (names.size() == addresses.size()) {
            devices.ensureCapacity(names.size());
            for (int i = 0; i < names.size(); ++i) {
                String alias = i < aliases.size() ? aliases.get(i) : null;
                devices.add(new BtDevice(names.get(i), alias, addresses.get(i)));
            }
        }

        return devices;
    }


    /**
     * Reads the stored flag directly, without creating the singleton; the default of true matches
     * the one in loadSettings.
     */
    public static boolean isUpdateAuto() {
        return getSettingsPreferences(RadarApp.getAppContext()).getBoolean("m_bUpdateAuto", true);
    }

    /**
     * Lazy creation: the first call builds the instance and later calls return the same object, so
     * its fields are the shared in-memory settings.
     */
    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(RadarApp.getAppContext());
        }
        return instance;
    }

    /**
     * Example: a stored -1 with default 0 returns 0, a stored 3 returns 3, and an absent key
     * returns the default.
     */
    private int readInt(SharedPreferences preferences, String key, int defaultValue) {
        int value = preferences.getInt(key, defaultValue);
        // A stored value of -1 falls back to the default value

        if (value != -1) return value;
        else return defaultValue;
    }

    public static String getMapCountry() {
        return getSettingsPreferences(RadarApp.getAppContext()).getString("m_sMapCountry", DEFAULT_MAP_COUNTRY);
    }

    public static SharedPreferences getPreferences() {
        return getSettingsPreferences(RadarApp.getAppContext());
    }

    /**
     * Every settings method in this class goes through this one named store, opened in private
     * mode.
     */
    public static SharedPreferences getSettingsPreferences(Context context) {
        return context.getSharedPreferences("settings_radar", Context.MODE_PRIVATE);
    }

    /**
     * Parses the "speed,flag;speed,flag" text that writeFilters produces, dropping the last two
     * characters of each pair to get the speed. Example: "0,1;50,0" gives speed 0 on and speed 50
     * off. When the key is absent, defaultFilters is returned as is.
     */
    private SparseBooleanArray readFilters(SharedPreferences prefs, String key, SparseBooleanArray defaultFilters) {
        SparseBooleanArray filters = null;
        String filterString = prefs.getString(key, null);
        if (filterString != null) {
            String[] pairs = filterString.split(";");
            filters = new SparseBooleanArray(pairs.length);
            for (String pair : pairs) {
                int speed = Integer.parseInt(pair.substring(0, pair.length() - 2));
                boolean enabled = pair.charAt(pair.length() - 1) == '1';
                filters.put(speed, enabled);
            }
        }
        return (filters != null ? filters : defaultFilters);
    }

    /**
     * A list is stored as key_length holding the count, and key_0 to key_(count-1) holding the
     * values. A missing or zero count gives an empty list; a missing element is added as null, so
     * positions stay aligned with other lists.
     */
    public static List<String> readStringList(SharedPreferences prefs, String key) {
        List<String> strings = new ArrayList<>();

        key += "_length";
        int length = prefs.getInt(key, 0);
        if (length != 0) {
            // Recovers the caller's key by cutting off the "_length" suffix appended above.
            String prefixKey = key.substring(0, key.length() - "_length".length());
            for (int i = 0; i < length; i++) {
                String currentKey = prefixKey + "_" + i;
                strings.add(prefs.getString(currentKey, null));
            }
        }

        return strings;
    }

    /**
     * Serializes in SparseBooleanArray order, which is ascending by key, and joins the pairs with
     * ';'. Example: {0:true, 50:false} becomes "0,1;50,0".
     */
    private void writeFilters(SharedPreferences.Editor saver, String key, SparseBooleanArray filters) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filters.size(); ++i) {
            int speed = filters.keyAt(i);
            boolean enabled = filters.valueAt(i);

            if (i != 0)
                sb.append(';');
            sb.append(speed).append(',').append(enabled ? '1' : '0');
        }
        saver.putString(key, sb.toString());
    }

    /**
     * Removes the old list first so that a shorter new list leaves no stale indexed keys; for
     * example, replacing 3 entries with 2 drops key_2. A null or empty list leaves the key
     * removed, which readStringList reads back as empty.
     */
    public static void writeStringList(SharedPreferences prefs, String key, List<String> strings) {
        removeStringList(prefs, key);

        if (strings != null && !strings.isEmpty()) {
            SharedPreferences.Editor saver = prefs.edit();
            key += "_length";
            saver.putInt(key, strings.size());
            String prefixKey = key.substring(0, key.length() - "_length".length());
            int i = 0;
            for (String value : strings) {
                String currentKey = prefixKey + "_" + i;
                saver.putString(currentKey, value);
                ++i;
            }
            saver.apply();
        }
    }

    /**
     * The stored count is used to find the indexed keys, so nothing is removed when key_length is
     * absent.
     */
    public static void removeStringList(SharedPreferences prefs, String key) {
        key += "_length";
        int length = prefs.getInt(key, 0);
        if (length != 0) {
            SharedPreferences.Editor saver = prefs.edit();
            saver.remove(key);
            key = key.substring(0, key.length() - "_length".length());
            for (int i = length - 1; i >= 0; --i) {
                String currentKey = key + "_" + i;
                saver.remove(currentKey);
            }
            saver.apply();
        }
    }

    /**
     * Splits the devices into three lists aligned by index. A null alias still takes its slot, so
     * alias i stays paired with name i. A null or empty list clears all three lists.
     */
    public static void saveBluetoothDevices(List<BtDevice> devices) {
        SharedPreferences prefs = getPreferences();

        if (devices == null || devices.isEmpty()) {
            removeStringList(prefs, "bt_devices_name");
            removeStringList(prefs, "bt_devices_alias");
            removeStringList(prefs, "bt_devices_address");
        } else {
            ArrayList<String> names = new ArrayList<>(devices.size());
            ArrayList<String> aliases = new ArrayList<>(devices.size());
            ArrayList<String> addresses = new ArrayList<>(devices.size());

            for (BtDevice device : devices) {
                names.add(device.name);
                aliases.add(device.alias);
                addresses.add(device.address);
            }
            writeStringList(prefs, "bt_devices_name", names);
            writeStringList(prefs, "bt_devices_alias", aliases);
            writeStringList(prefs, "bt_devices_address", addresses);
        }
    }



    /**
     * Synchronized with saveSettings so a load and a save on the instance cannot interleave.
     */
    public synchronized void loadSettings() {
        final String VERSION_KEY = "AppSettingsVersionKey";
        final int DEFAULTS_VERSION = 8; // Update this number to reset to defaults

        SharedPreferences prefs = getSettingsPreferences(context);

        // Chek if settings should be reset to defaults
        int savedVersion = prefs.getInt(VERSION_KEY, -1);
        // Any stored version other than this one, including -1 when none is stored, wipes the
        // store through clearSettings(false). That call keeps the map country and the pro flag,
        // and passing false keeps it from re-entering loadSettings.
        if (savedVersion != DEFAULTS_VERSION) {
            clearSettings(false);
            // Stamping the version right after the wipe makes the reset happen once per version
            // change.
            prefs.edit().putInt(VERSION_KEY, DEFAULTS_VERSION).apply();

            AnalyticsEvents.logEvent(RadarApp.getAppContext(), "setDefaultSettings", 1);
        }

        // Load settings
        backgroundGps = true;
        showMap = prefs.getBoolean("m_bShowMap", true);
        representationSystem = readInt(prefs, "m_iRepresentationSystem", 0);
        screenMode = readInt(prefs, "m_iScreenMode", 0);
        nightMode = prefs.getInt("m_iNightMode", 0);

        // Like backgroundGps above, this is set to true here rather than read, although
        // saveSettings stores both.
        radarsMyWay = true;
        voiceAlerts = prefs.getBoolean("m_bAvisosVoz", true);
        voice = prefs.getInt("m_iVoice", defaultVoiceMode);
        soundAlerts = prefs.getBoolean("m_bAvisosSonoros", true);
        vibratorAlert = prefs.getBoolean("m_bAvisoVibrador", false);

        // These go through readInt, so a stored -1 reads as 0.
        initialAlertDistance = readInt(prefs, "m_iDistAvisoInicial", 0);
        permanentAlertDistance = readInt(prefs, "m_iDistAvisoPermanente", 0);

        speedAlert = prefs.getBoolean("m_bAvisoSpeed", true);
        muteOnCall = prefs.getBoolean("m_bSilenciarLlamada", true);
        gpsOffAlert = prefs.getBoolean("m_bAvisoGPS_Off", true);

        // getSpeedLimit later uses this as an index into speedLimits, so it must stay within that
        // array.
        speedAlertValue = readInt(prefs, "m_iVelocidadAviso", 0);
        fixedSpeedAlert = prefs.getBoolean("m_bAvisoVelocidadFija", false);

        // Filters
        for (RadarEntry r : RadarDatabase.RADARS) {
            // Each radar type defaults to on unless AppUtils reports it as off by default; its
            // stored key comes from getFilterKey.
            boolean defEnabled = !AppUtils.isRadarTypeDisabledByDefault(r.typeId);
            typeEnabled[r.typeId] = prefs.getBoolean(getFilterKey(r), defEnabled);
        }
        typeEnabled[0] = false; // Type 0 is always disabled

        // readFilters returns null here when a key is absent; updateRadarFilters(false) then
        // creates the map and adds defaults for any speed not yet stored.
        fixedRadarFilters = readFilters(prefs, "m_bFiltersRadarFijo", null);
        disguisedRadarFilters = readFilters(prefs, "m_bFiltersRadarCamuflado", null);
        updateRadarFilters(false);

        showTrafficCameras = prefs.getBoolean("m_bShowTrafficCameras", true);

        showOverlay = prefs.getBoolean("m_bShowOverlay", false);

        usePhoneSpeaker = prefs.getBoolean("m_usePhoneSpeaker", false);
        handsfree = prefs.getBoolean("m_handsfree", true);
        nightMode = prefs.getInt("m_iNightMode", 0);
        nightModeColor = prefs.getInt("m_iNightModeColor", 0);
        showTraffic = prefs.getBoolean("m_bShowTraffic", false);

        // Defaults to true when the remote location manager setting is "auto", or when it is the
        // other named mode and AppUtils' device check returns true; otherwise it defaults to
        // false.
        gpsFusedLocation = prefs.getBoolean("m_bGPSFusedLocation", (RemoteConfig.LocationConfig.getLocationManager().equalsIgnoreCase("auto") || (RemoteConfig.LocationConfig.getLocationManager().equalsIgnoreCase("core_except_xiaomi") && AppUtils.isXiaomiDevice())));

        countryChangeAuto = prefs.getBoolean("m_bCountryChangeAuto", true);
        updateAuto = prefs.getBoolean("m_bUpdateAuto", true);
        autoPowerOffTime = prefs.getInt("m_iAutoPowerOffTime", 1);
        soundVolume = prefs.getInt("m_iSoundVolume", 1);
        playTtsAlertText = prefs.getBoolean("m_bPlayTtsAlertText", false);

        fullSizeWidget = prefs.getBoolean("m_bFullSizeWidget", false);

        Logger.logVerbose("LOAD", "SETTINGS --------------------------");

        // Runs after every field is set; its body here is empty.
        onSettingsLoaded();
    }

    /**
     * Writes every field through a single editor, so all of them are applied together.
     */
    public synchronized void saveSettings() {
        SharedPreferences.Editor saver = getSettingsPreferences(context).edit();

        saver.putBoolean("m_bBackgroundGPS", backgroundGps);
        // Stores the current map country again, unchanged.
        saver.putString("m_sMapCountry", getMapCountry());
        saver.putBoolean("m_bShowMap", showMap);
        saver.putInt("m_iRepresentationSystem", representationSystem);
        saver.putInt("m_iScreenMode", screenMode);

        saver.putBoolean("m_bRadarsMyWay", radarsMyWay);
        saver.putBoolean("m_bAvisosVoz", voiceAlerts);
        saver.putInt("m_iVoice", voice);
        saver.putBoolean("m_bAvisosSonoros", soundAlerts);
        saver.putBoolean("m_bAvisoVibrador", vibratorAlert);

        saver.putInt("m_iDistAvisoInicial", initialAlertDistance);
        saver.putInt("m_iDistAvisoPermanente", permanentAlertDistance);

        saver.putBoolean("m_bAvisoSpeed", speedAlert);
        saver.putBoolean("m_bSilenciarLlamada", muteOnCall);
        saver.putBoolean("m_bAvisoGPS_Off", gpsOffAlert);

        saver.putInt("m_iVelocidadAviso", speedAlertValue);
        saver.putBoolean("m_bAvisoVelocidadFija", fixedSpeedAlert);

        // The per-type flags use the same getFilterKey keys that loadSettings reads.
        for (int i = 0; i < RadarDatabase.RADARS.size(); i++) {
            RadarEntry entry = RadarDatabase.RADARS.get(i);
            saver.putBoolean(getFilterKey(entry), typeEnabled[entry.typeId]);
        }

        writeFilters(saver, "m_bFiltersRadarFijo", fixedRadarFilters);
        writeFilters(saver, "m_bFiltersRadarCamuflado", disguisedRadarFilters);

        saver.putBoolean("m_bShowTrafficCameras", showTrafficCameras);

        saver.putBoolean("m_bShowOverlay", showOverlay);

        saver.putBoolean("m_usePhoneSpeaker", usePhoneSpeaker);
        saver.putBoolean("m_handsfree", handsfree);
        saver.putInt("m_iNightMode", nightMode);
        saver.putInt("m_iNightModeColor", nightModeColor);
        saver.putBoolean("m_bShowTraffic", showTraffic);
        saver.putBoolean("m_bGPSFusedLocation", gpsFusedLocation);
        saver.putBoolean("m_bCountryChangeAuto", countryChangeAuto);
        saver.putBoolean("m_bUpdateAuto", updateAuto);
        saver.putInt("m_iAutoPowerOffTime", autoPowerOffTime);
        saver.putInt("m_iSoundVolume", soundVolume);
        saver.putBoolean("m_bPlayTtsAlertText", playTtsAlertText);

        saver.putBoolean("m_bFullSizeWidget", fullSizeWidget);

        // Store current settings version
        final String VERSION_KEY = "AppSettingsVersionKey";
        final int DEFAULTS_VERSION = 8; // Update this number to reset to defaults
        // Stamping the version keeps the next loadSettings from wiping the values just saved.
        saver.putInt(VERSION_KEY, DEFAULTS_VERSION);

        saver.apply();
        // Sent after apply, when the in-memory preference values are already updated, so
        // components listening in the process read the new settings.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("SettingsSavedMessage"));

        Logger.logVerbose("SAVE", "SETTINGS --------------------------");

        // The same hook runs after a save as after a load.
        onSettingsLoaded();
    }

    /**
     * The key is "KEY_" plus the type name, so renaming a type loses its stored flag.
     */
    String getFilterKey(RadarEntry entry) {
        return "KEY_" + entry.typeName;
    }

    public void onSettingsLoaded() {
    }

    public int getScreenMode() {
        return screenMode;
    }


    /**
     * Maps soundVolume 0 to 0, 1 to 0.5 and any other value to 1; for example, 2 (high) gives full
     * volume.
     */
    public float getVolumeScale() {
        switch (soundVolume) {
            case 0:
                return 0;
            case 1:
                return 0.5f;
            default:
                return 1;
        }
    }


    /**
     * Needs speedLimits to be assigned and speedAlertValue to be a valid index; otherwise the
     * array access throws.
     */
    public int getSpeedLimit() {
        return speedLimits[speedAlertValue];
    }

    /**
     * Checks speed 0, so for types 1 and 2 it returns the filter for speed 0, not for the type as
     * a whole.
     */
    public boolean isTypeEnabled(int radarType) {
        return isFilterEnabled(radarType, 0);
    }

    /**
     * Types 2 and 1 look up the speed in their filter maps, where a speed with no entry reads as
     * false. Any other type ignores speed and uses typeEnabled, which needs radarType from 0 to
     * 11. Example: isFilterEnabled(2, 50) returns fixedRadarFilters' value for 50.
     */
    public boolean isFilterEnabled(int radarType, int speed) {
        switch (radarType) {
            case 2: // fixed radars
                return fixedRadarFilters.get(speed);
            case 1: // mobile radars
                return disguisedRadarFilters.get(speed);
            default:
                return typeEnabled[radarType];
        }
    }

    public boolean isAlertEnabled(Alert radar) {
        return isFilterEnabled(radar.radarType, radar.speed);
    }

    public void resetSettings() {
        clearSettings(true);
    }

    /**
     * Reads the map country first because clearing the store erases it, then restores it. Only the
     * pro upgrade flag is carried over in the default preferences; everything else there is
     * cleared.
     */
    public void clearSettings(boolean reload) {
        String mapCountry = getMapCountry();

        // Store values from other settings files (Preferences)
        boolean proUpgrade = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PRO_UPGRADE_PREF_KEY", false);

        // Set application settings to defaults
        getSettingsPreferences(context).edit().clear().apply();

        // Restore values to other settings files (Preferences)
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().putBoolean("PRO_UPGRADE_PREF_KEY", proUpgrade).apply();
        setMapCountry(mapCountry);

        // Clearing also removes the version key, so loadSettings runs clearSettings(false) once
        // more and logs the defaults event.
        if (reload)
            // Load new settings
            loadSettings();
    }
}
