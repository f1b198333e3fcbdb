/*
 * Shows sound settings in a themed dialog. The fragment builds a frame with the content id and
 * adds a preference fragment into it once. The preference fragment loads volume, speaker,
 * handsfree and voice from AppSettings and writes them back on every shared-preference change and
 * on destroy. While it is resumed, it listens for changes and asks the main SettingsFragment, if
 * one exists, to suppress its own listener. After each save it refreshes that fragment.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.Diagnostics;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.SettingsFragment;

public class SettingsDialogFragment extends AppCompatDialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new ThemedDialog(getContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = new FrameLayout(inflater.getContext());
        // The frame takes the content id so the child transaction below has a container with that
        // id.
        view.setId(android.R.id.content);

        // The child fragment is added only on a fresh start. After recreation the child fragment
        // manager restores the existing one, so it is not added twice.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction tx = fragmentManager.beginTransaction();
            Fragment fragment = new SoundSettingsFragment();
            tx.add(android.R.id.content, fragment, "settings");
            tx.commit();
        }

        return view;
    }

    public static class SoundSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

        private ListPreference volumePreference;
        private SwitchPreferenceCompat phoneSpeakerPreference;
        private SwitchPreferenceCompat handsfreePreference;
        private ListPreference voicePreference;
        private boolean ignoreChanges;

        /**
         * Returns the index of the selected value, or defaultIndex when the value is not among the
         * entries. For example, an unknown value gives -1, which is logged, and defaultIndex is
         * returned.
         */
        private int resolveVoiceIndex(ListPreference listPreference, int defaultIndex) {
            int i = listPreference.findIndexOfValue(listPreference.getValue());
            if (i == -1) {
                Diagnostics.logSettingsException(getContext(), new Exception("Invalid ListPreference value: " + i));
            } else {
                defaultIndex = i;
            }
            return defaultIndex;
        }

        /**
         * Reads every control back into AppSettings and saves it. The volume value must parse as
         * an integer.
         */
        private void saveSettings() {
            AppSettings settings = AppSettings.getInstance();
            settings.soundVolume = Integer.parseInt(volumePreference.getValue());
            settings.usePhoneSpeaker = phoneSpeakerPreference.isChecked();
            settings.handsfree = handsfreePreference.isChecked();
            settings.voice = resolveVoiceIndex(voicePreference, settings.defaultVoiceMode);
            settings.saveSettings();
            // Refrescar SettingsFragment si existe
            SettingsFragment f = SettingsFragment.currentInstance;
            if (f != null) {
                // The flag makes onSharedPreferenceChanged return early in case the refresh of the
                // other fragment writes shared preferences. The flag is cleared even when the
                // refresh throws.
                ignoreChanges = true;
                try {
                    f.refreshSettingsValues();
                }
                catch (Exception ignored) {}
                ignoreChanges = false;
            }
        }

        private void playSoundTest() {
            GPSTracker tracker = GPSTracker.instance;
            if (tracker != null && tracker.canAlert()) {
                AppUtils.pauseOtherAudio(getContext());
                tracker.playLocution(AppUtils.getLocutionText(R.string.loc_sound_test_message));
            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            final String key = preference.getKey();
            if (key != null) {
                switch (key) {
                    case "key_prueba_sonido":
                        playSoundTest();
                        break;
                    case "key_use_phone_speaker":
                        break;
                    case "key_handsfree":
                        break;
                }
            }

            return super.onPreferenceTreeClick(preference);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.sound_settings, null);

            volumePreference = findPreference("key_sound_volume");
            phoneSpeakerPreference = findPreference("key_use_phone_speaker");
            handsfreePreference = findPreference("key_handsfree");
            voicePreference = findPreference("key_voice");
            findPreference("key_prueba_sonido");

            AppSettings settings = AppSettings.getInstance();
            // Volume and voice are set by index, so the stored settings must be valid entry
            // indices.
            volumePreference.setValueIndex(settings.soundVolume);
            phoneSpeakerPreference.setChecked(settings.usePhoneSpeaker);
            handsfreePreference.setChecked(settings.handsfree);
            voicePreference.setValueIndex(settings.voice);
        }

        @Override
        public void onDestroy() {
            // Saving on destroy keeps the last values even though onPause has already removed the
            // change listener.
            saveSettings();
            super.onDestroy();
        }

        @Override
        public void onPause() {
            super.onPause();
            SettingsFragment f = SettingsFragment.currentInstance;
            // Pausing hands change handling back to the main SettingsFragment and stops this
            // listener.
            if (f != null) f.setSuppressListener(false);
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            SettingsFragment f = SettingsFragment.currentInstance;
            // While this fragment is resumed, the main SettingsFragment's listener is suppressed
            // so that only this fragment reacts to the shared keys.
            if (f != null) f.setSuppressListener(true);
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (ignoreChanges) return;

            // Every change saves all values first. Key-specific work then follows: a voice change
            // refreshes text-to-speech, and a volume change updates the tracker's amplification
            // from the new volume scale.
            saveSettings();

            switch (key) {
                case "key_voice":
                    AppUtils.refreshTtsSettings(getContext());
                    break;
                case "key_sound_volume":
                    GPSTracker gpsTracker = GPSTracker.instance;
                    if (gpsTracker != null) {
                        gpsTracker.setSoundAmplification(AppSettings.getInstance().getVolumeScale());
                    }
                default:
                    break;
            }
        }
    }
}
