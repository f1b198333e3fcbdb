/*
 * The caller builds the watcher on a context, sets a HomeKeyListener, then calls startWatch to
 * register DialogReceiver and stopWatch to unregister it. Each system-dialogs broadcast that
 * carries a reason is logged in debug builds and mapped to a listener callback.
 */
package com.renroren.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridemex.radarbot.BuildFlags;

/**
 * Reports Home and Recents presses through the ACTION_CLOSE_SYSTEM_DIALOGS broadcast. The receiver
 * is registered on the given context between startWatch and stopWatch.
 */
public class HomeKeyWatcher {

    static final String TAG = HomeKeyWatcher.class.getSimpleName();

    public static interface HomeKeyListener {
        void onHomePressed();
        void onHomeLongPressed();
    }

    private DialogReceiver receiver;
    private IntentFilter filter;
    private Context context;

    private HomeKeyListener listener;
    /**
     * Makes repeated startWatch or stopWatch calls harmless, since unregisterReceiver rejects a
     * receiver that is not registered with IllegalArgumentException.
     */
    private boolean registered;

    public HomeKeyWatcher(Context ctx) {
        context = ctx;

        filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        receiver = new DialogReceiver();
    }

    public HomeKeyWatcher setListener(HomeKeyListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Broadcasts without a reason extra, or with reasons other than homekey and recentapps, are
     * ignored. The recentapps reason goes to onHomeLongPressed.
     */
    class DialogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if (BuildFlags.DEBUG_BUILD) {
                        Logger.logVerbose(TAG, "action:" + action + ",reason:" + reason);
                    }
                    // The listener is read at delivery time, so setListener may be called before
                    // or after startWatch.
                    if (listener != null) {
                        if (reason.equals("homekey")) {
                            listener.onHomePressed();
                        } else if (reason.equals("recentapps")) {
                            listener.onHomeLongPressed();
                        }
                    }
                }
            }
        }
    }

    public HomeKeyWatcher startWatch() {
        if (registered == false) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "startWatch()");
            }

            context.registerReceiver(receiver, filter);
            registered = true;
        }

        return this;
    }

    public void stopWatch() {
        if (registered == true) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "stopWatch()");
            }
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }
}
