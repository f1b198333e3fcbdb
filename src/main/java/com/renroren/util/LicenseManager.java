/*
 * Runs Google Play license checks through the licensing library's LicenseChecker, built with a
 * ServerManagedPolicy whose cached data is tied to the salt, package name and device id.
 * checkLicense forwards each result to the caller's callback, and bindLifecycle ties the checker's
 * onDestroy to the ON_DESTROY event of a lifecycle.
 */
package com.renroren.util;

import android.content.Context;

import androidx.lifecycle.Lifecycle;

public class LicenseManager {

    private com.google.android.vending.licensing.LicenseChecker checker;
    private Lifecycle lifecycle;

    /**
     * Overrides onDestroy2, whose base version throws. The same observer instance is kept for the
     * life of this manager, so it can later be removed from an old lifecycle.
     */
    private final LifecycleObserverWrapper observer = new LifecycleObserverWrapper(new LifecycleObserverWrapper.LifecycleCallbacks() {
        @Override
        public void onDestroy2() {
            checker.onDestroy();
        }
    });

    public LicenseManager(Context context, byte[] saltBytes, String base64Key, String deviceId) {
        this(context, saltBytes, base64Key, deviceId, null);
    }

    /**
     * base64Key is passed to LicenseChecker as its public key. expiredHandler, which is null in
     * the four-argument form, is passed to it unchanged.
     */
    public LicenseManager(Context context, byte[] saltBytes, String base64Key, String deviceId, com.google.android.vending.licensing.e_2 expiredHandler) {
        String packageName = context.getPackageName();

        com.google.android.vending.licensing.AESObfuscator obfuscator = new com.google.android.vending.licensing.AESObfuscator(saltBytes, packageName, deviceId);
        com.google.android.vending.licensing.ServerManagedPolicy policy = new com.google.android.vending.licensing.ServerManagedPolicy(context, obfuscator);

        checker = new com.google.android.vending.licensing.LicenseChecker(context, policy, base64Key, expiredHandler);
    }

    public void checkLicense(final com.google.android.vending.licensing.LicenseCheckerCallback listener) {
        // Each callback is relayed with its int code unchanged; listener must be non-null when a
        // result arrives.
        checker.checkAccess(new com.google.android.vending.licensing.LicenseCheckerCallback() {

            @Override
            public void allow(int value) {
                listener.allow(value);
            }

            @Override
            public void applicationError(int value) {
                listener.applicationError(value);
            }

            @Override
            public void dontAllow(int value) {
                listener.dontAllow(value);
            }
        });
    }


    public void destroy(Context context) {
        checker.followLastLicensingUrl(context);
    }

    public static String describeRetry(int retryCode) {
        return "";
    }

    public static String describeResult(int errorCode) {
        return "";
    }

    /**
     * Moves the observer from any previously bound lifecycle to the new one; passing null only
     * unbinds. Returns this for chaining.
     */
    public LicenseManager bindLifecycle(Lifecycle lifecycle) {

        if (this.lifecycle != null) {
            this.lifecycle.removeObserver(observer);
        }

        this.lifecycle = lifecycle;

        if (lifecycle != null) {
            lifecycle.addObserver(observer);
        }

        return this;
    }
}
