// Stand-in for the project's billing wrapper com.renroren.itstore.ItStore (over Google Play Billing, which can't
// be had here). It connects with 0 (OK) and owns nothing; a purchase ends unpaid (1, user cancelled). Results
// come on the main thread. Only code among the tests may make it paid, through setPaidForTests.
package com.renroren.itstore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class ItStore {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    private static final ItStore instance = new ItStore();
    private static boolean paid;

    private final Set<String> owned = new HashSet<>();

    public interface OnResultListener {
        void onResult(ItStore store, int resultCode);
    }

    /** Test only: makes every purchase complete and be owned. */
    static void setPaidForTests(boolean paid) {
        ItStore.paid = paid;
        if (!paid)
            instance.owned.clear();
    }

    public static void connect(OnResultListener listener) {
        queryPurchases(listener);
    }

    public static void queryPurchases(OnResultListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(instance, OK));
    }

    public static void purchase(Activity activity, String sku, OnResultListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (paid)
                instance.owned.add(sku);
            if (listener != null)
                listener.onResult(instance, paid ? OK : USER_CANCELED);
        });
    }

    /** The purchase of the sku (here its name), or null when it isn't owned. */
    public Object getPurchase(String sku) {
        return owned.contains(sku) ? sku : null;
    }

    public boolean isPurchased(String sku) {
        return getPurchase(sku) != null;
    }
}
