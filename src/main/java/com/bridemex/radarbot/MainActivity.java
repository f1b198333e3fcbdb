/*
 * Hosts the app's tab pager and runs the startup sequence each time the screen is created or
 * resumed: tutorial, login prompt, GPS and battery-saver checks, in-app update, gift policy and
 * deep links. The tabs list is shared between refreshTabs and TabPagerAdapter, so a list index is
 * always a pager position. Each step that shows a dialog or opens another screen clears
 * finishLaunchPending. At the end of onResume the flag decides between firing the finish-launch
 * event at once and waiting for the dialog-queue-empty broadcast. The GPS prompt goes from
 * startGpsTracking through the location request and onGpsLocationResult to showGpsDialog. It ends
 * in endGpsResolve, and gpsDialog and resolvingGps keep it from being raised twice.
 */
package com.bridemex.radarbot;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.toolbox.ImageRequest;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.renroren.itstore.ItStore;
import com.renroren.util.Logger;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.deeplink.DeepLink;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.firebaseNotification.FirebaseTokenManager;
import com.bridemex.radarbot.gopro.dialogs.GoProDialogFactory;
import com.bridemex.radarbot.magazine.MagazineBrowserActivity;
import com.bridemex.radarbot.rating.AppRating;
import com.bridemex.radarbot.recorder.RecorderFragment;
import com.bridemex.radarbot.ui.BatteryDialog;
import com.bridemex.radarbot.ui.RegisterDialog;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.user.LoginActivity;
import com.bridemex.radarbot.user.UserAccount;
import com.bridemex.radarbot.util.PersistentVars;
import com.bridemex.radarbot.util.PlayServicesUtil;

