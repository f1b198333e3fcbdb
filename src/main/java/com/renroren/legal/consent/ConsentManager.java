/*
 * Keeps one shared consent state, backed by the Consent SDK's ConsentInformation and a private
 * preferences file, and decides when the consent dialog appears. requestConsent returns at once
 * when a status is already known. Otherwise it races a 10-second timeout against the SDK's info
 * update, and whichever finishes first either shows ConsentDialog or runs the options' onDismiss.
 * The dialog's callback stores the answer and the ad-free flag before running onDismiss.
 * createAdRequestBuilder turns the current status into an ad request.
 */
package com.renroren.legal.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentManager {
    private static final String TAG = ConsentManager.class.getSimpleName();

    /**
     * Created on the first getInstance call; contexts passed to later calls are ignored.
     */
    private static ConsentManager instance;

    private Context appContext;

    private ConsentInformation consentInfo;
    private boolean prefersAdFree;

    /**
     * Ten seconds to wait for the SDK before going ahead with the current status.
     */
    private long timeoutMillis = 10000;

    private ConsentManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the caller's
        // Activity.
        appContext = context.getApplicationContext();
        consentInfo = ConsentInformation.getInstance(context);

        // Cached at creation and updated only through setPrefersAdFree.
        prefersAdFree = prefs().getBoolean("userPrefersAdFree", false);
    }

    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentManager(context);
        }
        return instance;
    }


    /**
     * Defaults to UNKNOWN. A stored string that is not a constant name makes valueOf throw.
     */
    private ConsentStatus getSavedStatus() {
        return ConsentStatus.valueOf(
                prefs().getString("consentStatus", ConsentStatus.UNKNOWN.name())
        );
    }

    /**
     * Becomes true after the first successful info update and stays true across launches, since it
     * is stored in the preferences.
     */
    private boolean wasConsentInfoUpdated() {
        return prefs().getBoolean("it_consent_info_updated",false);
    }

    /**
     * Shows the dialog only when the status is UNKNOWN and shouldShowConsent allows it; in every
     * other case it goes straight to onDismiss.
     */
    private void handleStatus(ConsentOptions options,ConsentStatus status) {
        if (shouldShowConsent() && status == ConsentStatus.UNKNOWN) {
            showConsentDialog(options);
        } else {
            options.runOnDismiss();
        }
    }


    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("it_consent", Context.MODE_PRIVATE);
    }

    private void setConsentInfoUpdated(boolean updated) {
        prefs().edit().putBoolean("it_consent_info_updated", updated).apply();
    }

    //region Public

    public void requestConsent(ConsentOptions options) {

        final String[] publisherIds = {options.publisherId};

        // With a known status, no update request or timeout is started.
        if (getConsentStatus() != ConsentStatus.UNKNOWN) {
            Log.d(TAG, "Consent already collected: " + getConsentStatus());
            options.runOnDismiss();
            return;
        }

        // Makes sure only one of the timeout and the SDK listener acts: compareAndSet succeeds for
        // the first caller alone.
        final AtomicBoolean answered = new AtomicBoolean(false);

        // A Handler with no arguments uses the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (answered.compareAndSet(false, true)) {
                    Log.d(TAG, "timeout!");
                    handleStatus(options, getConsentStatus());
                }
            }
        }, timeoutMillis);


        consentInfo.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                Log.d(TAG, "onConsentInfoUpdated: " + consentStatus);

                // Marked before handling, so shouldShowConsent goes by the SDK's location answer
                // from now on.
                setConsentInfoUpdated(true);

                if (answered.compareAndSet(false, true)) {
                    handleStatus(options, consentStatus);
                } else {
                    // The timeout already acted, so the status kept in the preferences is written
                    // back into ConsentInformation.
                    saveConsentStatus(getSavedStatus());
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String reason) {
                Log.d(TAG, "onFailedToUpdateConsentInfo: " + reason);

                if (answered.compareAndSet(false, true)) {
                    // After a failure the current status is used. If no update has ever succeeded,
                    // shouldShowConsent is still true, so an UNKNOWN status shows the dialog.
                    handleStatus(options, getConsentStatus());
                } else {
                    saveConsentStatus(getSavedStatus());
                }
            }
        });
    }

    /**
     * Public, so the dialog can also be opened directly, for example to change an earlier answer.
     */
    public void showConsentDialog(ConsentOptions options) {
        ConsentDialog.ConsentDialogBuilder builder = new ConsentDialog.ConsentDialogBuilder(options);
        builder.setCallback(new ConsentCallback() {
            @Override
            public void onConsentResult(ConsentStatus status, Boolean prefersAdFree) {
                Log.d(TAG, "Consent status: " + consentInfo.getConsentStatus());

                // Stores the status in both ConsentInformation and the preferences, then the
                // ad-free flag, before handing control back.
                saveConsentStatus(status);
                setPrefersAdFree(prefersAdFree);

                options.runOnDismiss();
            }
        });

        ConsentDialog dialog = builder.build();
        dialog.show();
    }


    public AdRequest.Builder createAdRequestBuilder() {
        ConsentStatus consentStatus = consentInfo.getConsentStatus();
        // UNKNOWN is treated as non-personalized. Example: UNKNOWN or NON_PERSONALIZED add the
        // npa=1 extras, while PERSONALIZED returns a plain builder.
        ConsentStatus actualStatus = consentStatus == ConsentStatus.UNKNOWN ? ConsentStatus.NON_PERSONALIZED : consentStatus;

        AdRequest.Builder builder = new AdRequest.Builder();

        // attach a bundle with personalization flag
        if (actualStatus == ConsentStatus.NON_PERSONALIZED) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder;
    }

    //region Get/Set

    public ConsentInformation getConsentInformation() {
        return consentInfo;
    }

    public ConsentStatus getConsentStatus() {
        return consentInfo.getConsentStatus();
    }

    public boolean isPrefersAdFree() {
        return prefersAdFree;
    }

    /**
     * Before any successful update the location is not known, so it defaults to showing consent.
     */
    public boolean shouldShowConsent() {
        if (!wasConsentInfoUpdated()) {
            return true;
        }
        return consentInfo.isRequestLocationInEeaOrUnknown();
    }

    public void saveConsentStatus(ConsentStatus status) {
        consentInfo.setConsentStatus(status);
        prefs().edit().putString("consentStatus", status.name()).apply();
    }

    public void setPrefersAdFree(boolean free) {
        this.prefersAdFree = free;
        prefs().edit().putBoolean("userPrefersAdFree", free).apply();
    }

    //endregion

}
