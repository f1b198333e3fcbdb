// Stand-in for Google Mobile Ads (play-services-ads 19.x): AdapterStatus of one mediation adapter.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
