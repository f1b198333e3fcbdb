// Stand-in for Xiaomi's GetApps install-referrer client, which the AppsFlyer SDK calls when it is on the class path
// and which no registry serves. It reaches no store: the set-up ends with SERVICE_UNAVAILABLE, as on a device
// without the GetApps store, so the SDK reads no referrer from it.
package com.miui.referrer.api;

import android.content.Context;

public class GetAppsReferrerClient {
    public static final int SERVICE_UNAVAILABLE = 1;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public Builder newBuilder(Context context) {
            return new Builder();
        }
    }

    public static final class Builder {
        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }

    public void startConnection(GetAppsReferrerStateListener listener) {
        listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public boolean isReady() {
        return false;
    }

    /** Only a connected client has a referrer. */
    public GetAppsReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("Not connected");
    }

    public void endConnection() {
    }
}
