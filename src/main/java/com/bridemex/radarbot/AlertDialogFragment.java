/*
 * Shows the dialog on a given activity, or on the one BaseActivity last recorded as current, and
 * swallows any IllegalStateException from show, printing it only in debug builds.
 */
package com.bridemex.radarbot;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {
    public void showOnCurrentActivity(){
        AppCompatActivity activity = BaseActivity.getActivity();
        showFor(activity);
    }

    public void showFor(AppCompatActivity activity) {
        try {
            show(activity.getSupportFragmentManager(), null);
        } catch (IllegalStateException e) {
            if (BuildFlags.DEBUG_BUILD) {
                e.printStackTrace();
            }
        }
    }
}
