// Stand-in for Firebase In-App Messaging Display: the default display, which follows the activities; it has
// nothing to show here.
package com.google.firebase.inappmessaging.display;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Every lifecycle callback is empty, so registering this shows nothing; the real display attaches
 * to the resumed activity to draw messages there.
 */
public class FirebaseInAppMessagingDisplay implements Application.ActivityLifecycleCallbacks {
    private static final FirebaseInAppMessagingDisplay instance = new FirebaseInAppMessagingDisplay();

    public static FirebaseInAppMessagingDisplay getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
