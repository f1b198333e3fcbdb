/*
 * Builds and runs the app's settings screen: it loads the preference tree from XML, copies values
 * from the shared AppSettings object into the widgets, and writes every widget back into
 * AppSettings whenever a shared preference changes. Screen refreshes go through applySettings,
 * whose flag value 1 rebuilds the whole tree and flag value 2 refreshes the displayed values.
 * updateFlags holds the flags that are waiting for the next onShown. Clicks are routed by
 * preference key in onPreferenceTreeClick. Changing the map country pauses GPS, may download a
 * radar database, and then calls refreshAfterChange to resume GPS and redraw. Broadcast receivers
 * refresh the screen when app features or Bluetooth state change, and the static currentInstance
 * lets download callbacks reach whichever instance is live.
 */
package com.bridemex.radarbot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import com.instabug.library.Instabug;
import com.renroren.preference.ITMultiSelectListPreference;
import com.renroren.preference.ITPreference;
import com.renroren.util.Logger;
import com.kizitonwose.colorpreferencecompat.ColorPreferenceCompat;
import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarEntry;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.gopro.GoProActivity;
import com.bridemex.radarbot.magazine.MagazineIndexActivity;
import com.bridemex.radarbot.sound.RawSound;
import com.bridemex.radarbot.ui.BatteryDialog;
import com.bridemex.radarbot.ui.CountryPickerDialog;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.user.LoginActivity;
import com.bridemex.radarbot.user.UserAccount;
import com.bridemex.radarbot.util.PersistentVars;
import com.bridemex.radarbot.util.PlayServicesUtil;

import bluetooth.BluetoothUtil;
import location.FusedLocationProvider;
import location.LocationManagerProvider;
import lib.core.ui.Toaster;
import lib.core.net.ApiError;
import lib.core.net.DeviceInfo;
import lib.core.util.GeoLookup;
import utils.common.text.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

import org.json.JSONObject;

//-----------------------------------------------------------------------------
/**
 * Controla el activity de ajustes
 */
