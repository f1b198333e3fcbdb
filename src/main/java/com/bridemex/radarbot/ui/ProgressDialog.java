/*
 * Non-cancellable CustomDialog showing the progress bar from dialog_progress; the three setters
 * pass straight through to that ProgressBar.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.widget.ProgressBar;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

public class ProgressDialog extends CustomDialog {

    private ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context);
        setLayout(R.layout.dialog_progress);
        setCancelable(false);
        // Looked up after setLayout, since the bar lives in the content that call installs.
        progressBar = getContentView().findViewById(R.id.progress_bar);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setMax(int maxProgress) {
        progressBar.setMax(maxProgress);
    }

    public void setProgress(int value) {
        progressBar.setProgress(value);
    }
}
