// Stand-in for the Google ad-consent library (consent-library 1.0.x): ConsentStatus.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
