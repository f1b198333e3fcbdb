/*
 * Keeps named feature flags in a private preference file and treats every feature as enabled
 * unless AppUtils.isFreeVersion returns true. setFeature writes a flag and sends a local
 * "AppFeatureValueChangedMessage" broadcast only when the effective value changes, and that
 * broadcast carries no name or value.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppFeatures {

    private static SharedPreferences getFeaturesPrefs(Context context) {
        return context.getSharedPreferences("APP_FEATURES", Context.MODE_PRIVATE);
    }

    public static boolean isFeatureEnabled(Context context, String featureName) {
        if (!AppUtils.isFreeVersion())
            return true;

        return getFeaturesPrefs(context).getBoolean(featureName, false);
    }

    public static boolean disableFeature(Context context, String featureName) {
        return setFeature(context, featureName, false);
    }

    public static boolean enableFeature(Context context, String featureName) {
        return setFeature(context, featureName, true);
    }

    public static boolean setFeature(Context context, String featureName, boolean value) {
        // The comparison uses the effective value, so in a non-free version enableFeature returns
        // false without writing, while disableFeature still writes and broadcasts even though
        // reads keep returning true.
        boolean changed = isFeatureEnabled(context, featureName) != value;
        if (changed) {
            getFeaturesPrefs(context).edit().putBoolean(featureName, value).apply();
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("AppFeatureValueChangedMessage"));
        }
        return changed;
    }

}
