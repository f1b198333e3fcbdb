/*
 * Base preference screen with the same broadcast wiring as ProUpgradeAwareFragment: it registers
 * in onCreate, unregisters in onDestroy and passes each message to the empty onProUpgrade. onShown
 * and onHidden maintain a shown flag, which subclasses can read or react to by overriding the
 * hooks. The class is abstract, so concrete subclasses must still supply onCreatePreferences,
 * which PreferenceFragmentCompat requires.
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
import androidx.preference.PreferenceFragmentCompat;

/**
 * Same as ProUpgradeAwareFragment with three differences. The flag follows resume state without
 * checking visibility. It is readable through isShown. Launching an activity leaves touch
 * events enabled.
 */
public abstract class ProUpgradeAwarePreferenceFragment extends PreferenceFragmentCompat implements OnBackPressedListener {
    private boolean shown;

    public NavigationFragment getHostFragment() {
        Fragment parent = getParentFragment();
        return parent instanceof NavigationFragment ? (NavigationFragment) parent : null;
    }

    public boolean isShown() {
        // Reflects the last onShown or onHidden call, not the hint. It is false until the first
        // onResume.
        return shown;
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
        // Pause and resume set the flag regardless of the hint, so a fragment hidden through
        // setUserVisibleHint(false) is marked shown again on its next resume.
        if (shown)
            onHidden();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!shown)
            onShown();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean old = super.getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser != old) {
            // Only a resumed fragment reacts to a hint change. Because onResume sets shown anyway,
            // a hint change made before resume has no separate effect.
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
            // ORs this launch's pause reason into the host's bits, so reasons from earlier
            // launches stay set.
            parent.pauseReasons |= BaseActivity.getPauseReason(intent);
        }
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            BaseActivity parent = (BaseActivity) activity;
            parent.pauseReasons |= BaseActivity.getPauseReason(intent);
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
