// Stand-in for the AdMob mediation adapter class (play-services-ads 19.x); used only as the key of network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
