// Stand-in for the Google Maps SDK's BitmapDescriptorFactory (marker icons by hue or drawable).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(0.0f, resourceId);
    }
}
