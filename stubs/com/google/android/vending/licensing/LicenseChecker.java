// Stand-in for the Play licensing library (LVL): LicenseChecker, with the project's hook (e_2) as a fourth
// argument. There is no Play licensing service here: it ALWAYS refuses. Each check answers, on the main thread,
// as the service does for an unlicensed user: the hook (if any) gets the NOT_LICENSED server code with no signed
// data, and the callback gets dontAllow(Policy.NOT_LICENSED). No hook, setting or date changes that.
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private static final int SERVER_NOT_LICENSED = 0x1;

    private final e_2 hook;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey, e_2 hook) {
        this.hook = hook;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(() -> {
            if (hook != null) {
                hook.callback = callback;
                hook.l(null, SERVER_NOT_LICENSED, null, null);
            } else {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    /** Drops the answers still pending. */
    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Opens the app's store page, where a licence is bought. */
    public void followLastLicensingUrl(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