public class SettingsFragment extends ProUpgradeAwarePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final String TAG = SettingsFragment.class.getSimpleName();

    // Botones
    Preference btEmptyPref, updateDatabasePref, mapCountryPref;
    ListPreference userSpeedLimitPref, autoPowerOffPref;
    ListPreference voicePref, screenModePref, unitSystemPref, nightModePref, distanceWarningPref, permanentDistancePref;
    /**
     * Entries hold the display names of Bluetooth devices and entry values hold their addresses,
     * in matching order, as filled by refreshBluetoothDevices.
     */
    ITMultiSelectListPreference btAutoStartPref;

    // Switchs
    SwitchPreferenceCompat voiceWarningPref, usePhoneSpeakerPref, handsfreePref, directionWarningPref;
    SwitchPreferenceCompat vibrationWarningsPref;
    SwitchPreferenceCompat soundWarningsPref;
    SwitchPreferenceCompat mapPref, countryAutoChangePref, updateAutoPref;
    SwitchPreferenceCompat speedLimitExceededPref, muteOnCallPref, gpsLostWarningPref, userSpeedLimitWarningPref;
    SwitchPreferenceCompat showOverlayPref, trafficPref, gpsFusedPref, backgroundGpsPref, trafficCamerasPref;
    SwitchPreferenceCompat ttsTextPref, fullSizeWidgetPref;

    // Custom preferencias
    ColorPreferenceCompat nightModeColorPref;

    /**
     * Read by onHidden, which then clears the GPS tracker's first-fix flag so the next fix is
     * detected again.
     */
    private boolean pendingReload; // Se marca cuando hubo cambios que requieren recarga

    /**
     * If the fragment is already shown, the screen is rebuilt now. Otherwise bit 1 is stored, and
     * the next onShown performs the full rebuild.
     */
    private BroadcastReceiver featureChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isShown())
                applySettings(1);
            else
                updateFlags = 1; // Marcar las acutualizaciones
        }
    };

    /**
     * Set in onCreate and cleared in onDestroy. The database download handler uses it to refresh
     * the live instance instead of a captured, possibly destroyed, one.
     */
    static public @Nullable
    SettingsFragment currentInstance; // Public reference to current instance while loaded

    //--------------------------------------------------------------
    // INIT SETTINGS
    //--------------------------------------------------------------
    // Se cargan los ajustes a partir del XML, no hace falta actualizar
    // los valores ahora, se actualizan justo despu√©s.
    //--------------------------------------------------------------
    private void initSettings()
    {
        Logger.logVerbose(TAG, "init_settings()");
        // Passing a null root key inflates the whole XML tree and replaces any existing one. Every
        // preference field below must therefore be looked up again after each call, or it would
        // point to a widget that is no longer shown.
        setPreferencesFromResource(R.xml.settings, null);

        ITPreference fullVersion = findPreference("key_fullversion");
        if (fullVersion != null) {
            fullVersion.setTitleColor(RemoteConfig.ProOptionColors.getTitleColor());
            fullVersion.setSummaryColor(RemoteConfig.ProOptionColors.getSummaryColor());
        }

        // Looked up before the others because it is hidden at the end of this method by its key.
        backgroundGpsPref = findPreference("key_background_gps");

        // Guarda los botones
        mapCountryPref = findPreference("key_map_country");
        mapPref = findPreference("key_mapa");
        unitSystemPref = findPreference("key_sistema_visualizacion");
        screenModePref = findPreference("key_modo_pantalla");
        updateDatabasePref = findPreference("key_update_database");
        findPreference("key_reset");
        directionWarningPref = findPreference("key_avisos_sentido_marcha");
        if (directionWarningPref != null)
            directionWarningPref.setVisible(false);
        voiceWarningPref = findPreference("key_avisos_voz");
        voicePref = findPreference("key_voice");
        soundWarningsPref = findPreference("key_avisos_sonoros");
        vibrationWarningsPref = findPreference("key_avisos_vibrador");
        distanceWarningPref = findPreference("key_dist_aviso1");
        permanentDistancePref = findPreference("key_dist_aviso_permanente");
        speedLimitExceededPref = findPreference("key_avisos_superar_limite");
        muteOnCallPref = findPreference("key_avisos_silenciar_llamada");
        gpsLostWarningPref = findPreference("key_avisos_perdida_gps");
        userSpeedLimitPref = findPreference("key_user_speeed_limit");
        userSpeedLimitWarningPref = findPreference("key_user_speeed_limit_warning");
        usePhoneSpeakerPref = findPreference("key_use_phone_speaker");
        handsfreePref = findPreference("key_handsfree");
        findPreference("key_recomendar");
        findPreference("key_siguenos_fb");
        findPreference("key_puntuanos");

        // Traffic category
        showOverlayPref = findPreference("key_show_overlay");
        nightModePref = findPreference("key_settings_night_mode");
        nightModeColorPref = findPreference("key_settings_night_mode_color");
        trafficPref = findPreference("key_settings_traffic");
        gpsFusedPref = findPreference("key_settings_gps_fused");
        // The fused GPS switch is shown only when Play services are available on the device, and
        // it gets the alternative title and icon only in that case.
        boolean playServicesAvailable = PlayServicesUtil.isAvailable(getContext());
        gpsFusedPref.setVisible(playServicesAvailable);
        if (playServicesAvailable) {        // User friendly names for preference
            gpsFusedPref.setTitle(R.string.settings_gps_google);
            gpsFusedPref.setIcon(R.drawable.settings_icon_gps_google_services);
        }

        countryAutoChangePref = findPreference("key_settings_country_change_auto");
        updateAutoPref = findPreference("key_settings_update_auto");

        // Acondicionamiento para modo pro
        btAutoStartPref = findPreference("key_bluetooth_auto_start_device");
        btEmptyPref = findPreference("key_bluetooth_auto_start_device_empty");

        // Battery
        autoPowerOffPref = findPreference("key_auto_power_off");

        // Sound
        soundVolumePref = findPreference("key_sound_volume");

        ttsTextPref = findPreference("key_play_tts_text");
        fullSizeWidgetPref = findPreference("key_full_size_widget");

        // Only updateSettings recreates this switch, during a detailed update, so it stays null
        // until then. saveSettings reads it only when it is non-null.
        trafficCamerasPref = null;      // Puede ser null y lo hemos de chequear siempre

        // Protecciones modo pro
        if (applyProLock(showOverlayPref, "gift_background_alerts"))
            removePreference(fullSizeWidgetPref.getKey());

        // Night Modes
        if (!AppFeatures.isFeatureEnabled(getContext(), "gift_night_themes")) {
            nightModeColorPref.setVisible(false);     // Esconde las preferencias de FULLVERSION
            applyProLockKey("key_settings_night_mode_color_free");
        }
        else {                                                  // Si estamos en modo Pro
            setPreferenceVisible("key_settings_night_mode_color_free", false);
        }

        // Free updates
        applyProLock(updateAutoPref, "gift_free_updates");

        // Bluetooth auto mode
        applyProLock(btAutoStartPref, "gift_bt_auto_connect");
        applyProLock(btEmptyPref, "gift_bt_auto_connect");

        // The buy and remove-ads entries are visible only in the free version.
        setPreferenceVisible("key_buy_group", AppUtils.isFreeVersion());
        setPreferenceVisible("key_remove_ads", AppUtils.isFreeVersion());

        setPreferenceVisible(backgroundGpsPref.getKey(), false);        // Hide for now.

        // Must run after btAutoStartPref and btEmptyPref have been looked up, because it fills the
        // device list and sets the visibility of both.
        refreshBluetoothDevices(); // Mira si tenemos que hacer visible el tab de bluetooth
    }

    /**
     * Click listener installed by updateBackgroundLocationPref while background location is not
     * granted. It returns true so the click is consumed and the multi-select dialog does not open.
     * The message includes the platform's own label for the background permission option, so the
     * text matches what the user will see in the system UI.
     */
    private boolean showBackgroundPermissionRationale(Preference preference) {
        CustomDialog.Builder dlg = new CustomDialog.Builder(getContext());
        dlg.setTitle(R.string.bluetooth_auto_start);
        String backgroundOptionLabel = getContext().getPackageManager().getBackgroundPermissionOptionLabel()
                .toString();     // Get background permission name
        dlg.setMessage(getString(R.string.background_location_permission_description_fmt, backgroundOptionLabel));
        dlg.setPositiveButton(R.string.accept, this::onBackgroundPermissionAccepted);
        // The dialog has only an accept button. Closing it without accepting leaves the permission
        // and the preference unchanged.
        dlg.setCloseButtonMode(2);
        dlg.show();
        return true;
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private void onBackgroundPermissionResult(int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The dialog should be enabled now.
            btAutoStartPref.showDialog();
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private void onBackgroundPermissionAccepted(DialogInterface dialogInterface, int i) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            BaseActivity ac = BaseActivity.getActivity();
            ac.requestPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION, this::onBackgroundPermissionResult);
        }
        else {
            openAppSettings();
        }
    }

    /**
     * Callback passed to AppUtils.downloadDatabase from the update-database click. Only result
     * code 4 continues: the current widget values are saved first, then runDatabaseDownload is
     * deferred through AppUtils.runDelayed. Any other code does nothing here.
     */
    private void onDatabaseUpdateResult(int result) {
        if (result == 4) {
            saveSettings();
            AppUtils.runDelayed(this::runDatabaseDownload);
        }
    }

    private void onRegisterMagazine(DialogInterface dialogInterface, int i) {
        AnalyticsEvents.logEvent(getContext(), "register_magazine", 3);
        // Request code 1000 is the same one the login item in onPreferenceTreeClick uses.
        startActivityForResult(new Intent(getContext(), LoginActivity.class), 1000);
    }

    /**
     * Dispatches by preference key. Most branches start an action and then fall through to the
     * superclass. The "key_locked" branch returns true early, so the superclass never sees clicks
     * on locked items. A preference with a null key skips the dispatch and goes straight to the
     * superclass.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        String key = preference.getKey();
        if (key != null) {
            Logger.logVerbose("PREF", "onPreferenceTreeClick: " + key);
        }
        if (key != null)
        {
            if (key.equals("key_update_database"))
            {
                AppUtils.logStat("st_updatedb", false);
                AppUtils.downloadDatabase(this::onDatabaseUpdateResult, 1);
            }
            else if (key.equals("key_reset"))
            {
                confirmReset();
            }
            else if (key.equals("key_recomendar"))
            {
                AppUtils.shareApp(getContext());
            }
            else if (key.equals("key_siguenos_fb"))
            {
                openFacebook();
            }
            else if (key.equals("key_siguenos_instagram"))
            {
                openInstagram();
            }
            else if (key.equals("key_puntuanos"))
            {
                AppUtils.rateApp(getContext());
            }
            else if (key.equals("key_gas"))
            {
                openGasLink();
            }
            else if (key.equals("key_map_country"))
            {
                 // The picker returns an index into AppUtils.getCountries(). Nothing happens
                 // unless the user confirms, and changeMapCountry also ignores the current country
                 // or an unknown code.
                 AppUtils.showCountryPicker(new CountryPickerDialog.CountrySelectionListener() {
                     @Override
                     public void onCountrySelected(int countryIndex, boolean isOk) {
                         if (isOk) {
                             String countryCode = AppUtils.getCountries()[countryIndex].value;
                             changeMapCountry(countryCode);
                         }
                     }
                 });
            }
            else if (key.equals("key_fullversion"))
            {
                AppUtils.logStat("st_premium", true);
                startActivity(new Intent(getContext(), GoProActivity.class));
            }
            else if (key.equals("key_remove_ads"))
            {
                AppUtils.logStat("st_remove_ads", true);
                startActivity(new Intent(getContext(), GoProActivity.class));
            }
            else if (key.equals("key_locked"))
            {
                AppUtils.logStat("st_featurepro", true);
                startActivity(new Intent(getContext(), GoProActivity.class));
                return true;
            }
            else if (key.equals("key_screen_fijos"))
            {
                // Sub-screens for radar types 2 and 1. These are built by updateSettings in place
                // of the on/off switches used for other types.
                getHostFragment().showChildFragment(FilterSettingsFragment.newInstance(2));
            }
            else if (key.equals("key_screen_camuflados"))
            {
                getHostFragment().showChildFragment(FilterSettingsFragment.newInstance(1));

                // Mensaje informativo para camuflados
                CustomDialog.Builder dlg = new CustomDialog.Builder(getActivity());
                dlg.setTitle(R.string.warning);
                dlg.setMessage(R.string.mobile_radar_filters_explain);
                dlg.setPositiveButton(R.string.ok, null);
                dlg.create().show();
            }
            else if (key.startsWith("key_chk_radar_"))    // Save the change immediately
            {
                SwitchPreferenceCompat pref = (SwitchPreferenceCompat)preference;
                int radarType = Integer.valueOf(key.substring("key_chk_radar_".length()));
                AppSettings.getInstance().typeEnabled[radarType] = pref.isChecked();
                markPreferencesChanged();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("RadarFiltersChangedMessage"));
                if (radarType == 11)    MainActivity.refreshTabsStatic();
                AppSettings.getInstance().saveSettings();                // Cuando termine de editar guarda la info

            }
            else if (key.equals("key_show_traffic_cameras")) {
                markPreferencesChanged();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("RadarFiltersChangedMessage"));
                AppSettings.getInstance().saveSettings();                // Cuando termine de editar guarda la info
            }
            else if (key.equals("key_prueba_sonido"))
            {
                // The test sound plays only when a GPS tracker exists and its canAlert check
                // passes.
                GPSTracker appGps = GPSTracker.instance;
                if (appGps != null) {
                    if (appGps.canAlert()) playSoundTest();
                }
            }
            else if (key.equals("key_privacy"))
            {
                AppUtils.getPrivacyDialog(getContext()).build().show();
            }
            else if (key.equals(btEmptyPref.getKey())) {
                CustomDialog.Builder dlg = new CustomDialog.Builder(getContext());
                dlg.setTitle(R.string.bluetooth_auto_start);
                dlg.setMessage(R.string.bt_no_devices);
                dlg.setPositiveButton(R.string.ok, null);
                dlg.show();
            }
            else if (key.equals("key_customer_service")) {
                // The in-app reporter is used only when remote config enables it, the app is not
                // the free version, and the library reports itself ready. In every other case an
                // email draft is prepared to the support address, with buildSystemInfo as its
                // body.
                RemoteConfig.refresh();
                if (RemoteConfig.isInstabugEnabled() && !AppUtils.isFreeVersion() && RadarApp.instabugReady) {
                    setInstabugAttributes();
                    Instabug.show();
                }
                else {
                    Intent intent = new Intent(Intent.ACTION_SENDTO); // it's not ACTION_SEND
                    intent.setData(Uri.parse("mailto:"));  // only email apps should handle this
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email)});
                    intent.putExtra(Intent.EXTRA_TEXT, buildSystemInfo()); // request body

                    // Send it
                    if (intent.resolveActivity(this.getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    }

                }
            }
            else if (key.equals("key_login")) {
                AnalyticsEvents.logEvent(getContext(), "register_settings", 3);
                // Stored before the login screen opens so the flag is already set by the time
                // login finishes.
                PersistentVars.setVar("goproAfterLogin", true);
                startActivityForResult(new Intent(getContext(), LoginActivity.class), 1000);
            }
            else if (key.equals("key_logout")) {
                // getInstance returns null when no user is logged in, so logout does nothing then.
                // After clearing, applySettings(2) re-runs updateSettings, which swaps the login
                // and logout items because it checks the account again.
                UserAccount user = UserAccount.getInstance(getContext());
                if (user != null) {
                    user.clear(getContext());
                    applySettings(2);

                    CustomDialog.Builder dlg = new CustomDialog.Builder(getContext());
                    dlg.setTitle(R.string.dialog_logout_title);
                    dlg.setMessage(R.string.dialog_logout_text);
                    dlg.setPositiveButton(R.string.ok, null);
                    dlg.show();
                }

            }
            else if (key.equals("key_battery_opt")) {
                BatteryDialog.build(getContext()).show();
            }
            else if (key.equals("key_magazine")) {
                // Registered users open the magazine index. Others get a dialog whose button
                // starts the login flow through onRegisterMagazine.
                if (UserAccount.getInstance(getContext()) != null)
                    startActivity(new Intent(getContext(), MagazineIndexActivity.class));
                else {
                    CustomDialog.Builder dlg = new CustomDialog.Builder(getContext());
                    dlg.setTitle(R.string.msg_register_needed);
                    dlg.setMessage(R.string.msg_register_magazine_text);
                    dlg.setPositiveButton(R.string.magazine_not_registered_button, (dialog, which) -> onRegisterMagazine(dialog, which));
                    dlg.setCloseButtonMode(2);
                    dlg.show();
                }
            }
            else {
                onUnknownKey(key);
            }
        }

        return super.onPreferenceTreeClick(preference);
    }

    private void onUnknownKey(@Nullable String key) {
    }

    // VARS
    private String lastCountry;
    /**
     * Bit set waiting for the next onShown, using the same values as applySettings flags. The
     * feature receiver and onProUpgrade set it to 1 while the screen is hidden.
     */
    int updateFlags;
    /**
     * Kept so a second sound test can cancel the previous test's pending GPS resume before
     * scheduling its own.
     */
    Handler testHandler;

    ListPreference soundVolumePref;
    /**
     * While true, onSharedPreferenceChanged returns at once, so writing values into widgets does
     * not cause saveSettings and side effects for each one.
     */
    boolean suppressListener;

    private void markPreferencesChanged()
    {
        pendingReload = true;
    }

    /**
     * Registration is paired with onResume and onPause, and confirmReset drops it briefly while it
     * rewrites every widget.
     */
    private void registerPrefListener()
    {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPrefListener()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Copies AppSettings into the widgets. When detailedUpdate is true it also rebuilds the option
     * lists whose labels depend on the database's distance and speed units, and it recreates the
     * whole radar type category. applySettings passes true on a full init or when the map country
     * changed since the previous call.
     */
    private void updateSettings(boolean detailedUpdate)
    {
        Logger.logVerbose(TAG, "update_settings( " + detailedUpdate+ " )");

        RadarDatabase db = RadarDatabase.getInstance();
        AppSettings settings = AppSettings.getInstance();

        Resources resources = getResources();
        String[] systemStrings = resources.getStringArray(R.array.sistemas_v);
        String[] screenModeStrings = resources.getStringArray(R.array.modos_pantalla);

        // mi ubicacion cada vez
        backgroundGpsPref.setChecked(settings.backgroundGps);

        mapCountryPref.setSummary( AppUtils.getCountryName( AppSettings.getMapCountry()) );

        mapPref.setChecked(settings.showMap);

        // List values are set by index, so each stored setting is a position in the corresponding
        // XML array, not the value string.
        unitSystemPref.setValueIndex(settings.representationSystem);

        screenModePref.setValueIndex(settings.getScreenMode());

        updateDatabasePref.setSummary(db.getVersionText());

        directionWarningPref.setChecked(settings.radarsMyWay);

        voiceWarningPref.setChecked(settings.voiceAlerts);

        voicePref.setValueIndex(settings.voice);
        usePhoneSpeakerPref.setChecked(settings.usePhoneSpeaker);
        handsfreePref.setChecked(settings.handsfree);

        soundWarningsPref.setChecked(settings.soundAlerts);

        vibrationWarningsPref.setChecked(settings.vibratorAlert);

        if (detailedUpdate)
        {
            // Recompone los nombres simbolicos de los avisos de distancia
            String[] entries = new String[AppSettings.initialAlertDistances.length];
            String[] values = new String[AppSettings.initialAlertDistances.length];
            for (int i = 0; i < AppSettings.initialAlertDistances.length; i++)
            {
                if (i == 0)
                {
                    entries[i] = getString(R.string.dist_aviso_variable);
                }
                else
                {
                    entries[i] = StringUtils.format("%d %s", AppSettings.initialAlertDistances[i], db.getSubunitDistanceUnit());
                }
                values[i] = String.valueOf(i);
            }

            distanceWarningPref.setEntries(entries);
            distanceWarningPref.setEntryValues(values);
        }

        // Runs on every update, even when the entries were not rebuilt, so a previously built list
        // must already have at least initialAlertDistance + 1 entries.
        distanceWarningPref.setValueIndex(settings.initialAlertDistance);


        // Se recompone esta lista entera ya que cambian los valores.
        if (detailedUpdate)
        {
            // Built the same way as the list above, from finalAlertDistances.
            String[] entries = new String[AppSettings.finalAlertDistances.length];
            String[] values = new String[AppSettings.finalAlertDistances.length];
            for (int i = 0; i < AppSettings.finalAlertDistances.length; i++)
            {
                if (i == 0)
                {
                    entries[i] = getString(R.string.dist_aviso_variable);
                }
                else
                {
                    entries[i] = StringUtils.format("%d %s", AppSettings.finalAlertDistances[i], db.getSubunitDistanceUnit());
                }
                values[i] = String.valueOf(i);
            }

            permanentDistancePref.setEntries(entries);
            permanentDistancePref.setEntryValues(values);
        }
        permanentDistancePref.setValueIndex(settings.permanentAlertDistance);

        speedLimitExceededPref.setChecked(settings.speedAlert);

        muteOnCallPref.setChecked(settings.muteOnCall);

        gpsLostWarningPref.setChecked(settings.gpsOffAlert);

        if (detailedUpdate)
        {
            // Lo mismo para el limite de velocidad del usuario
            String[] entries = new String[AppSettings.speedLimits.length];
            String[] values = new String[AppSettings.speedLimits.length];

            for (int i = 0; i < AppSettings.speedLimits.length; i++)
            {
                int mph = AppSettings.speedLimits[i];
                if (i == 0)
                {
                    entries[i] = getString(R.string.user_speed_limit_none);
                }
                else
                {
                    entries[i] = StringUtils.format("%d %s", mph, db.getSpeedUnit());
                }
                values[i] = String.valueOf(i);
            }

            userSpeedLimitPref.setEntries(entries);
            userSpeedLimitPref.setEntryValues(values);
        }

        userSpeedLimitPref.setValueIndex(settings.speedAlertValue);

        userSpeedLimitWarningPref.setChecked(settings.fixedSpeedAlert);

        if (detailedUpdate)
        {
            Context activity = getActivity();
            // The radar category is emptied and refilled from RadarDatabase.RADARS, so its
            // contents track the loaded database and the current lock state.
            PreferenceCategory catRadares = getPreferenceManager().findPreference("key_radares_activos");

            // Context theme to use for preferences
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.preferenceTheme, value, true);
            Context themeWrapper = new ContextThemeWrapper(activity, value.resourceId);

            catRadares.removeAll();
            String radarIconIndexMap[] = getResources().getStringArray(R.array.settings_radar_icon);
            String radarNamesMap[] = getResources().getStringArray(R.array.settings_radar_name);
            HashMap<String, Object> radarGraphicParams = new HashMap<>();
            for (int ri = 0; ri < RadarDatabase.RADARS.size(); ++ri) {
                RadarEntry radar = RadarDatabase.RADARS.get(ri);
                // Type id 0 is never listed. onProUpgrade also forces typeEnabled[0] to false.
                if (radar.typeId == 0) {     // 0 = ignore
                    continue;
                }

                Preference pref;

                // Both resource arrays are indexed by type id, so each must have an entry for
                // every type id in RADARS.
                String radarName = radarNamesMap[radar.typeId];

                int radarPrefKey = 0;
                // The lock test comes first, so a locked type 1 or 2 becomes a locked row rather
                // than a sub-screen link. The three outcomes are 0 for a locked row, 1 for an
                // on/off switch, and 2 for a sub-screen link.
                if (AppUtils.isLockedRadarType(radar.typeId))
                    radarPrefKey = 0;         // Si no es FULL, siempre es locked
                else if ((radar.typeId == 2) || radar.typeId == 1)
                    radarPrefKey = 2;         // Camuflados y fijos son selectores a aparte.
                else
                    radarPrefKey = 1;         // Select switch in settings

                // The switch key encodes the type id, and onPreferenceTreeClick parses it back
                // with the same prefix.
                if (radarPrefKey == 1) {
                    pref = new SwitchPreferenceCompat(themeWrapper);
                    pref.setKey("key_chk_radar_" + radar.typeId);
                    pref.setTitle(radarName);
                    SwitchPreferenceCompat spref = (SwitchPreferenceCompat)pref;
                    spref.setChecked(settings.typeEnabled[radar.typeId]);
                } else if (radarPrefKey == 0) {
                    pref = new Preference(themeWrapper);
                    pref.setKey("key_locked");
                    pref.setTitle(radarName);
                    pref.setWidgetLayoutResource(R.layout.locked_widget);
                } else {
                    pref = new Preference(themeWrapper);
                    // Type 2 links to the "fijos" screen and type 1 to the "camuflados" screen;
                    // onPreferenceTreeClick opens FilterSettingsFragment with the same id.
                    pref.setKey((radar.typeId == 2) ? "key_screen_fijos" : "key_screen_camuflados");
                    pref.setTitle(radarName);
                    pref.setWidgetLayoutResource(R.layout.right_arrow_widget);
                }

                // Build radar icon
                radarGraphicParams.clear();
                AlertIcons.buildRadarParams(radar, radarGraphicParams);
                radarGraphicParams.put("alert_type", 0);
                radarGraphicParams.put("speed", Integer.parseInt(radarIconIndexMap[radar.typeId]));
                pref.setIcon(AlertIcons.getDrawableForType('i', radar, radarGraphicParams));

                catRadares.addPreference(pref);
            }

            // The cameras switch is kept in trafficCamerasPref so saveSettings can read it. When
            // cameras are not available the field is nulled, which makes saveSettings keep the
            // stored value.
            if (AppUtils.hasCameras) {
                Preference pref = trafficCamerasPref = new SwitchPreferenceCompat(themeWrapper);
                pref.setKey("key_show_traffic_cameras");
                boolean enabled = settings.showTrafficCameras;
                pref.setTitle(R.string.traffic_cameras);
                ((SwitchPreferenceCompat)pref).setChecked(enabled);
                pref.setIcon(R.drawable.icono_radar_camara_dgt);
                catRadares.addPreference(pref);
            }
            else {
                trafficCamerasPref = null;
            }
        }

        showOverlayPref.setChecked(settings.showOverlay);
        nightModePref.setValueIndex(settings.nightMode);
        nightModeColorPref.setValue(AppUtils.colorForIndex(settings.nightModeColor));
        trafficPref.setChecked(settings.showTraffic);
        gpsFusedPref.setChecked(settings.gpsFusedLocation);
        countryAutoChangePref.setChecked(settings.countryChangeAuto);
        updateAutoPref.setChecked(settings.updateAuto);
        autoPowerOffPref.setValueIndex(settings.autoPowerOffTime);
        soundVolumePref.setValueIndex(settings.soundVolume);
        ttsTextPref.setChecked(settings.playTtsAlertText);

        if (detailedUpdate) {
            // The gas group is shown only when a gas stations URL exists; openGasLink checks the
            // same field.
            setPreferenceVisible("key_gas_group", AppUtils.gasStationsUrl != null);
        }

        // Estado de login
        UserAccount user = UserAccount.getInstance(getContext());
        boolean isUserLogged = user != null;
        setPreferenceVisible("key_login", !isUserLogged);
        setPreferenceVisible("key_logout", isUserLogged);

        // Battery button
        setPreferenceVisible("key_battery_opt", AppUtils.shouldShowBatteryOption(getContext()));
    }

    /**
     * Runs on every resume, so a permission granted in system settings takes effect when the user
     * comes back. Before API level R nothing changes. With the permission granted, the click
     * listener is cleared so the default click opens the device dialog. Without it, the dialog is
     * disabled and a click shows the rationale instead.
     */
    private void updateBackgroundLocationPref() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return;
        if (btAutoStartPref == null) return;
        if (ContextCompat.checkSelfPermission(this.getContext(),Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            btAutoStartPref.setDialogEnabled(true);
            btAutoStartPref.setOnPreferenceClickListener(null);     // Enable dialog clicks
        }
        else {
            btAutoStartPref.setDialogEnabled(false);
            btAutoStartPref.setOnPreferenceClickListener(this::showBackgroundPermissionRationale);        // Explain background permission
        }
    }

    /**
     * Converts the selected addresses into name and address pairs and stores them in AppSettings.
     * A selected address that is no longer among the current entries keeps the address as its
     * name. It returns true only when at least one device is selected.
     */
    private boolean saveBluetoothDevices()
    {
        ArrayList<BtDevice> devices = new ArrayList<>();

        CharSequence[] entries = btAutoStartPref.getEntries();

        for (String address : btAutoStartPref.getValues()) {
            int index = btAutoStartPref.findIndexOfValue(address);
            String name = index != -1 ? entries[index].toString() : address;
            devices.add(new BtDevice(name, address));
            Logger.logVerbose(TAG, name + " -> " + address);
        }

        AppSettings.saveBluetoothDevices(devices);

        return !devices.isEmpty();
    }

    public void setSuppressListener(boolean suppressListener) {
        this.suppressListener = suppressListener;
    }

    /**
     * Missing keys are ignored. For a category, every direct child is toggled as well as the
     * category itself, so hiding a group also hides its items.
     */
    void setPreferenceVisible(String key, boolean visible) {
        Preference preference = findPreference(key);
        if (preference != null) {
            if (preference instanceof PreferenceCategory) {
                PreferenceCategory cat = (PreferenceCategory)preference;
                for (int i = cat.getPreferenceCount() - 1; i >= 0; --i) {
                    cat.getPreference(i).setVisible(visible);
                }
            }
            preference.setVisible(visible);     // Categories, check and all its items.
        }
    }

    /**
     * Builds the plain-text diagnostics that become the support email body. It starts with blank
     * lines above a marker, then lists the app, package, installer, OS, device, locale, database,
     * country, GPS provider, power state, some settings, TTS engine and device id, one item per
     * line.
     */
    private String buildSystemInfo() {

        // Build diagnostic info
        StringBuilder diag = new StringBuilder();

        PowerManager pm;    // Shared value

        diag.append("\n\n\n--- SYSTEM INFO ---\n");

        // APP VERSION
        diag.append(String.format(Locale.ENGLISH, "%s %c%s (%d)\n", getString(R.string.app_name), AppUtils.isFreeVersion() ? 'v' : 'V', "7.5.7", 102));
        diag.append("Store: ");
        diag.append("google");
        diag.append('\n');

        // PACKAGE
        diag.append(requireContext().getPackageName());
        diag.append('\n');
        // Null when the installer is unknown. Both the Source line and the Flags line below are
        // then left out.
        String source = requireContext().getPackageManager().getInstallerPackageName(requireContext().getPackageName());
        if (source != null) {
            diag.append("Source: ");
            diag.append(source);
            diag.append('\n');
        }

        // OS INFO
        diag.append(String.format(Locale.ENGLISH, "Android %s (%d)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            diag.append(String.format(Locale.ENGLISH, ", rev. %s", Build.VERSION.SECURITY_PATCH));
        }
        diag.append('\n');

        // DEVICE INFO
        diag.append(String.format(Locale.ENGLISH, "%s / %s\n", Build.MANUFACTURER, Build.MODEL));

        // Locale
        diag.append(String.format("Locale: %s", Locale.getDefault()));
        diag.append('\n');

        // DATABASE INFO
        RadarDatabase db = RadarDatabase.getInstance();
        if (db != null) {
            // The database line reads country and version straight from the database instance.
            diag.append(String.format(Locale.ENGLISH, "Database: %s.%d\n", db.country, db.version));
        }
        else {
            diag.append("No database\n");
        }

        // DATABASE ENGINE
        diag.append("Database engine: ");
        diag.append(AppUtils.ENGINE_MAJOR[0]).append('.');
        diag.append(AppUtils.ENGINE_MINOR[0]).append('.');
        diag.append(AppUtils.ENGINE_PATCH[0]);
        diag.append('\n');

        // CURRENT COUNTRY
        String country = AppUtils.getCountryName(GPSTracker.countryCode);
        diag.append("Country: ").append(country != null ? country : "Unknown").append('\n');

        // FUSED LOCATION
        diag.append("GPS: ").append(GPSTracker.locationProvider instanceof FusedLocationProvider ? "fused" : "core").append('\n');

        // POWER SAVE MODE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                diag.append("Power save Mode: ").append(pm.isPowerSaveMode()).append('\n');
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    diag.append("Ignoring Battery Optimizations: ").append(pm.isIgnoringBatteryOptimizations(getContext().getPackageName())).append('\n');
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    diag.append("Location Power save: ").append(pm.getLocationPowerSaveMode()).append('\n');
                }
            }
        }

        // APP CONFIGURATION
        AppSettings settings = AppSettings.getInstance();
        diag.append("GPS Fused Location: ").append(settings.gpsFusedLocation).append('\n');
        diag.append("Use speaker: ").append(settings.usePhoneSpeaker).append('\n');
        diag.append("Handsfree: ").append(settings.handsfree).append('\n');

        // PACKAGE SOURCE FLAGS
        if (source != null) {
            // A CRC32 of the installer package name's bytes, printed in hex, so the source can be
            // compared across reports as a short value.
            CRC32 crc = new CRC32();
            crc.update(source.getBytes());
            diag.append("Flags: ").append(Long.toHexString(crc.getValue())).append('\n');
        }

        // Current TTS engine
        String ttsEngine = AppUtils.ttsEngine != null ? AppUtils.ttsEngine : TtsHelper.getDefaultEngine(getContext());
        diag.append("TTS Engine: ").append(ttsEngine);
        Locale ttsLocale = AppUtils.getTtsLocale();
        if (ttsLocale != null) {
            diag.append(" (").append(ttsLocale).append(')');
        }
        diag.append('\n');

        // Device ID
        diag.append("ID: ").append(DeviceInfo.getDeviceId(getContext()));

        return diag.toString();
    }

    /**
     * Sets the same diagnostics as buildSystemInfo as key/value attributes on the in-app reporter,
     * right before it is shown. All values are passed as strings, built with "" + value. The
     * installer source is passed even when it is null.
     */
    private void setInstabugAttributes() {
        Instabug.setUserAttribute("isPro", "" + !AppUtils.isFreeVersion());
        Instabug.setUserAttribute("package", requireContext().getPackageName());

        // Instalation source
        String source = requireContext().getPackageManager().getInstallerPackageName(requireContext().getPackageName());
        Instabug.setUserAttribute("source", source);

        // DATABASE INFO
        RadarDatabase db = RadarDatabase.getInstance();
        if (db != null) {
            Instabug.setUserAttribute("database_code", db.country);
            Instabug.setUserAttribute("database_version", "" + db.version);
        }

        // COUNTRY
        String country = AppUtils.getCountryName(GPSTracker.countryCode);
        Instabug.setUserAttribute("country", country != null ? country : "Unknown");

        // GPS Provider
        Instabug.setUserAttribute("gps", GPSTracker.locationProvider instanceof FusedLocationProvider ? "fused" : "core");

        // Power options
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

            if (pm != null) {
                Instabug.setUserAttribute("power_save_mode", "" + pm.isPowerSaveMode());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Instabug.setUserAttribute("ignore_battery_optimization", "" + pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Instabug.setUserAttribute("location_power_save",  "" + pm.getLocationPowerSaveMode());
                }
            }
        }

        // APP CONFIGURATION
        AppSettings settings = AppSettings.getInstance();
        Instabug.setUserAttribute("gps_fused_location", "" + settings.gpsFusedLocation);
        Instabug.setUserAttribute("use_speaker", "" + settings.usePhoneSpeaker);
        Instabug.setUserAttribute("handsfree", "" + settings.handsfree);

        // TEXT TO SPEECH
        String ttsEngine = AppUtils.ttsEngine != null ? AppUtils.ttsEngine : TtsHelper.getDefaultEngine(getContext());
        Instabug.setUserAttribute("ttsEngine", ttsEngine);
        Locale ttsLocale = AppUtils.getTtsLocale();
        if (ttsLocale != null) Instabug.setUserAttribute("ttsLocale", "" + ttsLocale);

        Instabug.setUserAttribute("userID", DeviceInfo.getDeviceId(getContext()));
    }

    //-----------------------------------------------------------------------------
    // PLAY TEST SOUND
    //-----------------------------------------------------------------------------
    // Reproduce el sonido de test y silencia GPS por 10 segundos
    //-----------------------------------------------------------------------------
    public void playSoundTest()
    {
        // A tracker that reports a recently handled event skips the test entirely.
        GPSTracker app = GPSTracker.instance;
        if (app != null && app.isRecentlyHandled()) return;

        AnalyticsEvents.logAnalyticsEvent(getContext(), "sound_test");

        Logger.logVerbose("+++ GPS", "PAUSE FOR SOUND TEST");
        // Cancels any resume still pending from an earlier test, so repeated taps keep GPS paused
        // for a full 10 seconds after the last one.
        if (testHandler != null)
        {
            testHandler.removeCallbacksAndMessages(null);
        }

        app.pauseGps(true);
        AppUtils.pauseOtherAudio(getContext());
        app.playLocution(AppUtils.getLocutionText(R.string.loc_sound_test_message));

        // Handler with no looper argument binds to the calling thread's looper, so the resume runs
        // on that thread. The runnable looks up GPSTracker.instance again instead of using the
        // captured one, and does nothing if the tracker is gone.
        testHandler = new Handler();
        Runnable rs = new Runnable()
        {
            public void run()
            {
                GPSTracker app = GPSTracker.instance;
                if (app != null) app.resumeGps();
            }
        };
        testHandler.postDelayed(rs, 10 * 1000);
    }

    /**
     * Flag value 1 rebuilds the tree with initSettings and widens flags to 0xFFFF, so flag 2 is
     * also set and the update is always detailed. Otherwise the update is detailed only when the
     * map country changed. For example, onShown with updateFlags 0 passes 2, which gives
     * updateSettings(isColdReload); with updateFlags 1 it passes 3, which gives a full init plus a
     * detailed update.
     */
    void applySettings(int flags)
    {
        String country = AppSettings.getMapCountry();
        // lastCountry is updated on every call, even when flag 2 is not set, so a country change
        // is seen as cold by only one call.
        boolean isColdReload = (lastCountry == null) || !lastCountry.equals(country);
        lastCountry = country;
        boolean detailedUpdate = true;

        // Inicializa los ajustes y fuerza la actualizacion completa
        if ((flags & 1) != 0)
        {
            flags = 0xFFFF;
            initSettings();
        }
        else
        {
            detailedUpdate = isColdReload;
        }

        // Actualiza elementos GUI
        if ((flags & 2) != 0)
        {
            updateSettings(detailedUpdate);
        }
    }

    /**
     * Descarga la base de datos y muestra el resultado
     */
    void runDatabaseDownload() {
        BaseActivity activity = BaseActivity.getActivity();
        if (activity == null || activity.isActivityDestroyed()) {
            return;
        }
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Context ctx = BaseActivity.getActivity();
                if (ctx != null) {
                     switch (msg.what) {
                         case 0:
                             Toaster.makeText(ctx, ctx.getString(R.string.bb_down_ok), Toast.LENGTH_SHORT).show();
                             updateDatabasePref.setSummary(RadarDatabase.getInstance().getVersionText());
                             AppUtils.refreshWidgets(ctx);
                             break;

                         case 1:
                             Toaster.makeText(ctx, ctx.getString(R.string.bb_down_cancel), Toast.LENGTH_SHORT).show();
                             break;

                         case 2:
                             Toaster.makeText(ctx, ctx.getString(R.string.bb_down_err), Toast.LENGTH_SHORT).show();
                             break;
                     }
                }

                // Reload database if the file is missing.
                File dbFile = new File(AppUtils.dataDir + RadarDatabase.getCurrentDbFileName());
                if (!dbFile.exists()) {
                    RadarDatabase.reloadDatabase();
                }

                // Refreshes through the static reference, which resumes GPS and redraws, because
                // this fragment may have been destroyed while the download ran.
                SettingsFragment settingsFragment = SettingsFragment.currentInstance;
                if (settingsFragment != null) {
                    settingsFragment.refreshAfterChange();
                }
            }
        };
        new DatabaseUpdater(BaseActivity.getActivity(), handler).download();
    }

    /*
     *  Cambia la base de datos del mapa que se act. en la descarga.
     */
    private void changeMapCountry(String newCountryCode) {
        // Kept so the download callback can restore the previous country when a failed download
        // leaves no database at all.
        final String oldCountry = AppSettings.getMapCountry();
        String mapCountry = oldCountry;

        if (newCountryCode == null || newCountryCode.equals(mapCountry))
            return;                                 // Check default

        // A code that is not in the country list is ignored, and settings stay unchanged.
        if (AppUtils.getCountryIndex(newCountryCode) == -1) {
            return; // El pais no aparece en la lista
        }

        GPSTracker appGps = GPSTracker.instance;
        // GPS stays paused until refreshAfterChange runs on one of the paths below; on the
        // successful download path that happens through runDatabaseDownload's handler.
        if (appGps != null) {
            appGps.pauseGps(true);
            appGps.resetTrackingState();
        }

        // Cambia el pais en los ajustes y la base de datos
        mapCountry = newCountryCode;
        AppSettings.setMapCountry(mapCountry);
        RadarDatabase.setCountry(mapCountry);

        // Downloads when free updates are enabled or the new country has no installed database.
        // Otherwise the installed data is reloaded at once. The data directory is created first so
        // the download has somewhere to write.
        if (AppFeatures.isFeatureEnabled(getContext(), "gift_free_updates") || !RadarDatabase.isCurrentCountryInstalled()) {
            File rootFile = new File(AppUtils.dataDir);
            if (!rootFile.exists()) rootFile.mkdirs();

            AppUtils.DownloadCallback callback = new AppUtils.DownloadCallback() {
                @Override
                public void onDownloadResult(int resultType) {
                    // Code 4 hands off to runDatabaseDownload. Code 2 with a database file version
                    // of 0 restores the old country in settings and database. Every code other
                    // than 4 then reloads the database and refreshes the screen.
                    if (resultType == 4) {
                        runDatabaseDownload();
                    }
                    else {
                        // Si falla la descarga y no hay base de datos, lo regresa al pais anterior.
                        if (resultType == 2) {
                            if (RadarDatabase.readFileVersion() == 0) // No database at all
                            {
                                AppSettings.setMapCountry(oldCountry);
                                RadarDatabase.setCountry(oldCountry);
                            }
                        }

                        RadarDatabase.reloadDatabase();
                        refreshAfterChange();
                    }
                }
            };
            AppUtils.downloadDatabase(callback, 5);
        }
        else {
            RadarDatabase.reloadDatabase();     // Force resource database reload
            refreshAfterChange();
        }
    }

    /**
     * Clears the tracker's record of the last location sent, resumes GPS if a tracker exists,
     * redraws the values and refreshes the main tabs. After a country change, lastCountry no
     * longer matches, so applySettings(2) becomes a detailed update and the distance and speed
     * labels pick up the new database's units.
     */
    void refreshAfterChange() {
        GPSTracker gps = GPSTracker.instance;
        if (gps != null) {
            gps.resetLocationSent();
            GPSTracker.instance.resumeGps();
        }
        applySettings(2);           // Pero muestra el nuevo nombre del mapa!
        MainActivity.refreshTabsStatic();
    }

    public void openAppSettings() {
        // Any exception from starting the settings screen is swallowed, so the call does nothing
        // if no activity can open it.
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", getContext().getPackageName(), null))
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
        }
    }

    boolean removePreference(String key) {
        return removePreferenceFrom(key, getPreferenceScreen());
    }

    /**
     * findPreference on a group searches nested groups too, so the preference is removed from its
     * actual parent. It returns true whenever the key is found, even if the preference has no
     * parent.
     */
    boolean removePreferenceFrom(String key, PreferenceGroup group) {
        Preference pref = group.findPreference(key);
        if (pref != null) {
            PreferenceGroup parent = pref.getParent();
            if (parent != null) {
                parent.removePreference(pref);
            }
            return true;
        }
        return false;
    }

    void confirmReset() {
        // Pregunta si de verdad se quiere borrar los ajustes
        CustomDialog.Builder dialog = new CustomDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.settings_reset));
        dialog.setMessage(getString(R.string.reset_confirm));
        dialog.setPositiveButton(getString(R.string.si),
                new DialogInterface.OnClickListener() {
                    // The listener is unregistered while the reset and applySettings(2) push the
                    // defaults into the widgets, so the writes do not cause saveSettings and
                    // per-key side effects midway. Screen mode and night mode are then applied
                    // directly, since no change events reached those handlers.
                    public void onClick(DialogInterface dialog, int id) {
                        // Restaurar los ajustes
                        unregisterPrefListener();
                        AppSettings.getInstance().resetSettings();
                        applySettings(2);
                        MainActivity.refreshTabsStatic();
                        registerPrefListener();
                        AppUtils.applyScreenMode(getActivity(), AppSettings.getInstance().screenMode);
                        NightModeManager.getInstance().setNightMode(AppSettings.getInstance().nightMode);
                    }
                });
        dialog.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        dialog.show();
    }

    /**
     * Returns the position of the current value in the list's entry values. When the value is not
     * among them, findIndexOfValue gives -1, which is logged as a diagnostic and replaced by def.
     */
    int readListIndex(ListPreference pref, int def) {
        int result = pref.findIndexOfValue(pref.getValue());
        if (result == -1) {
            Diagnostics.logSettingsException(getContext(), new Exception("Invalid ListPreference value: " + pref.getValue()));
            result = def;
        }
        return result;
    }

    /**
     * Copies every widget into AppSettings and persists it. Most lists are stored as positions
     * through readListIndex, but night mode, auto power-off and sound volume parse the value
     * string as an integer, so those lists need numeric entry values. onSharedPreferenceChanged
     * calls this on every change, before its per-key handling.
     */
    void saveSettings() {
        AppSettings settings = AppSettings.getInstance();
        settings.backgroundGps = this.backgroundGpsPref.isChecked();
        settings.showMap = mapPref.isChecked();
        settings.representationSystem = readListIndex(unitSystemPref, 0);
        settings.screenMode = readListIndex(screenModePref, 0);
        settings.radarsMyWay = directionWarningPref.isChecked();
        settings.voiceAlerts = voiceWarningPref.isChecked();
        settings.voice = readListIndex(voicePref, settings.defaultVoiceMode);
        settings.usePhoneSpeaker = usePhoneSpeakerPref.isChecked();
        settings.handsfree = handsfreePref.isChecked();
        settings.soundAlerts = soundWarningsPref.isChecked();
        settings.vibratorAlert = vibrationWarningsPref.isChecked();
        settings.initialAlertDistance = readListIndex(distanceWarningPref, 0);
        settings.permanentAlertDistance = readListIndex(permanentDistancePref, 0);
        settings.speedAlert = speedLimitExceededPref.isChecked();
        settings.muteOnCall = muteOnCallPref.isChecked();
        settings.gpsOffAlert = gpsLostWarningPref.isChecked();
        settings.speedAlertValue = readListIndex(userSpeedLimitPref, 0); // User speed limit values str [0..n]
        settings.fixedSpeedAlert = userSpeedLimitWarningPref.isChecked();
        settings.showOverlay = showOverlayPref.isChecked();
        settings.nightMode = Integer.parseInt(nightModePref.getValue());
        settings.nightModeColor = AppUtils.indexForColor(nightModeColorPref.getValue());
        settings.showTraffic = trafficPref.isChecked();
        settings.gpsFusedLocation = gpsFusedPref.isChecked();
        settings.countryChangeAuto = countryAutoChangePref.isChecked();
        settings.updateAuto = updateAutoPref.isChecked();
        settings.autoPowerOffTime = Integer.parseInt(autoPowerOffPref.getValue());
        settings.soundVolume = Integer.parseInt(soundVolumePref.getValue());
        settings.playTtsAlertText = ttsTextPref.isChecked();

        if (trafficCamerasPref != null)
            settings.showTrafficCameras = trafficCamerasPref.isChecked();
        // fullSizeWidgetPref still holds the widget found by initSettings, even when applyProLock
        // removed it from the tree.
        settings.fullSizeWidget = fullSizeWidgetPref.isChecked();
        settings.saveSettings();     // Guarda los cambios del usuario
    }

    /**
     * Runs when the fragment creates its tree. updateFlags is cleared, and flag value 1 gives a
     * full init plus a detailed update.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inicialmente se leen los ajustes
        updateFlags = 0;
        applySettings(1);
    }

    @SuppressLint("MissingPermission")
    private void refreshBluetoothDevices() {
        Set<BluetoothDevice> adapters = BluetoothUtil.getPairedDevices();
        if (BuildFlags.DEBUG_BUILD) {
            StringBuilder buf = new StringBuilder("Paired devices:\n");
            if (adapters.isEmpty()) {
                buf.append("    <EMPTY>\n");
            }
            else {
                for (BluetoothDevice bd : adapters) {
                    buf.append("    ").append(bd.getName()).append('\n');
                }
            }
            Logger.logVerbose("BT", buf.toString());
        }

        List<String> names = new ArrayList<>();
        List<String> addresses = new ArrayList<>();

        if (!adapters.isEmpty() && AppFeatures.isFeatureEnabled(getContext(), "gift_bt_auto_connect")) {
            for (BluetoothDevice bd : adapters) {
                names.add(BluetoothUtil.getDeviceName(bd));
                addresses.add(bd.getAddress());
            }
        }
        else {
            // Load from saved adapters;
            List<BtDevice> savedDevices = AppSettings.getBluetoothDevices();
            for (BtDevice s : savedDevices) {
                names.add(s.getDisplayName());
                addresses.add(s.address);
            }
        }

        if (BuildFlags.DEBUG_BUILD) {
            StringBuilder buf = new StringBuilder("Bluetooth list:\n");
            if (names.isEmpty()) {
                buf.append("    <EMPTY>\n");
            }
            else {
                List<BtDevice> savedDevices = AppSettings.getBluetoothDevices();
                for (int i = 0; i < names.size(); ++i) {
                    String name = names.get(i);
                    String address = addresses.get(i);
                    BtDevice device = new BtDevice(name, address);
                    // In the debug log, saved devices get a marker character and others get a
                    // space.
                    char uiValue = savedDevices.contains(device) ? 0x221A : ' ';
                    buf.append("    [").append(uiValue).append("] ").append(name).append('\n');
                }
            }
            Logger.logVerbose("BT", buf.toString());
        }

        // Names and addresses are added in pairs, so entry i and value i always describe the same
        // device. Only one of the two preferences is visible: the list when it has entries, the
        // empty notice otherwise.
        btAutoStartPref.setEntries(names.toArray(new String[]{}));
        btAutoStartPref.setEntryValues(addresses.toArray(new String[]{}));
        btAutoStartPref.setVisible(!names.isEmpty());
        btEmptyPref.setVisible(names.isEmpty());
    }

    /*
     * Refresca los valores mostrados a partir de los ajustes actuales.
     */
    public void refreshSettingsValues() {
        // setValueIndex and setChecked write to shared preferences, so the listener is suppressed
        // to stop each write from starting a save. It refreshes only this subset of values,
        // without rebuilding any lists.
        setSuppressListener(true); // Evita que llame al handler cada vez que se lee un valor.
        AppSettings settings = AppSettings.getInstance();
        backgroundGpsPref.setChecked(settings.backgroundGps);
        mapPref.setChecked(settings.showMap);
        unitSystemPref.setValueIndex(settings.representationSystem);
        screenModePref.setValueIndex(settings.getScreenMode());
        trafficPref.setChecked(settings.showTraffic);
        nightModePref.setValueIndex(settings.nightMode);
        nightModeColorPref.setValue(AppUtils.colorForIndex(settings.nightModeColor));
        soundVolumePref.setValueIndex(settings.soundVolume);
        usePhoneSpeakerPref.setChecked(settings.usePhoneSpeaker);
        handsfreePref.setChecked(settings.handsfree);
        voicePref.setValueIndex(settings.voice);
        setSuppressListener(false);
    }

    @Override
    public void onHidden() {
        super.onHidden();

        // Si hubo modificaciones se fuerza una nueva autodeteccion
        if (pendingReload) {
            GPSTracker gps = GPSTracker.instance;
            if (gps != null) {
                gps.firstLocationFixed = false;
            }
        }
    }

    @Override
    public void onShown() {
        super.onShown();
        updateFlags |= 2;       // Para que actualice labels que hayan cambiado.
        applySettings(updateFlags);
        updateFlags = 0;
    }

    @Override
    public void onProUpgrade() {
        super.onProUpgrade();

        // When version change from FREE to PRO we need to ensure all
        // alert types are enabled.
        AppSettings settings = AppSettings.getInstance();
        for (RadarEntry info : RadarDatabase.RADARS) {
            if (AppUtils.isRadarTypeEnabled(info.typeId)) {
                settings.typeEnabled[info.typeId] = true;
            }
        }
        settings.typeEnabled[0] = false;
        updateFlags = 1;
        markPreferencesChanged();           // Para que recarge la base de datos y las listas.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentInstance = this;

        // Subscribe to receive events from system.
        Context ctx = getContext();
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).registerReceiver(featureChangeReceiver, new IntentFilter("AppFeatureValueChangedMessage"));

            // Bluetooth filter
            ctx.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            ctx.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
            ctx.registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared first, so pending download callbacks stop refreshing
        // this instance. One unregisterReceiver call removes the Bluetooth receiver for all three
        // filters it was registered with.
        currentInstance = null;
        super.onDestroy();

        // Unsuscribe receivers
        Context ctx = getContext();
        if (ctx != null) {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(featureChangeReceiver);
            ctx.unregisterReceiver(bluetoothStateReceiver);
        }
    }

    /**
     * The list is refreshed when the adapter turns on or off (transitional states are ignored),
     * when a device name changes, and when a bond state changes.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean refreshList = false;
            String action = intent.getAction();
            if (action == null) return;

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        case BluetoothAdapter.STATE_ON:
                            refreshList = true;
                            break;
                    }
                    break;
                case BluetoothDevice.ACTION_NAME_CHANGED:
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    refreshList = true;
                    break;
            }

            if (refreshList) {
                // Refresh bluetooth list
                refreshBluetoothDevices();
            }

        }
    };

    /**
     * The listener is attached only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterPrefListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerPrefListener();
        updateBackgroundLocationPref();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (suppressListener) return;

        saveSettings();

        AppSettings settings = AppSettings.getInstance();

        if (key.equals("key_modo_pantalla"))
        {
            AppUtils.applyScreenMode(getActivity(), settings.screenMode);
        }
        else if (key.equals("key_mapa"))
        {
            markPreferencesChanged();
        }
        else if (key.equals("key_show_overlay"))
        {
            // With overlay permission, the tracker only re-checks auto power-off. Without it, and
            // only when the switch was just turned on, a dialog offers the system overlay
            // permission screen. Cancelling unchecks the switch, which fires this listener again
            // with showOverlay false, so the dialog is not shown twice.
            if (AppUtils.canDrawOverlays()) {
                GPSTracker gps = GPSTracker.instance;
                if (gps != null) gps.checkAutoPowerOff();
            }
            else if (settings.showOverlay) {      // When not enabled, redirect to settings.
                CustomDialog.Builder dlg = new CustomDialog.Builder(getContext());
                dlg.setTitle(R.string.permision_warning);
                dlg.setMessage(R.string.overlay_permission_message);
                dlg.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()))));
                dlg.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> showOverlayPref.setChecked(false));
                dlg.setOnCancelListener(dialog -> showOverlayPref.setChecked(false));
                dlg.create().show();
            }
        }
        else if (key.equals("key_settings_traffic"))
        {
            // Avisar unicamente al mapa
            RadarMapFragment.setTrafficEnabled(settings.showTraffic);
        }
        else if (key.equals("key_settings_night_mode"))
        {
            NightModeManager nm = NightModeManager.getInstance();
            nm.setNightMode(settings.nightMode); // Refresca ajustes y actualizamos el icono.
        }
        else if (key.equals("key_settings_night_mode_color"))
        {
            NightModeManager nm = NightModeManager.getInstance();
            nm.setNightMode(settings.nightMode); // Refresca ajustes y actualizamos el icono.
        }
        else if (key.equals("key_settings_gps_fused"))
        {
            // Nada que hacer
        }
        else if (key.equals("key_settings_country_change_auto"))
        {
            // Only turning the option on does anything. The country is looked up from the last
            // known location with the geocoding lookup. If that yields null, the web service is
            // asked, and an error there gives null, which leaves the country unchanged. Without a
            // last location nothing happens.
            if (settings.countryChangeAuto) {
                Location location = LocationManagerProvider.queryLastLocation(RadarApp.getAppContext());
                if (location != null) {
                    AppUtils.findCountry(RadarApp.getAppContext(), location.getLatitude(), location.getLongitude(), new GeoLookup.Callback()
                    {
                        @Override
                        public void onCountryFound(final String countryFromGoogle)
                        {
                            Logger.logVerbose("GPSTracker", "Google onCountryFound: " + countryFromGoogle);
                            if (countryFromGoogle != null)
                            {
                                changeMapCountry(countryFromGoogle);
                            }
                            else
                            {
                                // Si fallo el Google GeoDecode, se consulta al servicio web.
                                WebServiceClient.getCountry(location.getLatitude(),  location.getLongitude(), new WebServiceClient.ResponseCallback() {
                                    @Override
                                    public void onCompletion(JSONObject json, ApiError error) {
                                        String country = error == null ? json.optString("country_code", null) : null;
                                        if (BuildFlags.DEBUG_BUILD) {
                                            Logger.logVerbose("COUNTRY NOM.", "Country found: " + country);
                                        }
                                        if (country != null) {
                                            changeMapCountry(country);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        else if (key.equals(btAutoStartPref.getKey()))
        {
            // The Bluetooth service is started only when at least one device remains selected.
            if (saveBluetoothDevices())
                AppUtils.startBluetoothService(getContext());       // Restart only when enabled

        }
        else if (key.equals(soundVolumePref.getKey()))
        {
            // The tracker's amplification comes from AppSettings' volume scale, which saveSettings
            // has just updated.
            GPSTracker gps = GPSTracker.instance;
            if (gps != null)
                gps.setSoundAmplification(settings.getVolumeScale());
        }
        else if (key.equals(soundWarningsPref.getKey())) {
            // Each alert switch plays its own sample once as a preview, but only when it is turned
            // on and a tracker exists.
            if (soundWarningsPref.isChecked())
                playPreviewSound(R.raw.beep_prox);
        }
        else if (key.equals(speedLimitExceededPref.getKey())) {
            if (speedLimitExceededPref.isChecked())
                playPreviewSound(R.raw.radar_speed_limit_warning);
        }
        else if (key.equals(userSpeedLimitWarningPref.getKey())) {
            if (userSpeedLimitWarningPref.isChecked())
                playPreviewSound(R.raw.road_speed_limit_warning);
        }
        else if (key.equals(voicePref.getKey()) || key.equals(ttsTextPref.getKey())) {
            // Voice and spoken-text changes both reload the TTS setup so the next alert uses them.
            AppUtils.refreshTtsSettings(getContext());      // Forces TtsHelper reset
        }
    }

    /**
     * Does nothing without a running tracker. The sound plays through the tracker, wrapped in a
     * RawSound built from the raw resource id.
     */
    private void playPreviewSound(int id) {
        GPSTracker gps = GPSTracker.instance;
        if (gps != null) {
            gps.playSoundOnce(new RawSound(getContext(), id), 1, false);
        }
    }

    private void openGasLink() {
        // Same null check that controls the gas group's visibility in updateSettings.
        if (AppUtils.gasStationsUrl != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUtils.gasStationsUrl)));
        }
    }

    private void openFacebook() {
        AnalyticsEvents.logEvent(getContext(), "follow_facebook", 3);
        // Opens the social page URL from string resources in whatever app handles a view intent,
        // after logging the event.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_url))));
    }

    private void openInstagram() {
        AnalyticsEvents.logEvent(getContext(), "follow_instagram", 3);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.instagram_url))));
    }

    //
    // Protecciones de visibilidad para controles de modo PRO
    //
    //--------------------------------------------

    boolean applyProLockKey(String key) {
        // A null feature id means the lock applies only in the free version.
        return applyProLockByKey(key, null);
    }

    boolean applyProLockByKey(String key, String featureId) {
        return applyProLock(findPreference(key), featureId);
    }

    /**
     * Shows "lock" icon for features not available in free version
     * @param preference Preference to hide or replace with locked style
     * @param featureId Feature id or <code>null</code> for proLock option.
     */
    boolean applyProLock(Preference preference, String featureId) {
        // A null featureId locks in the free version; otherwise the item is locked whenever the
        // feature is disabled. A locked item is either hidden, when remote config says so, or
        // given the key "key_locked" and the lock widget, so clicks open the upgrade screen. The
        // return value lets callers react, as initSettings does with the overlay option.
        boolean lockPref = featureId == null ? AppUtils.isFreeVersion() : !AppFeatures.isFeatureEnabled(getContext(), featureId);
        if (lockPref) {
            if (RemoteConfig.isHideLockedOptions()) {
                preference.setVisible(false);
            } else {
                preference.setKey("key_locked");
                preference.setWidgetLayoutResource(R.layout.locked_widget);
            }
        }
        return lockPref;
    }
}
