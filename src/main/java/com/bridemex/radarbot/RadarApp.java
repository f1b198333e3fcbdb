package com.bridemex.radarbot;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Process;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.rating.AppRating;
import com.bridemex.radarbot.sound.TtsFileBuilder;
import com.bridemex.radarbot.ui.InAppMessageDisplay;

/**
 * The application: the app-wide context, the start of the process and its end, the Volley queue,
 * and a count of the started activities to tell whether the app is in the foreground.
 */
public class RadarApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static RadarApp instance;
    private static boolean started;
    /** Set once the support chat (paid users, remote use_instabug) may be used. */
    public static boolean instabugReady;

    private int startedActivities;
    private RequestQueue requestQueue;

    public static RadarApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /** True once the process has run onCreate. */
    public static boolean isStarted() {
        return started;
    }

    /** A device with little memory shows the map in its lite form. */
    public static boolean isLiteMode() {
        ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }

    /** Speech failed: drop the chosen engine so the next speech starts afresh on the default one. */
    public static void onTtsError() {
        AppUtils.ttsEngine = null;
        TtsFileBuilder.release();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Static initialisers (AppSettings, NotificationChannels, ...) read the context through
        // getAppContext(), so it is set before any of them can run.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);

        SharedPreferences prefs = AnalyticsEvents.getPrefs(this);
        prefs.edit().putInt("app_run_count", prefs.getInt("app_run_count", 0) + 1).apply();

        RemoteConfig.getInstance();
        // Settings and radar database first: the database's format check empties its folder, so it
        // runs before the splash downloads into it.
        AppSettings.getInstance();
        AppRating.initialize(this);
        AppRating.getInstance().onAppLaunched();
        FirebaseInAppMessaging.getInstance().setMessageDisplayComponent(new InAppMessageDisplay(this));
        // AppsFlyer starts with an empty dev key.
        AppsFlyerLib.getInstance().init("", null, this);
        AppsFlyerLib.getInstance().start(this);
        instabugReady = RemoteConfig.isInstabugEnabled() && !AppUtils.isFreeVersion();
        started = true;
    }

    public boolean isForeground() {
        return startedActivities > 0;
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** Starts the location and radar service when the main screen shows. */
    public void onMainResume() {
        if (GPSTracker.instance == null)
            startService(new Intent(this, GPSTracker.class));
    }

    public void stopRadar() {
        stopService(new Intent(this, GPSTracker.class));
    }

    /** Stops the service, closes the app's activities and ends the process. */
    public void exitApp() {
        stopRadar();
        Activity activity = BaseActivity.getActivity();
        if (activity != null)
            ActivityCompat.finishAffinity(activity);
        Process.killProcess(Process.myPid());
    }

    /** Remembers that the licence was refused; the caller ends the process. */
    public void lockApp() {
        getSharedPreferences(AppUtils.LICENSE_PREFS, MODE_PRIVATE).edit().putBoolean("locked", true).commit();
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }

    public void addToRequestQueue(Request<?> request) {
        getRequestQueue().add(request);
    }

    /** The id of a resource by its name and type ("string", "drawable", ...), 0 when there is none. */
    public int getResourceId(String name, String type) {
        if (name == null)
            return 0;
        return getResources().getIdentifier(name, type, getPackageName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
