/*
 * Callbacks from WatchConnection, each fired only when its connected state flips.
 */
package com.bridemex.radarbot.watchconnlibrary;

public interface WatchConnectionListener {

    void onConnected(WatchConnection watchConnection);

    void onDisconnected(WatchConnection watchConnection);
}
