package com.bridemex.radarbot;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.bridemex.radarbot.skin.SkinManager;

import java.util.Calendar;

/**
 * Decides whether the night look is on (AppSettings.nightMode: 0 automatic, 1 off, 2 on) and
 * pushes the skin colour to SkinManager: by day white (-1); at night the chosen night colour, or
 * white while the night themes are locked. In automatic mode it is night from 21:00 to 7:00, and
 * the hour is checked again every minute.
 */
public class NightModeManager {

    private static NightModeManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int mode;
    private boolean nightActive;

    private final Runnable autoCheck = new Runnable() {
        @Override
        public void run() {
            apply(false);
            handler.postDelayed(this, 60000);
        }
    };

    public static NightModeManager getInstance() {
        if (instance == null) {
            instance = new NightModeManager();
            instance.setNightMode(AppSettings.getInstance().nightMode);
        }
        return instance;
    }

    public boolean isNightModeActive() {
        return nightActive;
    }

    public void setNightMode(int mode) {
        this.mode = mode;
        handler.removeCallbacks(autoCheck);
        apply(true);
        if (mode == 0) {
            handler.postDelayed(autoCheck, 60000);
        }
    }

    private void apply(boolean force) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        boolean night = mode == 2 || (mode == 0 && (hour >= 21 || hour < 7));
        boolean changed = night != nightActive;
        nightActive = night;

        int color = Color.WHITE;
        if (night && AppFeatures.isFeatureEnabled(RadarApp.getAppContext(), "gift_night_themes")) {
            color = AppUtils.colorForIndex(AppSettings.getInstance().nightModeColor);
        }
        SkinManager.getInstance().setColor(color, force || changed);
    }
}
