package com.renroren.legal.util;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends each event, without parameters, to both Firebase Analytics and AppsFlyer.
 */
public class AnalyticsLogger {

    /**
     * Register an event without parameters at Firebase and AppsFlyer.
     *
     * @param context Context
     * @param eventName Event name.
     */
    public static void logEvent(Context context, String eventName) {
        // A null event name is skipped for both services.
        if (eventName != null) {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
            AppsFlyerLib.getInstance().logEvent(context, eventName, null);
        }
    }
}
