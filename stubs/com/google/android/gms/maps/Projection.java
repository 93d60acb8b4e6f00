// Stand-in for the Google Maps SDK's Projection: the visible region spans 360/2^zoom degrees each way around the camera target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Ignores the view's size, which sets the SDK's visible region.
        double half = 180.0d / Math.pow(2.0d, camera.zoom);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - half, target.longitude - half),
                new LatLng(target.latitude + half, target.longitude + half)));
    }
}
