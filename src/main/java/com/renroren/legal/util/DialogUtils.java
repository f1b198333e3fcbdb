/*
 * Shows an AlertDialog without disturbing the host activity's system bar state. It first walks the
 * dialog's context wrappers to find the Activity. It shows the window while the window cannot take
 * focus, copies the activity's system UI visibility flags onto it, and then makes it focusable
 * again.
 */
package com.renroren.legal.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog utilities.
 *
 */
public class DialogUtils {

    /**
     * Shows a dialog in active (immersive) mode.
     *
     * @param dialog dialog to shown in immersive mode.
     */
    public static void showImmersive(AlertDialog dialog) {
        Context context = dialog.getContext();

        // Dialog contexts are often wrapped, for example in a ContextThemeWrapper, so base
        // contexts are unwrapped until an Activity is found or the chain ends.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper)context).getBaseContext();
        }

        Activity activity = context instanceof Activity ? (Activity) context : null;
        if (activity == null) {
            // Callers such as EulaDialog.show catch this, so a non-Activity context means the
            // dialog silently is not shown.
            throw new UnsupportedOperationException("Context is not an Activity");
        }

        // The order matters. The window is made non-focusable before show(), the activity's flags
        // are copied after show(), and the flag is cleared last so the dialog can receive input.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();

        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