import location.LocationProvider;
import utils.common.text.StringUtils;
import lib.core.ui.Toaster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity
{
    /**
     * Set once in onCreate; pagerAdapter reads the tabs list by position and tabLayout mirrors it,
     * so both must be rebuilt together by refreshTabs.
     */
    ViewPager viewPager;
    TabLayout tabLayout;
    TabPagerAdapter pagerAdapter;

    // Publicly accessible instance since there should be a single MainActivity instance running at
    // all time.

    public static MainActivity instance;

    // Tabs that may be shown
    private final TabInfo tabRadars    = new TabInfo( 1, R.string.tab_radars_name , R.drawable.bar_icon_navigation_screen);
    /**
     * Optional tab: refreshTabs adds it only when alert type 11 is enabled in the settings, so
     * every tab after it can shift by one position.
     */
    private final TabInfo tabAlerts    = new TabInfo( 2, R.string.tab_alerts_name  , R.drawable.bar_icon_list_of_alerts);
    private final TabInfo tabRecorder  = new TabInfo( 3, R.string.tab_recorder_name, R.drawable.bar_icon_speedometer);
    /**
     * Optional tab: added only when AppUtils.hasCameras is set; its absence moves the settings tab
     * from position 4 to 3.
     */
    private final TabInfo tabCameras   = new TabInfo( 4, R.string.tab_cameras_name , R.drawable.bar_icon_dgt_cams);
    private final TabInfo tabSettings  = new TabInfo( 5, R.string.tab_settings_name, R.drawable.bar_icon_settings);

    /**
     * Visible tabs in display order, rebuilt from scratch by refreshTabs; index i here is the
     * pager and tab-strip position i.
     */
    ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    /**
     * True while no startup dialog or other screen has been launched; onCreate and onPause set it,
     * and any step that shows something clears it so onResume waits for the queue-empty broadcast
     * instead.
     */
    private boolean finishLaunchPending;

    /**
     * Set by the rateus deep link and consumed by the next onResume, which may show the rating
     * prompt and then clears it.
     */
    private boolean rateRequested = false;

    /**
     * Per activity instance, so the power-save dialog appears at most once until the activity is
     * recreated.
     */
    private boolean powerSaveWarningShown = false;

    /**
     * Static, so it outlives activity recreation: the startup dialogs run at most once per
     * process.
     */
    private static boolean accountChecked = false;

    /**
     * Saved in onSaveInstanceState so a rotation or recreation does not start a second store
     * update check.
     */
    private boolean updateChecked;

    private com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;

    /**
     * Kept in a field so the same listener object can be registered in startUpdateCheck and
     * unregistered in showUpdateReadySnackbar.
     */
    private final InstallStateUpdatedListener installStateListener = state -> onInstallState(state);

    /**
     * Only the flexible type is ever assigned, in onUpdateInfo.
     */
    private int updateType;
    /**
     * Previous install status, so the downloading toast is shown only when the status changes to
     * PENDING and not on repeated PENDING callbacks.
     */
    private int lastInstallStatus;

    /**
     * Static description of one tab; id selects the fragment class in getItem and doubles as the
     * pager item id, while fragment caches the live instance filled by getItem and
     * instantiateItem.
     */
    private static class TabInfo
    {
        final int id;
        final int titleResId;
        final int iconResId;
        Fragment fragment;

        public TabInfo(int id, int titleResId, int iconResId) {
            this.id = id;
            this.titleResId = titleResId;
            this.iconResId = iconResId;
        }
    }

    /**
     * Hands the URL to whichever activity handles ACTION_VIEW for it.
     */
    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }

    /**
     * Non-cancelable dialog whose single button runs onButtonClicked; image may be null when there
     * is no image or it failed to load.
     */
    private void showPromoDialog(String title, String message, String buttonText, Runnable onButtonClicked, Drawable image) {
        CustomDialog.Builder b = new CustomDialog.Builder(this);
        b.setTitle(title);
        b.setMessage(message);
        b.setImage(image);
        b.setHideImageInLandscape(true);
        b.setPositiveButton(buttonText, (dialog, which) -> onButtonClicked.run());
        b.setCloseButtonMode(2);
        b.setCancelable(false);
        b.show();
    }

    /**
     * Wraps the downloaded bitmap with this activity's resources so it scales for the screen
     * density, then passes it on.
     */
    private void onBitmapLoaded(Consumer<Drawable> callback, Bitmap bitmap) {
        callback.accept(new BitmapDrawable(getResources(), bitmap));
    }

    // Pager adapter that creates one fragment per visible tab.
    private class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        TabPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        /**
         * Searches the current tabs list for the fragment, from the end. A fragment whose tab was
         * removed yields POSITION_NONE so the pager drops it, and any other fragment reports its
         * new index. Example: with the cameras tab hidden, the settings fragment is found at index
         * 3 rather than 4.
         */
        @Override
        public int getItemPosition(Object object) {
            int i = tabs.size() - 1;
            for (; i >= 0; i--) {
                if (tabs.get(i).fragment == object)
                    break;
            }
            if (i == -1)
                return POSITION_NONE;
            return i;
        }

        /**
         * The superclass may return a fragment restored by the FragmentManager without calling
         * getItem, so storing the result keeps TabInfo.fragment pointing at the live instance
         * after recreation.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return tabs.get(position).fragment = (Fragment) super.instantiateItem(container, position);
        }

        /**
         * Chooses the fragment by tab id, not position, so hiding an optional tab does not change
         * which class is built for the tabs after it.
         */
        @Override
        public Fragment getItem(int position) {
            TabInfo tab = tabs.get(position);
            switch (tab.id) {
                case 1:
                    tab.fragment = new RadarMapFragment();
                    break;
                case 2:
                    tab.fragment = new UserAlertsActivity();
                    break;
                case 3:
                    tab.fragment = new RecorderFragment();
                    break;
                case 4:
                    tab.fragment = new CamerasActivity();
                    break;
                case 5:
                    tab.fragment = new HomeNavigationFragment();
                    break;
            }
            return tab.fragment;
        }

        /**
         * FragmentPagerAdapter tags its fragments by item id; returning the fixed tab id lets a
         * fragment be found again when its tab moves to another position.
         */
        @Override
        public long getItemId(int position) {
            return tabs.get(position).id;
        }
    }

    /**
     * Returns true only when it has started the login screen. That needs no account, no earlier
     * login message and the remote flag on. With an account present it registers it with AppUtils
     * and returns false, which lets onResume go on to the startup dialogs.
     */
    private boolean checkLoginState() {
        // Check valid login status
        UserAccount currentAccount = UserAccount.getInstance(this);
        if (currentAccount == null) {
            SharedPreferences settings = AppSettings.getPreferences();
            boolean loginMessageShowed = settings.getBoolean("loginMessageShowed", false);

            if (!loginMessageShowed) {
                AnalyticsEvents.logEvent(this, "check_login_show", 3);
                if (RemoteConfig.isShowLoginStart()) {
                    AnalyticsEvents.logEvent(this, "register_home", 3);
                    startActivity(new Intent(this, LoginActivity.class).putExtra("LoginActivity.EXTRA_ENABLE_NO_THANKS_BUTTON", true));
                    return true;
                }
            }
        } else {
            if (BuildFlags.DEBUG_BUILD)
                Logger.logVerbose("ACCOUNT", "current account: " + currentAccount.toString());
            AppUtils.setCurrentAccount(currentAccount);
        }
        return false;
    }

    /**
     * Builds the dialog on the UI thread. The message comes from the string resource named after
     * the gift id plus "_message": gift "gift_night_themes" reads "gift_night_themes_message", and
     * an unknown name gives a null message.
     */
    private void showGiftAlert(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = getString(R.string.gift_alert_title);
                String text = getStringByName(message + "_message");

                CustomDialog.Builder b = new CustomDialog.Builder(MainActivity.this);
                b.setTitle(title);
                b.setImage(R.drawable.i_robot_regalo);
                b.setMessage(text);
                b.setPositiveButton(R.string.ok, null);
                b.show();
            }
        });
    }

    /**
     * Returns true only when the error code is 0. A user-recoverable error shows a non-cancelable
     * dialog, reused while it is still showing, whose result comes back under request code 1001;
     * any other error returns false without a dialog.
     */
    private boolean checkPlayServices() {
        final int resultCode = PlayServicesUtil.getErrorCode(this);

        Diagnostics.setIntKey("google_play_services_availability", resultCode);

        if (resultCode == 0)
            return true;

        if (PlayServicesUtil.isUserRecoverableError(resultCode)) {
            if (playServicesDialog == null || !playServicesDialog.isShowing()) {
                playServicesDialog = PlayServicesUtil.getErrorDialog(this, resultCode, 1001);
                playServicesDialog.setCancelable(false);
                playServicesDialog.show();
            }
        }
        return false;
    }

    /**
     * Does nothing while a GPS dialog is already on screen. Its button first tries the system
     * resolution from the location request. With no resolution or a failed send it opens the
     * location settings instead. The analytics event is logged even when building the dialog
     * threw.
     */
    private void showGpsDialog(ResolvableApiException e)
    {
        if (gpsDialog != null && gpsDialog.isShowing())
            return;

        try {
            CustomDialog.Builder b = new CustomDialog.Builder(this);
            b.setImage(R.drawable.i_permitir_gps);
            b.setMessage(getString(R.string.gps_inactive));
            b.setCancelable(false);
            b.setPositiveButton(getString(R.string.enable_gps), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    boolean opened = false;
                    if (e != null) {
                        try {
                            // Marked before starting the resolution so that the onResume and
                            // broadcasts that follow it do not start another location check while
                            // the system dialog is up.
                            markGpsResolving();
                            e.startResolutionForResult(MainActivity.this, 1000);
                            opened = true;
                        } catch (IntentSender.SendIntentException e) {
                            endGpsResolve();
                        }
                    }
                    if (!opened)
                        openLocationSettings();
                }
            });
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Clearing the field on every dismissal is what lets startGpsTracking run
                    // again afterwards.
                    gpsDialog = null;
                }
            });

            gpsDialog = b.create();
            gpsDialog.show();
        } catch (Exception ex) {
        }
        AnalyticsEvents.logAnalyticsEvent(this, "alert_gps_disabled");
    }

    /**
     * Sets the flag that startGpsTracking tests; endGpsResolve clears it.
     */
    private void markGpsResolving() {
        if (!resolvingGps)
            Logger.logVerbose("GPS", "startGpsResolve");
        resolvingGps = true;
    }

    /**
     * Only a result of 0 updates the pro flag, from whether the pro upgrade SKU is purchased;
     * other results leave it unchanged.
     */
    private void checkPurchases() {
        ItStore.connect(new ItStore.OnResultListener() {
            @Override
            public void onResult(ItStore store, int result) {
                if (result == 0)
                    AppUtils.setProPurchased(store.isPurchased(RadarApp.getAppContext().getString(R.string.sku_pro_upgrade)));
            }
        });
    }

    /**
     * Opens the magazine entry named by the rb_magazine_id parameter, then asks for an
     * interstitial on top.
     */
    private void openMagazine(DeepLink deepLink) {
        MagazineBrowserActivity.open(this, deepLink.getString("rb_magazine_id"));
        AppUtils.showInterstitial(true, null);
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, which is mapped to null.
     */
    private String getStringByName(String name) {
        int id = getResources().getIdentifier(name, "string", getPackageName());
        return id != 0 ? getString(id) : null;
    }

    private void showBatteryWarning() {
        BatteryDialog.build(this).show();
    }


    /**
     * Lets code without a reference to the activity rebuild the tabs; a no-op when no MainActivity
     * is alive.
     */
    public static void refreshTabsStatic() {
        if (instance != null)
            instance.refreshTabs();
    }

    /**
     * Creates the update manager and registers the install listener only on the first call, so
     * later calls just query the update info again.
     */
    private void startUpdateCheck() {
        if (appUpdateManager == null) {
            appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);
            appUpdateManager.registerListener(installStateListener);
        }
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> onUpdateInfo(info));
    }

    /**
     * Only a flexible update is started, under request code 1003; lastInstallStatus is reset first
     * so the first PENDING callback shows the toast. An update already in progress that has
     * finished downloading is offered at once through the snackbar.
     */
    private void onUpdateInfo(com.google.android.play.core.appupdate.AppUpdateInfo info) {
        switch (info.updateAvailability()) {
            case UpdateAvailability.UPDATE_AVAILABLE:
                updateType = AppUpdateType.FLEXIBLE;

                if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    try {
                        lastInstallStatus = 0;
                        appUpdateManager.startUpdateFlowForResult(info, updateType, this, 1003);
                    } catch (IntentSender.SendIntentException e) {
                        if (BuildFlags.DEBUG_BUILD)
                            Logger.logError("Update", "error", e);
                    }
                }
                break;
            case UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS:
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    showUpdateReadySnackbar();
                }
                break;
        }
    }

    /**
     * Unregisters the listener first so further DOWNLOADED callbacks do not stack more snackbars;
     * the snackbar stays until the user taps install.
     */
    private void showUpdateReadySnackbar() {
        appUpdateManager.unregisterListener(installStateListener);
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), R.string.app_update_ready, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.install_app_update, v -> completeUpdate(v));
        snackbar.show();
    }

    /**
     * Example: callbacks PENDING, PENDING, DOWNLOADING show the downloading toast once, on the
     * first PENDING, because lastInstallStatus is updated after every callback.
     */
    private void onInstallState(InstallState state) {
        final int status = state.installStatus();

        switch (status) {
            case InstallStatus.PENDING:
                if (updateType == AppUpdateType.FLEXIBLE && status != lastInstallStatus) {
                    Toaster.makeText(this, R.string.downloading_app_update, Toast.LENGTH_LONG).show();
                }
                break;
            case InstallStatus.DOWNLOADED:
                showUpdateReadySnackbar();
                break;
        }
        lastInstallStatus = status;
    }

    /**
     * Asks the update manager to install the downloaded flexible update; the View argument only
     * fits the snackbar action signature.
     */
    private void completeUpdate(View v) {
        appUpdateManager.completeUpdate();
    }

    /**
     * Only on the first resume of this activity and when the launch count is above 1, so never on
     * the very first launch; the once-only run is keyed by "batteryOptimizationWarning", and its
     * result tells onResume whether a dialog may have been shown.
     */
    private boolean showFirstTimeBatteryWarning() {
        boolean showed = false;
        if (isFirstTimeResumed() && AppUtils.getLaunchCount() > 1) {
            showed = PersistentVars.runOnce("batteryOptimizationWarning", () -> showBatteryWarning());
        }
        return showed;
    }

    /**
     * Returns true when the intent's deep link matched a handler; onCreate uses that to hold back
     * the finish-launch event.
     */
    private boolean dispatchIntent(Intent intent) {
        return dispatchDeepLink(new DeepLink(intent));
    }

    /**
     * A null policy does nothing. An unknown policy name logs the event but grants nothing, and
     * the two churn variants grant only when churn is predicted.
     */
    private void applyGiftPolicy() {
        String policy = RemoteConfig.getGiftPolicy();
        if (policy == null)
            return;

        AnalyticsEvents.logAnalyticsEvent(this, "gift_policy_set");

        switch (policy) {
            case "gift_all": {
                AnalyticsEvents.giveGift(this, "gift_background_alerts");
                AnalyticsEvents.giveGift(this, "gift_free_updates");
                AnalyticsEvents.giveGift(this, "gift_night_themes");
                AnalyticsEvents.giveGift(this, "gift_bt_auto_connect");
                break;
            }
            case "gift_likelychurn_type_A": {
                if (RemoteConfig.willChurn()) {
                    AnalyticsEvents.giveGift(this, "gift_night_themes");
                }
                break;
            }
            case "gift_likelychurn_type_B": {
                if (RemoteConfig.willChurn()) {
                    AnalyticsEvents.giveGift(this, "gift_night_themes");
                    AnalyticsEvents.giveGift(this, "gift_background_alerts");
                }
                break;
            }
        }
    }

    /**
     * Reselecting a tab pops the child back stack of a navigation fragment. Selecting any tab
     * except position 0 asks for an interstitial, and selecting the settings fragment logs
     * show_settings.
     */
    TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            Fragment f = tabs.get(tab.getPosition()).fragment;
            if (f instanceof NavigationFragment)
                ((NavigationFragment) f).clearChildBackStack();
        }

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (tab.getPosition() != 0)
                AppUtils.showInterstitial(true, null);
            if (tabs.get(tab.getPosition()).fragment instanceof HomeNavigationFragment)
                AnalyticsEvents.logAnalyticsEvent(RadarApp.getAppContext(), "show_settings");
        }
    };

    /**
     * The argument is used as a position in the tab strip; a position with no tab leaves the
     * selection unchanged.
     */
    public void selectTab(int id) {
        TabLayout.Tab tab = tabLayout.getTabAt(id);
        if (tab != null)
            tab.select();
    }

    /**
     * Rebuilds the tabs list and tab strip and keeps the selection by tab id, not position.
     * Example: settings (id 5) selected at position 4, then cameras hidden, so settings is
     * reselected at position 3. If the selected tab was removed, position 0 is selected.
     */
    public void refreshTabs() {
        int index;
        int selected;
        int orientation = getResources().getConfiguration().orientation;
        int selectedTab = tabLayout.getSelectedTabPosition();
        // getSelectedTabPosition is -1 when nothing is selected, which maps to no preserved id.
        selected = selectedTab >= 0 && selectedTab < tabs.size() ? tabs.get(selectedTab).id : -1;
        tabs.clear();
        tabs.add(tabRadars);

        if (AppSettings.getInstance().typeEnabled[11])
            tabs.add(tabAlerts);

        tabs.add(tabRecorder);

        if (AppUtils.hasCameras)
            tabs.add(tabCameras);

        tabs.add(tabSettings);

        // The pager is notified right after the list changes so getItemPosition sees the new order
        // before the tab strip is rebuilt.
        pagerAdapter.notifyDataSetChanged();
        tabLayout.removeAllTabs();
        for (int i = 0; i < tabs.size(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // The tabs show only their icon; the name is what a screen reader says.
            tab.setIcon(tabs.get(i).iconResId).setContentDescription(tabs.get(i).titleResId);
            // Added without selecting, so no selection events fire during the rebuild; a single
            // explicit select follows.
            tabLayout.addTab(tab, false);
        }
        index = 0;

        // Try to find same [selected] tab to preserve selection
        if (selected != -1) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).id == selected) {
                    // Tab ids are unique in the list, so at most one index matches.
                    index = i;
                }
            }
        }
        TabLayout.Tab tabToSelect = tabLayout.getTabAt(index);
        if (tabToSelect != null)
            tabToSelect.select();
    }

    /**
     * Each GPS status broadcast re-runs the location check, which returns early while a prompt is
     * pending.
     */
    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startGpsTracking();
        }
    };

    /**
     * One-shot: it unregisters itself on the first broadcast, refreshes the tracker's location now
     * that the provider exists, then runs the check that startGpsTracking skipped earlier.
     */
    private BroadcastReceiver serviceStartedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // Force update location manager now that it is ready
            if (GPSTracker.instance != null)
                GPSTracker.instance.refreshLocation();
            startGpsTracking();
        }
    };

    /**
     * Returns early while a GPS dialog exists or a resolution is running, and while the provider
     * is not ready yet. In that last case serviceStartedReceiver retries once the service starts.
     */
    public void startGpsTracking() {
        if (gpsDialog != null || resolvingGps)
            return;

        LocationProvider provider = GPSTracker.instance != null ? GPSTracker.locationProvider : null;

        if (provider == null)
            return;

        // The success callback ends any pending resolution; the failure callback decides whether
        // to prompt.
        provider.requestLocation(() -> endGpsResolve(), e -> onGpsLocationResult(provider, e));
    }

    /**
     * GPS off or a remotely forced high-accuracy mode shows the dialog; otherwise the pending
     * resolution is ended. Example: GPS on and high accuracy not forced gives endGpsResolve with
     * no prompt.
     */
    private void onGpsLocationResult(LocationProvider provider, ResolvableApiException e)
    {
        // Check current location state.
        // Ask the user to fix the location settings when GPS is off, or whenever high accuracy is forced.

        final boolean gpsOn = provider.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean highAccuracyForced = RemoteConfig.LocationConfig.isForceHighAccuracy();
        boolean showDialog = !gpsOn || highAccuracyForced;

        if (showDialog)
            showGpsDialog(e);
        else
            endGpsResolve();
    }

    /**
     * Non-null while the GPS dialog exists, which blocks startGpsTracking. batterySaverDialog is
     * kept so its buttons can dismiss it.
     */
    private CustomDialog gpsDialog = null;
    private CustomDialog batterySaverDialog = null;

    /** trying to automatically enable gps */
    private boolean resolvingGps = false;

    /**
     * Built lazily by dispatchDeepLink on first use, keyed by the deep link's relative path.
     */
    private Map<String, Consumer<DeepLink>> deepLinkHandlers = null;

    /**
     * Power-save mode is only queried on API 21 and later. The warning is shown only when power
     * save is on and not yet shown by this instance, and it clears finishLaunchPending. An
     * exception while building the dialog is ignored after the shown flag is already set.
     */
    public void checkBatterySaver() {
        // don't check while a dialog asks the user to open battery settings
        if (batterySaverDialog != null && batterySaverDialog.isShowing())
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null && pm.isPowerSaveMode() && !powerSaveWarningShown) {
                try {
                    powerSaveWarningShown = true;

                    CustomDialog.Builder b = new CustomDialog.Builder(this);
                    b.setCloseButtonMode(2);
                    b.setTitle(R.string.warning);
                    b.setImage(R.drawable.i_battery_saver_off);
                    b.setMessage(getString(R.string.dialog_battery_android));

                    b.setCancelable(true);
                    b.setPositiveButton(getString(R.string.goto_settings), (dialog, which) -> onGotoBatterySettings(dialog, which));
                    b.setNegativeButton(getString(R.string.no_thanks), (dialog, which) -> onBatteryDismiss(dialog, which));
                    batterySaverDialog = b.create();
                    batterySaverDialog.show();
                    finishLaunchPending = false;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Closes the warning and opens the system battery saver settings.
     */
    private void onGotoBatterySettings(DialogInterface dialog, int which) {
        if (batterySaverDialog != null)
            batterySaverDialog.dismiss();

        startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
    }

    /**
     * Records the dismissal in a global flag held by AppUtils, then closes the dialog.
     */
    private void onBatteryDismiss(DialogInterface dialog, int which) {
        AppUtils.batterySaverWarningDismissed = true;
        if (batterySaverDialog != null)
            batterySaverDialog.dismiss();
    }

    /**
     * Ends the resolution first so that returning from the settings screen lets startGpsTracking
     * check again.
     */
    private void openLocationSettings() {
        endGpsResolve();
        AnalyticsEvents.logAnalyticsEvent(this, "open_location_settings");
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Clears the resolving flag and dismisses the GPS dialog if it is showing. A dialog that is
     * not showing keeps its field, and its dismiss listener is what clears it.
     */
    private void endGpsResolve() {
        if (resolvingGps)
            Logger.logVerbose("GPS", "endGpsResolve");

        resolvingGps = false;
        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    /**
     * Both flags survive recreation so an in-flight system GPS resolution is not prompted again
     * and the store update is not rechecked.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolvingGps", resolvingGps);
        outState.putBoolean("updateChecked", updateChecked);
    }

    /**
     * The content view must exist before the pager and tab strip are looked up, and both must
     * exist before refreshTabs. The database update check and intent dispatch run only on a fresh
     * start, since a restored activity has already handled them. The check is skipped when the
     * launching deep link is updatedatabase, which dispatchIntent handles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        AppsFlyerLib.getInstance().sendPushNotificationData(this);

        finishLaunchPending = true;

        if (savedInstanceState != null) {
            resolvingGps = savedInstanceState.getBoolean("resolvingGps");
            updateChecked = savedInstanceState.getBoolean("updateChecked");
        }

        setContentView(R.layout.main);

        instance = this;

        AppUtils.applyScreenMode(this, AppSettings.getInstance().screenMode);

        Toaster.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // Create the adapter that will return a fragment for each tab of the app.
        viewPager = findViewById(R.id.view_pager);
        // Six covers the most tabs ever shown, five, so every tab fragment stays alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(6);
        viewPager.setAdapter(pagerAdapter = new TabPagerAdapter(getSupportFragmentManager()));

        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager, false);
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        refreshTabs();

        AnalyticsEvents.logEvent(this, "check_update_on_start", 1);

        if ( RemoteConfig.checkUpdateOnStart() && PlayServicesUtil.isAvailable(this) && savedInstanceState == null
        && !AppFeatures.isFeatureEnabled(RadarApp.getAppContext(), "gift_free_updates")
        && !new DeepLink(getIntent()).matchesPath("updatedatabase") )
        {
            // The updatedb preference is reset before the check, as handleUpdateDatabase also
            // does; a check that reports true shows something, so the finish-launch event is held
            // back.
            AppUtils.setPreference("updatedb", false);
            if (AppUtils.checkDatabaseUpdate(this))
                finishLaunchPending = false;
        }

        if (AppUtils.isFreeVersion())
            applyGiftPolicy();

        // Only "enabled" and "disabled" change the feature; any other value leaves it as it is.
        switch (RemoteConfig.getBtAutoConnect()) {
            case "enabled":
                AppFeatures.enableFeature(this, "gift_bt_auto_connect");
                break;
            case "disabled":
                AppFeatures.disableFeature(this, "gift_bt_auto_connect");
                break;
        }

        if (savedInstanceState == null) {
            if (dispatchIntent(getIntent()))
                finishLaunchPending = false;
        }
    }

    /**
     * Clears the static instance so refreshTabsStatic stops reaching a destroyed activity, and
     * resets the tracker's sent-location state.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (GPSTracker.instance != null)
            GPSTracker.instance.resetLocationSent();
        instance = null;
    }

    /**
     * Volume keys change the app's own volume by one step and are consumed; other keys go to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                AppUtils.adjustVolume(this, 1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                AppUtils.adjustVolume(this, -1);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Kept so checkPlayServices does not stack a second error dialog while one is showing.
     */
    private Dialog playServicesDialog = null;
    /**
     * Registered in onResume when a dialog is pending; the queue-empty broadcast fires the
     * finish-launch event.
     */
    private final BroadcastReceiver dialogQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onDialogQueueEmpty();
        }
    };

    /**
     * Runs the startup checks in order, each of which may clear finishLaunchPending. The end of
     * the method then either fires the finish-launch event at once or waits for the queue-empty
     * broadcast.
     */
    @Override
    protected void onResume() {
        super.onResume();

        AppUtils.loadProductInfo(getString(R.string.sku_pro_upgrade), null);
        if (BuildFlags.DEBUG_BUILD)
            Logger.logVerbose("MessagingToken", "Token: " + FirebaseTokenManager.getToken());

        AppUtils.setUserProperty("country", StringUtils.normalize(RadarDatabase.getInstance().country));
        AppUtils.setUserProperty("language", StringUtils.normalize(getString(R.string.language_code)));
        AppUtils.setUserProperty("timeZone", AppUtils.getTimeZoneName());

        invalidateOptionsMenu();

        AppSettings settings = AppSettings.getInstance();

        if (settings.showOverlay) {
            // Overlay display stays on only while the overlay permission is still granted.
            settings.showOverlay = AppUtils.canDrawOverlays();
            settings.saveSettings();
        }

        RadarApp.getInstance().onMainResume();

        // When an interstitial is shown, the rest of resume is skipped, including the receivers
        // and the finish-launch handling.
        if (AppUtils.showInterstitial(true, null))
            return;

        if (!updateChecked && RemoteConfig.checkUpdateStoreVersion()) {
            updateChecked = true;
            startUpdateCheck();
        }

        SharedPreferences prefs = getSharedPreferences("TUTORIAL", Context.MODE_PRIVATE);
        // The tutorial shows while the stored version differs from 3; storing 3 before starting it
        // makes it appear once per tutorial version.
        boolean showTutorial = 3 != prefs.getInt("viewedTutorialVersion", 0);
        if (showTutorial && RemoteConfig.isShowTutorialStart()) {
            prefs.edit().putInt("viewedTutorialVersion", 3).apply();
            final Intent intent = new Intent(this, TutorialActivity.class);

            startActivityForResult(intent, 1004);
            finishLaunchPending = false;
        }
        else {
            // Shows a dialog for those with gift for the first time in that version

            Intent intent = getIntent();
            // Notification data carried in the launch intent; a GIFT payload shows its alert here.
            Bundle extras = intent.getBundleExtra("com.bridemex.radares_es_lite.FCM_DATA");

            if (extras != null) {
                handleFcmGift(extras);
            }

            LocalBroadcastManager.getInstance(this).registerReceiver(gpsStatusReceiver, new IntentFilter("GPSStatusUpdateMessage"));
            // Without a location provider the GPS check cannot run yet, so it waits for the
            // service-started broadcast.
            if (GPSTracker.locationProvider == null)
                LocalBroadcastManager.getInstance(this).registerReceiver(serviceStartedReceiver, new IntentFilter("ServiceStartedMessage"));

            startGpsTracking();
            checkBatterySaver();
        }

        // Launch splash screen dialogs ONLY if other tutorial won't show
        if (!showTutorial && !checkLoginState() && !accountChecked) {
            // checkLoginState runs only when there is no tutorial, and the startup dialogs only
            // when it did not open the login screen.
            accountChecked = true;
            AppUtils.showStartupDialogs(this);
        }

        if (rateRequested) {
            // The requested flag is passed through, and the prompt counts as a shown dialog only
            // when maybeShowRating returns true.
            if (AppRating.getInstance().maybeShowRating(this, rateRequested))
                finishLaunchPending = false;

            rateRequested = false;
        }

        checkPurchases();
        checkPlayServices();

        if (showFirstTimeBatteryWarning())
            finishLaunchPending = false;

        // Shows the go-pro dialog once after a free user logs in; the persistent flag is deleted
        // first so it is not shown again.
        if (AppUtils.isFreeVersion() && UserAccount.getInstance(this) != null && PersistentVars.getPrefs().getBoolean("goproAfterLogin", false)) {
            PersistentVars.deleteVar("goproAfterLogin");
            GoProDialogFactory.createDialog(this, RadarMapFragment.goProInterstitial).show();
        }

        if (CustomDialog.isShowingDialog()) {
            finishLaunchPending = false;
        }

        // Nothing shown, so the launch is finished now; otherwise the finish-launch event waits
        // until the dialog queue reports empty.
        if (finishLaunchPending)
            onDialogQueueEmpty();
        else
            LocalBroadcastManager.getInstance(this).registerReceiver(dialogQueueReceiver, new IntentFilter("DialogQueueEmptyMessage"));
    }

    /**
     * Resets the pending flag so the next onResume evaluates the launch again, and drops all three
     * receivers registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finishLaunchPending = true;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gpsStatusReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceStartedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialogQueueReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This action triggers the normal back handling, which asks the user whether to exit; any
        // other intent is dispatched as a deep link.
        if ("ACTION_ASK_EXIT_APP".equals(intent.getAction()))
            onBackPressed();
        else
            dispatchIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Any result of the GPS resolution, accepted or not, ends the resolving state so
            // tracking can prompt again.
            case 1000:
                endGpsResolve();
                break;
            case 1001:
                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose("PlayServices", "resultCode=" + resultCode);
                break;
            case 1003:
                if (BuildFlags.DEBUG_BUILD)
                    Logger.logVerbose("Update", "resultCode=" + resultCode);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The current tab's fragment handles back first; only if it declines is the exit dialog
        // shown.
        Fragment f = tabs.get(viewPager.getCurrentItem()).fragment;
        if (f instanceof OnBackPressedListener && ((OnBackPressedListener)f).onBackPressed())
            return;

        // With background GPS on, accept moves the task to the back and keeps it running, while
        // the stop button stops the radar and then performs the normal back. Otherwise, yes
        // performs the normal back and exits the app.
        if (AppSettings.getInstance().backgroundGps) {
            CustomDialog.Builder b = new CustomDialog.Builder(this);
            b.setTitle(R.string.warning);
            b.setMessage(R.string.text_exit_gps);
            b.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.moveTaskToBack(true);
                }
            });
            b.setNegativeButton(R.string.stop_radarbot, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RadarApp.getInstance().stopRadar();
                    MainActivity.super.onBackPressed();
                }
            });
            b.setCloseButtonMode(2);

            b.show();
        } else {
            CustomDialog.Builder b = new CustomDialog.Builder(this);
            b.setTitle(R.string.title_exit);
            b.setMessage(R.string.text_exit_no_gps);
            b.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.super.onBackPressed();
                    RadarApp.getInstance().exitApp();
                }
            });
            b.setNegativeButton(R.string.no, null);
            b.create().show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigChangedHook();
    }

    private void onConfigChangedHook() {
    }

    /**
     * Only sets the flag read by the next onResume and asks AppUtils for the rating.
     */
    private void handleRateUs(DeepLink deepLink) {
        rateRequested = true;
        AppUtils.requestAppRating();
    }

    /**
     * Clears the updatedb preference, then runs the database update.
     */
    private void handleUpdateDatabase(DeepLink deepLink) {
        AppUtils.setPreference("updatedb", false);
        AppUtils.updateDatabase(this);
    }

    /**
     * An id of 0 is ignored.
     */
    private void handleSeeRadar(DeepLink deepLink) {
        final int id = deepLink.getInt("id");
        if (id != 0)
            RadarMapFragment.selectRadarById(id);
    }

    /**
     * Scans the user's own alerts and selects every one whose id matches; no match does nothing.
     */
    private void handleSeeCam(DeepLink deepLink) {
        final int id = deepLink.getInt("id");
        for (com.bridemex.radarbot.alert.Alert mine : RadarDatabase.getInstance().getMyAlerts())
            if (mine.id == id)
                RadarMapFragment.selectRadar(mine);
    }

    private void handleShareApp(DeepLink deepLink) {
        AppUtils.shareApp(this);
    }

    /**
     * Without showdialog the URL opens at once. With it, a promo dialog opens the URL from its
     * button, and the optional image is downloaded first; a failed download shows the dialog
     * without an image. Example: showdialog true and no image_url gives a dialog with title, text
     * and button and a null image.
     */
    private void handleOpenUrl(DeepLink deepLink) {
        final String url = deepLink.getString("url");
        final Runnable runnable = () -> openUrl(url);

        if (deepLink.getBoolean("showdialog")) {
            final String title = deepLink.getString("title");
            final String message = deepLink.getString("text");
            final String button = deepLink.getString("button");
            final String imageUrl = deepLink.getStringOrDefault("image_url", null);
            final Consumer<Drawable> onCompleted = (image) -> showPromoDialog(title, message, button, runnable, image);

            if (imageUrl != null) {
                ImageRequest request = new ImageRequest(imageUrl, bitmap -> onBitmapLoaded(onCompleted, bitmap), 0, 0, null,
                        Bitmap.Config.ARGB_8888, error -> onCompleted.accept(null));

                RadarApp.getInstance().addToRequestQueue(request);
            } else {
                onCompleted.accept(null);
            }
        } else {
            runnable.run();
        }
    }

    /**
     * Returns true only when the relative path has a handler, after running it; unknown paths
     * return false without side effects.
     */
    private boolean dispatchDeepLink(DeepLink deepLink) {
        if (deepLinkHandlers == null) {
            deepLinkHandlers = new HashMap<>();
            deepLinkHandlers.put("rateus", deepLink1 -> handleRateUs(deepLink1));
            deepLinkHandlers.put("updatedatabase", deepLink1 -> handleUpdateDatabase(deepLink1));
            deepLinkHandlers.put("seeradar", deepLink1 -> handleSeeRadar(deepLink1));
            deepLinkHandlers.put("seecam", deepLink1 -> handleSeeCam(deepLink1));
            deepLinkHandlers.put("magazine", deepLink1 -> openMagazine(deepLink1));
            deepLinkHandlers.put("shareapp", deepLink1 -> handleShareApp(deepLink1));
            deepLinkHandlers.put("openurl", deepLink1 -> handleOpenUrl(deepLink1));
        }

        Consumer<DeepLink> action = deepLinkHandlers.get(deepLink.getRelativePath());
        if (action != null) {
            action.accept(deepLink);
            return true;
        }
        return false;
    }

    // Called once no startup dialog is pending.
    private void onDialogQueueEmpty() {
        // Fires the in-app messaging trigger and marks the launch finished so onPause and onResume
        // start over.
        FirebaseInAppMessaging.getInstance().triggerEvent("finish_launch_app");
        finishLaunchPending = false;
    }

    /**
     * A user with no account is asked to register after the upgrade.
     */
    @Override
    public void onProUpgrade() {
        super.onProUpgrade();

        UserAccount account = UserAccount.getInstance(this);
        if (account == null) {
            RegisterDialog.build(this).show();
        }
    }

    /**
     * handleFcmGift
     * Check for a GIFT type notification and, if not already given, show an alert that notifies it.
     * @param data notification Bundle
     * @return true if it contained a GIFT type.
     */

    public boolean handleFcmGift(Bundle data) {
        String type = AnalyticsEvents.getType(data);
        if (type != null && "GIFT".equals(type)) {
            String giftId = AnalyticsEvents.getGiftId(data);
            if (AnalyticsEvents.giveGift(this, giftId))     // give gift if not already received
                showGiftAlert(giftId);
            // True for any GIFT notification, even when the gift was already given and no alert is
            // shown.
            return true;
        }
        return false;
    }
}
