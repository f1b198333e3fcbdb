/*
 * Dialog that uses R.style.AppTheme_Dialog_Alert whenever the theme passed in is 0. The cancelable
 * constructor skips this fallback and passes its arguments straight to Dialog.
 */
package com.bridemex.radarbot.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bridemex.radarbot.R;

public class ThemedDialog extends Dialog {
    public ThemedDialog(Context context) {
        this(context, 0);
    }

    public ThemedDialog(Context context, int theme) {
        super(context, (theme == 0) ? R.style.AppTheme_Dialog_Alert : theme);
    }

    protected ThemedDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
}
