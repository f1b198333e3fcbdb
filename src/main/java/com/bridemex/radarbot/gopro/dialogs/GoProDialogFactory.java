/*
 * Chooses the go-pro dialog from the remotely configured style name: two names select the icons
 * and list variants, and any other value returns the robot dialog, which is why the return type is
 * the plain Dialog.
 */
package com.bridemex.radarbot.gopro.dialogs;

import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;
import com.bridemex.radarbot.RemoteConfig;

public class GoProDialogFactory {

    public static Dialog createDialog(Context context, InterstitialAd interstitialAd) {

        switch (RemoteConfig.GoProConfig.getDialogStyle()) {
            case "gopro_dialog_icons":
                return new GoProIconsDialog(context, interstitialAd);

            case "gopro_dialog_list":
                return new GoProListDialog(context, interstitialAd);

            default:
                return new GoProRobotDialog(context, interstitialAd);
        }
    }

}
