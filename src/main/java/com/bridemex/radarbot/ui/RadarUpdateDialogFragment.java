/*
 * Offers ways to unlock a radar data update. The user can buy the pro upgrade or, depending on the
 * remote ads mode, watch a rewarded video or update with a possible interstitial ad. The update is
 * a Runnable passed through an object registry id in the arguments, taken once in onCreateDialog
 * and later run by runUpdateAction after 100 ms. Ad loading falls back step by step: a rewarded
 * video that fails to load loads an interstitial, and an interstitial that fails to load runs the
 * update anyway. A local ProUpgradeMessage broadcast, received between onCreate and onDestroy,
 * also runs the update.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.renroren.util.Logger;
import com.renroren.util.ObjectRegistry;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

public class RadarUpdateDialogFragment extends DialogFragment {
    private static final String TAG = RadarUpdateDialogFragment.class.getSimpleName();

    private static final String ARG_UPDATE_ACTION = "ARG_UPDATE_ACTION";

    private BaseActivity activity;
    /**
     * Taken from the registry in onCreateDialog. runUpdateAction does nothing while it is null.
     */
    private Runnable updateAction;

    /**
     * Stored in onCreate and used by loadInterstitial, which runs from an ad callback that can
     * arrive after the fragment has lost its own context.
     */
    private Context appContext;

    private InterstitialAd interstitialAd;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardedAd;
    private LoadingDialog progressDialog; // mientras cargo el video

    /**
     * Posts the action with a 100 ms delay on a new Handler tied to the calling thread's looper.
     * Several paths call this, such as an ad closing and the pro broadcast, and each call posts
     * the action again.
     */
    private void runUpdateAction() {
        if (updateAction != null) {
            new Handler().postDelayed(updateAction, 100);
        }
    }

    /**
     * Starts the pro purchase through the main activity instance. The update does not run from
     * this click; on this path, only the ProUpgradeMessage receiver runs it.
     */
    private void onGoProClicked(DialogInterface dialog, int which) {
        AppUtils.logUpdateAction("gopro");
        AppUtils.buyProduct(MainActivity.instance, getString(R.string.sku_pro_upgrade), "update_dialog", null);
    }

    /**
     * Tries an interstitial first when the main activity exists, and that ad's callback runs the
     * update. If none is shown, pending ads are cleared and a rewarded video is loaded behind a
     * wait dialog.
     */
    private void onRewardOptionClicked(DialogInterface dialog, int which) {
        AppUtils.logUpdateAction("");
        boolean showing = false;
        if (MainActivity.instance != null) {
            showing = AppUtils.showInterstitial(false, () -> runUpdateAction());
        }
        if (!showing) {
            AppUtils.clearPendingAd();
            loadRewardedVideo();
        }
    }

    private void onNoneOptionClicked(DialogInterface dialog, int which) {
        // With no main activity, or no interstitial shown, the update is marked as skipped and
        // runs at once. Otherwise the interstitial callback runs it.
        if (MainActivity.instance == null || !AppUtils.showInterstitial(false, () -> runUpdateAction())) {
            AppUtils.updateSkipped = true;
            runUpdateAction();
        }
    }

    /**
     * Captura los eventos del video de recompensa
     */
    private RewardedVideoAdListener rewardedListener = new RewardedVideoAdListener() {
        // Set only by onRewarded. onRewardedVideoAdClosed runs the update only when it is true, so
        // a video closed before the reward gives nothing.
        private boolean rewarded = false;

        @Override
        public void onRewardedVideoAdOpened() {
        }

        @Override
        public void onRewardedVideoStarted() {
        }

        @Override
        public void onRewardedVideoAdLoaded() {
            // video cargado, se muestra de inmediato
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "Rewarded video loaded");
            }
            // When the activity is destroyed, the wait dialog and the video are left untouched.
            if (!activity.isActivityDestroyed()) {
                progressDialog.dismiss();
                showRewardedAd();
            }
        }

        @Override
        public void onRewardedVideoAdLeftApplication() {
        }

        @Override
        public void onRewardedVideoAdClosed() {
            if (rewarded) {
                if (BuildFlags.DEBUG_BUILD) {
                    Logger.logVerbose(TAG, "Reward ok");
                }
                runUpdateAction(); // ok, dar la recompensa
            } else {
                if (BuildFlags.DEBUG_BUILD) {
                    Logger.logVerbose(TAG, "Rewarded video canceled");
                }
            }
        }

        @Override
        public void onRewarded(RewardItem reward) {
            this.rewarded = true; // activar recompensa
        }

        @Override
        public void onRewardedVideoCompleted() {
        }

        @Override
        public void onRewardedVideoAdFailedToLoad(int errorCode) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "Error loading rewarded video");
            }
            // A video that fails to load falls back to an interstitial. The wait dialog stays up
            // until that ad loads or fails.
            loadInterstitial();
        }
    };

    private com.google.android.gms.ads.AdListener interstitialListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "Interstitial loaded");
            }
            // anuncio intersticial cargado e inmediatamente inicia su vista
            super.onAdLoaded();
            try {
                progressDialog.dismiss();
            } catch(Exception ignore) {}
            // The interstitial is shown as soon as it loads, and onAdClosed then runs the update.
            interstitialAd.show();
        }

        @Override
        public void onAdClosed() {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "Interstitial closed");
            }
            super.onAdClosed();
            runUpdateAction();
        }

        @Override
        public void onAdFailedToLoad(int errCode) {
            super.onAdFailedToLoad(errCode);
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "Error loading interstitial");
            }
            try {
                progressDialog.dismiss();
            } catch(Exception ignore) {}
            // When both the video and the interstitial fail to load, the update still runs.
            runUpdateAction();
        }
    };

    private void loadInterstitial() {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "Loading interstitial...");
        }

        // Built with appContext rather than getContext(), as explained at that field.
        interstitialAd = new InterstitialAd(appContext);
        interstitialAd.setAdUnitId(AppUtils.getAdUnitId(""));
        if(BuildFlags.DEBUG_BUILD)
            Logger.logVerbose("*???* int_update=", AppUtils.getAdUnitId(""));
        interstitialAd.setAdListener(interstitialListener);

        interstitialAd.loadAd(AppUtils.createAdRequestBuilder().build());
    }

    /**
     * Shows a wait dialog the user cannot cancel, then requests the rewarded video.
     * onRewardedVideoAdLoaded hides the dialog and shows the video.
     */
    private void loadRewardedVideo() {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "Loading rewarded video...");
        }

        progressDialog = new LoadingDialog(getContext());
        progressDialog.show();

        rewardedAd = MobileAds.getRewardedVideoAdInstance(getContext());
        rewardedAd.setRewardedVideoAdListener(rewardedListener);

        rewardedAd.loadAd(AppUtils.getAdUnitId(""), AppUtils.createAdRequestBuilder().build());

        if(BuildFlags.DEBUG_BUILD)
            Logger.logVerbose("*???* reward=", AppUtils.getAdUnitId(""));

    }

    /**
     * Bundle args
     */
    private static RadarUpdateDialogFragment newInstance(Runnable action) {
        // A Runnable cannot be stored in a Bundle, so it goes into the registry and only its int
        // id goes into the arguments.
        RadarUpdateDialogFragment fragment = new RadarUpdateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_UPDATE_ACTION, ObjectRegistry.getDefault().put(action));
        fragment.setArguments(args);
        return fragment;
    }

    public static void showUpdateDialog(BaseActivity activity, Runnable action) {
        AppUtils.logUpdateAction("start");
        try {
            // show throws IllegalStateException when the fragment manager has already saved its
            // state. That case is caught, and the dialog is then not shown.
            newInstance(action).show(activity.getSupportFragmentManager(), null);
        }
        catch(IllegalStateException e) {
            // declinar
        }
    }

    public static void showUpdateDialog(Runnable action) {
        showUpdateDialog(BaseActivity.getActivity(), action);
    }

    /**
     * Muestra el anuncio cargado
     */
    private void showRewardedAd() {
        // Shows the video only when it is loaded, then logs the view with the mediation adapter
        // class name.
        if(rewardedAd.isLoaded()) {
            rewardedAd.show();
            AnalyticsEvents.logAdWatched(RadarApp.getInstance(), rewardedAd.getMediationAdapterClassName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The action is taken out of the registry and its key removed from the arguments, so after
        // this only the fragment field holds it.
        updateAction = (Runnable)ObjectRegistry.getDefault().take(args.getInt(ARG_UPDATE_ACTION));
        args.remove(ARG_UPDATE_ACTION);

        String mode = RemoteConfig.AdsConfig.getUpdateAdsMode();

        CustomDialog.Builder builder = new CustomDialog.Builder(getContext());
        builder.setImage(R.drawable.i_actualizar_radares);
        builder.setHideImageInLandscape(true);
        builder.setTitle(R.string.update_options_alert_title_v2);
        builder.setNeutralButtonColorRes(R.color.button_blue);
        builder.setPositiveButton(getString(R.string.settings_update_auto) + ". " + getString(R.string.get_pro_gopro),
            (dialog1, which) -> {

                    onGoProClicked(dialog1, which);
            }
        );
        builder.setPositiveButtonColorRes(R.color.button_red);
        builder.setPortraitButtonsLayout(2);
        // The mode picks the neutral button: "reward" offers the video, "none" offers a plain
        // update, and any other value leaves only the pro button. The footer text appears only for
        // "reward".
        switch (mode) {
            case "reward":
                builder.setMessage(R.string.update_options_alert_message_v2);
                builder.setNeutralButton(R.string.update_option_video_v2,
                    (dialog1, which) -> {

                            onRewardOptionClicked(dialog1, which);
                    }
                );
                break;

            case "none":
                builder.setMessage(R.string.update_alert_message);
                builder.setNeutralButton(R.string.yes_update,
                    (dialog1, which) -> {

                            onNoneOptionClicked(dialog1, which);
                    }
                );
                break;

            default:
                break;
        }

        if (mode.equals("reward")) {
            builder.setFooter(R.string.reward_video_description);
        }

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the rewarded-video callback can check whether the activity was destroyed before
        // touching dialogs.
        activity = (BaseActivity)getActivity();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AppUtils.logUpdateAction("cancel");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "onCreate");
        }
        super.onCreate(savedInstanceState);
        appContext = getContext();
        // The receiver stays registered from here until onDestroy, so any ProUpgradeMessage
        // broadcast in that time runs the update.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(proUpgradeReceiver, new IntentFilter("ProUpgradeMessage"));
    }

    @Override
    public void onDestroy() {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "onDestroy");
        }
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(proUpgradeReceiver);
    }

    /**
     * Ejecuta la acción de actualización al recibir "ProUpgradeMessage"
     */
    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runUpdateAction();
        }
    };

    /**
     * Diálogo de espera
     */
    private class LoadingDialog extends ProgressDialog {
        LoadingDialog(Context context) {
            super(context);
            setIndeterminate(true);
            setMessage(context.getString(R.string.wait));
            setCancelable(false);
        }
    }
}
