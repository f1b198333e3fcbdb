/*
 * Base activity that records the current instance in a static field, tracks lifecycle flags,
 * manages an optional banner ad and wraps runtime permission requests behind callbacks. Each
 * navigation path ORs a bit into pauseReasons before the pause happens: starting something,
 * finishing, back, or home key presses reported by the watcher. onPause adds a fallback bit and
 * onResume clears the mask, so subclasses read it between a pause and the next resume. Starting
 * anything disables touch until onResume enables it again. The banner is created lazily by checkAd
 * in onResume, rebuilt on configuration changes, retried after some failures, and destroyed when
 * ads should no longer show.
 */
package com.bridemex.radarbot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.renroren.util.HomeKeyWatcher;
import com.renroren.util.Logger;

import sdk.core.ads.BannerAd;

import java.util.HashMap;

public class BaseActivity extends AppCompatActivity implements
        HomeKeyWatcher.HomeKeyListener {

    // Bit flags describing why the activity is being paused
    protected int pauseReasons;
    /**
     * Created in each onResume and stopped and released in onPause, so it exists only while the
     * activity is resumed.
     */
    private HomeKeyWatcher homeKeyWatcher;
    private boolean visible;
    private boolean destroyed;
    private boolean firstTimeCreated;
    private boolean firstTimeResumed;
    private boolean adLoaded;
    private BannerAd bannerAd;
    /**
     * Set in onCreate, onStart, onNewIntent and onResume; getActivity and
     * AlertDialogFragment.showOnCurrentActivity read it.
     */
    static BaseActivity currentActivity;

    public static BaseActivity getActivity() {
        return currentActivity;
    }

    /**
     * If the layout has no container, bannerAd stays null and the rest does nothing. When ads
     * should not show, any existing banner is destroyed.
     */
    private void checkAd() {
        if(bannerAd == null){
            ViewGroup adView = getAdContainer();
            if(adView != null) {
                bannerAd = new BannerAd(adView);
            }
            // Kept hidden until onAdLoaded makes it visible; this does nothing when no container
            // was found.
            setBannerVisibility(View.GONE);
        }

        if (bannerAd != null) {
            if (AppUtils.shouldShowAds()) {
                // adLoaded limits loading to once per creation or invalidation, so repeated
                // resumes don't reload the banner.
                if (!adLoaded) {
                    adLoaded = true;
                    onInitAd();
                }
            } else {
                destroyAd();
            }
        }
    }

    /**
     * A layout's own adView is used first; otherwise the remote config position picks the top or
     * bottom container, and any other value leaves null, which means no banner.
     */
    private ViewGroup getAdContainer() {
        ViewGroup container = findViewById(R.id.adView);
        if (container == null) {
            switch (RemoteConfig.AdsConfig.getBannerPosition()) {
                case "up":
                    container = findViewById(R.id.topAdView);
                    break;
                case "down":
                    container = findViewById(R.id.bottomAdView);
                    break;
            }
        }
        return container;
    }

    /**
     * Returns 4 when the intent names a BaseActivity subclass and 8 otherwise, which includes
     * implicit intents with no component and class names that cannot be loaded.
     */
    protected static int getPauseReason(Intent intent) {
        int reason = 8;
        ComponentName cn = intent.getComponent();
        if (cn != null) {
            try {
                Class<?> cls = Class.forName(cn.getClassName());
                if (BaseActivity.class.isAssignableFrom(cls)) {
                    reason = 4;
                }
            } catch (ClassNotFoundException e) {
            }
        }
        return reason;
    }

    /**
     * The destroyed flag is checked only for BaseActivity instances, since other activities don't
     * carry it.
     */
    public static boolean isValid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }

        if (activity instanceof BaseActivity) {
            if (((BaseActivity) activity).isActivityDestroyed()) {
                return false;
            }
        }
        return true;
    }


    /**
     * Holds the pending retry; loadBanner cancels it first, so at most one retry is queued.
     */
    Handler retryHandler;

    private void loadBanner() {
        if (bannerAd == null) {
            return;
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
            retryHandler = null;
        }
        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                setBannerVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Clears adLoaded and hides the banner, so a later checkAd on resume or a
                // configuration change can load again.
                invalidateAd();
                Logger.logVerbose("+++ Error", "onAdFailedToLoad: " + errorCode);
                // Only error code 2 schedules a retry, 60 * 1000 = 60000 ms later; other codes
                // wait for the next checkAd.
                if(errorCode == 2){
                    retryHandler = new Handler();
                    retryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logVerbose("+++ Retry", "Load Banner");
                            // loadBanner returns early if the banner was destroyed in the
                            // meantime.
                            loadBanner();
                        }
                    }, 60 * 1000);
                }
            }
        });
        bannerAd.loadAd(AppUtils.createAdRequestBuilder().build());
    }

    /**
     * True if any bit of reason is set in the mask; for example, pauseReasons 0x14 gives true for
     * reason 4 and false for reason 2.
     */
    public final boolean checkPauseReason(int reason) {
        return (pauseReasons & reason) != 0;
    }

    public void destroyAd() {
        if(bannerAd != null){
            bannerAd.destroy();
            bannerAd = null;
        }
    }

    public void disableTouchEvents() {
        // Window flags are changed on the UI thread. The start methods call this to ignore taps
        // during the transition, and onResume (or a failed start) re-enables touch.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            }
        });
    }

    public void enableTouchEvents() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        });
    }

    @Override
    public void finish() {
        // Marked before super.finish so the onPause that follows sees that the activity is
        // finishing.
        pauseReasons |= 2;
        super.finish();
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            View view = getCurrentFocus();
            if(view == null){
                // With nothing focused, a new unattached View supplies the window token.
                view = new View(this);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Resets adLoaded so the next checkAd calls onInitAd again, while keeping the banner object
     * for reuse.
     */
    public void invalidateAd() {
        adLoaded = false;
        if (bannerAd != null) {
            setBannerVisibility(View.GONE);
            bannerAd.invalidate();
        }
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    public boolean isCurrentActivity() {
        return this == currentActivity;
    }

    public boolean isFirstTimeCreated() {
        return firstTimeCreated;
    }

    public boolean isFirstTimeResumed() {
        return firstTimeResumed;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void onBackPressed() {
        // Back press sets bit 0x10 before the default handling pauses or finishes the activity.
        pauseReasons |= 0x10;
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Invalidating first clears adLoaded, so checkAd loads a fresh banner for the new
        // configuration.
        invalidateAd();
        checkAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        destroyed = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(
                proUpgradeReceiver,
                new IntentFilter("ProUpgradeMessage"));
        // onSaveInstanceState always stores firstTimeCreated as false, so a recreated activity
        // reports false, while a fresh one reports true for both flags.
        if (savedInstanceState != null) {
            firstTimeCreated = savedInstanceState.getBoolean(
                    "firstTimeCreated", true);
            firstTimeResumed = savedInstanceState.getBoolean(
                    "firstTimeResumed", true);
        } else {
            firstTimeCreated = firstTimeResumed = true;
        }
    }

    @Override
    protected void onDestroy() {
        destroyAd();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                proUpgradeReceiver);
        super.onDestroy();
        // Set after super.onDestroy; isValid uses it to reject this activity.
        destroyed = true;

    }
    @Override
    public void onHomeLongPressed() {
        // Long home press sets bit 0x40 and short press sets 0x20, both before the pause they
        // cause.
        pauseReasons |= 0x40;
    }

    @Override
    public void onHomePressed() {
        pauseReasons |= 0x20;
    }

    public void onInitAd() {
        loadBanner();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the first-resume period.
        firstTimeResumed = false;
        visible = false;
        homeKeyWatcher.stopWatch();
        homeKeyWatcher = null;
        // If no earlier call set a reason, bit 1 is set, so the mask is not zero between this
        // pause and the next resume.
        if (pauseReasons == 0) {
            pauseReasons |= 1;
        }

    }

    /**
     * Registered in onCreate and unregistered in onDestroy for the local "ProUpgradeMessage"
     * broadcast.
     */
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BaseActivity.this.onProUpgrade();
        }
    };

    /**
     * Only removes the banner when ads are turned off; it never starts a load.
     */
    public void onProUpgrade() {
        if (AppUtils.shouldShowAds() == false) {
            destroyAd();
        }
    }

    private class PendingPermission {
        int requestCode;
        String[] permissions;
        PermissionCallback callback;
    }

    /**
     * Keyed by request code; each entry is removed when its result arrives.
     */
    HashMap<Integer, PendingPermission> pendingRequests = new HashMap<>();

    // Callback result: 0 granted, -1 denied or failed, -2 denied without rationale
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Removing before handling means a result for an unknown or already handled code does
        // nothing.
        PendingPermission pendingPermission = pendingRequests.remove(requestCode);
        if(pendingPermission != null){
            int result = -1;
            // A length mismatch, such as an empty grantResults array, keeps -1; otherwise the
            // first denied permission decides. Example: with two permissions, if the second is
            // denied and no rationale may be shown, the result is -2.
            if(grantResults.length == pendingPermission.permissions.length){
                result = 0;
                for(int i = 0; i < permissions.length; ++i){
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
                        result = shouldShowRequestPermissionRationale(permissions[i]) ?
                                -1 : -2;
                        break;
                    }
                }
            }
            if(pendingPermission.callback != null){
                pendingPermission.callback.onResult(result);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing here means the mask describes only the latest pause.
        pauseReasons = 0;
        currentActivity = this;
        visible = true;
        // A new watcher each resume replaces the one released in onPause.
        homeKeyWatcher = new HomeKeyWatcher(this);
        homeKeyWatcher.setListener(this);
        homeKeyWatcher.startWatch();
        enableTouchEvents();
        checkAd();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always false here, so any recreation restores firstTimeCreated as false.
        outState.putBoolean("firstTimeCreated", false);
        outState.putBoolean("firstTimeResumed", firstTimeResumed);
    }

    @Override
    protected void onStart() {
        super.onStart();
        currentActivity = this;
    }

    public static interface PermissionCallback {
        void onResult(int result);
    }

    /**
     * Request codes start at 1 and grow with each request, keeping concurrent requests apart in
     * pendingRequests.
     */
    int requestCounter = 0;
    public void requestPermission(String permission, PermissionCallback
            callback){
        requestPermissions(new String[]{permission}, callback);
    }

    public void requestPermissions(String[] permissions, PermissionCallback
            callback){
        // An empty array counts as all granted and yields 0 at once.
        boolean allGranted = true;
        // Check for permissions
        for(String permission : permissions){
            if(androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED){
                allGranted = false;
                break;
            }
        }

        if(allGranted){
            // Already have all permission. Call callback immediately
            if(callback != null){
                // Called synchronously, and nothing is stored in pendingRequests.
                callback.onResult(0);
            }
        } else{
            // Didn't have all permissions. Prompt for request
            PendingPermission pendingPermission = new PendingPermission();
            pendingPermission.requestCode = ++requestCounter;
            pendingPermission.permissions = permissions;
            pendingPermission.callback = callback;
            pendingRequests.put(pendingPermission.requestCode, pendingPermission);
            ActivityCompat.requestPermissions(this,
                    pendingPermission.permissions, pendingPermission.requestCode);
        }
    }

    public void setBannerVisibility(int visibility){
        if(bannerAd != null){
            bannerAd.setVisibility(visibility);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The pause reason is recorded before the start so it is already set when onPause runs.
        pauseReasons |= getPauseReason(intent);
        disableTouchEvents();
        try {
            super.startActivity(intent);
        } catch (RuntimeException e) {
            // No pause follows a start that failed, so touch is enabled again here.
            enableTouchEvents();
            throw e;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Logger.logVerbose("LOGIN", "startActivityForResult: " + this);
        pauseReasons |= getPauseReason(intent);
        disableTouchEvents();
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            enableTouchEvents();
            throw e;
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent, int flagsMask, int flagsValues, int flagsAttribute) throws IntentSender.SendIntentException {
        // Always 8, since an IntentSender has no component to inspect.
        pauseReasons |= 8;
        disableTouchEvents();
        super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, flagsAttribute);
    }

    /**
     * Returns the whole mask, unlike the static overload that computes a single bit from an
     * intent.
     */
    public final int getPauseReason(){
        return pauseReasons;
    }
}
