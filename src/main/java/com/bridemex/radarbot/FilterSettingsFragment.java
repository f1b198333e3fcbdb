/*
 * Builds a settings screen of on/off switches for one radar type, with one switch per warning
 * speed. Each toggle is written straight into the matching shared filter set in AppSettings.
 * onCreatePreferences picks the filter set and key prefix from the "type" argument and adds the
 * switches. onPreferenceTreeClick maps a clicked key back to its speed, stores the new state,
 * saves the settings and sends a local broadcast. onHidden clears the GPS tracker's first-fix flag
 * if anything was toggled.
 */
package com.bridemex.radarbot;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.bridemex.radarbot.alert.AlertIcons;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.alert.RadarEntry;

import utils.common.text.StringUtils;

import java.util.HashMap;

/**
 * Manage Radar filter options for one radar type.
 */
public class FilterSettingsFragment extends ProUpgradeAwarePreferenceFragment {

    /**
     * Radar type read from the "type" argument; 1 and 2 select a filter set and key prefix, and
     * other values leave both unset.
     */
    private int type;
    /**
     * Set on the first toggle and never cleared, so onHidden acts on any change made while the
     * fragment lived.
     */
    private boolean changed;
    /**
     * Prefix of every switch key; the rest of the key is the speed, e.g. "key_chk_speed_fijos_"
     * plus 80 gives "key_chk_speed_fijos_80".
     */
    private String keyPrefix;
    /**
     * The SparseBooleanArray held by AppSettings, keyed by speed; put() changes that shared set
     * directly.
     */
    private SparseBooleanArray filterSet;

    private void markChanged() { changed = true; }

    /**
     * Factory that passes the radar type in the argument bundle, where onCreatePreferences reads
     * it back.
     */
    public static FilterSettingsFragment newInstance(int type) {
        FilterSettingsFragment f = new FilterSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        f.setArguments(args);
        return f;
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        SwitchPreferenceCompat pref = (SwitchPreferenceCompat)preference;
        // Stripping the prefix recovers the speed the key was built from: "key_chk_speed_fijos_80"
        // gives "80", which is parsed to 80.
        String strType = pref.getKey().substring(keyPrefix.length());
        Integer speed = Integer.valueOf(strType);

        filterSet.put(speed, pref.isChecked());
        // The shared filter set was already updated by the put above; this call stores the
        // settings before listeners are told.
        AppSettings.getInstance().saveSettings();
        markChanged();

        // Notify that the radar filters changed
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("RadarFiltersChangedMessage"));

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        setPreferencesFromResource(R.xml.radar_settings, rootKey);

        this.type = getArguments().getInt("type");
        String firstLabel = null;

        RadarDatabase rd = RadarDatabase.getInstance();
        RadarEntry rdef = rd.getRadarByType(this.type);


        switch(type) {
            case 1:
                filterSet = AppSettings.getInstance().disguisedRadarFilters;
                keyPrefix = "key_chk_speed_camuflados_";
                firstLabel = rdef.getName(0);
                break;
            case 2:
                filterSet = AppSettings.getInstance().fixedRadarFilters;
                keyPrefix = "key_chk_speed_fijos_";
                firstLabel = getString(R.string.variable_speed);
                break;
            default:
                break;
        }

        PreferenceScreen parent = findPreference("key_preference_screen");
        SwitchPreferenceCompat pref;
        ContextThemeWrapper ctw;

        ctw=new ContextThemeWrapper(getContext(), R.style.Preference_SwitchPreferenceCompat);

        HashMap<String, Object> tokens = new HashMap<>();

        // One switch per entry of DISTANCE_WARNING_SPEEDS; speed 0 is titled with firstLabel
        // instead of a number and unit.
        for (int velocity : RadarDatabase.DISTANCE_WARNING_SPEEDS) {

            // Title
            String title = firstLabel;
            if (velocity != 0) {
                String unit = RadarDatabase.getInstance().getSpeedUnit();
                title = StringUtils.format("%s %s", velocity, unit);
            }

            // Create Switch
            pref = new SwitchPreferenceCompat(ctw);
            pref.setKey(keyPrefix + velocity);

            // Set icon
            AlertIcons.buildRadarParams(rdef, tokens);
            tokens.put("speed", velocity);
            pref.setIcon(AlertIcons.getDrawableForType('i', rdef, tokens));

            // Set title
            pref.setTitle(title);
            // SparseBooleanArray.get returns false for speeds never stored, so those switches
            // start off.
            pref.setChecked(filterSet.get(velocity));

            // Add
            parent.addPreference(pref);
        }
    }

    @Override
    public void onHidden() {
        super.onHidden();

        // The static instance is checked for null before use; because changed is never reset,
        // every hide after the first toggle clears the flag again.
        GPSTracker g = GPSTracker.instance;
        if (changed && g != null) {
            g.firstLocationFixed = false;
        }
    }
}
