/*
 * Sends named analytics events to Firebase Analytics, AppsFlyer, or both, selected by a bit mask.
 * In debug builds each event and its bundle are also written to the log. Gift handling ties these
 * together: giveGift enables a feature first and records "get_<giftId>" to both services only when
 * that succeeds. Ad views are reduced to one of three network names before they are logged to
 * AppsFlyer.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppFeatures;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.RadarApp;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnalyticsEvents
{
    public static String getGiftEventName(String giftId){
        return "get_" + giftId;
    }
    public static String getGiftId(Bundle data){
        return data.getString("GIFT_ID");
    }

    public static String getType(Bundle data){
        return data.getString("TYPE");
    }

    public static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences("FCM_PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Returns AppFeatures.enableFeature's result unchanged. The gift event is sent only when that
     * result is true.
     */
    public static boolean giveGift(Context context, String giftID) {
        boolean featureEnabled = AppFeatures.enableFeature(context, giftID);

        if (featureEnabled) {
            Logger.logVerbose("FCM", "giveGift: " + giftID);
            recordGiftEvent(context, giftID);
        }
        return featureEnabled;
    }

    /**
     * Flag 1 sends the event to Firebase Analytics only.
     */
    public static void logAnalyticsEvent( Context context, String name ) {
        logEvent( context, name, 1 );
    }

    public static void logEvent( Context context, String eventname, int flags) {
        logEventInternal(context, eventname, null, flags );
    }

    /**
     * Sends to Firebase only, with the bundle passed along as the event parameters.
     */
    public static void logEventWithParams( Context context, String name, Bundle bundle ) {
        logEventInternal( context, name, bundle, 1 );
    }

    // flags: 1 = Firebase Analytics, 2 = AppsFlyer
    public static void logEventInternal( Context context, String name, Bundle bundle, int flags ) {
        if (BuildFlags.DEBUG_BUILD) {
            StringBuilder builder = new StringBuilder();
            builder.append( "Send event '" );
            builder.append( name );
            builder.append( '\'' );
            if ((bundle != null) && !bundle.isEmpty()) {
                builder.append( " [" );
                final Set<String> keySet = bundle.keySet();
                for (String key : keySet) {
                    Object value = bundle.get( key );
                    builder.append( key );
                    builder.append( '=' );
                    builder.append( value );
                    builder.append( ", " );
                }
                // The loop leaves a trailing ", " after the last pair. Cutting two characters
                // removes it before the closing bracket.
                int len = builder.length();
                builder.setLength( len - 2 );
                builder.append( ']' );
            }

            Logger.logVerbose( "FCM", builder.toString() );
        }

        {
            // Both bits can be set. Flags 3 sends the same event to both services.
            if( (flags & 1) != 0 ) {
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseAnalytics.logEvent(name, bundle);
            }

            if( (flags & 2) != 0 ) {
                // Stays null when there is no bundle or it is empty, so AppsFlyer receives no
                // parameter map in that case.
                Map<String, Object> params = null;
                if( (bundle != null) && ! bundle.isEmpty() ) {
                    params = new HashMap<>();
                    Set<String> keySet = bundle.keySet();
                    for( String key : keySet ) {
                        Object value = bundle.get( key );
                        params.put( key, value );
                    }
                }
                // Uses the application context from RadarApp, not the context that was passed in.
                AppsFlyerLib.getInstance().logEvent( RadarApp.getInstance().getApplicationContext(), name, params );
            }
        }
    }

    /**
     * Flags 3 logs the gift event to both Firebase and AppsFlyer.
     */
    public static void recordGiftEvent(Context context, String giftId) {
        logEvent(context, getGiftEventName(giftId), 3);
    }

    // adNetwork: admob, unity, facebook
    public static void logAdWatched( Context context, String adNetwork ) {
        // A name containing "facebook" maps to facebook. Otherwise a name containing "unity" maps
        // to unity, and anything else, including null, maps to admob. For example,
        // "unity_rewarded" is sent as "ad_watched_unity", to AppsFlyer only.
        if( adNetwork != null ) {
            if( adNetwork.contains( "facebook" ) ) {
                adNetwork = "facebook";
            } else if( !adNetwork.contains( "unity" ) ) {
                adNetwork = "admob";
            } else {
                adNetwork = "unity";
            }
        } else {
            adNetwork = "admob";
        }
        Logger.logVerbose( "+++ ad_network", adNetwork );
        logEvent( context, "ad_watched_" + adNetwork, 2 );
    }
}
