// Stand-in for the project's billing wrapper com.renroren.itstore.ItStore (over Google Play Billing, which can't
// be had here). It connects with 0 (OK) and owns nothing; a purchase ends unpaid (1, user cancelled). Results
// come on the main thread.
package com.renroren.itstore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ItStore {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private static final ItStore instance = new ItStore();

    public interface OnResultListener {
        void onResult(ItStore store, int resultCode);
    }

    public static void connect(OnResultListener listener) {
        queryPurchases(listener);
    }

    public static void queryPurchases(OnResultListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(instance, OK));
    }

    public static void purchase(Activity activity, String sku, OnResultListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onResult(instance, USER_CANCELED));
    }

    /** The purchase of the sku, or null when it isn't owned. */
    public Object getPurchase(String sku) {
        return null;
    }

    public boolean isPurchased(String sku) {
        return getPurchase(sku) != null;
    }
}
