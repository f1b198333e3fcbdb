package com.bridemex.radarbot.map;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Vista especializada para un GoogleMap de Play Services.
 */
public class MapView extends com.google.android.gms.maps.MapView {

    private GoogleMap googleMap;
    /**
     * Callbacks that ask for the map before it is ready wait here. They are drained once, under
     * this same lock, in onMapReady.
     */
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMap();
    }

    private void initMap() {
        super.getMapAsync(map -> onMapReady(map));
    }

    private void onMapReady(GoogleMap gmap) {
        synchronized (pendingCallbacks) {
            this.googleMap = gmap;
            // Queued callbacks run inside the lock. The list is cleared afterwards, so each queued
            // callback runs only once.
            for (OnMapReadyCallback callback : pendingCallbacks) {
                callback.onMapReady(googleMap);
            }
            pendingCallbacks.clear();
        }
    }

    @Override
    public void getMapAsync(OnMapReadyCallback callback) {
        // A null callback is ignored rather than queued.
        if (callback == null) return;

        GoogleMap map;
        // Read under the lock that onMapReady holds, so a callback is either queued before the
        // drain or sees the map. Once the map is set, callbacks run at once on the calling thread
        // instead of being queued.
        synchronized (pendingCallbacks) {
            map = googleMap;
            if (map == null)
                pendingCallbacks.add(callback);
        }
        if (map != null) {
            callback.onMapReady(map);
        }
    }
}
