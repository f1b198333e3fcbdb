/*
 * Builds a dialog that asks the user to open the battery settings, with an illustration, a message
 * and one button. The static build method delegates to the single Companion instance, which fills
 * a CustomDialog.Builder and asks it to create the dialog as a BatteryDialog. The button listener
 * keeps the context given to build and passes it to AppUtils.openBatterySettings.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.DialogInterface;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

public final class BatteryDialog extends CustomDialog {
    public static final Companion COMPANION = new Companion();

    public BatteryDialog(CustomDialog.Builder builder) {
        super(builder);
    }

    public static final BatteryDialog build(final Context context) {
        return COMPANION.build(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public final BatteryDialog build(final Context context) {
            final CustomDialog.Builder alertBuilder = new CustomDialog.Builder(context);
            alertBuilder.setCloseButtonMode(2);
            alertBuilder.setImage(R.drawable.ilustracion_bateria);
            // The illustration is dropped in landscape, where vertical space is short.
            alertBuilder.setHideImageInLandscape(true);
            alertBuilder.setMessage(R.string.dialog_battery_android_large_background);
            alertBuilder.setPositiveButton(
                    R.string.dialog_battery_button,
                    new BatterySettingsListener(context));
            // createAs gets the class so the builder returns this subclass rather than a plain
            // CustomDialog.
            return alertBuilder.createAs(BatteryDialog.class);
        }

        /**
         * Holds the context passed to build, so the settings screen is opened from the same
         * context that created the dialog.
         */
        final class BatterySettingsListener implements DialogInterface.OnClickListener {
            final Context context;

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                AppUtils.openBatterySettings(context);
            }

            BatterySettingsListener(Context context) {
                this.context = context;
            }
        }
    }
}
