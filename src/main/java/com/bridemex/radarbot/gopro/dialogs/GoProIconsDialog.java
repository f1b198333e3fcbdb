/*
 * Icons variant of the go-pro dialog: it only supplies its layout, and GoProDialogBase inflates it
 * on every build and wires the shared buttons; onCreate adds nothing beyond the base.
 */
package com.bridemex.radarbot.gopro.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.bridemex.radarbot.R;

public class GoProIconsDialog extends GoProDialogBase {

    public GoProIconsDialog(Context context, InterstitialAd interstitialAd) {
        super(context, interstitialAd);
    }

    @Override
    protected View createContentView() {
        // Inflated with no parent because the base installs it as the dialog's content view.
        return LayoutInflater.from(getContext()).inflate(R.layout.gopro_dialog_icons, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
