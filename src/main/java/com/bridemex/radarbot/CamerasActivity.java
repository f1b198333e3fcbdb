/*
 * Opens the camera browser at the states list, but only on a fresh start, because a restore brings
 * back the child that was shown.
 */
package com.bridemex.radarbot;

import android.os.Bundle;

public class CamerasActivity extends NavigationFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {
			CamerasListFragment frag = CamerasListFragment.newStatesList();
			showChildFragment(frag);
		}
	}
}
