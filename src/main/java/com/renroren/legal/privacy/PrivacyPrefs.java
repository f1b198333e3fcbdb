package com.renroren.legal.privacy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Privacy preferences management.
 *
 */
public class PrivacyPrefs {

    private Context context;

    private static PrivacyPrefs instance;

    private PrivacyPrefs(Context context) {
        // The application context is kept so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    public static PrivacyPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyPrefs(context);
        }
        return instance;
    }

    /**
     * Returns wheter if privacy policy has been accepted.
     *
     * @return wheter if privacy policy has been accepted
     */
    public boolean isAccepted() {
        // The file and key must match the ones in setAccepted. The default is false, meaning not
        // yet accepted.
        SharedPreferences prefs = context.getSharedPreferences("it_privacy_policy", Context.MODE_PRIVATE);
        return prefs.getBoolean("privacy_policy_accepted", false);
    }


    /**
     * Stores whether if privacy policy was accepted or not.
     *
     * @param value accepted
     */
    public void setAccepted(boolean value) {
        SharedPreferences prefs = context.getSharedPreferences("it_privacy_policy", Context.MODE_PRIVATE);
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        prefs.edit().putBoolean("privacy_policy_accepted", value).apply();
    }
}
