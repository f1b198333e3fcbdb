/*
 * Builds launch intents that carry a fragment argument bundle under the "args" extra, and hosts an
 * EditRadarFragment built from that bundle in the window's content area. Two factories describe a
 * new radar by type, speed and position. The third takes its arguments from an existing Alert.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.alert.Alert;

public class EditRadarActivity extends BaseActivity {

    /**
     * Entry point for a new radar with no address and no comment; both are passed to the argument
     * builder as null.
     */
    static public Intent createIntent(Context context, int typeId, int speed, double latitude, double longitude) {
        return createIntentWithExtras(context, typeId, speed, latitude, longitude, null, null);
    }

    /**
     * Address and comment go into the bundle unchanged, so null values reach the fragment as they
     * are.
     */
    static public Intent createIntentWithExtras(Context context, int typeId, int speed, double latitude, double longitude, String address, String comment) {
        Intent intent = new Intent(context, EditRadarActivity.class);
        Bundle args = EditRadarFragment.createNewRadarArgs(typeId, speed, latitude, longitude, address, comment);
        intent.putExtra("args", args);
        return intent;
    }

    /**
     * The fragment's starting data comes from the given alert through createIncidenceArgs, not
     * from separate values.
     */
    static public Intent createIntentFromRadar(Context context, Alert radar) {
        Intent intent = new Intent(context, EditRadarActivity.class);
        Bundle args = EditRadarFragment.createIncidenceArgs(radar);
        intent.putExtra("args", args);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the one it already holds, so a second copy is not stacked.
        if (savedInstanceState == null) {
            Bundle args = getIntent().getBundleExtra("args");
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, EditRadarFragment.newInstance(args));
            ft.commit();
        }
    }
}
