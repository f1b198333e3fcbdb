/*
 * Supplies the SharedPreferences behind the lazy holder in PersistentVars. invoke opens the
 * private "PERSISTENT_VARS" file from the application instance and runs only when the preferences
 * are first requested.
 */
package com.bridemex.radarbot.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bridemex.radarbot.RadarApp;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PrefsInitializer extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
    public static final PrefsInitializer INSTANCE = new PrefsInitializer();

    PrefsInitializer() {
        super(0);
    }

    @Override
    public final SharedPreferences invoke() {
        return RadarApp.getInstance().getSharedPreferences("PERSISTENT_VARS", Context.MODE_PRIVATE);
    }
}
