/*
 * Builds debug-only log lines and sends crash reports and custom keys to Firebase Crashlytics.
 * Local logging through Logger happens only when BuildFlags.DEBUG_BUILD is set, while the
 * Crashlytics calls run in every build. logSettingsException gathers diagnostic text first: it
 * logs the three AppSettings arrays and, if a settings fragment is live, that fragment's three
 * list preferences. It then reports the exception through logException.
 */
package com.bridemex.radarbot;

import android.content.Context;

import androidx.preference.ListPreference;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renroren.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Diagnostics {
    private static final String TAG = Diagnostics.class.getSimpleName();
    /**
     * Shared formatter for setDateKey; its pattern yields day-month-year and 24-hour time,
     * followed by a trailing space.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss ", Locale.ENGLISH);

    public static final class DebugLog {
        public static void logDebug(String tag, String message) {
            logWithLevel(3, tag, message);
        }

        /**
         * Passes the level straight to Logger and writes nothing in non-debug builds. logDebug
         * uses level 3.
         */
        public static void logWithLevel( int level, String tag, String message)
        {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.log(level, tag, message);
            }
        }
    }

    /**
     * The full stack trace goes only to the local debug log. Crashlytics receives just the
     * exception message, which can be null.
     */
    public static void logException(Exception exception) {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logError(TAG, Logger.getStackTrace(exception));
        }
        FirebaseCrashlytics.getInstance().log(exception.getMessage());
    }

    public static void setBoolKey(String key, boolean value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setIntKey(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setStringKey(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    /**
     * The value is epoch milliseconds, stored as a formatted string rather than a number.
     */
    public static void setDateKey(String key, long value) {
        setStringKey(key, dateFormat.format(new Date(value)));
    }

    /**
     * The context is not used. The fragment lines are skipped when no SettingsFragment instance is
     * current, but the exception is always reported at the end.
     */
    public static void logSettingsException(Context context, Exception exception) {
        DebugLog.logDebug("SettingsException", describeIntArray("AppSettings.Distancias_Aviso_Inicial", AppSettings.initialAlertDistances));
        DebugLog.logDebug("SettingsException", describeIntArray("AppSettings.Distancias_Aviso_Final", AppSettings.finalAlertDistances));
        DebugLog.logDebug("SettingsException", describeIntArray("AppSettings.UserSpeedLimit", AppSettings.speedLimits));
        SettingsFragment fragment = SettingsFragment.currentInstance;
        if (fragment != null) {
            DebugLog.logDebug("SettingsException", describeListPreference("SettingsFragment.DistAvisoInicial", fragment.distanceWarningPref));
            DebugLog.logDebug("SettingsException", describeListPreference("SettingsFragment.DistAvisoPermanente", fragment.permanentDistancePref));
            DebugLog.logDebug("SettingsException", describeListPreference("SettingsFragment.UserSpeedLimit", fragment.userSpeedLimitPref));
        }
        logException(exception);
    }

    /**
     * Renders the selected value followed by value:label pairs. For example, value "500" with
     * entries ["500 m","1 km"] and entry values ["500","1000"] gives "name = 500 -> [500:500 m,
     * 1000:1 km]".
     */
    private static String describeListPreference(String varName, ListPreference listPreference) {
        StringBuilder builder = new StringBuilder();

        builder.append(varName);
        if (listPreference == null) {
            builder.append(" = null");
        } else {
            String selectedValue = listPreference.getValue();
            builder.append(String.format(" = %s -> [", new Object[]{selectedValue}));
            CharSequence[] labels = listPreference.getEntries();
            CharSequence[] keys = listPreference.getEntryValues();
            // If both arrays are null, the brackets hold the single word null.
            if ((labels == null) && (keys == null)) {
                builder.append("null");
            } else {
                int labelsLength = labels == null ? 0 : labels.length;
                int keysLength = keys == null ? 0 : keys.length;
                // The loop runs to the longer array, so a side that is missing or shorter prints
                // "null" in its place instead of cutting the output short.
                int m = Math.max(labelsLength, keysLength);
                for (int i = 0; i < m; i++) {
                    Object key = i < keysLength ? keys[i] : "null";
                    builder.append(key);
                    builder.append(':');
                    Object value = i < labelsLength ? labels[i] : "null";
                    builder.append(value);
                    if (i < (m - 1)) {
                        builder.append(", ");
                    }
                }
            }
            builder.append(']');
        }
        return builder.toString();
    }

    /**
     * Formats as "name = [100, 200]". A null array gives "name = null" and an empty array gives
     * "name = []".
     */
    private static String describeIntArray(String varName, int[] values) {
        StringBuilder builder = new StringBuilder();

        builder.append(varName);
        builder.append(" = ");
        if (values == null) {
            builder.append("null");
        } else {
            builder.append('[');
            for (int i = 0; i < values.length; i++) {
                builder.append(values[i]);
                if (i < (values.length - 1)) {
                    builder.append(", ");
                }
            }
            builder.append(']');
        }
        return builder.toString();
    }

}
