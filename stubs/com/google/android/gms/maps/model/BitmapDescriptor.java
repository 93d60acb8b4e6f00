// Stand-in for the Google Maps SDK's BitmapDescriptor: a marker icon, kept as its hue or drawable id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
