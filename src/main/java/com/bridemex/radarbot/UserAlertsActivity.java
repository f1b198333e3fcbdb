/*
 * Shows a new UserAlertsFragment as its child on first creation only, that is, when no saved state
 * is given.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class UserAlertsActivity extends NavigationFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState == null){
            showChildFragment(new UserAlertsFragment());
        }
    }
}
