// Stand-in for Xiaomi's GetApps install-referrer details (see GetAppsReferrerClient): the client never connects, so
// none is made.
package com.miui.referrer.api;

public final class GetAppsReferrerDetails {
    private GetAppsReferrerDetails() {
    }
}
