package com.renroren.legal.eula;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * End-User License Agreement preferences.
 * Uses the {@link SharedPreferences} to persist the accepted acceptance status.
 *
 */
public class EulaPrefs {

    private final static String KEY_PREFS_NAME = "it_legal_eula";
    private final static String KEY_EULA_ACCEPTED = "it_eula_accepted";
    private final static String KEY_EULA_VERSION = "it_eula_version";

    /**
     * Created once with the first context passed; later contexts are ignored.
     */
    private static EulaPrefs instance;

    private final SharedPreferences prefs;

    private EulaPrefs(Context context) {
        prefs = context.getSharedPreferences(KEY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static EulaPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new EulaPrefs(context);
        }
        return instance;
    }

    /**
     * Stores the user has accepted the current EULA version.
     */
    public void accept() {
        prefs.edit().putBoolean(KEY_EULA_ACCEPTED, true).apply();
    }

    /**
     * Stores the user has declined the current EULA version.
     */
    public void revoke() {
        prefs.edit().putBoolean(KEY_EULA_ACCEPTED, false).apply();
    }

    /**
     * Checks if the user has accepted the current EULA version.
     *
     * @return true if the current EULA version has been accepted, false in other case.
     */
    public boolean isAccepted() {
        return prefs.getBoolean(KEY_EULA_ACCEPTED, false);
    }

    /**
     * Checks if the user has declined the current EULA version.
     *
     * @return true if the user has declined the current EULA version, false in other case.
     */
    public boolean isDeclined() {
        // Declined only when an explicit false is stored. After updateVersion removes the key,
        // isAccepted and isDeclined both return false until the user answers again.
        return prefs.contains(KEY_EULA_ACCEPTED) && !prefs.getBoolean(KEY_EULA_ACCEPTED, false);
    }

    /**
     * Stores the current EULA version and resets the acceptance value if the provided version is a different
     * to the stored one.
     *
     * @param version EULA version.
     */
    public void updateVersion(int version) {
        // The -1 default means the first call always stores the version, and also clears any
        // acceptance saved without one.
        int currentVersion = prefs.getInt(KEY_EULA_VERSION, -1);
        if (currentVersion != version) {
            // A version change forgets the previous answer, so the user must accept the new text
            // again.
            prefs.edit().putInt(KEY_EULA_VERSION, version).remove(KEY_EULA_ACCEPTED).apply();
        }
    }
}
