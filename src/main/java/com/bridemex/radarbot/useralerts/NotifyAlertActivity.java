/*
 * Wraps a location into fragment arguments under the "args" extra and hosts a UserAlertFragment
 * built from them in the window's content area.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridemex.radarbot.BaseActivity;

public class NotifyAlertActivity extends BaseActivity {

    static public Intent createIntent(Context context, Location location) {
        Intent intent = new Intent(context, NotifyAlertActivity.class);
        intent.putExtra("args", UserAlertFragment.createArguments(location));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With saved state the fragment manager restores the existing fragment, so adding here
        // again would show two.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("args");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, UserAlertFragment.newInstance(args));
            ft.commit();
        }
    }
}
