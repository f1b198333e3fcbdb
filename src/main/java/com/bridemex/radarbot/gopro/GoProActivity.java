/*
 * Hosts the Go Pro purchase screen. It picks one of several fragment layouts from the
 * remote-config style and logs that the screen was shown.
 */
package com.bridemex.radarbot.gopro;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appsflyer.AppsFlyerLib;
import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

public class GoProActivity extends BaseActivity
{

    private static Fragment createScreenFragment() {
        // Each known style name maps to its own fragment. Any other value falls back to the static
        // layout, the same result as "gopro_static".
        String style = RemoteConfig.GoProConfig.getStyle();
        AnalyticsEvents.logEvent( RadarApp.getInstance(), "configGoProScreen", 1 );
        switch( style ) {
            case "gopro_robot": return new GoProRobotFragment();
            case "gopro_legacy": return new GoProLegacyFragment();
            case "gopro_paginated": return new GoProPaginatedFragment();
            case "gopro_compare": return new GoProCompareFragment();
            case "gopro_static": return new GoProStaticFragment();
            default: return new GoProStaticFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppsFlyerLib.getInstance().sendPushNotificationData( this );

        AppUtils.applyScreenMode(this, AppSettings.getInstance().screenMode);

        // After recreation the fragment manager restores the existing fragment. Adding one only on
        // a fresh start avoids stacking a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = createScreenFragment();
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.add( android.R.id.content, fragment );
            fm.commit();
        }

        // Flags 3 sends this event to both Firebase and AppsFlyer, unlike configGoProScreen, which
        // goes to Firebase only.
        AnalyticsEvents.logEvent( this, "showGoProActivity", 3 );
    }

}
