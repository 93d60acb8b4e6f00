// Stand-in for the Google Maps SDK's Marker: kept in its map's marker list until removed; getIcon() is the stand-in's own.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private static int count = 0;

    private final String id;
    /**
     * The options are kept by reference, so later changes to them show in the getters; an SDK
     * marker keeps the values it was added with.
     */
    private final MarkerOptions options;
    private final List<Marker> onMap;
    private boolean infoWindowShown = false;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.id = "m" + (count++);
        this.options = options;
        this.onMap = onMap;
        onMap.add(this);
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void showInfoWindow() {
        for (Marker marker : onMap) {
            marker.infoWindowShown = false;
        }
        infoWindowShown = onMap.contains(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        onMap.remove(this);
    }
}
