/*
 * Receives the consent dialog's final status and ad-free choice; the base method does nothing.
 */
package com.renroren.legal.consent;

import com.google.ads.consent.ConsentStatus;

public class ConsentCallback {
    public void onConsentResult(ConsentStatus status, Boolean prefersAdFree){

    }
}
