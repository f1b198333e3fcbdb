// Stand-in for the Google Maps Android API (play-services-maps): BitmapDescriptor, the image of a marker.
// getBitmap() is the stand-in's own: its MapView draws the bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
