/*
 * Robot variant of the go-pro prompt, built on CustomDialog rather than GoProDialogBase and set up
 * entirely in the constructor. It shows an image, a title, a message, a buy button and the price
 * footer, and has no see-more link. Cancelling follows the same logging and ad rule as the base
 * class.
 */
package com.bridemex.radarbot.gopro.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.ads.InterstitialAd;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

public class GoProRobotDialog extends CustomDialog {

    public GoProRobotDialog(Context context, InterstitialAd interstitialAd) {
        super(context);

        setImage(R.drawable.ilustracion_hazte_pro_v02);
        setTitle(context.getString(R.string.pro_dialog_robot_text));
        setMessage(R.string.get_pro_message);

        setCloseButtonMode(2);

        // The ad is captured by the lambda, so the constructor does not need to keep it in a
        // field.
        setOnCancelListener(dialogInterface -> handleCancel(interstitialAd, dialogInterface));

        // Logs and starts the purchase as the base buy listener does; no dismiss call is made
        // here.
        setPositiveButton(R.string.update_to_pro, (dialog, which) -> {
            AppUtils.logEndTravelAlertAction("gopro", true);
            AppUtils.buyProduct(BaseActivity.getActivity(), context.getString(R.string.sku_pro_upgrade), "end_travel_alert", null);
        });

        setPortraitButtonsLayout(2);

        // Price text from the same source the other variants put in price_description_text.
        setFooter(AppUtils.getPriceDescription());
    }

    /**
     * Same rule as the base: only a cancel while the end-travel alert is showing is logged, and
     * the interstitial ad is used only when non-null.
     */
    private void handleCancel(InterstitialAd interstitialAd, DialogInterface dialogInterface) {
        if (AppUtils.isEndTravelAlertShowing()) {
            AppUtils.logEndTravelAlertAction("cancel", true);
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                AnalyticsEvents.logAdWatched(getContext(), interstitialAd.getMediationAdapterClassName());
            }
        }
    }
}
