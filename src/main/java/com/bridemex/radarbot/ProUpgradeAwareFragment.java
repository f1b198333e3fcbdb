/*
 * Base fragment that forwards the local pro-upgrade broadcast to an overridable hook, which is
 * empty here. onShown and onHidden are driven both by resume and pause and by changes to the
 * user-visible hint while the fragment is resumed, so subclasses can override those two hooks to
 * react to visibility. Activity launches made through the fragment first record a pause reason on
 * a hosting BaseActivity and disable its touch events.
 */
package com.bridemex.radarbot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Calls onProUpgrade when "ProUpgradeMessage" arrives between onCreate and onDestroy.
 * shown is true while the fragment is resumed and visible.
 */
public class ProUpgradeAwareFragment extends Fragment implements OnBackPressedListener {

    private boolean shown;

    /**
     * Returns null when there is no parent or the parent is not a NavigationFragment.
     */
    public NavigationFragment getHostFragment() {
        Fragment parent = getParentFragment();
        return parent instanceof NavigationFragment ? (NavigationFragment) parent : null;
    }

    public void onHidden() {
        this.shown = false;
    }

    public void onShown() {
        this.shown = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        LocalBroadcastManager.getInstance(activity).registerReceiver(proUpgradeReceiver, new IntentFilter("ProUpgradeMessage"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FragmentActivity activity = getActivity();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(proUpgradeReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both checks are needed so that onHidden runs at most once: a fragment already hidden
        // through setUserVisibleHint(false) has shown set to false.
        if (getUserVisibleHint() && shown)
            onHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint() && !shown)
            onShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The old hint is read before the super call so that only a real change fires a hook. When
        // the fragment is not resumed, onResume applies the new hint later.
        boolean old = super.getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser != old) {
            if (this.isResumed()) {
                if (isVisibleToUser)
                    onShown();
                else
                    onHidden();
            }
        }
    }

    @Override
    public void startActivity(Intent intent) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity parent = (BaseActivity) activity;
            // The intent's pause reason is ORed into the existing bits, so reasons from earlier
            // launches stay set.
            parent.pauseReasons |= BaseActivity.getPauseReason(intent);
            parent.disableTouchEvents();
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity parent = (BaseActivity) activity;
            parent.pauseReasons |= BaseActivity.getPauseReason(intent);
            parent.disableTouchEvents();
        }
        super.startActivityForResult(intent, requestCode);
    }

    private BroadcastReceiver proUpgradeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onProUpgrade();
        }
    };

    public void onProUpgrade() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

}
