// Stand-in for the AppsFlyer attribution SDK (the real one needs store referrer libraries that can't be had here).
// It records the events it is given; there is no install attribution, so the conversion listener hears nothing.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** Each event logged, as "name params". */
    public final List<String> events = new ArrayList<>();
    private final String uid = UUID.randomUUID().toString();
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        return this;
    }

    public void start(Context context) {
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        events.add(eventName + " " + values);
    }

    public void sendPushNotificationData(android.app.Activity activity) {
    }

    public String getAppsFlyerUID(Context context) {
        return uid;
    }

    public void updateServerUninstallToken(Context context, String token) {
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }
}
