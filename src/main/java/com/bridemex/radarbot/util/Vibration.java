/*
 * Plays a vibration pattern on the phone and forwards it to a connected watch.
 */
package com.bridemex.radarbot.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.watchconnlibrary.WatchConnection;

public class Vibration {

    /**
     * Looked up once when the class loads; null if the device offers no vibrator service.
     */
    private final static Vibrator vibrator = (Vibrator) RadarApp.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);


    public static void vibrate(long[] pattern) {
        // A repeat index of -1 plays the pattern once.
        vibrateRepeat(pattern,-1);
    }

    public static void vibrateRepeat(long[] pattern, int repeat) {
        // The phone vibrates only when the vibratorAlert setting is on, but the watch always
        // receives the pattern, without the repeat index.
        if(vibrator != null && AppSettings.getInstance().vibratorAlert) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(pattern, repeat);
                vibrator.vibrate(effect);
            } else {
                vibrator.vibrate(pattern, repeat);
            }
        }

        WatchConnection.getInstance(RadarApp.getAppContext()).vibrate(pattern);
    }

}
