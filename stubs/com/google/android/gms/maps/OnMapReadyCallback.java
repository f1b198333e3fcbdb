// Stand-in for the Google Maps Android API (play-services-maps): OnMapReadyCallback, told when MapView.getMapAsync
// hands out the map.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
