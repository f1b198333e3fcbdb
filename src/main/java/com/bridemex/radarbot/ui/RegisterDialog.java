/*
 * Builds a dialog that invites the user to register, with an image, title, message and a
 * start-session button that opens the login screen. Every instance comes from the factory's build,
 * which configures a CustomDialog.Builder and creates the dialog as this class.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.dialog.CustomDialog;
import com.bridemex.radarbot.user.LoginActivity;

public final class RegisterDialog extends CustomDialog {

    public static final RegisterDialogFactory FACTORY = new RegisterDialogFactory();

    public RegisterDialog(Builder builder) {
        super(builder);
    }

    public static final RegisterDialog build(Context context) {
        return FACTORY.build(context);
    }

    public static final class RegisterDialogFactory {
        /**
         * The private constructor makes FACTORY the only instance.
         */
        private RegisterDialogFactory() {}

        public final RegisterDialog build(Context context) {
            Builder builder = new Builder(context);

            builder.setCloseButtonMode(2);

            builder.setImage(R.drawable.ilustracion_registro_v02);

            builder.setTitle(R.string.popup_register_title);
            builder.setMessage(R.string.register_call_to_action_v2);
            builder.setPositiveButton(R.string.start_session, null);
            builder.setAutoRotate(true);
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                if (context != null) {
                    Intent i = new Intent(context, LoginActivity.class);
                    context.startActivity(i);
                }
            };
            // The positive button is set again, now with a listener that starts LoginActivity from
            // the given context. The listener does nothing when that context is null.
            builder.setPositiveButton(R.string.start_session, onClickListener);
            return builder.createAs(RegisterDialog.class);
        }
    }
}
