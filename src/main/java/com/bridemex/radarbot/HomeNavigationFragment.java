/*
 * Navigation container whose first child is a SettingsFragment, added only on a fresh create
 * because a restored state brings back its own child stack.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class HomeNavigationFragment extends NavigationFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(savedInstanceState == null) {
            showChildFragment(new SettingsFragment());
        }
    }
}
