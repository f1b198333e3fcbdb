// Stand-in for Google Mobile Ads (play-services-ads 19.x): RewardItem, the reward that a watched video grants.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
