/*
 * Base for watch links: it keeps the connected flag and tells the static listener set about each
 * transition, while subclasses send messages and vibrations. getInstance always returns the
 * GoogleWatchConnection singleton.
 */
package com.bridemex.radarbot.watchconnlibrary;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class WatchConnection {

    /**
     * Static and shared by all instances; because it is a set, a listener added twice is notified
     * once.
     */
    static final Set<WatchConnectionListener> listeners = new HashSet<>();

    public static WatchConnection getInstance(Context context) {
        return GoogleWatchConnection.getInstance(context);
    }

    public static void addListener(WatchConnectionListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(WatchConnectionListener listener) {
        listeners.remove(listener);
    }

    private boolean connected;

    public abstract void sendMessage(Map<String, Object> data);

    public abstract void incrementOpenAppId();

    public abstract void vibrate(long[] pattern);

    public boolean isConnected() {
        return connected;
    }

    protected void setConnected(boolean connected) {
        // Notifies only on real transitions, so repeated reports of the same state, including an
        // initial false, stay silent.
        if (this.connected != connected) {
            this.connected = connected;
            notifyListeners(connected);
        }
    }

    private void notifyListeners(boolean connected) {
        for (WatchConnectionListener l : listeners) {
            if (connected)
                l.onConnected(this);
            else
                l.onDisconnected(this);
        }
    }
}
