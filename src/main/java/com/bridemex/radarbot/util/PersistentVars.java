/*
 * Stores boolean flags in a private preferences file that is opened lazily on first use. The
 * static methods forward to the single Companion store, which reads prefsLazy. PrefsInitializer
 * supplies the file, and Kotlin's lazy runs it once even across threads.
 */
package com.bridemex.radarbot.util;

import android.content.SharedPreferences;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PersistentVars {

    public static final PersistentVarsStore Companion = new PersistentVarsStore(null);
    private static final Lazy<SharedPreferences> prefsLazy = LazyKt.lazy(PrefsInitializer.INSTANCE);

    public static final void deleteVar(String name) {
        Companion.deleteVar(name);
    }

    public static final SharedPreferences getPrefs() {
        return Companion.getPrefs();
    }

    public static final boolean runOnce(String varName, Runnable r) {
        return Companion.runOnce(varName, r);
    }

    public static final void setVar(String name, boolean value) {
        Companion.setVar(name, value);
    }

    public static final class PersistentVarsStore {
        private PersistentVarsStore() {
        }

        public PersistentVarsStore(DefaultConstructorMarker marker) {
            this();
        }

        public static void getPrefs$annotations() {
        }

        public final SharedPreferences getPrefs() {
            return PersistentVars.prefsLazy.getValue();
        }

        /**
         * The flag is written before r runs, so r runs at most once per stored flag even if it
         * throws, and the method returns true only when r ran. Example: the first call with "tour"
         * runs r and returns true; later calls return false until deleteVar("tour") is called.
         */
        public final boolean runOnce(String varName, Runnable r) {
            boolean ran;
            if (this.getPrefs().getBoolean(varName, false)) {
                ran = false;
            } else {
                SharedPreferences.Editor editor = this.getPrefs().edit();
                editor.putBoolean(varName, true);
                editor.apply();
                r.run();
                ran = true;
            }
            return ran;
        }

        /**
         * apply writes to disk asynchronously, but later reads in this process already see the new
         * value.
         */
        public final void setVar(String name, boolean value) {
            SharedPreferences.Editor editor = this.getPrefs().edit();
            editor.putBoolean(name, value);
            editor.apply();
        }

        public final void deleteVar(String name) {
            SharedPreferences.Editor editor = this.getPrefs().edit();
            editor.remove(name);
            editor.apply();
        }
    }
}
