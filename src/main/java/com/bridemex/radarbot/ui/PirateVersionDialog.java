/*
 * Non-cancellable alert whose only button calls destroy on the LicenseManager with the current
 * context and then exits through RadarApp. The manager never goes into the fragment's bundles
 * itself. ObjectRegistry holds it, and only the int key under "lm" is stored; the key is put again
 * on every save and taken back in onCreate.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renroren.util.LicenseManager;
import com.renroren.util.ObjectRegistry;
import com.bridemex.radarbot.AlertDialogFragment;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

public class PirateVersionDialog extends AlertDialogFragment {
    private LicenseManager license;

    public PirateVersionDialog(LicenseManager license) {
        Bundle args = new Bundle();
        args.putInt("lm", ObjectRegistry.getDefault().put(license));
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        CustomDialog.Builder alert = new CustomDialog.Builder(getContext());
        alert.setImage(R.drawable.i_version_pirata);
        alert.setTitle(R.string.hack_version_title);
        alert.setMessage(R.string.hack_version_text);
        alert.setPositiveButton(R.string.hack_googleplay_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                license.destroy(getContext());
                RadarApp.getInstance().exitApp();
            }
        });
        return alert.create();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, the saved state wins because it holds the key written by the latest
        // onSaveInstanceState; the arguments still hold the constructor's key.
        Bundle args = (savedInstanceState==null) ? getArguments() : savedInstanceState;
        license = (LicenseManager) ObjectRegistry.getDefault().take(args.getInt("lm"));
        // Back presses and outside touches cannot close it, so the button is the only exit.
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("lm",ObjectRegistry.getDefault().put(license));
    }
}
