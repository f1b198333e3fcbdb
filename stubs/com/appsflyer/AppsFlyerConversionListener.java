// Stand-in for the AppsFlyer attribution SDK's conversion listener (the SDK needs store referrer libraries that can't be had here).
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
